package com.zalnobex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

/**
 * Plays Unity's part: starts the plugin, scans for a heart-rate monitor, connects, reads it and
 * disconnects. The monitor is played by Robolectric's Bluetooth shadows; the plugin's messages
 * show on the console through the UnityPlayer stand-in. Start: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	private static UUID uuid(String shortUuid)
	{
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	@Test
	public void heartRateSession()
	{
		// 1. Unity's activity, and a phone whose Bluetooth LE is on
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);

		// 2. the plugin, as Unity gets it
		Ble_Device_Android plugin = PluginBase.instance();
		plugin.InitPluginAndroid(true);
		System.out.println("IsBleFeatured: " + plugin.IsBleFeatured());
		System.out.println("IsBluetoothAvailable: " + plugin.IsBluetoothAvailable());
		System.out.println("IsBluetoothTurnedOn: " + plugin.IsBluetoothTurnedOn());

		// 3. a heart-rate monitor advertises service 180d and its name
		plugin.Scan("180d", 10);
		BluetoothDevice monitor = adapter.getRemoteDevice("00:11:22:33:44:55");
		byte[] advertisement = { 3, 0x03, 0x0D, 0x18, 6, 0x09, 'P', 'u', 'l', 's', 'e', 0 };
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(monitor, -60, advertisement);

		// 4. its GATT service 180d holds 2a37 (with 2902) and 2a38
		BluetoothGattService service = new BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid("2a37"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic location = new BluetoothGattCharacteristic(uuid("2a38"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		location.setValue(new byte[] { 0x01 });
		service.addCharacteristic(measurement);
		service.addCharacteristic(location);
		shadowOf(monitor).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

		plugin.Connect(monitor.getAddress(), "HeartRate");
		BluetoothGatt gatt = shadowOf(monitor).getBluetoothGatts().get(0);
		shadowOf(gatt).notifyConnection(monitor.getAddress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		// 5. after ReadyForSync: features, then two measurement notifications
		plugin.gotFeatures("heartrate");
		for (byte beatsPerMinute : new byte[] { 72, 75 })
		{
			measurement.setValue(new byte[] { 0x00, beatsPerMinute });
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		}

		// 6.
		plugin.Disconnect();
	}
}
