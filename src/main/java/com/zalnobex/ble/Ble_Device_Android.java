/*
 * Connects an Android app to Bluetooth LE health devices and passes their data on as text through
 * UnitySendMessage. It scans for advertisers whose service text matches the requested kinds,
 * connects by address, and finds each device type's characteristics. It then turns on
 * notifications or indications one after another and sends received bytes as hex lines. Host calls
 * such as Scan, Connect, gotFeatures, the command writers and Disconnect each start a step that
 * finishes in mLeScanCallback, mGattCallback or mReceiver. These share one mBluetoothGatt, the
 * allbytes buffer, retry counters, error flags, the DescriptorChara cursor and one mHandler whose
 * pending runnables act as timeouts. The expected order is InitPluginAndroid,
 * IsBluetoothAvailable, Scan, Connect with a device type name, then gotFeatures and the command
 * writers once discovery has filled the characteristic fields.
 */
package com.zalnobex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The static characteristic fields are shared by all instances and keep their values between
 * connections until a discovery for the same device type overwrites them.
 */
public class Ble_Device_Android extends PluginBase {
	private static final String TAG = "Ble_Device_Android";

	/**
	 * Assigned only in IsBluetoothAvailable, so IsBluetoothTurnedOn, RestartBluetooth, the scan
	 * paths and mReceiver all depend on that call having returned true first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from the start of a scan until the timeout runnable or scanLeDevice(false) ends it;
	 * Scan, Connect, Disconnect and the connection callback check it to stop a running scan first.
	 */
	private boolean mScanning;
	/**
	 * Created inside the runnable handed to runSafelyOnUiThread in InitPluginAndroid, so it stays
	 * null until that runnable has run. Every timeout in this class is posted here, and several
	 * paths call removeCallbacksAndMessages(null), which cancels all pending runnables at once,
	 * not only the one their log line names.
	 */
	private Handler mHandler;
	private boolean Logging;
	/**
	 * Set by RestartBluetooth and cleared when mReceiver sees STATE_ON, so the receiver can tell a
	 * requested off/on cycle from any other change of adapter state.
	 */
	private boolean Restarting;
	private boolean mReceiverRegistered;
	/**
	 * Marks that a no-response timer is pending: the pedometer write timer, the glucose 6500 ms
	 * timer or the COCARE 6000 ms timer. handleData cancels those timers only while this is true.
	 */
	private boolean onCharaWriteTimerStarted;
	/**
	 * Last command given to PedoCommand, OxyMeterCommand or GlucoseCommand; only the pedometer
	 * retry paths write it again.
	 */
	private byte[] comanndo_byte;
	/**
	 * Bytes gathered by prepareString, set back to null after each send or retry; null means
	 * nothing is buffered.
	 */
	private byte[] allbytes;
	/**
	 * Record count printed after the prefix in delayed SendString lines. It goes back to 0 on a
	 * weight-scale UTC command and on a successful blood-pressure, glucose control-point or first
	 * oximeter descriptor write, and rises by one per SendString call with timer set.
	 */
	private int i_DataRecordCount;
	/**
	 * Counts two things at once: resends of a whole pedometer record request and automatic
	 * reconnects after descriptor or discovery errors. Connect, PedoCommand and OxyMeterCommand
	 * set it to 0.
	 */
	private int retryCount;
	/**
	 * Resends of the pedometer command made because nothing arrived within 2000 ms; once it
	 * reaches 2, the next timeout reports the LX error line instead.
	 */
	private int onCharaWriteTry;
	private static final int DATA_RECORD_END_TIMEOUT = 1000;
	private static final int DATA_RECORD_LENGTH = 1536;

	/**
	 * The single active connection. The scan timeout, Disconnect and the disconnected callback all
	 * close it and set it to null, and onConnectionStateChange treats null as already handled.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Null until a matching advertiser is seen. Scan and scanLeDevice(true) reset it, while
	 * stopping a scan keeps it, so Connect and later reconnects can still look the device up.
	 */
	private Map<String, BluetoothDevice> mDevices; // <macadress, device>
	/**
	 * Guards against handling a second connected event for the same link; cleared by Connect,
	 * Disconnect, the scan timeout and the disconnected callback.
	 */
	private boolean connected = false;
	/**
	 * Set by Connect and sent back in ReportConnect and ReadyForSync. mDeviceType must equal one
	 * of the names compared in onServicesDiscovered, such as HeartRate or Glucose, for any
	 * characteristic to be picked up; the digit codes reported at scan time are not compared
	 * there.
	 */
	protected String mDeviceAddress;
	protected String mDeviceType;
	/**
	 * Both flags are set by failures, one from a descriptor write and one from service discovery.
	 * They are read when the link drops, to choose between reconnecting and sending a reason code,
	 * and while set they hold back ReportConnect on the reconnect.
	 */
	private boolean descriptorError = false;
	private boolean discServError = false;
	/**
	 * Scan length in milliseconds, replaced by each Scan call.
	 */
	private long SCAN_PERIOD = 60000;

	boolean OxyMeasurementReceived = false; // set once an oxymeter measurement was received

	/**
	 * Each entry is a pair: the text searched for in an advertiser's UUID string, and the device
	 * type code reported for a match. Scan fills it.
	 */
	private ArrayList<String[]> ScanServices = new ArrayList<String[]>();

	/**
	 * The client characteristic configuration descriptor; setCharaNoti writes the notify or
	 * indicate value into it.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// HEARTRATE SPECIFIC
	private static final UUID UUID_HEART_RATE_SERV = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_HEART_RATE_MEASUREMENT_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_HRM_BODY_SENSOR_LOCATION_CHAR = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_HRM_CONTROL_POINT_CHAR = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
	public static BluetoothGattCharacteristic HRM_Measurement;
	public static BluetoothGattCharacteristic HRM_BodySensorLocation;
	public static BluetoothGattCharacteristic HRM_ControlPoint;

	// PEDOMETER SPECIFIC
	public static final UUID UUID_PEDOMETER_SERV = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_PEDOMETER_UPLOAD_TX_CHAR = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_PEDOMETER_DOWNLOAD_RX_CHAR = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
	public static BluetoothGattCharacteristic Pedo_Upload_TX;
	public static BluetoothGattCharacteristic Pedo_Download_RX;

	// SMART WEIGHTSCALE SPECIFIC
	private static final UUID UUID_WEIGHTSCALE_SERV = UUID.fromString("000078b2-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHTSCALE_FEATURE_CHAR = UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHTSCALE_MEASUREMENT_CHAR = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHTSCALE_APPMEASUREMENT_CHAR = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHTSCALE_DEVICEUPLOAD_CHAR = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHTSCALE_DEVICEDOWNLOAD_CHAR = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
	public static BluetoothGattCharacteristic WS_Measurement;
	public static BluetoothGattCharacteristic WS_AppMeasurement;
	public static BluetoothGattCharacteristic WS_DeviceUpload;
	public static BluetoothGattCharacteristic WS_Download;
	public static BluetoothGattCharacteristic WS_Feature;

	// BLOODPRESSURE SPECIFIC
	private static final UUID UUID_BLOODPRESSURE_SERV = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLOODPRESSURE_MEASUREMENT_CHAR = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
	public static BluetoothGattCharacteristic BPM_Measurement;

	// GLUCOSE SPECIFIC
	private static final UUID UUID_GLUC_SERV = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_GLUC_FEATURE = UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_GLUC_MEASUREMENT_CHAR = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_GLUC_MEASUREMENT_CONTEXT_CHAR = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_GLUC_RECORD_ACCESS_CONTROL_POINT_CHAR = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
	public static BluetoothGattCharacteristic GLUC_Measurement;
	public static BluetoothGattCharacteristic GLUC_MeasurementContext;
	public static BluetoothGattCharacteristic GLUC_Feature;
	public static BluetoothGattCharacteristic GLUC_Record_Access_Control_Point;

	// OXY-METER SPECIFIC
	private static String UUID_OXY_SERV = "ba11f08c-5f14-0b0d";
	private static final UUID UUID_OXYMETER_CHARA_WRITE = UUID.fromString("0000cd20-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OXYMETER_CHARA_PassW_DevID = UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OXYMETER_CHARA_NOTIFYCD02 = UUID.fromString("0000cd02-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OXYMETER_CHARA_NOTIFYCD03 = UUID.fromString("0000cd03-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OXYMETER_MEASUREMENT = UUID.fromString("0000cd04-0000-1000-8000-00805f9b34fb");
	
	public static BluetoothGattCharacteristic OXY_Chara_Write;
	public static BluetoothGattCharacteristic OXY_PW_DevID;
	public static BluetoothGattCharacteristic OXY_Chara_NotifyCD02;
	public static BluetoothGattCharacteristic OXY_Chara_NotifyCD03;
	public static BluetoothGattCharacteristic OXY_Measurement;


	// COCARE SPECIFIC
	private static final UUID UUID_COCARE_SERV = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_COCARE_MEASUREMENT_CHAR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	
	public static BluetoothGattCharacteristic COCARE_MEASUREMENT;

	/**
	 * Cursor of the descriptor chain: it holds the characteristic whose descriptor is being
	 * written, and onDescriptorWrite compares it to choose the next step. The chain writes one
	 * descriptor at a time, each started from the previous callback.
	 */
	public static BluetoothGattCharacteristic DescriptorChara;

