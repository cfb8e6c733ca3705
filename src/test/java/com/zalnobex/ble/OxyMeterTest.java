/*
 * Connects a service with a full 128-bit UUID holding cd01 to cd04 and cd20. It checks that
 * gotFeatures enables notifications on the first four and logs cd20, that OxyMeterCommand writes
 * its bytes, and that a notification on cd04 ends the session.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;

import java.util.UUID;

public class OxyMeterTest extends PluginTestBase
{
	@Test
	public void notificationsThenMeasurementEndTheSession()
	{
		BluetoothGattCharacteristic[] notified = { chara(uuid("cd01")), chara(uuid("cd02")), chara(uuid("cd03")), chara(uuid("cd04")) };
		connect("ba11f08c", "OxyMeter", service(UUID.fromString("ba11f08c-5f14-0b0d-1000-80005f9b34fb"),
				notified[0], notified[1], notified[2], notified[3], chara(uuid("cd20"))));
		assertSent("ReadyForSync(" + ADDRESS + ")");

		plugin.gotFeatures("oxymeter");
		for (BluetoothGattCharacteristic chara : notified)
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, chara.getDescriptor(CONFIG).getValue());
		// Sent at gotFeatures, with uppercase hex unlike the other devices' lines.
		assertSent("LogBleDevice(CD20 01)");

		plugin.OxyMeterCommand(bytes(0xAA, 0x55));
		assertArrayEquals(bytes(0xAA, 0x55), shadowOf(gatt).getLatestWrittenBytes());
		notify(notified[0], 0x12, 0x34);
		notify(notified[3], 0x62, 0x48);
		// cd01's notification is only logged; cd04's is logged and then followed by
		// ReportDisconnect(22).
		assertSent("LogBleDevice(CD01 01 12 34 )", "LogBleDevice(CD04 01 62 48 )", "ReportDisconnect(22)");
	}
}
