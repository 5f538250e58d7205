/*
 * Scans for BLE devices, keeps at most one GATT client open, writes bytes to characteristic fff2
 * of service fff0, and turns on notifications from fff1. Results go out as broadcasts on whatever
 * intent name the caller passes. The constructor runs start(), which gets the adapter or asks the
 * user to enable Bluetooth. scanLeDevice fills lstDevices through mLeScanCallback and broadcasts
 * the list when the scan ends. connectToDevice opens mGatt with a MyGattCallback. That callback
 * sets the shared connected flag and mGatt, starts service discovery, enables notifications and
 * forwards incoming values. Callback events are also appended to bleservice.log.
 */
package com.dorrarel.btlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorrarel.btlibrary.common.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEService {

    private static final String TAG = BLEService.class.getSimpleName();
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds, counted from the scanLeDevice call. Scanning itself starts 500
     * ms later, so with 10000 the radio scans for about 9.5 s.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Created by start(), so start() must run before scanLeDevice posts to it.
     */
    private Handler mHandler;

    private Context context;

    /**
     * Created by the first scan result. Nothing here clears it, so devices found by an earlier
     * scan stay in the list and are reported again.
     */
    private List<BluetoothDevice> lstDevices;
    /**
     * The one GATT client. Null means none is open, and connectToDevice opens a new one only while
     * it is null. The disconnect methods and a failed connection callback set it back to null.
     */
    private BluetoothGatt mGatt;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    /**
     * Hands this instance to a bound ServiceConnection through
     * BLEServiceBinder.getServiceInstance().
     */
    IBinder mBinder = new BLEServiceBinder();
    /**
     * Set true only by a successful STATE_CONNECTED callback. isConnected returns it, and the
     * disconnect callback reads it to decide between a full teardown and only releasing the
     * client.
     */
    private boolean connected = false;

    private List<BluetoothGattCharacteristic> writeableCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> writeableNoResponseCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> writeableSignedCharacteristics = new ArrayList<>();

    /**
     * Runs once per advertisement received while scanning. The contains check keeps each device
     * only once even though it advertises repeatedly.
     */
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(lstDevices==null) {
                lstDevices = new ArrayList<>();
            }
            if(!lstDevices.contains(device)) {
                lstDevices.add(device);
            }
        }
    };

    /**
     * Lets a binder client reach the enclosing BLEService instance directly.
     */
    public class BLEServiceBinder extends Binder {

        public BLEService getServiceInstance() {
            return BLEService.this;
        }
    }

    /**
     * Leaves context unset, and nothing in this class assigns it afterwards. start(), scanning and
     * every broadcast need a context, so only the Context constructor gives a usable instance.
     */
    public BLEService() {
    }

    /**
     * Calls start() at once, so the context must already be usable for system services and
     * starting activities. Then announces the start with INTENT_BLUETOOTH_SERVICE /
     * ACTION_SERVICE_STARTET, as BluetoothService does.
     */
    public BLEService(Context context) {
        this.context = context;
        start();
        Intent intent = new Intent(BluetoothService.INTENT_BLUETOOTH_SERVICE);
        intent.putExtra(BluetoothService.ACTION_SERVICE_STARTET, Boolean.TRUE);
        context.sendBroadcast(intent);
    }

    /**
     * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
     * calling thread's Looper. Without the BLE feature only a toast is shown and mBluetoothAdapter
     * stays null on a first call, so the enable request below is still launched.
     */
    @SuppressLint("NewApi")
    public void start() {
        mHandler = new Handler();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request is asynchronous: start() returns before the user answers, and
            // mBluetoothAdapter is not refreshed afterwards.
            context.getApplicationContext().startActivity(enableBtIntent);
        }
    }

    /**
     * With enable true, waits 500 ms, broadcasts ACTION_START_SCAN_DEVICES, then starts scanning.
     * SCAN_PERIOD after the call it stops and broadcasts either the device list or the no-devices
     * message. For example, a call at t=0 scans from 500 ms to 10000 ms. With enable false it
     * stops at once and reports what has been collected so far.
     */
    @SuppressLint("NewApi")
    public void scanLeDevice(final boolean enable, final String intentName) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    // Sends the same extra as notifyScanResult's empty branch, so listeners see
                    // one message form for both paths.
                    if (lstDevices == null || lstDevices.isEmpty()) {
                        Intent resultsLogIntent = new Intent(intentName);
                        resultsLogIntent.putExtra(BluetoothService.ACTION_NO_DEVICES_FOUND, context.getString(R.string.error_no_ble_devices_found));
                        context.sendBroadcast(resultsLogIntent);
                    } else {
                        notifyScanResult(intentName);
                    }
                }
            }, SCAN_PERIOD);
            // A fresh Handler on the calling thread, so scanLeDevice also has to be called from a
            // thread with a Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent resultsLogIntent = new Intent(intentName);
                    resultsLogIntent.putExtra(BluetoothService.ACTION_START_SCAN_DEVICES, Boolean.TRUE);
                    context.sendBroadcast(resultsLogIntent);

                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }, 500);
        } else {
            // A stop runnable posted by an earlier enable call is not removed. It still runs when
            // its delay ends and sends a second result broadcast.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            notifyScanResult(intentName);
        }
    }

    /**
     * Broadcasts on the intent name the scan was started with.
     */
    private void notifyScanResult(String intentName) {
        Intent intent = new Intent(intentName);
        if(lstDevices != null && !lstDevices.isEmpty()) {
            // lstDevices is always an ArrayList, which is Serializable, so this cast holds.
            intent.putExtra(BluetoothService.ACTION_DEVICELIST, (Serializable) lstDevices);
        } else {
            intent.putExtra(BluetoothService.ACTION_NO_DEVICES_FOUND, context.getString(R.string.error_no_ble_devices_found));

        }
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing while a client exists, even for a different address. The connection outcome
     * arrives later through MyGattCallback, not here. Exceptions, such as an address
     * getRemoteDevice rejects or a missing adapter, are sent as ACTION_CONNECTIONERROR carrying
     * the exception message.
     */
    public void connectToDevice(String address, String intentName) {
        try {
            if (mGatt == null) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // autoConnect false makes a direct connection attempt. The callback keeps
                // intentName, so every later state and data broadcast for this client goes out on
                // it.
                mGatt = device.connectGatt(context, false, new MyGattCallback(intentName));
                mGatt.disconnect();
                mGatt.connect();
            }
        } catch (Exception e) {
            Intent resultsLogIntent = new Intent(intentName);
            resultsLogIntent.putExtra(BluetoothService.ACTION_CONNECTIONERROR, e.getMessage());
            context.sendBroadcast(resultsLogIntent);
        }
    }

    /**
     * Broadcasts STATE_DISCONNECTED even when no client is open. It is also called from the
     * disconnect callback, which then sends its own broadcast as well.
     */
    public void disconnect(String intentName) {
        connected = false;
        if (mGatt != null) {
            mGatt.disconnect();
            // close() releases the client. Clearing mGatt afterwards lets connectToDevice open a
            // new one.
            mGatt.close();
            mGatt = null;
        }
        Intent intent = new Intent(intentName);
        intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_DISCONNECTED);
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing and broadcasts nothing unless the open client belongs to this address.
     */
    public void disconnect(String address, String intentName) {
        if (mGatt != null && mGatt.getDevice().getAddress().equals(address)) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            connected = false;
            Intent intent = new Intent(intentName);
            intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_DISCONNECTED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reflects the last connection callback, so it is still false right after connectToDevice
     * returns.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Writes only when the open client belongs to the given address and offers service fff0.
     */
    public void writeMessageToDevice(String address, String intentName, byte[] message) {
        if (mGatt != null && mGatt.getDevice().getAddress().equals(address)
                && mGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) != null) {
            BluetoothGattCharacteristic characteristic = mGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            int status;
            // From API 33 the value is passed with the call and an int status comes back. Older
            // versions store the value on the characteristic first and return a boolean. In both
            // cases only logcat sees the result.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                status = mGatt.writeCharacteristic(characteristic, message, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Log.d(TAG, "        --> writeCharacteristic uuid: " + characteristic.getUuid().toString() + " result:" + status);
            } else {
                characteristic.setValue(message);
                boolean result = mGatt.writeCharacteristic(characteristic);
                Log.d(TAG, "        --> writeCharacteristic uuid: " + characteristic.getUuid().toString() + " result:" + result);
            }
        }
    }

    /**
     * The bytes come from the platform default charset.
     */
    public void writeMessageToDevice(String address, String intentName, String message) {
        writeMessageToDevice(address, intentName, message.getBytes());
    }

    /**
     * Opens the file, appends, and closes it on every call. Failures are only logged. From Android
     * Q the app-specific Downloads directory is used, before that the public one. No newline is
     * added, so only callers that end their text with one get separate lines.
     */
    public void writeLog(String result) {
        try {
            File dir;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else {
                dir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            File file = new File(dir,"bleservice.log");
            BufferedWriter bW = new BufferedWriter(new FileWriter(file, true));
            bW.write(result);
            bW.flush();
            bW.close();
        } catch (Exception e) {
            Log.e(TAG, "error writing log", e);
        }
    }

    /*
        anatomy of a flag 0 0 0 1 0 0 0 0
                          | | | | | | | |
                          | | | | | | | L--- bit 0: broadcast
                          | | | | | | L----- bit 1: read
                          | | | | | L------- bit 2: write without response
                          | | | | L--------- bit 3: write with response
                          | | | L----------- bit 4: notify
                          | | L------------- bit 5: indicate
                          | L--------------- bit 6: signed write
                          L----------------- bit 7: extended properties
     */

    class MyGattCallback extends BluetoothGattCallback {

        private String currentWeight = null;

        /**
         * The intent name the connection was made for; its states and data go out on it.
         */
        private final String intentName;

        /**
         * Stores the intent name that this connection's state changes and incoming data will be
         * broadcast on.
         */
        MyGattCallback(String intentName) {
            this.intentName = intentName;
        }

        /**
         * Every path ends in one broadcast on intentName. A disconnect that was never
         * connected sends it with no state extra.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            Intent intent = new Intent(intentName);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A connected state with a non-success status is reported as disconnected.
                    if (status == BluetoothGatt.GATT_SUCCESS) { //0 --> success
                        Log.i("gattCallback", "STATE_CONNECTED");
                        intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_CONNECTED);
                        // Discovery results arrive in onServicesDiscovered, which sets up
                        // notifications.
                        gatt.discoverServices();
                        connected = true;
                    } else {
                        Log.e("gattCallback", "STATE_DISCONNECTED");
                        intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_DISCONNECTED);
                        connected = false;
                    }

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:

                    // only a connection that was established gets torn down; a failed attempt
                    // only releases its client, so that connectToDevice can open a new one
                    if (connected) {
                        // Closes mGatt and sends its own STATE_DISCONNECTED broadcast. This method
                        // then sends another, so a dropped connection produces two such
                        // broadcasts.
                        disconnect(intentName);

                        //Notify Disconnection
                        Log.e("gattCallback", "STATE_DISCONNECTED");
                        intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_DISCONNECTED);

                        connected = false;
                    } else if (status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.close();
                        mGatt = null;
                    }
                    break;

                // Reached for the connecting and disconnecting states. They are reported as
                // STATE_OTHER and also clear connected.
                default:
                    Log.e("gattCallback", "STATE_OTHER");
                    intent.putExtra(BluetoothService.ACTION_STATE_CHANGED, BluetoothService.STATE_OTHER);
                    connected = false;
            }
            context.sendBroadcast(intent);

        }

        int count = 0;

        /**
         * Works on mGatt rather than the gatt argument, so it relies on mGatt still being the
         * client that reported. A failed discovery, or a device without service fff0, enables
         * nothing.
         */
        @SuppressLint("MissingPermission")
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || mGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) == null) {
                return;
            }
            // fff1 is the characteristic whose notifications this code enables. Writes go to fff2
            // instead.
            BluetoothGattCharacteristic mCharacteristic = mGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));

            // Only enables delivery on the local side. The device starts sending once a descriptor
            // holds ENABLE_NOTIFICATION_VALUE, which the loop below writes.
            boolean isEnabled = mGatt.setCharacteristicNotification(mCharacteristic, true);
            Log.i(TAG, "enble notification: " + isEnabled);

            for (BluetoothGattDescriptor descriptor : mCharacteristic.getDescriptors()) {
                String value = "";
                if(descriptor.getValue() != null) {
                    value = new String(descriptor.getValue());
                }
                Log.i(TAG, "        --> descriptor-uuid: " + descriptor.getUuid().toString() + " value:" + value + " read:" + ((descriptor.getPermissions() & BluetoothGattDescriptor.PERMISSION_READ) != 0) + " write:" + (((descriptor.getPermissions() & BluetoothGattDescriptor.PERMISSION_WRITE) != 0)));
                // This tests the characteristic's properties, not the descriptor's, so it gives
                // the same answer for every descriptor. If the characteristic supports notify,
                // every one of its descriptors gets the enable value written.
                if ((mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // API 33 passes the value with the call and returns an int status. Older
                    // versions write the value stored just above and return a boolean.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        int status2 = mGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Log.i(TAG, "               --> enable descriptor notification:" + status2);
                    } else {
                        boolean status2 = mGatt.writeDescriptor(descriptor);
                        Log.i(TAG, "               --> enable descriptor notification:" + status2);
                    }
                }

            }

        }

        /**
         * Its file entry ends with a newline, unlike the other callbacks' entries.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite characteristic-uuid: " + descriptor.getCharacteristic().getUuid().toString() + " descriptor-uuid: " + descriptor.getUuid().toString() + " value: " + descriptor.getCharacteristic().getStringValue(0) + " status: " + status);
            String resultsLog = "onDescriptorWrite characteristic-uuid: " + descriptor.getCharacteristic().getUuid().toString() + " descriptor-uuid: " + descriptor.getUuid().toString() + " value: " + descriptor.getCharacteristic().getStringValue(0) + " status: " + status + "\n";
            writeLog(resultsLog);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead characteristic-uuid: " + characteristic.getUuid().toString() + " value: " + characteristic.getStringValue(0) + " status: " + status);
            String result = "onCharacteristicRead characteristic-uuid: " + characteristic.getUuid().toString() + " value: " + characteristic.getStringValue(0) + " status: " + status;
            writeLog(result);

        }

        /**
         * Each notification from fff1 lands here. Its value is broadcast as ACTION_DATA_CHANGED in
         * string form, while the hex form goes only to logcat and the log file.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged characteristic-uuid: " + characteristic.getUuid().toString() + " string-value:" + characteristic.getStringValue(0) + " hex-value:" + Tools.Bytes2HexString(characteristic.getValue(), characteristic.getValue().length));
            String resultsLog = "onCharacteristicChanged characteristic-uuid: " + characteristic.getUuid().toString() + " string-value:" + characteristic.getStringValue(0) + " hex-value:" + Tools.Bytes2HexString(characteristic.getValue(), characteristic.getValue().length);
            Intent intent = new Intent(intentName);
            intent.putExtra(BluetoothService.ACTION_DATA_CHANGED, characteristic.getStringValue(0));
            context.sendBroadcast(intent);
            writeLog(resultsLog);
        }

        /**
         * This callback and the PHY read, reliable-write, RSSI and MTU callbacks only log to
         * logcat. Nothing is written to the file or broadcast.
         */
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.i("onPhyUpdate", String.valueOf(txPhy));

        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.i("onPhyRead", String.valueOf(txPhy));
        }

        /**
         * The status is not checked, so a failed write is logged the same way as a successful one.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.i(TAG, "onCharacteristicWrite service-uuid: " + characteristic.getService().getUuid().toString() + " characteristic-uuid:" + characteristic.getUuid().toString() + " value: " + characteristic.getStringValue(0));
            String result = "onCharacteristicWrite service-uuid: " + characteristic.getService().getUuid().toString() + " characteristic-uuid:" + characteristic.getUuid().toString() + " value: " + characteristic.getStringValue(0);
            writeLog(result);
        }

        /**
         * Its entries carry the onCharacteristicRead label, so in the log file they look like
         * characteristic reads.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onCharacteristicRead descriptor-uuid: " + descriptor.getUuid().toString() + " service-uuid: " + descriptor.getCharacteristic().getService().getUuid().toString() + " characteristic-uuid:" + descriptor.getCharacteristic().getUuid().toString() + " descrptor-value: " + descriptor.getValue() + " characteristic-value: " + descriptor.getCharacteristic().getStringValue(0));
            String result = "onCharacteristicRead descriptor-uuid: " + descriptor.getUuid().toString() + " service-uuid: " + descriptor.getCharacteristic().getService().getUuid().toString() + " characteristic-uuid:" + descriptor.getCharacteristic().getUuid().toString() + " descrptor-value: " + descriptor.getValue() + " characteristic-value: " + descriptor.getCharacteristic().getStringValue(0);
            writeLog(result);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.i("onReliableWriteComp", String.valueOf(status));

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i("onReadRemoteRssi", String.valueOf(rssi));

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i("onMtuChanged", String.valueOf(mtu));
        }

    }
}
