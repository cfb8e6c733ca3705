/*
 * Connects Bluetooth Low Energy devices to a host that receives every result as a UnitySendMessage
 * call. It checks adapter support and power, scans for advertisements whose service UUIDs contain
 * one of the requested fragments, connects over GATT to one found device, and forwards
 * characteristic bytes as hex text. HandleScanCallback fills mDevices with matches, and Connect
 * accepts only addresses from that map. After connecting, service discovery picks up the
 * heart-rate characteristics, and gotFeatures starts a read or notifications whose values reach
 * handleData. mHandler is shared by the scan timeout, the ReadyForSync delay and delayed sends, so
 * each removeCallbacksAndMessages(null) cancels all three.
 */
package com.zalnobex.blepluginandroid;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All connection state lives in instance fields except the heart-rate characteristic references
 * and DescriptorChara, which are static and so shared by every instance.
 */
class Ble_Device_Android extends PluginBase {

    /**
     * Fetched lazily by IsBluetoothAvailable; IsBluetoothTurnedOn, RestartBluetooth and scanning
     * use it without a null check, so IsBluetoothAvailable has to run first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Stays null until the runnable posted in InitPluginAndroid has run; scanLeDevice, Disconnect,
     * service discovery and delayed sends all post to it or clear it.
     */
    private Handler mHandler;

    /**
     * True only between RestartBluetooth disabling the adapter and the receiver seeing STATE_ON;
     * while set, STATE_OFF re-enables the adapter instead of being reported.
     */
    private boolean Restarting;
    private boolean mReceiverRegistered;
    private boolean Logging;
    /**
     * Set when a scan starts and cleared by the timeout or by scanLeDevice(false); the timeout
     * runnable checks it, so a scan already stopped another way is not reported twice.
     */
    private boolean mScanning;
    /**
     * Read once when the class loads and used by both scan start and scan stop, so the two always
     * take the same API branch.
     */
    private static final int currentApiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * The client characteristic configuration descriptor that setCharaNoti writes to switch on
     * notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    // HeartRate-UUID's
    private static final UUID UUID_HEART_RATE_SERV = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HEART_RATE_MEASUREMENT_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HRM_BODY_SENSOR_LOCATION_CHAR = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HRM_CONTROL_POINT_CHAR = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    /**
     * Set during service discovery and read later by gotFeatures, handleData and
     * onDescriptorWrite.
     */
    private static BluetoothGattCharacteristic HRM_Measurement;
    private static BluetoothGattCharacteristic HRM_BodySensorLocation;
    private static BluetoothGattCharacteristic HRM_ControlPoint;
    /**
     * Points at the characteristic whose descriptor was written last; onDescriptorWrite compares
     * it with HRM_Measurement to tell which write finished.
     */
    private static BluetoothGattCharacteristic DescriptorChara;


    private static final String TAG = "Ble_Device_Android";

    private BluetoothGatt mBluetoothGatt;
    private boolean connected = false;
    private String mDeviceAddress;
    private String mDeviceType;
    /**
     * Keyed by MAC address; set to null by every Scan and created on the first match, so it holds
     * only devices from the latest scan, each at most once.
     */
    private Map<String, BluetoothDevice> mDevices;
    /**
     * Set by a failed descriptor write and acted on at the next disconnect, where it decides
     * whether to reconnect or report status "5".
     */
    private boolean descriptorError = false;
    /**
     * Set when service discovery fails, cleared when it succeeds; read at the next disconnect.
     */
    private boolean discServError = false;
    /**
     * Collects bytes until SendString turns them into a message; null means nothing is buffered.
     */
    private byte[] allbytes;
    /**
     * In milliseconds. Scan computes it as an int product before widening, so Scantime above
     * 2147483 seconds wraps before it gets here.
     */
    private long SCAN_PERIOD = 60000;
    /**
     * Counts reconnect attempts after an error; reset by Connect and by error-free service
     * discovery.
     */
    private int retryCount;
    /**
     * Incremented for each delayed send and written into the delayed message after the prefix.
     */
    private int dataRecordCount;
    /**
     * Wait in milliseconds between a delayed send and the flush of the buffer.
     */
    private static final int DATA_RECORD_END_TIMEOUT = 1000; // 1 second
    /**
     * Reset by Connect; when it is true at the disconnect of an "OxyMeter", status "22" is
     * reported instead of "7".
     */
    private boolean OxyMeasurementReceived = false;
    /**
     * These codes are the payloads of ReportScan and ReportDisconnect messages.
     */
    private static final String STATUS_BTLE_REASON_SCAN_TIMEOUT = "4";
    private static final String STATUS_BTLE_REASON_DESCRIPTOR = "5";
    private static final String STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE = "6";
    private static final String STATUS_BTLE_REASON_DEVICE_DISCONNECTED = "7";
    private static final String STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT = "8";
    private static final String STATUS_BTLE_REASON_SERVICE = "9";
    /**
     * Each entry is {fragment to find in an advertised UUID, index reported to the host}; rebuilt
     * on each Scan, and its order is the order HandleScanCallback tries matches.
     */
    private ArrayList<String[]> ScanServices = new ArrayList<String[]>();
    private static final String SUCCESSFUL_MEASUREMENT = "22";




