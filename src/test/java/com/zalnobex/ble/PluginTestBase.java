package com.zalnobex.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Unity's side for the tests: a fresh plugin on an activity with Bluetooth on, and a device
 * played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase
{
	static final String ADDRESS = "00:11:22:33:44:55";
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	Activity activity;
	BluetoothAdapter adapter;
	Ble_Device_Android plugin;
	BluetoothDevice device;
	BluetoothGatt gatt;

	@Before
	public void startPlugin() throws Exception
	{
		// Unity keeps one plugin per app run; each test is a new run.
		Field instance = PluginBase.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
		adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		plugin = PluginBase.instance();
		plugin.InitPluginAndroid(true);
		plugin.IsBluetoothAvailable();
	}

	static UUID uuid(String shortUuid)
	{
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/** A characteristic that can be read, written, notified and indicated, with its 2902. */
	static BluetoothGattCharacteristic chara(UUID uuid)
	{
		BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(uuid, 0x3E, 0x11);
		chara.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		return chara;
	}

	static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... charas)
	{
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic chara : charas)
			service.addCharacteristic(chara);
		return service;
	}

	static byte[] bytes(int... values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void advertise(String address, int... record)
	{
		device = adapter.getRemoteDevice(address);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, bytes(record));
	}

	/**
	 * Scans for the service, finds the device by its advertised UUID or, for COCARE, by its name,
	 * and connects it as the given type; the device offers the given services. Checks and drops
	 * the found and connect reports.
	 */
	void connect(String scanFor, String type, BluetoothGattService... services)
	{
		plugin.Scan(scanFor, 10);
		if (scanFor.equals("COCARE"))
			advertise(ADDRESS, 7, 0x09, 'C', 'O', 'C', 'A', 'R', 'E');
		else
		{
			// the service's UUID as a list of one, little-endian
			int length = scanFor.length() / 2;
			int[] record = new int[length + 2];
			record[0] = length + 1;
			record[1] = 0x03;
			for (int i = 0; i < length; i++)
				record[2 + i] = Integer.parseInt(scanFor.substring(2 * (length - 1 - i), 2 * (length - i)), 16);
			advertise(ADDRESS, record);
		}
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			for (BluetoothGattService service : services)
				shadowOf(newGatt).addDiscoverableService(service);
		});
		plugin.Connect(ADDRESS, type);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle(200);
		assertEquals("BluetoothLEPlugin.ReportConnect(" + ADDRESS + ")", UnityPlayer.messages.remove(1));
		UnityPlayer.messages.remove(0);
	}

	BluetoothGattCallback callback()
	{
		return shadowOf(gatt).getGattCallback();
	}

	void notify(BluetoothGattCharacteristic chara, int... value)
	{
		chara.setValue(bytes(value));
		callback().onCharacteristicChanged(gatt, chara);
	}

	/** The plugin's messages since the last check, in order. */
	static void assertSent(String... calls)
	{
		String[] expected = new String[calls.length];
		for (int i = 0; i < calls.length; i++)
			expected[i] = "BluetoothLEPlugin." + calls[i];
		assertEquals(Arrays.asList(expected), UnityPlayer.messages);
		UnityPlayer.messages.clear();
	}
}
