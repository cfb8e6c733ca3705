/*
 * Drives a pedometer that takes commands on fff6 and sends data on fff7. After PedoCommand,
 * packets starting with 0x43 are collected until one marks the end. A right total yields one line;
 * a wrong total or a stopped stream writes the command again, and once the retries are used up a
 * fixed C3 line is sent. An unanswered command ends in an LX line, and short 0x07 packets are held
 * and joined with the next one.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;

public class PedometerTest extends PluginTestBase
{
	private static final byte[] COMMAND = bytes(0xC4, 0x01);

	private BluetoothGattCharacteristic tx;
	private BluetoothGattCharacteristic rx;

	@Before
	public void connectPedometer()
	{
		tx = chara(uuid("fff6"));
		rx = chara(uuid("fff7"));
		connect("fff0", "Pedometer", service(uuid("fff0"), tx, rx));
		assertSent("ReadyForSync(" + ADDRESS + ")");
		plugin.PedoCommand(COMMAND);
		assertArrayEquals(COMMAND, shadowOf(gatt).getLatestWrittenBytes());
	}

	/** A 0x43 data packet of the given length; the last one carries 0x5F at index 5. */
	private void packet(int length, boolean last)
	{
		int[] packet = new int[length];
		packet[0] = 0x43;
		// Index 5 needs a length of at least 6; every call here passes 20 or 512.
		packet[5] = last ? 0x5F : 0x00;
		notify(rx, packet);
	}

	/** Whether the command was written again since the last call. */
	private boolean resent()
	{
		// A write by the plugin leaves a non-null value on tx; setting it back to null lets the
		// next call see only newer writes.
		boolean resent = tx.getValue() != null;
		tx.setValue((byte[]) null);
		return resent;
	}

	/** The device stays silent: the command is written once more, then the error line is sent. */
	private void silenceEndsInTheError()
	{
		// After one silent second the command is written once more; after another second nothing
		// is written and the C3 line is sent.
		idle(1000);
		assertTrue(resent());
		idle(1000);
		assertFalse(resent());
		assertSent("LogBleDevice(C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3)");
	}

	@Test
	public void packetsAddingUpToTheRecordComeAsOneLine()
	{
		packet(512, false);
		packet(512, false);
		packet(512, true);
		assertEquals(1, UnityPlayer.messages.size());
		// 1536 bytes, each shown as "xx ", plus the closing parenthesis: 31 + 4608 + 1 = 4640
		// characters.
		assertEquals("BluetoothLEPlugin.LogBleDevice(".length() + 1536 * 3 + 1, UnityPlayer.messages.get(0).length());
		UnityPlayer.messages.clear();
		// A complete record leaves nothing to ask again, so 3000 silent ms send nothing.
		idle(3000);
		assertSent();
	}

	@Test
	public void wrongTotalIsAskedAgainTwice()
	{
		// Clears the write made in connectPedometer.
		resent();
		// A last packet after only 20 bytes is a wrong total: the first two such packets bring a
		// resend, the third brings the C3 line instead.
		packet(20, true);
		assertTrue(resent());
		packet(20, true);
		assertTrue(resent());
		packet(20, true);
		assertFalse(resent());
		assertSent("LogBleDevice(C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3)");
	}

	@Test
	public void stoppedStreamIsAskedAgain()
	{
		resent();
		// An unfinished stream followed by a silent second makes the plugin write the command
		// again, without any message.
		packet(20, false);
		idle(1000);
		assertTrue(resent());
		assertSent();
		silenceEndsInTheError();
	}

	@Test
	public void silenceAfterAWrongTotalIsAskedAgain()
	{
		resent();
		packet(20, true);
		assertTrue(resent());
		silenceEndsInTheError();
	}

	@Test
	public void unansweredCommandIsWrittenThreeTimes()
	{
		resent();
		// the device acknowledges each write after the call, as a phone's stack does
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		for (int write = 1; write < 3; write++)
		{
			// Each 2000 ms without an answer brings another write; after the initial write and two
			// rewrites, the next timeout sends the LX line instead.
			idle(2000);
			assertTrue(resent());
			callback().onCharacteristicWrite(gatt, tx, BluetoothGatt.GATT_SUCCESS);
		}
		idle(2000);
		assertSent("LogBleDevice(LX 00 00 00 00 00 00 00 00 00 00 00 00 00 00 LX)");
	}

	@Test
	public void shortPacketsAreHeldForTheNextLine()
	{
		// A three-byte 0x07 packet sends nothing; the next one sends both packets together as one
		// hex line.
		notify(rx, 0x07, 0x00, 0x11);
		assertSent();
		notify(rx, 0x07, 0x01, 0x22);
		assertSent("LogBleDevice(07 00 11 07 01 22 )");
	}
}