	// BLUETOOTH STATE VARIABLES/CONSTANTS
	private static final String DEVICE_DID_NOT_RESPOND = "20";
	/**
	 * These reason codes go to the host as text in ReportScan and ReportDisconnect;
	 * DEVICE_DID_NOT_RESPOND and SUCCESSFUL_MEASUREMENT go out the same way through Disconnect.
	 */
	private static final String STATUS_BTLE_REASON_SCAN_TIMEOUT = "4";
	private static final String STATUS_BTLE_REASON_DESCRIPTOR = "5";
	private static final String STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE = "6";
	private static final String STATUS_BTLE_REASON_DEVICE_DISCONNECTED = "7";
	private static final String STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT = "8";
	private static final String STATUS_BTLE_REASON_SERVICE = "9";

	private static final String SUCCESSFUL_MEASUREMENT = "22";
	
	

	/**
	 * Registers mReceiver for adapter state changes and schedules creation of mHandler; the flag
	 * tells RestartBluetooth whether it must register again.
	 */
	public void InitPluginAndroid(boolean b_Logging) {
		final IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED); // start receiver and
														// filter for BLE
		getActivity().registerReceiver(mReceiver, filter);
		mReceiverRegistered = true;

		Logging = b_Logging;
		
		// new Handler() binds to the Looper of the thread that runs it, so every postDelayed in
		// this class runs on the thread that executes this runnable.
		runSafelyOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Initializes a new handler
				mHandler = new Handler (); 
				
			}
		});

		if (Logging)
			Log.i(TAG, "Native Plugin initialized");
	}

	/**
	 * Asks only the package manager for the LE feature, so it needs no adapter.
	 */
	public boolean IsBleFeatured() {
		if (Logging)
			Log.i(TAG, "returning Feature");

		return getActivity().getPackageManager().hasSystemFeature(
		PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Looks up the adapter once and caches it; getAdapter returns null where the hardware has no
	 * Bluetooth, and then the lookup is repeated on the next call.
	 */
	public boolean IsBluetoothAvailable() {
		if (Logging)
			Log.i(TAG, "returning Availibility");

		// BluetoothManager lets Application communicate with Devices via Bluetooth
		if (mBluetoothAdapter == null) {
			final BluetoothManager bluetoothManager = 
			(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Needs mBluetoothAdapter from IsBluetoothAvailable.
	 */
	public boolean IsBluetoothTurnedOn() {
		if (Logging)
			Log.i(TAG, "returning Power");

		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Hands this instance to HelperActivity through its static _receiver field before starting it,
	 * so the field is in place when the activity runs.
	 */
	public void EnableBluetooth() {
		if (Logging)
			Log.i(TAG, "enabling Bluetooth");

		Intent intent = new Intent(getActivity(), HelperActivity.class);
		HelperActivity._receiver = this;
		getActivity().startActivity(intent);
	}

	/**
	 * Acts only when the adapter is on; the cycle then finishes in mReceiver, which turns the
	 * adapter back on at STATE_OFF and reports ReportScan 0 at STATE_ON. With the adapter already
	 * off nothing happens and nothing is reported.
	 */
	public void RestartBluetooth() { // DISABLES, BUT ENABLES AUTOMATICALLY
		if (Logging)
			Log.i(TAG, "Restarting Bluetooth");

		if (mBluetoothAdapter.isEnabled()) {
			Restarting = true;
			// A finished restart unregisters the receiver, and this restart needs it again.
			if (!mReceiverRegistered) {
				getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				mReceiverRegistered = true;
			}
			mBluetoothAdapter.disable(); // wait till BLE is turned off, restart
											// in mReceiver
		}
	}

	/**
	 * No-op when no scan runs; otherwise scanLeDevice(false) also cancels every pending mHandler
	 * runnable.
	 */
	public void StopScan() {
		if (Logging)
			Log.i(TAG, "StopScan called");

		if (mScanning) {
			scanLeDevice(false);
		}
	}

	/**
	 * Drops every earlier result: mDevices becomes null, a running scan and its timer stop, and
	 * ScanServices is rebuilt from ScanForDevice.
	 */
	public void Scan(String ScanForDevice, int SecondsToScan) {
		mDevices = null;
		// The product is computed as an int before widening: 30 seconds gives 30000 ms, but values
		// above 2147483 seconds wrap around.
		SCAN_PERIOD = SecondsToScan * 1000;

		if (mScanning)
			scanLeDevice(false);
		ScanServices.clear();

		if (Logging) {
			Log.i(TAG, "Scantime: " + SecondsToScan + " seconds");
			Log.i(TAG, "ScanForDevice: " + ScanForDevice);
		}

		// ScanForDevice is matched by substring, so one string such as "180d,1810" selects both
		// heart rate and blood pressure. The order of these checks sets the order of ScanServices,
		// and in onLeScan the first matching entry decides the type code a device is reported
		// with.
		if (ScanForDevice.contains("fff0")) {
			if (Logging)
				Log.i(TAG, "Pedometer-service selcted");
			ScanServices.add(new String[] { "fff0", "4" });
		}
		if (ScanForDevice.contains("180d")) {
			if (Logging)
				Log.i(TAG, "HeartRate-service selcted");
			ScanServices.add(new String[] { "180d", "1" });
		}
		if (ScanForDevice.contains("78b2")) {
			if (Logging)
				Log.i(TAG, "WeightScale-service selcted");
			ScanServices.add(new String[] { "78b2", "3" });
		}
		if (ScanForDevice.contains("1810")) {
			if (Logging)
				Log.i(TAG, "BloodPressure-service selcted");
			ScanServices.add(new String[] { "1810", "2" });
		}
		if (ScanForDevice.contains("1808")) {
			if (Logging)
				Log.i(TAG, "Glucose-service selcted");
			ScanServices.add(new String[] { "1808", "5" });
		}
		if (ScanForDevice.contains("ba11f08c")) {
			if (Logging)
				Log.i(TAG, "Oxy-service selcted");
			ScanServices.add(new String[] { "ba11f08c", "6" });
		}
		if (ScanForDevice.contains("1809")) {
			if (Logging)
				Log.i(TAG, "HealthThermoMeter-service selcted");
			ScanServices.add(new String[] { "1809", "7" });
		}

		// COCARE devices are matched by their advertised local name, which onLeScan turns into the
		// UUID text COCARE so this entry can match.
		if (ScanForDevice.contains("COCARE")) {
			if (Logging)
				Log.i(TAG, "COCARE-service selcted");
			ScanServices.add(new String[] { "COCARE", "8" } );
		}
		scanLeDevice(true);

	}

	// timer for full scan. Will stop the scan after SCAN_PERIOD
	// milliseconds and report the timeout calling ReportScan
	private void scanLeDevice(final boolean enable) {
		// Starting empties the device map, arms a single timeout of SCAN_PERIOD ms and then starts
		// the scan; mScanning is set before startLeScan so the timeout and callers see the scan as
		// running.
		if (enable) {
			if (mDevices != null)
				mDevices.clear();
			mDevices = null;
			// If the scan is still running when this fires, it stops scanning, reports ReportScan
			// 4 and closes any connection object. scanLeDevice(false) removes this runnable, so a
			// scan stopped early reports nothing.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mScanning) {
						mScanning = false;
						Log.e(TAG,"timeout (>" + (SCAN_PERIOD*0.001f) + "sec). Stopping scan and sending ReportScan, 4");
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						connected = false;
						UnitySendMessage("ReportScan", STATUS_BTLE_REASON_SCAN_TIMEOUT);
						if (mBluetoothGatt == null){
							Log.e(TAG, "Device not yet connected, no need to close GATT");
						}
						else {
							mBluetoothGatt.close();
							mBluetoothGatt = null;
						}
					}
				}
			}, SCAN_PERIOD);

			mScanning = true;
			if (Logging)
				Log.i(TAG, "starting scan");
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			if (Logging)
				Log.i(TAG, "killing timer");
			// Removes every pending runnable, not only the scan timeout: a pending SendString
			// flush, pedometer retry or no-response timer is lost too.
			mHandler.removeCallbacksAndMessages(null);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Manual disconnect, reported with reason 8.
	 */
	public void Disconnect() {
		Disconnect(STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT);
	}

	/**
	 * With no connection object the reason is still reported, so callers get one ReportDisconnect
	 * either way. With one, pending timers are cancelled and the connection closed and nulled; a
	 * disconnected callback arriving later finds null and reports nothing more.
	 */
	public void Disconnect(String DisconnectReason) {

		if (mScanning) {
			scanLeDevice(false);
		}

		if (mBluetoothGatt == null) {
			Log.e(TAG, "Disconnect called but no Device connected yet, stopping scan");
			UnitySendMessage("ReportDisconnect",DisconnectReason);
		} else { // closes the GATT connection
			mHandler.removeCallbacksAndMessages(null);
			connected = false;
			mBluetoothGatt.close();
			mBluetoothGatt = null;

			if (Logging)
				Log.i(TAG, "Device disconnected, reporting Disconnect(" + DisconnectReason + ")");
			UnitySendMessage("ReportDisconnect", DisconnectReason);
		}
	}

	/**
	 * Only addresses reported during the current scan can be connected; any other is answered with
	 * DEVICE_NOT_AVAILABLE. Retry count, error flags and oximeter flag start fresh for each attempt.
	 */
	public void Connect(String macadress, String devicetype) {
		// Stopping the scan also cancels its timeout, so ReportScan 4 cannot follow a connect
		// attempt.
		if (mScanning) {
			scanLeDevice(false);
		}
		retryCount = 0;
		connected = false;
		descriptorError = false;
		discServError = false;
		OxyMeasurementReceived = false;

		if (mDevices != null && mDevices.containsKey(macadress)) {
			mDeviceAddress = macadress;
			mDeviceType = devicetype;
			if (Logging)
				Log.i(TAG, "connecting: " + macadress + ", devicetype: " + devicetype);
			// autoConnect false asks for a direct connection; the outcome arrives in
			// mGattCallback.onConnectionStateChange.
			mBluetoothGatt = mDevices.get(macadress).connectGatt(getActivity(), false, mGattCallback);
		} else {
			UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE);
		}
	}
    
	/**
	 * Receives every read or notified value and routes it by characteristic UUID to a prefix and
	 * to an immediate or delayed send. It is synchronized on this instance, the lock the delayed
	 * flush in SendString also takes, so a flush cannot run in the middle of handling a value.
	 */
	public synchronized void handleData(BluetoothGattCharacteristic characteristic) {
		// Reading raw data from device
		byte[] data = characteristic.getValue();	
		// Null or empty values are dropped with no report and no change to any timer.
		if ((data != null) && (data.length > 0)) {
			if (Logging){
				StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X ", byteChar));
				Log.i(TAG, "received value on Chara " + characteristic.getUuid().toString() + ": " + stringBuilder.toString());
			}
			// Any packet on the pedometer receive characteristic counts as the device answering,
			// so the write timer stops and its try count resets.
			if (characteristic.getUuid().equals(UUID_PEDOMETER_DOWNLOAD_RX_CHAR)) {
				if (onCharaWriteTimerStarted) {
					if (Logging)
						Log.i(TAG, "killing onCharaWriteTimer for Pedo_Upload_TX");
					mHandler.removeCallbacksAndMessages(null);
					onCharaWriteTry = 0;
					onCharaWriteTimerStarted = false;
				}
				
				// Packets starting with 0x43 are added whole to allbytes and never sent on their
				// own; the record goes out only once the closing packet passes the length check.
				if (data[0] == 0x43) { // DATA received from pedometer
					prepareString(data);
					if (Logging)
						Log.i(TAG, "killing LastDataNotReached-Timer");
					mHandler.removeCallbacksAndMessages(null);

					if (Logging)
						Log.i(TAG, "starting LastDataNotReached-Timer");
					// Each data packet re-arms this 1000 ms timer, so it fires only if the stream
					// stops for a full second before the closing packet. The command is then
					// resent at most twice (retryCount 0 and 1), each resend arming it again, and the
					// third timeout sends the error line to Unity.
					final Runnable lastDataNotReached = new Runnable() {
						@Override
						public void run() {
							if (retryCount < 2) {
								Log.e(TAG,"timeout reached, sending commando again");
								allbytes = null;
								try {
									Thread.sleep(150);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								Pedo_Upload_TX.setValue(comanndo_byte);
								mBluetoothGatt.writeCharacteristic(Pedo_Upload_TX);
								retryCount++;
								mHandler.postDelayed(this, DATA_RECORD_END_TIMEOUT);
							} else {
								Log.e(TAG,"maximum tries reached, sending error");
								UnitySendMessage("LogBleDevice","C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3");
								allbytes = null;
							}
						}
					};
					mHandler.postDelayed(lastDataNotReached, DATA_RECORD_END_TIMEOUT);

					// The closing packet has 0x5F at index 5 and has already been buffered above
					// before the total is checked.
					if (data.length > 5 && data[5] == 0x5F) { // received last Data, no further packets will be received, parsing starts
						if (Logging)
							Log.i(TAG, "killing LastDataNotReached-Timer");
						mHandler.removeCallbacksAndMessages(null);

						// A complete record is exactly DATA_RECORD_LENGTH (1536) bytes, counting
						// every 0x43 packet in full, header bytes included. Any other total is
						// retried while retryCount < 2.
						if (allbytes.length != DATA_RECORD_LENGTH && retryCount < 2) {
							Log.e(TAG, "received DATA_RECORD_LENGTH incorrect, sending command again " + allbytes.length);
							allbytes = null;
							try {
								Thread.sleep(150);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							Pedo_Upload_TX.setValue(comanndo_byte);
							mBluetoothGatt.writeCharacteristic(Pedo_Upload_TX);
							retryCount++;
							mHandler.postDelayed(lastDataNotReached, DATA_RECORD_END_TIMEOUT);
						} else if (allbytes.length == DATA_RECORD_LENGTH) {
							if (Logging)
								Log.i(TAG, "DATA_RECORD_LENGTH correct");
							retryCount = 0;
							SendString(new byte[0], "", false);
						} else { // maximum tries reached, sending error code to unity
							Log.e(TAG, "maximum tries reached, sending error");
							UnitySendMessage("LogBleDevice","C3 00 00 00 00 00 00 00 00 00 00 00 00 00 00 C3");
							allbytes = null;
						}
					}
				} else if (data[0] == 0x07) {
					// A 0x07 packet whose second byte is 0x00 stays in the buffer and goes out
					// ahead of whatever the next SendString call sends; any other 0x07 packet is
					// sent at once together with that buffer.
					if (data.length > 1 && data[1] == 0x00) {
						prepareString(data); // adds data to allbytes
					} else {
						SendString(data, "", false);
					}
				} else {// if sent data doesnt start with 0x7 or 0x43
					SendString(data, "", false);
				}
			} else 					

				if (characteristic.getUuid().equals(UUID_WEIGHTSCALE_FEATURE_CHAR)) {
					if (Logging)
						Log.i(TAG, "WS-Feature read");
			
					// The feature value read after the app-measurement indication is enabled is
					// sent at once with prefix 8a20.
					SendString(data, "8a20 ", false);
				} else {
					// The upload characteristic's value is sent with prefix 8a82, then
					// ReadyForSync is sent with the device address.
					if (characteristic.getUuid().equals(UUID_WEIGHTSCALE_DEVICEUPLOAD_CHAR)) {
						if (Logging) Log.i(TAG, "got personal Information on DeviceUpload, sending ReadyForSync");
						SendString(data, "8a82 ", false);
						UnitySendMessage("ReadyForSync", mDeviceAddress);
					} else {
						// Both measurement characteristics use the delayed send, so indications
						// less than a second apart are joined into one 8a21 line.
						if (characteristic.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT_CHAR) || characteristic.getUuid().equals(UUID_WEIGHTSCALE_APPMEASUREMENT_CHAR)) {
							if (Logging)
								Log.i(TAG, "killing onNotify-Timer");
							mHandler.removeCallbacksAndMessages(null);

							// A one-byte tag goes in front of the value: parseInt gives 33 (0x21)
							// for the measurement characteristic and 34 (0x22) for the app
							// measurement, so both can be told apart under the shared 8a21 prefix.
							// Example: value 05 10 from the app measurement becomes 22 05 10.
							byte[] MeasurementAppendDataString = new byte[data.length + 1];
							byte[] MeasurementAppendString = new byte[1];

							if (characteristic.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT_CHAR)) {
								MeasurementAppendString[0] = (byte) Integer.parseInt("33");
							} else {
								MeasurementAppendString[0] = (byte) Integer.parseInt("34");
								// The increment in SendString undoes this, so app-measurement
								// records leave i_DataRecordCount unchanged.
								i_DataRecordCount--;
							}
							System.arraycopy(MeasurementAppendString, 0,
							MeasurementAppendDataString, 0, 1);
							System.arraycopy(data, 0,
							MeasurementAppendDataString, 1, data.length);

							SendString(MeasurementAppendDataString, "8a21 ", true);
						} else {
							// Blood-pressure indications are joined by the delayed send. Example
							// with the counter at 0: packets A and B 300 ms apart give one line
							// "2a35 2 " plus A's and B's bytes, sent 1000 ms after B.
							if (characteristic.getUuid().equals(UUID_BLOODPRESSURE_MEASUREMENT_CHAR)) {
								if (Logging)
									Log.i(TAG, "killing onNotify-Timer");
								mHandler.removeCallbacksAndMessages(null);

								SendString(data, "2a35 ", true);
							} else {
								if (characteristic.getUuid().equals(UUID_HEART_RATE_MEASUREMENT_CHAR)) {
								
									SendString(data, "2a37 ", false);
								} else {
									// The body-sensor-location read is the first heart-rate step
									// started by gotFeatures; its answer here enables
									// notifications on the measurement characteristic.
									if (characteristic.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR)) {
										SendString(data, "2a38 ", false);
										if (Logging) Log.i(TAG, "HeartRateMeasurement BodySensorLocation read, setting Notifier for HeartRateMeasurement");
										DescriptorChara = HRM_Measurement;
										setCharaNoti(DescriptorChara, true);
									} else {
										if (characteristic.getUuid().equals(UUID_GLUC_FEATURE)) {
											SendString(data, "2a51 ", false);
										} else {
											// Any of the three glucose characteristics counts as
											// the device answering and stops the 6500 ms
											// DEVICE_DID_NOT_RESPOND timer armed in
											// onDescriptorWrite. All three share the 2a18 prefix
											// and are joined by the delayed send.
											if (characteristic.getUuid().equals(UUID_GLUC_MEASUREMENT_CHAR) || characteristic.getUuid().equals(UUID_GLUC_MEASUREMENT_CONTEXT_CHAR) || characteristic.getUuid().equals(UUID_GLUC_RECORD_ACCESS_CONTROL_POINT_CHAR)) {
												
												if (onCharaWriteTimerStarted) {
													if (Logging) Log.i(TAG, "killing DEVICE_DID_NOT_RESPOND-Timer for "  + mDeviceType);
													mHandler.removeCallbacksAndMessages(null);
													onCharaWriteTimerStarted = false;
												}

												if (Logging)
													Log.i(TAG,"killing onNotify-Timer");
												mHandler.removeCallbacksAndMessages(null);

												// Example: a measurement brings the counter to 1,
												// its context takes it to 0 and back to 1, so a
												// measurement and context pair counts as one record.
												if (characteristic.getUuid().equals(UUID_GLUC_MEASUREMENT_CONTEXT_CHAR))
													i_DataRecordCount--;
												
												SendString(data, "2a18 ",true);
											} else {
												if (characteristic.getUuid().equals(UUID_OXYMETER_CHARA_PassW_DevID)) {
													SendString(data, "CD01 01 ",false);
												} else if (characteristic.getUuid().equals(UUID_OXYMETER_MEASUREMENT)) {
													// A measurement ends the session: it is sent, then
													// Disconnect closes the link and reports
													// SUCCESSFUL_MEASUREMENT.
													OxyMeasurementReceived = true;
													SendString(data, "CD04 01 ",false);
													Disconnect(SUCCESSFUL_MEASUREMENT);
												} else {
													// A COCARE value stops the 6000 ms no-response timer
													// and is sent with no prefix, like any
													// characteristic not matched above.
													if (characteristic.getUuid().equals(UUID_COCARE_MEASUREMENT_CHAR)) {
														if (onCharaWriteTimerStarted) { // for notifyable devices
															if (Logging)
																Log.i(TAG,"killing DEVICE_DID_NOT_RESPOND-Timer for "+ mDeviceType);
															mHandler.removeCallbacksAndMessages(null);
															onCharaWriteTimerStarted = false;
														}												
														SendString(data, "", false);
														
													} else
														SendString(data, "", false);
												}
											}
										}
									}
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Writes a pedometer command and arms a 2000 ms no-response timer. Example with no answer: at
	 * 2000 ms the command is resent and onCharaWriteTry becomes 1; that write's success callback
	 * arms another timer, which resends and sets it to 2; the next success arms a third, which
	 * finds 2 and reports the LX line. Any packet on the receive characteristic stops this.
	 */
	public void PedoCommand(byte[] data) { // write pedometer-command to device
		retryCount = 0;
		onCharaWriteTry = 0;
		onCharaWriteTimerStarted = false;

		// Kept for the resends made by the retry timers and by the record-length check in
		// handleData.
		comanndo_byte = data;

		if (Logging && comanndo_byte != null && comanndo_byte.length > 0) {
			StringBuilder stringBuilder = new StringBuilder(comanndo_byte.length);
			for (byte byteChar : comanndo_byte)
				stringBuilder.append(String.format("%02X ", byteChar));
			Log.i(TAG, "received PedoCommand: " + stringBuilder.toString());
		}
		// Drops leftover bytes so the reply record is measured from zero against
		// DATA_RECORD_LENGTH.
		allbytes = null;
		Pedo_Upload_TX.setValue(data);
		mBluetoothGatt.writeCharacteristic(Pedo_Upload_TX);

		onCharaWriteTimerStarted = true;

		if (Logging)
			Log.i(TAG,"starting onCharaWriteTimer for Pedo_Upload_TX in PedoCommand");
		// The first write arms no timer in onCharacteristicWrite, because onCharaWriteTry is still
		// 0 there; this timer covers it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (onCharaWriteTry < 2) {
					if (Logging)
						Log.i(TAG,"No onCharaWriteresponse for Pedo_Upload_TX, sending command again");
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Pedo_Upload_TX.setValue(comanndo_byte);
					mBluetoothGatt.writeCharacteristic(Pedo_Upload_TX);
					onCharaWriteTry++;
				} else { // maximum tries reached, sending error code to unity
					Log.e(TAG,"maximum onCharaWriteTry reached, sending error");
					UnitySendMessage("LogBleDevice","LX 00 00 00 00 00 00 00 00 00 00 00 00 00 00 LX");
				}
			}
		}, 2000);
	}

	/**
	 * Resets the record counter before writing the UTC value, so counts in later 8a21 lines start
	 * from this command.
	 */
	public void WeightScaleCommand(byte[] utc) { // writes UTC, which starts the
		// data transmission
		if (Logging)
			Log.i(TAG,"setting UTC on WeightScale (needed to start transmitting), setting i_DataRecordCount = 0");
		i_DataRecordCount = 0;
		WS_Download.setValue(utc);
		mBluetoothGatt.writeCharacteristic(WS_Download);
	}

	/**
	 * HRM_ControlPoint stays null until discovery finds it on a heart-rate device, so earlier
	 * calls only log.
	 */
	public void HeartRateCommand(byte[] ControlPoint) { 
		// writes the given value to the HeartRate control point, if featured
		if (HRM_ControlPoint != null) {
			if (Logging) Log.i(TAG, "writing HeartRateControlPoint");
			HRM_ControlPoint.setValue(ControlPoint);
			mBluetoothGatt.writeCharacteristic(HRM_ControlPoint);
		} else if (Logging)
			Log.i(TAG, "writing HeartRateControlPoint not possible");
	}
	
	/**
	 * Writes the command with no timer; answers arrive as notifications routed in handleData, CD01
	 * with its own prefix and CD04 ending the session.
	 */
	public void OxyMeterCommand(byte[] data) {
	    retryCount = 0;
		comanndo_byte = data;

		if (Logging && comanndo_byte != null && comanndo_byte.length > 0) {
			StringBuilder stringBuilder = new StringBuilder(comanndo_byte.length);
			for (byte byteChar : comanndo_byte)
				stringBuilder.append(String.format("%02X ", byteChar));
			Log.i(TAG, "received OxyCommand: " + stringBuilder.toString());
		}
		allbytes = null;
		if (Logging) Log.i(TAG, "allbytes set to NULL, writing on OXY_Chara_Write");
		OXY_Chara_Write.setValue(data);
		mBluetoothGatt.writeCharacteristic(OXY_Chara_Write);
	}
	
	/**
	 * Writes a request to the glucose control point with no timer of its own; the 6500 ms timer
	 * was armed when the control-point descriptor was written.
	 */
	public void GlucoseCommand(byte[] GlucCommand) { 
		comanndo_byte = GlucCommand;

		if (Logging && comanndo_byte != null && comanndo_byte.length > 0) {
			StringBuilder stringBuilder = new StringBuilder(comanndo_byte.length);
			for (byte byteChar : comanndo_byte)
				stringBuilder.append(String.format("%02X ", byteChar));
			Log.i(TAG, "received GlucoseCommand: " + stringBuilder.toString());
		}
		allbytes = null;
		if (Logging) Log.i(TAG, "allbytes set to NULL, writing on GLUC_Record_Access_Control_Point");
		GLUC_Record_Access_Control_Point.setValue(GlucCommand);
		mBluetoothGatt.writeCharacteristic(GLUC_Record_Access_Control_Point);
	}

	/**
	 * Starts the per-type descriptor chain that onDescriptorWrite carries on. DeviceService is
	 * compared case-sensitively with six names; any other text only clears allbytes.
	 */
	public void gotFeatures(String DeviceService) { // starts notifier, will send
		// data
		// if received in mGattCallback.onCharacteristicChanged()
		allbytes = null;
		// Weight scale: indication on the measurement characteristic, after which
		// onDescriptorWrite sets one on the upload characteristic.
		if (DeviceService.equals("weightscale")) {
			if (Logging) Log.i(TAG, "gotFeatures setting Indication for WeightScaleCharacteristicMeasurement");
			DescriptorChara = WS_Measurement;
			setCharaNoti(DescriptorChara, false);		
		} else if (DeviceService.equals("bloodpressure")) {
			if (Logging)Log.i(TAG,"gotFeatures setting Notification for BloodPressureCharacteristicMeasurement");
			DescriptorChara = BPM_Measurement;
			setCharaNoti(DescriptorChara, false);
		} else if (DeviceService.equals("heartrate")) {
			if (Logging) Log.i(TAG, "gotFeatures, reading BodySensorLocation");
			// With the location characteristic the chain is read then notify; without it the
			// measurement notification is enabled directly.
			if (HRM_BodySensorLocation != null) mBluetoothGatt.readCharacteristic(HRM_BodySensorLocation);
			else {
				if (Logging) Log.i(TAG, "BodySensorLocation not featured, setting Notifier for HeartRateMeasurement");
				DescriptorChara = HRM_Measurement;
				setCharaNoti(DescriptorChara, true);
			}
		} else if (DeviceService.equals("glucose")) { 
			// The flag is cleared here and set again in onDescriptorWrite when the control-point
			// indication succeeds and the 6500 ms timer is armed; notifications on measurement and
			// context follow in that order.
			if (Logging) Log.i(TAG, "gotFeatures setting Indication for GLUC_Record_Access_Control_Point");
			onCharaWriteTimerStarted = false;
			DescriptorChara = GLUC_Record_Access_Control_Point;
			setCharaNoti(DescriptorChara, false);
		} else if (DeviceService.equals("oxymeter")) { 
			// Oximeter: four notifications in a row, CD01, CD02, CD03 and CD04, each started from
			// the previous onDescriptorWrite; the last success sends CD20 01.
			if (Logging) Log.i(TAG, "gotFeatures setting first Notification for OXY_PW_DevID");
			DescriptorChara = OXY_PW_DevID;
			setCharaNoti(DescriptorChara, true);

		} else if (DeviceService.equals("COCARE")) { 
			// COCARE: one notification, whose success arms the 6000 ms no-response timer.
			DescriptorChara = COCARE_MEASUREMENT;
			if (Logging) Log.i(TAG, "gotFeatures setting Notification for COCARE_MEASUREMENT");
			onCharaWriteTimerStarted = false;
			setCharaNoti(DescriptorChara, true);
		}
	}

	/**
	 * Turns on local delivery for the characteristic and writes the configuration descriptor; true
	 * writes the notify value, false the indicate value. The result comes back in
	 * onDescriptorWrite, which reads DescriptorChara, so callers set that field before calling.
	 */
	private void setCharaNoti(
	BluetoothGattCharacteristic NotiDesc, 
	boolean Notification) {
		mBluetoothGatt.setCharacteristicNotification(NotiDesc, true);
		BluetoothGattDescriptor descriptor = NotiDesc.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

		// enable notification or indication as requested by the caller
		if (Notification) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		}

		mBluetoothGatt.writeDescriptor(descriptor);
	}

	// SendStringFunktion
	private void prepareString(byte[] data) {
		// Grows by allocating a new array of the summed length; example: 16 buffered bytes plus a
		// 4-byte packet give a 20-byte array with the packet at offset 16.
		if (allbytes == null) { // if no data has been collected yet
			allbytes = new byte[data.length];
			System.arraycopy(data, 0, allbytes, 0, data.length);
		} else {
			byte[] newbytes = new byte[allbytes.length + data.length];
			System.arraycopy(allbytes, 0, newbytes, 0, allbytes.length);
			System.arraycopy(data, 0, newbytes, allbytes.length, data.length);
			allbytes = newbytes;
		}
	}

	/**
	 * Adds data to allbytes and sends the whole buffer as lowercase hex pairs, each followed by a
	 * space. With timer false it sends at once; with timer true it counts a record and posts a
	 * flush for 1000 ms later. Callers cancel earlier flushes first, so packets close together
	 * leave as one line.
	 */
	private void SendString(final byte[] data, final String prefix, final boolean timer) {
		prepareString(data);
		if (timer == false) {
			// Example: prefix "2a37 " with bytes 06 48 gives "2a37 06 48 ".
			StringBuilder ss = new StringBuilder(allbytes.length);
			ss.append(prefix);
			for (byte mychar : allbytes)
				ss.append(String.format("%02x ", mychar));
			UnitySendMessage("LogBleDevice", ss.toString());
			allbytes = null;

		} else {
			i_DataRecordCount++;

			if (Logging)
				Log.i(TAG,"starting onNotify-Timer");

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Notifications arrive on another thread; handleData holds the same lock.
					synchronized (Ble_Device_Android.this) {
						// An earlier flush may already have sent what this one was posted for.
						if (allbytes == null)
							return;
						StringBuilder ss = new StringBuilder(allbytes.length);
						// The count is read when the flush runs, so it includes every record added
						// before then.
						ss.append(prefix + i_DataRecordCount + " ");
						for (byte mychar : allbytes)
							ss.append(String.format("%02x ", mychar));
						UnitySendMessage("LogBleDevice", ss.toString());

						allbytes = null;
					}
				}
			}, 1000);
		}
	}

	/**
	 * Reacts only to adapter state changes; outside a restart it reports 4 when the adapter is off
	 * and 5 when it is on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() { //
																			// BLUETOOTH-STATE
																			// RECEIVER
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF: // 10
					if (Restarting) { // restart in progress, turn BLE on again
						if (Logging) Log.i(TAG, "Restarting Bluetooth; state turned off, restarting Bluetooth");
						mBluetoothAdapter.enable();
					} else {
						if (Logging) Log.i(TAG,"Bluetooth; state turned off, sending ReportactualBleState(4)");
						UnitySendMessage("ReportactualBleState", "4");
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF: // 13
					if (Logging)
						Log.i(TAG, "Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_ON: // 12
					if (Restarting) {
						Restarting = false;
						if (Logging) Log.i(TAG,"Restarting Bluetooth; state turned on, sending ReportScan(0)");
						// After a restart the receiver is unregistered, so later state changes go
						// unreported until InitPluginAndroid or the next restart registers it again.
						getActivity().unregisterReceiver(mReceiver); 
						mReceiverRegistered = false;
						UnitySendMessage("ReportScan", "0");
					} else {
						UnitySendMessage("ReportactualBleState", "5");
						if (Logging) Log.i(TAG,"Bluetooth; state turned on, sending ReportactualBleState(5)");
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON: // 11
					if (Logging)
						Log.i(TAG, "Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	/**
	 * For each advertisement, walks the scan record's length, type and data entries to pick out
	 * the service UUID text and local name, then reports the device once per scan if that text
	 * contains a selected service string.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {

			if (Logging) {
				Log.i(TAG, "***** New Device found *****");
				Log.i(TAG, "BluetoothDevice: " + device);
				Log.i(TAG, "DeviceName     : " + device.getName());
				Log.i(TAG, "RSSI           : " + rssi);

				if (scanRecord != null && scanRecord.length > 0) {
					StringBuilder stringBuilder = new StringBuilder(
							scanRecord.length);
					for (byte byteChar : scanRecord)
						stringBuilder.append(String.format("%02X ", byteChar));
					Log.i(TAG, "ScanRecord     : " + stringBuilder.toString());
				}
			}

			String s_deviceAdress = device.getAddress();
			String s_scanRecordName = "";
			String s_deviceUUID = "";

			// Example: bytes 02 01 06 03 03 0D 18 00. The first entry has length 2 and type 01 and
			// is skipped; the second has length 3, type 03 and data 0D 18, which reversed gives
			// "180d"; the zero length then ends the loop.
			for (int i = 0; i < scanRecord.length;) {
				int tripletLength = scanRecord[i++] & 0xFF;

				if (tripletLength == 0) // zero length marks the end of the data
					break;

				// i already points at the type byte here, so i + tripletLength is one past the
				// entry's last byte.
				if (i + tripletLength > scanRecord.length) // entry exceeds the record, stop parsing
					break;

				final byte[] tripletType = { scanRecord[i++] };

				if (tripletType[0] == 0x00) // invalid type, stop parsing
					break;

				// The whole data part is reversed as one run, so several 16-bit UUIDs come out in
				// reverse order: 0D 18 0F 18 gives "180f180d", and substring matching still finds
				// each. A 128-bit UUID comes out as 32 hex digits with no dashes.
				if (tripletType[0] >= 0x02 && tripletType[0] <= 0x07) { // list
																		// of
																		// service
																		// uuids
																		// found

					StringBuilder ss = new StringBuilder(tripletLength - 1);
					for (int c = (i - 1) + tripletLength - 1; c > i - 1; c--) { // write
																				// DeviceUUID
																				// in
																				// reversed
																				// byte
																				// order
						ss.append(String.format("%02X", scanRecord[c])
								.toLowerCase());
					}

					// A later UUID entry replaces an earlier one, including a COCARE substitution
					// made by a name entry before it.
					s_deviceUUID = ss.toString();
					if (Logging)
						Log.i(TAG, "DeviceUUID     : " + s_deviceUUID);
				}

				else if (tripletType[0] >= 0x08 && tripletType[0] <= 0x09) { // local
																				// name
																				// found
					StringBuilder ss = new StringBuilder(tripletLength - 1);
					// Copies the data part byte by byte as characters, from index i to i +
					// tripletLength - 2.
					for (int c = (i - 1) + 1; c <= (i - 1) + tripletLength - 1; c++)
						ss.append(String.format("%c", scanRecord[c]));

					s_scanRecordName = ss.toString();

					if (s_scanRecordName.equals("COCARE")) 
					{
						s_deviceUUID = "COCARE";
						if (Logging)
						Log.i(TAG, "changedUUID    : " + s_deviceUUID);
					}

					if (Logging)
						Log.i(TAG, "scanRecordName : " + s_scanRecordName);
				}

				i += tripletLength - 1; // skip rest of this entry (-1 because
										// length includes the type byte)
			}

			// A device already in mDevices is not reported again in this scan, even when a later
			// advertisement or a second ScanServices entry matches it.
			for (String[] EachScanService : ScanServices) {
				if (s_deviceUUID.contains(EachScanService[0])) {
					// add the device to the result list
					if (mDevices == null)
						mDevices = new HashMap<String, BluetoothDevice>();

					// ... if device has not been already added
					if (!mDevices.containsKey(s_deviceAdress)) {
						mDevices.put(s_deviceAdress, device);

						String s_deviceType = EachScanService[1];

						if (Logging)
							Log.i(TAG,"ReportMacadressFound with: " + s_deviceAdress + ","+ s_deviceType + ","+ s_scanRecordName + ","+ s_deviceUUID);
						// The message joins address, type code, local name and UUID text with
						// commas, for example "<address>,1,<name>,180d".
						UnitySendMessage("ReportMacadressFound", s_deviceAdress
								+ "," + s_deviceType + "," + s_scanRecordName
								+ "," + s_deviceUUID);

					}
				}
			}
		}
	};

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Work runs in the runnable handed to runSafelyOnUiThread, in order with the other
			// work posted there, not on the thread that delivered the callback.
			runSafelyOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The connected flag ignores repeated connected events. ReportConnect goes out
					// only with no error flag set, so a reconnect after a descriptor or discovery
					// error does not report a second connect.
					if (newState == BluetoothProfile.STATE_CONNECTED
							&& !connected) {
						connected = true;
						if (mScanning)
							scanLeDevice(false);
						if (!descriptorError && !discServError)
							UnitySendMessage("ReportConnect", mDeviceAddress);
						if (Logging) {
							Log.i(TAG, "ReportConnect send");
							Log.i(TAG, "mBluetoothGatt: " + mBluetoothGatt);
							Log.i(TAG, "final gatt    : " + gatt);
						}
						try {
							// Discovery results arrive in onServicesDiscovered.
							gatt.discoverServices();
						} catch (NullPointerException n) {
							Log.e(TAG, n.getMessage());
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						connected = false;
						Log.e(TAG, mDeviceType + " disconnected from GATT server");
						if (mScanning)
							scanLeDevice(false);
						// Null means Disconnect or the scan timeout already closed the link and
						// reported it, so nothing more is sent.
						if (mBluetoothGatt == null) {
							Log.e(TAG, "mBluetoothGatt = null, returning");
						} else {
							mBluetoothGatt.close();
							mBluetoothGatt = null;

							// Descriptor errors are handled before discovery errors; with both
							// flags set, only the descriptor branch runs on this drop.
							if (descriptorError) {
								// Up to two automatic reconnects (retryCount 0 and 1) for every type
								// except Glucose and OxyMeter. After that, or for those two types,
								// the error is reported and the flag cleared. retryCount is also the
								// pedometer retry counter.
								if (retryCount < 2 && !mDeviceType.equals("Glucose") && !mDeviceType.equals("OxyMeter")) {
									Log.e(TAG,"Error setting descriptor, trying to reconnect");
									// Reconnecting looks the device up again in mDevices, so it
									// must still hold the address from the scan.
									mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(),
									false, mGattCallback);
									retryCount++;
								} else {
									Log.e(TAG,"Error setting descriptor, sending disconnect");
									UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DESCRIPTOR);
									descriptorError = false;
								}
							} else {
								if (discServError) {
									if (retryCount < 2 && !mDeviceType.equals("Glucose") && !mDeviceType.equals("OxyMeter")) {
										Log.e(TAG,"Error on discovering service, trying to reconnect");
										mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(),
										false, mGattCallback);
										retryCount++;
									} else {
										Log.e(TAG,"Error on discovering service, sending disconnect");
										UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_SERVICE);
										discServError = false;
									}
								} else {
									// An oximeter drop after a measurement is reported as success
									// (22) instead of as a disconnect (7).
									if (mDeviceType.equals("OxyMeter") && OxyMeasurementReceived) {
										UnitySendMessage("ReportDisconnect", SUCCESSFUL_MEASUREMENT);
									} else {
										UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_DISCONNECTED);
									}
								}
							}
						}
					}
				}
			});
		}

		// On failure only discServError is set; the reconnect or report happens in
		// onConnectionStateChange once the link drops. After a descriptor error retryCount is left as
		// it is, so successful rediscovery does not reset the reconnect limit.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (Logging)
				Log.i(TAG, "onServiceDiscovered status: " + status);

			if (status != BluetoothGatt.GATT_SUCCESS) { // if services were not
														// successfully
														// discovered
				discServError = true;

			} else { // services discovered successfully
				discServError = false;
				if (!descriptorError)
					retryCount = 0;

				// Characteristic fields are assigned inside this runnable, and each ReadyForSync
				// below is sent from it only after its type's fields are set.
				runSafelyOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A service is used only when both its UUID and mDeviceType match one
						// branch; all others are only logged.
						for (BluetoothGattService gattservice : gatt.getServices()) {
							if (Logging)
								Log.i(TAG,"Found Gatt UUID: " + gattservice.getUuid().toString());
							
							// HEARTRATE
							if (gattservice.getUuid().equals(UUID_HEART_RATE_SERV) && mDeviceType.equals("HeartRate")) {
								// Optional characteristics of an earlier device must not stay.
								HRM_BodySensorLocation = null;
								HRM_ControlPoint = null;
								for (BluetoothGattCharacteristic chara : gattservice.getCharacteristics()) {
									
									if (chara.getUuid().equals(UUID_HEART_RATE_MEASUREMENT_CHAR)) {
										HRM_Measurement = chara;
										// Finding the measurement or the location characteristic
										// clears mHandler and restarts a 150 ms ReadyForSync
										// timer, so a service holding both sends ReadyForSync
										// once.
										mHandler.removeCallbacksAndMessages(null);
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												UnitySendMessage("ReadyForSync",mDeviceAddress);
											}
										},150);
									}
								
									if (chara.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR)) {
										HRM_BodySensorLocation = chara;
										mHandler.removeCallbacksAndMessages(null);
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												UnitySendMessage("ReadyForSync",mDeviceAddress);
											}
										},150);
									}
								
									// The control point is reported as soon as it is seen;
									// HeartRateCommand writes only once it is set.
									if (chara.getUuid().equals(UUID_HRM_CONTROL_POINT_CHAR)) {
										HRM_ControlPoint = chara;
										UnitySendMessage("ReportHRControlPointFeatured","");
									}
								}
								
								// PEDOMETER
							} else {
								if (gattservice.getUuid().equals(UUID_PEDOMETER_SERV) && mDeviceType.equals("Pedometer")) {
									
									for (BluetoothGattCharacteristic chara : gattservice.getCharacteristics()) {
										if (Logging) 
											Log.i(TAG,"Found Characteristic: " + chara.getUuid().toString());
										
										// The pedometer notification is enabled during discovery,
										// and its onDescriptorWrite sends ReadyForSync, so this
										// type needs no gotFeatures call.
										if (chara.getUuid().equals(UUID_PEDOMETER_DOWNLOAD_RX_CHAR)) {
											Pedo_Download_RX = chara;
											DescriptorChara = chara;
											if (Logging)
												Log.i(TAG,"setting Notification for PedometerMeasurementRX");

										    setCharaNoti(DescriptorChara, true);
											
										} else {
											if (chara.getUuid().equals(UUID_PEDOMETER_UPLOAD_TX_CHAR)) {
												Pedo_Upload_TX = chara;
											}
										}
									}
									
							// WEIGHTSCALE
								} else {
									if (gattservice.getUuid().equals(UUID_WEIGHTSCALE_SERV) && mDeviceType.equals("WeightScale")) {
										for (BluetoothGattCharacteristic chara: gattservice.getCharacteristics()) {
											if (Logging) Log.i(TAG, "Found Chara UUID: " + chara.getUuid().toString());
											if (chara.getUuid().equals(UUID_WEIGHTSCALE_MEASUREMENT_CHAR)) {
												WS_Measurement = chara;
											} else 																
											if (chara.getUuid().equals(UUID_WEIGHTSCALE_APPMEASUREMENT_CHAR)) {
												// The weight-scale chain also starts here: the
												// app-measurement indication leads in
												// onDescriptorWrite to a read of WS_Feature, which
												// handleData sends with prefix 8a20.
												if (Logging) Log.i(TAG, "setting Indication for AppMeasurement");
												WS_AppMeasurement = chara;
												DescriptorChara = WS_AppMeasurement;
												setCharaNoti(DescriptorChara, false);
											} else {
												if (chara.getUuid().equals(UUID_WEIGHTSCALE_DEVICEUPLOAD_CHAR)) { 
													WS_DeviceUpload = chara;
												} else {
													if (chara.getUuid().equals(UUID_WEIGHTSCALE_DEVICEDOWNLOAD_CHAR)) {
														WS_Download = chara;
														// SEND UTC-TIME CMD NOT HERE
													} else if (chara.getUuid().equals(UUID_WEIGHTSCALE_FEATURE_CHAR))
														WS_Feature = chara;
												}
											}
										}

							// BLOODPRESSURE
									} else {
										if (gattservice.getUuid().equals(UUID_BLOODPRESSURE_SERV) && mDeviceType.equals("BloodPressure")) {
											for (BluetoothGattCharacteristic chara : gattservice.getCharacteristics()) {
										
												if (chara.getUuid().equals(UUID_BLOODPRESSURE_MEASUREMENT_CHAR)) {
													BPM_Measurement = chara;
													// ReadyForSync goes out as soon as the measurement
													// characteristic is found; its indication waits for
													// gotFeatures.
													UnitySendMessage("ReadyForSync",mDeviceAddress);
												}
											}

									// GLUCOSE
										} else { 
											if (gattservice.getUuid().equals(UUID_GLUC_SERV) && mDeviceType.equals("Glucose")) {
												for (BluetoothGattCharacteristic chara: gattservice.getCharacteristics()) {
												if (chara.getUuid().equals(UUID_GLUC_RECORD_ACCESS_CONTROL_POINT_CHAR)) {
													if (Logging) Log.i(TAG,"setting Characteristic for GLUC_Record_Access_Control_Point");
													GLUC_Record_Access_Control_Point = chara;
														}
												else {
													if (chara.getUuid().equals(UUID_GLUC_MEASUREMENT_CHAR)) {
														if (Logging)
															Log.i(TAG,"setting Characteristic for GLUC_Measurement");
														GLUC_Measurement = chara;
													} else {
														if (chara.getUuid().equals(UUID_GLUC_MEASUREMENT_CONTEXT_CHAR)) {
															if (Logging) Log.i(TAG,"setting Characteristic for GLUC_MeasurementContext");
															GLUC_MeasurementContext = chara;
															
														}
														else {
													if (chara.getUuid().equals(UUID_GLUC_FEATURE)) {
														if (Logging)
															Log.i(TAG,"setting Characteristic for GLUC_Feature");
														GLUC_Feature = chara;
														}
													}
												}
											}
										}
											
											// Sent after the loop whether or not any glucose
											// characteristic was found; the oximeter and COCARE
											// branches below do the same.
											UnitySendMessage("ReadyForSync",mDeviceAddress);
											
											// OXY-METER	
										} else if (gattservice.getUuid().toString().contains(UUID_OXY_SERV) && mDeviceType.equals("OxyMeter")) {
											// The oximeter service is matched by substring of its
											// string form, which has dashes, unlike the dashless
											// text matched at scan time.
											for (BluetoothGattCharacteristic chara : gattservice.getCharacteristics()) {
												
												if (chara.getUuid().equals(UUID_OXYMETER_CHARA_WRITE))
												{
													if (Logging)
														Log.i(TAG,"setting Characteristic for Chara_Write");
													OXY_Chara_Write = chara;

												} else if (chara.getUuid().equals(UUID_OXYMETER_CHARA_PassW_DevID)) {
													if (Logging)
														Log.i(TAG,"setting Characteristic for OXY_PW_DevID");
													OXY_PW_DevID = chara;
												}
												else if (chara.getUuid().equals(UUID_OXYMETER_CHARA_NOTIFYCD02)) {
													if (Logging)
														Log.i(TAG,"setting Characteristic for OXY_Chara_NotifyCD02");
													OXY_Chara_NotifyCD02 = chara;
												}
												else if (chara.getUuid().equals(UUID_OXYMETER_CHARA_NOTIFYCD03)) {
													if (Logging)
														Log.i(TAG,"setting Characteristic for OXY_Chara_NotifyCD04");
													OXY_Chara_NotifyCD03 = chara;
												}
												else if (chara.getUuid().equals(UUID_OXYMETER_MEASUREMENT)) {
													if (Logging)
														Log.i(TAG,"setting Characteristic for OXY_Measurement");
													OXY_Measurement = chara;
												}
											}
										
											UnitySendMessage("ReadyForSync",mDeviceAddress);
											// COCARE	
										} else if (gattservice.getUuid().equals(UUID_COCARE_SERV) && mDeviceType.equals("COCARE")) {
											// UUID_COCARE_SERV holds the same value as
											// UUID_PEDOMETER_SERV, so mDeviceType alone decides
											// which branch runs.
											for (BluetoothGattCharacteristic chara : gattservice.getCharacteristics()) {
												
												if (chara.getUuid().equals(UUID_COCARE_MEASUREMENT_CHAR))
												{
													if (Logging)
														Log.i(TAG,"setting Characteristic for COCARE_MEASUREMENT");
													COCARE_MEASUREMENT = chara;

												} 
											}
											
											UnitySendMessage("ReadyForSync",
										    mDeviceAddress);
										}
									}
								}
							}
						}
						}
					}

				});

			}
		}

		// DescriptorChara names the descriptor just written, and each success writes the next
		// descriptor, reads a value, arms a timer or reports readiness. A failure only sets
		// descriptorError, which stops the chain; the error is acted on when the link drops.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (DescriptorChara.equals(WS_AppMeasurement)) {
					if (Logging)
						Log.i(TAG, "Indication for WeightScaleAppMeasurement set successfully, reading value for Feature");
					// The read result returns through onCharacteristicRead to handleData.
					mBluetoothGatt.readCharacteristic(WS_Feature);
				} else {
					if (DescriptorChara.equals(WS_Measurement)) {
						if (Logging)
							Log.i(TAG,"Indication for WeightScaleMeasurement set successfully, setting indication for DeviceUpload");
						DescriptorChara = WS_DeviceUpload;
						setCharaNoti(DescriptorChara, false);
					} else {
						if (DescriptorChara.equals(WS_DeviceUpload)) {
							if (Logging)
								Log.i(TAG,"Indication for WeightScaleDeviceUpload set successfulyl, waiting for onNotify with personal information");
							descriptorError = false;
						} else {
							if (DescriptorChara.equals(BPM_Measurement)) {
								if (Logging)
									Log.i(TAG,"onDescriptorWrite for BloodPressureCharacteristic_Measurement successful, setting i_DataRecordCount = 0");
								// Blood pressure counts records from 0 once its indication is on.
								i_DataRecordCount = 0;
								descriptorError = false;
							} else {
								// ReadyForSync for the pedometer is sent here, after its
								// notification is on, not at discovery.
								if (DescriptorChara.equals(Pedo_Download_RX)) {
									if (Logging)
										Log.i(TAG,"onDescriptorWrite for PedometerCharacteristicRX successful, sending ReadyForSync with MAC-Adress to Unity");
									descriptorError = false;
									UnitySendMessage("ReadyForSync",
									mDeviceAddress);
								} else {
									if (DescriptorChara.equals(HRM_Measurement)) {
										if (Logging)
											Log.i(TAG,"onDescriptorWrite for HeartRateCharacteristic_Measurement successful, waiting for onCharacteristicChanged(OnNotify)");
										descriptorError = false;
									} else {
										if (DescriptorChara.equals(GLUC_Record_Access_Control_Point)) {
											if (Logging)
												Log.i(TAG, "onDescriptorWrite for GLUC_Record_Access_Control_Point successful, setting Notification for GLUC_Measurement, setting i_DataRecordCount = 0 and starting DEVICE_DID_NOT_RESPOND-Timer");
											i_DataRecordCount = 0;
											onCharaWriteTimerStarted = true;
											// Armed before the next two notifications are enabled,
											// so their descriptor writes count towards the 6500
											// ms; a glucose value cancels it in handleData,
											// otherwise Disconnect reports 20.
											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													Disconnect(DEVICE_DID_NOT_RESPOND);
												}
											}, 6500); // disconnects if the device does not respond in time
											DescriptorChara = GLUC_Measurement;
											setCharaNoti(DescriptorChara, true);
										} else {
											if (DescriptorChara.equals(GLUC_Measurement)) {
												if (Logging)
													Log.i(TAG,"onDescriptorWrite for GLUC_Measurement successful, setting Notification for GLUC_MeasurementContext");
												DescriptorChara = GLUC_MeasurementContext;

												setCharaNoti(DescriptorChara, true);
											} else {
												if (DescriptorChara.equals(GLUC_MeasurementContext)) {
													if (Logging)
														Log.i(TAG, "onDescriptorWrite for GLUC_MeasurementContext successful");
													descriptorError = false;

												} else {
													if (DescriptorChara.equals(OXY_PW_DevID)) {
														if (Logging)
															Log.i(TAG, "onDescriptorWrite for OXY_PW_DevID successful, setting notification for OXY_Chara_NotifyCD02 and setting i_DataRecordCount = 0");
														i_DataRecordCount = 0;
														DescriptorChara = OXY_Chara_NotifyCD02;
														setCharaNoti(DescriptorChara, true);
													} else {
														if (DescriptorChara.equals(OXY_Chara_NotifyCD02)) {
															if (Logging)
																Log.i(TAG, "onDescriptorWrite for OXY_Chara_NotifyCD02 successful, setting notification OXY_Chara_NotifyCD03");
															DescriptorChara = OXY_Chara_NotifyCD03;
															setCharaNoti(DescriptorChara, true);
														}
														else
															if (DescriptorChara.equals(OXY_Chara_NotifyCD03)) {
															if (Logging)
																Log.i(TAG, "onDescriptorWrite for OXY_Chara_NotifyCD03 successful, setting notification OXY_Measurement");
															DescriptorChara = OXY_Measurement;
															setCharaNoti(DescriptorChara, true);
															
														}
													else
														if (DescriptorChara.equals(OXY_Measurement)) {
															if (Logging)
																Log.i(TAG, "onDescriptorWrite for OXY_Measurement successful, sending all Notifiers ready");
															descriptorError = false;
															
														// Sends the fixed line CD20 01 through LogBleDevice
														// once all four oximeter notifications are on.
														UnitySendMessage("LogBleDevice", "CD20 01");															
														}
													else
														if (DescriptorChara.equals(COCARE_MEASUREMENT)) {
															if (Logging)
																Log.i(TAG, "onDescriptorWrite for COCARE_MEASUREMENT successful and starting DEVICE_DID_NOT_RESPOND-Timer");
															descriptorError = false;
															onCharaWriteTimerStarted = true;
															// Disconnects with reason 20 unless a COCARE value
															// arrives within 6000 ms.
															mHandler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	Disconnect(DEVICE_DID_NOT_RESPOND);
																}
															}, 6000); // disconnects if the device does not respond in time
																													
														} else {
															if (Logging)
																Log.i(TAG, "onDescriptionWrite for unknown successful");
														}
												}
											
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}else {
				// The reconnect or ReportDisconnect 5 follows in onConnectionStateChange when the
				// link drops.
				Log.e(TAG, "Callback: Error writing onDescriptorWrite: " + status);
				descriptorError = true;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped with no report.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleData(characteristic);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (Logging) 
				Log.i(TAG,"onCharacteristicWrite with status: " + status + ", on characteristic-uuid: " + characteristic.getUuid());
			// Only a successful pedometer write that is itself a resend, with onCharaWriteTry
			// above 0, arms a further 2000 ms timer; the timer for the first write comes from
			// PedoCommand.
			if (status == BluetoothGatt.GATT_SUCCESS && characteristic.equals(Pedo_Upload_TX) && onCharaWriteTry > 0) {

			if (Logging)
					Log.i(TAG,"starting onCharaWriteTimer for Pedo_Upload_TX in onCharacteristicWrite");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (onCharaWriteTry < 2) {
							if (Logging)
								Log.i(TAG,"No onCharaWriteresponse for Pedo_Upload_TX, sending command again");
							try {
								Thread.sleep(150);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Pedo_Upload_TX.setValue(comanndo_byte);
							mBluetoothGatt.writeCharacteristic(Pedo_Upload_TX);
							onCharaWriteTry++;
						} else { // maximum tries reached, sending error code to unity
							Log.e(TAG,"maximum onCharaWriteTry reached, sending error");
							UnitySendMessage("LogBleDevice","LX 00 00 00 00 00 00 00 00 00 00 00 00 00 00 LX");
						}
					}
				}, 2000);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Every notification and indication goes to handleData on the thread that delivers it,
			// under the instance lock.
			handleData(characteristic);
		}
	};
}
