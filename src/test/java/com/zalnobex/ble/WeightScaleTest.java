/*
 * Connects a scale whose service 78b2 holds 8a20, 8a21, 8a22, 8a82 and 8a81, and reads and logs
 * 8a20 during the connection. After gotFeatures, an 8a82 notification is logged and only then
 * ReadyForSync follows. Measurements from 8a21 and 8a22 are joined into one line sent 1000 ms
 * after the last of them. After a failed descriptor write, the next drop is followed by a second
 * connection, and a later drop is reported.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;

public class WeightScaleTest extends PluginTestBase
{
	private BluetoothGattCharacteristic measurement;
	private BluetoothGattCharacteristic appMeasurement;
	private BluetoothGattCharacteristic upload;

	@Before
	public void connectScale()
	{
		BluetoothGattCharacteristic feature = chara(uuid("8a20"));
		feature.setValue(bytes(0x0F));
		measurement = chara(uuid("8a21"));
		appMeasurement = chara(uuid("8a22"));
		upload = chara(uuid("8a82"));
		// 8a20 before 8a22: the host answers the indication at once, and its answer reads 8a20
		connect("78b2", "WeightScale",
				service(uuid("78b2"), feature, measurement, appMeasurement, upload, chara(uuid("8a81"))));
		assertSent("LogBleDevice(8a20 0f )");
	}

	@Test
	public void measurementsWithinASecondComeAsOneLine()
	{
		plugin.gotFeatures("weightscale");
		notify(upload, 0x01, 0xAB);
		// Here ReadyForSync waits for the 8a82 notification instead of coming at connect.
		assertSent("LogBleDevice(8a82 01 ab )", "ReadyForSync(" + ADDRESS + ")");

		plugin.WeightScaleCommand(bytes(0x5A, 0x12));
		assertArrayEquals(bytes(0x5A, 0x12), shadowOf(gatt).getLatestWrittenBytes());
		notify(measurement, 0x05, 0x10);
		idle(500);
		notify(appMeasurement, 0x07);
		// The line is held for 999 ms after the second notification and sent 1 ms later, so the
		// wait counts from the last notification.
		idle(999);
		assertSent();
		idle(1);
		// After 8a21 and a number, each measurement is tagged with 21 or 22 from its
		// characteristic's UUID, followed by its bytes.
		assertSent("LogBleDevice(8a21 1 21 05 10 22 07 )");
	}

	@Test
	public void dropAfterARepairedDescriptorErrorIsReported()
	{
		// The failure is on 8a22's 2902; the following drop makes the plugin open a second
		// BluetoothGatt without a new Connect call.
		callback().onDescriptorWrite(gatt, appMeasurement.getDescriptor(CONFIG), BluetoothGatt.GATT_FAILURE);
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		gatt = shadowOf(device).getBluetoothGatts().get(1);
		shadowOf(gatt).notifyConnection(ADDRESS);
		// The second connection reads and logs 8a20 again.
		assertSent("LogBleDevice(8a20 0f )");
		plugin.gotFeatures("weightscale");
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		// After the repaired connection has reached gotFeatures, a drop is reported with 7 instead
		// of leading to another reconnect.
		assertSent("ReportDisconnect(7)");
	}
}
