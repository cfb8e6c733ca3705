/*
 * Connects a COCARE device found by its advertised name, with fff2 in service fff0, and checks
 * that each notification is sent to Unity at once as a hex line and that a silent device is
 * dropped with ReportDisconnect(20).
 */
package com.zalnobex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;

public class CocareTest extends PluginTestBase
{
	private BluetoothGattCharacteristic measurement;

	@Before
	public void connectCocare()
	{
		measurement = chara(uuid("fff2"));
		connect("COCARE", "COCARE", service(uuid("fff0"), measurement));
		assertSent("ReadyForSync(" + ADDRESS + ")");
		plugin.gotFeatures("COCARE");
	}

	@Test
	public void notificationsComeAsHexLines()
	{
		notify(measurement, 0x01, 0xFE);
		notify(measurement, 0x02);
		assertSent("LogBleDevice(01 fe )", "LogBleDevice(02 )");
		// Once data has arrived, the 6000 ms that end a silent link pass without a message.
		idle(6000);
		assertSent();
	}

	@Test
	public void silentDeviceIsDisconnected()
	{
		// 5999 ms, then 1 ms more, pin the silence limit at exactly 6000 ms after connectCocare.
		idle(5999);
		assertSent();
		idle(1);
		assertSent("ReportDisconnect(20)");
	}
}
