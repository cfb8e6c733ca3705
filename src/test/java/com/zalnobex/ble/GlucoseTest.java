/*
 * Connects a glucose service holding 2a51, 2a18, 2a34 and 2a52, and checks the 2902 values
 * gotFeatures writes, that GlucoseCommand writes its bytes, that a measurement and its context
 * reach Unity as one line after a second, and that a silent meter is dropped after 6500 ms.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Before;
import org.junit.Test;

public class GlucoseTest extends PluginTestBase
{
	private BluetoothGattCharacteristic racp;
	private BluetoothGattCharacteristic measurement;
	private BluetoothGattCharacteristic context;

	@Before
	public void connectGlucoseMeter()
	{
		racp = chara(uuid("2a52"));
		measurement = chara(uuid("2a18"));
		context = chara(uuid("2a34"));
		connect("1808", "Glucose", service(uuid("1808"), chara(uuid("2a51")), measurement, context, racp));
		assertSent("ReadyForSync(" + ADDRESS + ")");
		plugin.gotFeatures("glucose");
	}

	@Test
	public void measurementWithItsContextIsOneRecord()
	{
		// 2a52 gets indications, while 2a18 and 2a34 get notifications.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, racp.getDescriptor(CONFIG).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, measurement.getDescriptor(CONFIG).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, context.getDescriptor(CONFIG).getValue());

		plugin.GlucoseCommand(bytes(0x01, 0x01));
		// getLatestWrittenBytes shows that the command's bytes were written unchanged.
		assertArrayEquals(bytes(0x01, 0x01), shadowOf(gatt).getLatestWrittenBytes());
		notify(measurement, 0x0B, 0x01);
		notify(context, 0x02);
		idle(1000);
		// The line holds 2a18, then a number, the measurement's bytes and then the context's byte.
		assertSent("LogBleDevice(2a18 1 0b 01 02 )");
		// After a record has been sent, 6500 ms bring no disconnect.
		idle(6500);
		assertSent();
	}

	@Test
	public void silentMeterIsDisconnected()
	{
		// The meter's silence limit is 6500 ms, longer than COCARE's 6000.
		idle(6499);
		assertSent();
		idle(1);
		assertSent("ReportDisconnect(20)");
	}
}
