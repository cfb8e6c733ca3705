/*
 * Covers how connections end: a manual disconnect, a connect to an address no scan found, a
 * dropped link, reconnects after a failed descriptor write, callbacks without an activity, and a
 * glucose discovery failure. Each test checks the exact ReportDisconnect code Unity receives, and
 * some count the BluetoothGatt objects on the shadow device to see how many connections the plugin
 * opened.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class ConnectTest extends PluginTestBase
{
	/**
	 * Service 180d with one 2a37; descriptorWriteFails reaches it as the first characteristic of
	 * the first service.
	 */
	private static BluetoothGattService heartRate()
	{
		return service(uuid("180d"), chara(uuid("2a37")));
	}

	private void descriptorWriteFails()
	{
		// A GATT_FAILURE on that characteristic's 2902 changes how the plugin handles the next
		// disconnect.
		callback().onDescriptorWrite(gatt, gatt.getServices().get(0).getCharacteristics().get(0).getDescriptor(CONFIG),
				BluetoothGatt.GATT_FAILURE);
	}

	@Test
	public void connectAndDisconnect()
	{
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		plugin.Disconnect();
		assertSent("ReportDisconnect(8)");
		// the closed link's own callback reports nothing more
		callback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		assertSent();
	}

	@Test
	public void unknownAddressOrNoDevice()
	{
		// The scan runs but nothing is advertised, so Connect finds no device at ADDRESS and sends
		// ReportDisconnect(6); Disconnect still sends 8 with nothing connected.
		plugin.Scan("180d", 10);
		plugin.Connect(ADDRESS, "HeartRate");
		assertSent("ReportDisconnect(6)");
		plugin.Disconnect();
		assertSent("ReportDisconnect(8)");
	}

	@Test
	public void droppedLink()
	{
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		// A drop the plugin did not ask for gives 7, where Disconnect gives 8.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertSent("ReportDisconnect(7)");
	}

	@Test
	public void failedDescriptorWriteReconnectsTwice()
	{
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		descriptorWriteFails();
		// After the descriptor error, drops 1 and 2 each open a new BluetoothGatt (2, then 3 in
		// the list) and send ReadyForSync again; drop 3 opens none and sends ReportDisconnect(5).
		for (int drop = 1; drop <= 3; drop++)
		{
			callback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
			if (drop < 3)
			{
				// reconnected, without a second ReportConnect
				assertEquals(drop + 1, shadowOf(device).getBluetoothGatts().size());
				// The test follows the newest connection, because callback() and notifyConnection
				// act on the gatt field.
				gatt = shadowOf(device).getBluetoothGatts().get(drop);
				shadowOf(gatt).notifyConnection(ADDRESS);
				idle(200);
				assertSent("ReadyForSync(" + ADDRESS + ")");
			}
		}
		assertEquals(3, shadowOf(device).getBluetoothGatts().size());
		assertSent("ReportDisconnect(5)");
	}

	@Test
	public void nextConnectionAfterAManualDisconnectForgetsTheError()
	{
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		// The error comes before the manual disconnect; the later drop gives 7 instead of a
		// reconnect, so Disconnect cleared it.
		descriptorWriteFails();
		plugin.Disconnect();
		assertSent("ReportDisconnect(8)");
		// connect checks ReportConnect
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertSent("ReportDisconnect(7)");
	}

	@Test
	public void callbackWithoutActivityOrFailingOnTheUiThreadCrashesNothing()
	{
		connect("180d", "HeartRate", heartRate());
		assertSent("ReadyForSync(" + ADDRESS + ")");
		// the link drops while Unity has no activity
		UnityPlayer.currentActivity = null;
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		UnityPlayer.currentActivity = activity;
		// a descriptor error's reconnect after a new scan finds no device list
		descriptorWriteFails();
		plugin.Scan("180d", 10);
		callback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		// Empty: neither the drop without an activity nor the failed reconnect sends anything, and
		// the test passing shows neither threw.
		assertSent();
	}

	@Test
	public void failedDiscoveryOfGlucoseIsNotRetried()
	{
		connect("1808", "Glucose", service(uuid("1808")));
		assertSent("ReadyForSync(" + ADDRESS + ")");
		// For glucose, a failed discovery and then a drop open no second connection and send
		// ReportDisconnect(9).
		callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		callback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		assertSent("ReportDisconnect(9)");
	}
}
