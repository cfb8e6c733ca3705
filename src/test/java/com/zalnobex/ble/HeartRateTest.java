/*
 * Runs two heart-rate sessions in a row, the first with 2a38 and 2a39 besides 2a37, the second
 * with 2a37 only. It checks that ReportHRControlPointFeatured is sent when 2a39 exists, that
 * gotFeatures reads and logs 2a38 when present, that 2a37 notifications are logged as they arrive,
 * and that HeartRateCommand writes only when there is a control point.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;

public class HeartRateTest extends PluginTestBase
{
	@Test
	public void locationIsReadThenMeasurementsNotified()
	{
		BluetoothGattCharacteristic measurement = chara(uuid("2a37"));
		BluetoothGattCharacteristic location = chara(uuid("2a38"));
		location.setValue(bytes(0x02));
		connect("180d", "HeartRate", service(uuid("180d"), measurement, location, chara(uuid("2a39"))));
		// ReportHRControlPointFeatured comes during the connection, before ReadyForSync.
		assertSent("ReportHRControlPointFeatured()", "ReadyForSync(" + ADDRESS + ")");

		plugin.gotFeatures("heartrate");
		// gotFeatures reads 2a38 and sends its value before enabling notifications is checked.
		assertSent("LogBleDevice(2a38 02 )");
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, measurement.getDescriptor(CONFIG).getValue());
		notify(measurement, 0x00, 0x48);
		assertSent("LogBleDevice(2a37 00 48 )");

		plugin.HeartRateCommand(bytes(0x01));
		assertArrayEquals(bytes(0x01), shadowOf(gatt).getLatestWrittenBytes());

		// then a monitor with neither location nor control point
		plugin.Disconnect();
		assertSent("ReportDisconnect(8)");
		BluetoothGattCharacteristic nextMeasurement = chara(uuid("2a37"));
		connect("180d", "HeartRate", service(uuid("180d"), nextMeasurement));
		assertSent("ReadyForSync(" + ADDRESS + ")");
		plugin.gotFeatures("heartrate");
		// Without 2a38, gotFeatures sends nothing to Unity.
		assertSent();
		// Notifications on 2a37 are still enabled when the service has nothing else.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, nextMeasurement.getDescriptor(CONFIG).getValue());
		// nothing is written after the descriptor
		plugin.HeartRateCommand(bytes(0x01));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}
}
