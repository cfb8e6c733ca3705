/*
 * Connects a blood-pressure service, lets gotFeatures enable indications on 2a35, and checks that
 * two notifications arriving within a second reach Unity as one LogBleDevice line once the second
 * has passed.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;

public class BloodPressureTest extends PluginTestBase
{
	@Test
	public void measurementsWithinASecondComeAsOneLine()
	{
		BluetoothGattCharacteristic measurement = chara(uuid("2a35"));
		connect("1810", "BloodPressure", service(uuid("1810"), measurement));
		assertSent("ReadyForSync(" + ADDRESS + ")");

		plugin.gotFeatures("bloodpressure");
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, measurement.getDescriptor(CONFIG).getValue());
		notify(measurement, 0x1E, 0x78);
		notify(measurement, 0x1E, 0x7A);
		idle(1000);
		// The line holds the UUID, then a number, then both values' bytes in lowercase hex.
		assertSent("LogBleDevice(2a35 2 1e 78 1e 7a )");
	}
}