    /**
     * Has to run before any scan or disconnect: it registers the adapter-state receiver, stores
     * the log mode and creates mHandler.
     */
    private void InitPluginAndroid(boolean log_mode) {
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver registered here is unregistered after a completed RestartBluetooth. After
        // that, no further adapter state changes are reported until the next RestartBluetooth
        // registers it again.
        getActivity().registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        Logging = log_mode;

        // new Handler() binds to the Looper of the thread that builds it, so building it inside
        // this runnable ties every later postDelayed to the thread runSafelyOnUiThread runs it on.
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                // initialize Handler
                mHandler = new Handler();
            }
        });

        if (Logging) {
            Log.i(TAG, "Native Plugin initialized, Api: " + currentApiVersion);
        }
    }

    /**
     * Asks the package manager whether the hardware supports BLE at all; it does not depend on the
     * adapter existing or being on.
     */
    public boolean IsBleFeatured() {
        if (Logging) {
            Log.i(TAG, "returning Feature");
        }
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Caches the adapter on first call; returns false when the system has no adapter.
     */
    public boolean IsBluetoothAvailable() {
        if (Logging) {
            Log.i(TAG, "returning Availibility");
        }
        if (mBluetoothAdapter == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getActivity()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean IsBluetoothTurnedOn() {
        if (Logging) {
            Log.i(TAG, "returning Power");
        }

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only logs a warning; the result below depends on the adapter alone.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.e(TAG, "GPS_PROVIDER is turned off, please turn on GPS");
        }
        return mBluetoothAdapter.isEnabled();
    }

    public void EnableBluetooth() {
        if (Logging) {
            Log.i(TAG, "enabling Bluetooth");
        }

        Intent i = new Intent(getActivity(), HelperActivity.class);
        // The helper activity gets this instance through a static field, set before the activity
        // starts so it is there when the activity runs.
        HelperActivity._receiver = this;
        getActivity().startActivity(i);
    }

    /**
     * Does nothing and reports nothing when the adapter is already off. Otherwise the receiver
     * turns the adapter back on at STATE_OFF and reports ReportScan "0" at STATE_ON.
     */
    public void RestartBluetooth() {
        if (Logging) {
            Log.i(TAG, "Restarting Bluetooth");
        }
        if (mBluetoothAdapter.isEnabled()) {
            Restarting = true;
            // The receiver unregisters itself after each completed restart, so it has to be
            // registered again here before disable() fires the first state change.
            if (!mReceiverRegistered) {
                getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                mReceiverRegistered = true;
            }
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Sends no report, unlike the timeout; scanLeDevice(false) also clears every pending mHandler
     * callback.
     */
    public void StopScan() {
        if (Logging) {
            Log.i(TAG, "StopScan called");
        }
        if (mScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Matching is by substring, so one string can select several services: "180d 1810" adds the
     * "180d" and "1810" entries. The order of entries is fixed by the checks below, not by the
     * order in the input.
     */
    public void Scan(String ScanForDevice, int Scantime) {
        mDevices = null;
        // Seconds to milliseconds, e.g. Scantime 30 gives 30000.
        SCAN_PERIOD = Scantime *1000;
        // Stopping first removes the old timeout, so a timer from the previous scan cannot end
        // this one early.
        if (mScanning) {
            scanLeDevice(false);
        }
        ScanServices.clear();
        if (Logging) {
            Log.i(TAG, "Scantime: " + Scantime + " seconds");
            Log.i(TAG, "ScanForDevice: " + ScanForDevice);
        }

        // contains is case-sensitive, so "FFF0" would not select this entry.
        if (ScanForDevice.contains("fff0")) {
            if (Logging) {
                Log.i(TAG, "Pedometer-service selected");
            }
            ScanServices.add(new String[] { "fff0", "4" });
        }
        if (ScanForDevice.contains("180d")) {
            if (Logging) {
                Log.i(TAG, "HeartRate-service selected");
            }
            ScanServices.add(new String[] { "180d", "1" });
        }

        if (ScanForDevice.contains("78b2")) {
            if (Logging) {
                Log.i(TAG, "WeightScale-service selected");
            }
            ScanServices.add(new String[] { "78b2", "3" });
        }

        if (ScanForDevice.contains("1810")) {
            if (Logging) {
                Log.i(TAG, "BloodPressure-service selected");
            }
            ScanServices.add(new String[] { "1810", "2" });
        }

        if (ScanForDevice.contains("1808")) {
            if (Logging) {
                Log.i(TAG, "Glucose-service selected");
            }
            ScanServices.add(new String[] { "1808", "5" });
        }

        if (ScanForDevice.contains("ba11f08c")) {
            if (Logging) {
                Log.i(TAG, "Oxy-service selected");
            }
            ScanServices.add(new String[] { "ba11f08c", "6" });
        }

        if (ScanForDevice.contains("1809")) {
            if (Logging) {
                Log.i(TAG, "HealthThermoMeter-service selected");
            }
            ScanServices.add(new String[] { "1809", "7" });
        }

        if (ScanForDevice.contains("COCARE")) {
            if (Logging) {
                Log.i(TAG, "COCARE-service selected");
            }
            ScanServices.add(new String[] { "COCARE", "8" });
        }

        if (ScanForDevice.contains("ffe0")) {
            if (Logging) {
                Log.i(TAG, "Variowell-service selected");
            }
            ScanServices.add(new String[] { "ffe0", "9" });
        }

        // Starts scanning even when no fragment matched; every advertisement is then parsed but
        // none is reported.
        scanLeDevice(true);
    }

    // #################### Scan

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice(final boolean enable) {
        // The enable path posts the timeout and starts the scan. The disable path cancels every
        // pending mHandler callback, including ReadyForSync and delayed sends, not only the
        // timeout.
        if (enable) {
            if (mDevices != null)
                mDevices.clear();
            mDevices = null;

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        mScanning = false;
                        Log.e(TAG, "timeout (>" + SCAN_PERIOD * 0.001F + "sec). Stopping scan and sending ReportScan, 4");

                        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback18);
                        } else if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                            mBluetoothLeScanner.stopScan(mLeScanCallback21);
                        }

                        connected = false;
                        UnitySendMessage("ReportScan", STATUS_BTLE_REASON_SCAN_TIMEOUT);
                        // An empty return here still leaves connected false and the timeout
                        // already reported.
                        if (mBluetoothGatt == null) {
                            Log.e(TAG, "Device not yet connected, no need to close GATT");
                            return;
                        }
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }
            }, SCAN_PERIOD);

            // Set only after the timeout is posted, and before the scan starts, so early results
            // already see a running scan.
            mScanning = true;
            if (Logging) {
                Log.i(TAG, "starting scan");
            }
            if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothAdapter.startLeScan(mLeScanCallback18);
            } else if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
                ScanSettings mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                mBluetoothLeScanner.startScan(mScanFilters, mScanSettings, mLeScanCallback21);
            }

        } else {
            if (Logging) {
                Log.i(TAG, "killing timer");
            }
            // null as the token removes all callbacks and messages on this handler.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback18);
            } else if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothLeScanner.stopScan(mLeScanCallback21);
            }
        }
    }

    /**
     * Legacy adapter scan callback; sends results to the same parser as the newer API.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback18 = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            HandleScanCallback(device, rssi, scanRecord);
        }
    };

    private ScanCallback mLeScanCallback21 = new BleScanCallback();

    /**
     * Newer-API scan callback; turns each ScanResult into the device, RSSI and raw-bytes form
     * HandleScanCallback takes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class BleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Passes the raw advertisement bytes so both callbacks share one parser.
            byte[] scanRecord = result.getScanRecord().getBytes();
            HandleScanCallback(result.getDevice(), result.getRssi(), scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }
    }

    /**
     * Walks the advertisement as a list of structures: a length byte, then a type byte, then
     * length-1 data bytes. Types 2 to 7 are service UUID lists and 8 to 9 are local names, as in
     * the BLE advertising format. It then reports the device once if any collected UUID contains a
     * requested fragment.
     */
    private void HandleScanCallback(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (Logging) {
            Log.i(TAG, "***** New Device found *****");
            Log.i(TAG, "DeviceMacAddress: " + device);
            Log.i(TAG, "DeviceName      : " + device.getName());
            Log.i(TAG, "RSSI            : " + rssi);
            if (scanRecord != null && scanRecord.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(scanRecord.length);
                for (byte byteChar : scanRecord)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.i(TAG, "ScanRecord      : " + stringBuilder.toString());
            }
        }

        String macAddress = device.getAddress();
        String UUID = "";
        String scanRecordName = "";
        ArrayList<String> scanRecordUUID = new ArrayList<String>();
        // index++ consumes the length byte, so index points at the type byte; the step at the
        // bottom moves it to the structure's last byte and the loop's ++ to the next length byte.
        for (int index = 0; index < (scanRecord != null ? scanRecord.length : 0); index++) {
            int Length = scanRecord[index++] & 0xFF;
            // A zero length marks the end of the significant part; the zero padding after it is
            // skipped.
            if (Length == 0)
                break;
            // A structure that claims more bytes than remain ends parsing, so the copy loops below
            // stay inside the array.
            if (index + Length > scanRecord.length)
                break;
            byte Type[] = { scanRecord[index] };
            // A zero type byte also ends parsing.
            if (Type[0] == 0x0)
                break;
            if (Type[0] >= 0x02 && Type[0] <= 7) { // UUID found
                StringBuilder stringBuilder = new StringBuilder(Length - 1);
                // Reads the data bytes backwards because UUIDs are sent little-endian. For 03 03
                // 0D 18 this gives "180d"; a list 05 03 0D 18 0F 18 becomes one string "180f180d",
                // which contains() still matches for both UUIDs.
                for (int i = index + Length - 1; i > index; i -= 1) {
                    stringBuilder.append(String.format("%02X", scanRecord[i]).toLowerCase());
                }
                UUID = stringBuilder.toString();
                scanRecordUUID.add(UUID);
                if (Logging) {
                    Log.i(TAG, "UUID found      : " + UUID);
                }
            } else if (Type[0] >= 8 && Type[0] <= 9) {
                StringBuilder stringBuilder = new StringBuilder(Length - 1);
                // Copies bytes index+1 through index+Length-1, each formatted as one character, so
                // a name structure 05 09 41 42 43 44 yields "ABCD".
                for (int i = index + 1; i <= index + Length - 2 + 1; i++) {
                    stringBuilder.append(String.format("%c", scanRecord[i]));
                }
                scanRecordName = stringBuilder.toString();
                if (Logging) {
                    Log.i(TAG, "scanRecordName  : " + scanRecordName);
                }
            }
            // Moves index to the structure's last byte; with 03 03 0D 18 starting at 0, index goes
            // from 1 to 3 and the loop's ++ lands on 4.
            index += Length - 1;
        }
        // check if it is a device we are searching
        outerloop: for (String[] scanServices : ScanServices) {
            // Outer entries are tried in ScanServices order, so when an advertisement matches
            // several, the first entry decides the reported index. A device already in mDevices
            // ends the search without a second report.
            for (String scanRecordUUIDTemp : scanRecordUUID) {
                if (scanRecordUUIDTemp.contains(scanServices[0])) {
                    // The reported UUID becomes the requested fragment, not the full advertised
                    // string.
                    UUID = scanServices[0];
                    if (mDevices == null)
                        mDevices = new HashMap<String, BluetoothDevice>();
                    if (mDevices.containsKey(macAddress))
                        break outerloop;
                    mDevices.put(macAddress, device);
                    String scanIndex = scanServices[1];
                    if (Logging) {
                        Log.i(TAG, "ReportMacAdressFound with: " + macAddress + "," + scanIndex + "," + scanRecordName + "," + UUID);
                    }
                    // Payload is "mac,index,name,fragment", e.g. "<mac>,1,<name>,180d"; the name
                    // is empty when the advertisement had none.
                    UnitySendMessage("ReportMacAdressFound", macAddress + "," + scanIndex + "," + scanRecordName + "," + UUID);
                    break outerloop;
                }
            }
        }
    }

    // #################### Disconnect

    public void Disconnect() {
        // Reports status "8".
        Disconnect(STATUS_BTLE_REASON_DEVICE_MANUAL_DISCONNECT);
    }

    /**
     * Always sends exactly one ReportDisconnect with the given status, whether or not a GATT
     * client exists.
     */
    private void Disconnect(String status) {
        if (mScanning) {
            scanLeDevice(false);
        }

        if (mBluetoothGatt == null) {
            Log.e(TAG, "Disconnect called but no Device connected yet, stopping scan");
            UnitySendMessage("ReportDisconnect", status);
            return;
        }

        // Clears any pending ReadyForSync or delayed send so none fires after the connection is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        connected = false;

        // close() releases the GATT client; the report is sent from here, not from the
        // connection-state callback.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        if (Logging) {
            Log.i(TAG, "Device disconnected, reporting Disconnect(" + status + ")");
        }
        UnitySendMessage("ReportDisconnect", status);
    }

    // #################### connect and communicate

    public void Connect(String DeviceAddress, String DeviceType) {
        if (mScanning) {
            scanLeDevice(false);
        }
        retryCount = 0;
        connected = false;
        descriptorError = false;
        discServError = false;
        OxyMeasurementReceived = false;

        // Only devices found by the latest scan can be connected. Any other address is answered
        // with ReportDisconnect "6". retryCount and the connection flags are reset for every new
        // attempt.
        if (mDevices != null && mDevices.containsKey(DeviceAddress)) {
            mDeviceAddress = DeviceAddress;
            mDeviceType = DeviceType;
            if (Logging) {
                Log.i(TAG, "connecting: " + DeviceAddress + ", devicetype: " + DeviceType);
            }
            // autoConnect false asks for a direct connection attempt. mBluetoothGatt is stored at
            // once, so Disconnect can close it before the connection completes.
            mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(), false, mGattCallback);
        } else {
            UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_NOT_AVAILABLE);
        }
    }

    /**
     * The GATT callbacks run off the UI thread; connection changes and service handling are moved
     * over with runSafelyOnUiThread, while descriptor and characteristic callbacks run where they
     * arrive.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The connected guard handles a repeated STATE_CONNECTED only once per
                        // connection.
                        if (!connected) {
                            connected = true;
                            if (mScanning) {
                                scanLeDevice(false);
                            }
                            // The error flags are still set during a retry, so the host gets
                            // ReportConnect only for the first connect, not for the reconnects.
                            if (!descriptorError && !discServError) {
                                UnitySendMessage("ReportConnect", mDeviceAddress);
                            }
                            if (Logging) {
                                Log.i(TAG, "ReportConnect send");
                                Log.i(TAG, "mBluetoothGatt: " + mBluetoothGatt);
                                Log.i(TAG, "final gatt    : " + gatt);
                            }
                            try {
                                // The result arrives in onServicesDiscovered.
                                gatt.discoverServices();
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.getMessage());
                            }

                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        connected = false;
                        Log.e(TAG, mDeviceType + " disconnected from GATT server");
                        if (mScanning) {
                            scanLeDevice(false);
                        }

                        // Null when Disconnect or the scan timeout already closed the client;
                        // their report then stands alone.
                        if (mBluetoothGatt == null) {
                            Log.e(TAG, "mBluetoothGatt = null, returning");
                            return;
                        }

                        mBluetoothGatt.close();
                        mBluetoothGatt = null;

                        // Errors are acted on only here, at the next disconnect. A descriptor
                        // error takes precedence over a service error. Each allows reconnects
                        // while retryCount is 0 or 1, so two retries. Glucose and OxyMeter devices
                        // never retry. When retries run out, the matching status is sent and the
                        // flag is cleared.
                        if (descriptorError) {
                            if (retryCount < 2 && ! mDeviceType.equals("Glucose") && ! mDeviceType.equals("OxyMeter")) {
                                Log.e(TAG, "Error setting descriptor, trying to reconnect");
                                // A retry reuses the device from mDevices and the stored type, and
                                // replaces mBluetoothGatt with the new client.
                                mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(), false, mGattCallback);
                                retryCount++;
                            } else {
                                Log.e(TAG, "Error setting descriptor, sending disconnect");
                                UnitySendMessage("ReportDisconnect",
                                        STATUS_BTLE_REASON_DESCRIPTOR); // descriptor
                                descriptorError = false;
                            }
                        } else if (discServError) {
                            if (retryCount < 2 && ! mDeviceType.equals("Glucose") && ! mDeviceType.equals("OxyMeter")) {
                                Log.e(TAG, "Error on discovering service, trying to reconnect");
                                mBluetoothGatt = mDevices.get(mDeviceAddress).connectGatt(getActivity(), false, mGattCallback);
                                retryCount++;
                            } else {
                                Log.e(TAG, "Error on discovering service, sending disconnect");
                                UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_SERVICE); // discoverservice
                                discServError = false;
                            }
                        } else
                        if (mDeviceType.equals("OxyMeter") && OxyMeasurementReceived) {
                            UnitySendMessage("ReportDisconnect", SUCCESSFUL_MEASUREMENT);
                        } else {
                            UnitySendMessage("ReportDisconnect", STATUS_BTLE_REASON_DEVICE_DISCONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (Logging) {
                Log.i(TAG, "onServiceDiscovered status: " + status);
            }

			if (status != BluetoothGatt.GATT_SUCCESS) {
                discServError = true;
            } else {
                discServError = false;

                // retryCount is kept during a descriptor error, so descriptor retries keep
                // counting across rediscovery.
                if (! descriptorError)
                    retryCount = 0;

                runSafelyOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the heart-rate service of a device connected as "HeartRate" is
                        // processed; other services are just logged.
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            if (Logging) {
                                Log.i(TAG, "Found Gatt UUID: " + gattService.getUuid().toString());
                            }
                            if (gattService.getUuid().equals(UUID_HEART_RATE_SERV) && mDeviceType.equals("HeartRate")) {
                                // Optional characteristics of an earlier device must not stay.
                                HRM_BodySensorLocation = null;
                                HRM_ControlPoint = null;
                                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                                for (BluetoothGattCharacteristic mBluetoothGattChara : characteristics) {
                                    if (mBluetoothGattChara.getUuid().equals(UUID_HEART_RATE_MEASUREMENT_CHAR)) {
                                        HRM_Measurement = mBluetoothGattChara;
                                        // Each of the measurement and body-location
                                        // characteristics cancels the pending message and posts a
                                        // fresh ReadyForSync 150 ms later, so finding both sends
                                        // one message. This also cancels any other pending
                                        // mHandler callback.
                                        mHandler.removeCallbacksAndMessages(null);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                UnitySendMessage("ReadyForSync", mDeviceAddress);
                                            }
                                        }, 150);
                                    }
                                    if (mBluetoothGattChara.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR)) {
                                        HRM_BodySensorLocation = mBluetoothGattChara;
                                        mHandler.removeCallbacksAndMessages(null);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                UnitySendMessage("ReadyForSync", mDeviceAddress);
                                            }
                                        }, 150);
                                    }
                                    if (mBluetoothGattChara.getUuid().equals(UUID_HRM_CONTROL_POINT_CHAR)) {
                                        HRM_ControlPoint = mBluetoothGattChara;
                                        // Sent at once with an empty payload, so the host can
                                        // enable HeartRateCommand.
                                        UnitySendMessage("ReportHRControlPointFeatured", "");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (DescriptorChara.equals(HRM_Measurement)) {
                    if (Logging) {
                        Log.i(TAG, "onDescriptorWrite for HeartRateCharacteristic_Measurement successful, waiting for onCharacteristicChanged(OnNotify)");
                    }
                    descriptorError = false;
                } else {
                    if (Logging) {
                        Log.i(TAG, "onDescriptionWrite for unknown successful");
                    }
                }
            } else {
                Log.e(TAG, "Callback: Error writing onDescriptorWrite: " + status);
                descriptorError = true;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleData(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (Logging) {
                Log.i(TAG, "onCharacteristicWrite with status: " + status + ", on characteristic-uuid: " + characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleData(characteristic);
        }
    };

    /**
     * Picks a message prefix by characteristic UUID. The heart-rate flow is: gotFeatures reads
     * 2a38, the read lands here, setCharaNoti enables notifications on 2a37, and each notification
     * comes back here with prefix "2a37 ".
     */
    private void handleData(BluetoothGattCharacteristic curChar) {
        final byte[] data = curChar.getValue();

        // Null or empty values send nothing.
        if (data != null && data.length > 0) {

            if (Logging) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.i(TAG, "received value on Chara " + curChar.getUuid().toString() + ": " + stringBuilder.toString());
            }

            if (curChar.getUuid().equals(UUID_HEART_RATE_MEASUREMENT_CHAR)) {
                // Bytes 00 48 become "2a37 00 48 ", lowercase with a trailing space.
                SendString(data, "2a37 ", false);
            } else if (curChar.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR)) {
                SendString(data, "2a38 ", false);
                if (Logging) {
                    Log.i(TAG, "HeartRateMeasurement BodySensorLocation read, setting Notifier for HeartRateMeasurement");
                }
                // DescriptorChara has to be set before the write, so onDescriptorWrite can tell
                // which characteristic it confirms.
                DescriptorChara = HRM_Measurement;
                setCharaNoti(DescriptorChara, true);
            } else {
                // Any other characteristic is sent with no prefix.
                SendString(data, "", false);
            }
        }

    }

    /**
     * Writes only when discovery found the control point; mBluetoothGatt must still be open.
     */
    public void HeartRateCommand(byte[] value) {
        if (HRM_ControlPoint != null) {
            if (Logging) {
                Log.i(TAG, "writing HeartRateControlPoint");
            }
            HRM_ControlPoint.setValue(value);
            mBluetoothGatt.writeCharacteristic(HRM_ControlPoint);
        } else {
            if (Logging) {
                Log.i(TAG, "writing HeartRateControlPoint not possible");
            }
        }
    }

    /**
     * Only "heartrate" in lowercase starts the read or notification flow; any other value only
     * clears the buffer.
     */
    public void gotFeatures(String DeviceService) {
        this.allbytes = null; // just delete all past measurements before
                                // continuing
        if (DeviceService.equals("heartrate")) {
            if (Logging) {
                Log.i(TAG, "gotFeatures, reading BodySensorLocation");
            }
            if (HRM_BodySensorLocation != null) {
                mBluetoothGatt.readCharacteristic(HRM_BodySensorLocation);
            } else {
                if (Logging) {
                    Log.i(TAG, "BodySensorLocation not featured, setting Notifier for HeartRateMeasurement");
                }
                DescriptorChara = HRM_Measurement;
                setCharaNoti(DescriptorChara, true);
            }
        }
    }

    /**
     * Turns on local delivery, then writes the descriptor; Notify chooses the notification or the
     * indication value, and neither choice disables. The write's result arrives in
     * onDescriptorWrite.
     */
    private void setCharaNoti(BluetoothGattCharacteristic blueChara, boolean Notify) {
        mBluetoothGatt.setCharacteristicNotification(blueChara, true);
        BluetoothGattDescriptor descriptor = blueChara
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (Notify) {
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Appends b to allbytes by allocating a new array: [01 02] plus [03] gives [01 02 03].
     */
    private void prepareString(byte[] b) {
        if (allbytes == null) {
            allbytes = new byte[b.length];
            System.arraycopy(b, 0, allbytes, 0, b.length);
        } else {
            byte[] temp = new byte[allbytes.length + b.length];
            System.arraycopy(allbytes, 0, temp, 0, allbytes.length); // copy current
            System.arraycopy(b, 0, temp, allbytes.length, b.length); // copy new
            allbytes = temp;
        }
    }

    /**
     * Adds b to the buffer and sends it. The immediate path sends and clears at once; the delayed
     * path sends after DATA_RECORD_END_TIMEOUT, with the running count after the prefix.
     */
    private void SendString(byte[] b, String prefix, boolean delayed) {
        prepareString(b);

        if (delayed) {
            dataRecordCount++;
            // start stop-timer
            if (Logging) {
                Log.i(TAG, "starting onNotify-Timer");
            }

            // Every delayed call posts its own flush; the first one to fire sends all bytes
            // buffered so far and clears the buffer.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads allbytes when the timer fires, not when it was posted, so bytes added
                    // meanwhile are included.
                    StringBuilder sb = new StringBuilder(allbytes.length);
                    sb.append(prefix);
                    sb.append(dataRecordCount);
                    sb.append(" ");
                    for (byte temp : allbytes) {
                        sb.append(String.format("%02x ", temp));
                    }

                    UnitySendMessage("LogBleDevice", sb.toString());
                    allbytes = null;
                }
            }, DATA_RECORD_END_TIMEOUT);
        } else {
            // Same hex format as the delayed path, without the count.
            StringBuilder sb = new StringBuilder(allbytes.length);
            sb.append(prefix);
            for (byte temp : allbytes) {
                sb.append(String.format("%02x ", temp));
            }

            UnitySendMessage("LogBleDevice", sb.toString());
            // Clearing the buffer makes the next value start a new message instead of being
            // appended to this one.
            allbytes = null;
        }
    }

    // ############## Receiver

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Mid-restart, reaching OFF is the cue to turn the adapter back on.
                        if (Restarting) {
                            if (Logging) {
                                Log.i(TAG, "Restarting Bluetooth; state turned off, restarting Bluetooth");
                            }
                            mBluetoothAdapter.enable();
                        } else {
                            if (Logging) {
                                Log.i(TAG, "Bluetooth; state turned off, sending ReportActualBleState(4)");
                            }
                            // "4" reports off and "5" reports on to the host.
                            UnitySendMessage("ReportActualBleState", "4");
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Logging) {
                            Log.i(TAG, "Turning Bluetooth off...");
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Completing the restart clears the flag before reporting, so later ON
                        // events are reported as normal state changes.
                        if (Restarting) {
                            Restarting = false;
                            if (Logging) {
                                Log.i(TAG, "Restarting Bluetooth; state turned on, sending ReportScan(0)");
                            }
                            // Unregistering here means later state changes go unreported until
                            // RestartBluetooth registers the receiver again.
                            getActivity().unregisterReceiver(mReceiver);
                            mReceiverRegistered = false;
                            UnitySendMessage("ReportScan", "0");
                        } else {
                            UnitySendMessage("ReportActualBleState", "5");
                            if (Logging) {
                                Log.i(TAG, "Bluetooth; state turned on, sending ReportActualBleState(5)");
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (Logging) {
                            Log.i(TAG, "Turning Bluetooth on...");
                        }
                        break;
                }
            }
        }
    };

}
