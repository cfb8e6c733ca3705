package com.zalnobex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

public class WeightScaleTest extends PluginTestBase
{
	@Test
	public void measurementsWithinASecondComeAsOneLine()
	{
		BluetoothGattCharacteristic feature = chara(uuid("8a20"));
		feature.setValue(bytes(0x0F));
		BluetoothGattCharacteristic measurement = chara(uuid("8a21"));
		BluetoothGattCharacteristic appMeasurement = chara(uuid("8a22"));
		BluetoothGattCharacteristic upload = chara(uuid("8a82"));
		// 8a20 before 8a22: the host answers the indication at once, and its answer reads 8a20
		connect("78b2", "WeightScale",
				service(uuid("78b2"), feature, measurement, appMeasurement, upload, chara(uuid("8a81"))));
		assertSent("LogBleDevice(8a20 0f )");

		plugin.gotFeatures("weightscale");
		notify(upload, 0x01, 0xAB);
		assertSent("LogBleDevice(8a82 01 ab )", "ReadyForSync(" + ADDRESS + ")");

		plugin.WeightScaleCommand(bytes(0x5A, 0x12));
		assertArrayEquals(bytes(0x5A, 0x12), shadowOf(gatt).getLatestWrittenBytes());
		notify(measurement, 0x05, 0x10);
		idle(500);
		notify(appMeasurement, 0x07);
		idle(999);
		assertSent();
		idle(1);
		assertSent("LogBleDevice(8a21 1 21 05 10 22 07 )");
	}
}
