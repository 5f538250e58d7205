/*
 * Connects an activity to a Bluetooth LE scale through a shared background Bluetooth service,
 * keeping one receiver instance that is handed to each new activity. getInstance swaps in the
 * current activity and checks permissions. If the service is not running, it starts it and defers
 * the first connect until the service reports it has started; otherwise it may reconnect to the
 * saved address. It then wires the activity's connect, read and disconnect buttons to
 * connectToDevice, sendData and disconnect. Service broadcasts arrive in onReceive, which closes
 * progress dialogs, shows errors, toasts and a device picker, saves the chosen address and toggles
 * button visibility, while onDataReceived parses a weight reply into currentWeight for
 * isDataAvailable.
 */
package com.dorrarel.btlibrary.receiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dorrarel.btlibrary.BLEServiceUtil;
import com.dorrarel.btlibrary.BluetoothReceiver;
import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.BluetoothUtil;
import com.dorrarel.btlibrary.PermissionUtil;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.common.Configuration;
import com.dorrarel.btlibrary.common.DialogUtil;
import com.dorrarel.btlibrary.common.MyProgressDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class KernScalesWeightReceiverBLE extends BluetoothReceiver {

    private static final String TAG = KernScalesWeightReceiverBLE.class.getSimpleName();

    /**
     * Put into the connection error message so the user sees which scale brand failed.
     */
    public static final String MANUFACTURER = "KERN";

    /**
     * Shared across activities: getInstance creates it once, and afterwards only replaces
     * parentActivity, so callbacks and buttons always target the most recently passed activity.
     */
    private static KernScalesWeightReceiverBLE instance = null;

    /**
     * Shown while a connection attempt runs; onReceive dismisses it on every broadcast, whatever
     * that broadcast carries.
     */
    private Dialog connectionProgress = null;

    /**
     * Shown when the service announces a scan; dismissed when either a device list or a no-devices
     * message arrives.
     */
    private Dialog scanProgress = null;

    private WeightReceiverActivity parentActivity = null;

    /**
     * Last parsed weight; stays null until a reply parses, is reset to null on an empty reply, and
     * keeps its previous value when parsing throws.
     */
    private BigDecimal currentWeight = null;

    /**
     * German symbols make the comma the decimal separator and the dot the grouping separator, so
     * onDataReceived must turn the scale's dot into a comma before parsing.
     */
    DecimalFormat formatWeight = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.GERMAN));

    /**
     * Package-private so that callers outside the package go through getInstance and share the
     * single instance.
     */
    KernScalesWeightReceiverBLE(WeightReceiverActivity activity) {
        parentActivity = activity;
    }

    /**
     * Returns the shared receiver bound to the given activity, after making sure the service is
     * started or a reconnect is requested, and that the activity's buttons are wired.
     */
    public static KernScalesWeightReceiverBLE getInstance(Context context,
                                                          final WeightReceiverActivity activity, int deviceId) {
        if (instance == null) {
            instance = new KernScalesWeightReceiverBLE(activity);
        } else {
            instance.setParentActivity(activity);
        }

        // check all permissions needed to handle BLE devices:
        PermissionUtil.checkBLEPermissions(activity);

        // The one-shot receiver is registered before BLEServiceUtil.init, so it is already
        // listening when the service sends its start broadcast; the first connect happens there,
        // not in this method.
        if (!BLEServiceUtil.isServiceRunning()) {
            // start bluetooth service to handle BLE devices:
            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the service-started extra triggers the first connect. Other broadcasts
                    // on this filter are ignored here. The start comes once, so the receiver goes
                    // with it.
                    if (intent.getSerializableExtra(BluetoothService.ACTION_SERVICE_STARTET) != null) {
                        instance.connectToDevice();
                        context.unregisterReceiver(this);
                    }
                }
            };
            // From Android O on, the overload with flags is used and marks the receiver as not
            // exported; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(br, new IntentFilter(
                        BluetoothService.INTENT_BLUETOOTH_SERVICE),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(br, new IntentFilter(
                        BluetoothService.INTENT_BLUETOOTH_SERVICE));
            }
            BLEServiceUtil.init(context);
        } else {
            // service is already running:
            String strAddress = Configuration.getScaleAddress(activity);
            // Reconnects automatically only when an address is saved and the SCALE_CONNECTION
            // setting is exactly the string "false"; a null setting or any other value skips the
            // reconnect.
            if (strAddress != null && Configuration.get(Configuration.SCALE_CONNECTION) != null
                    && Configuration.get(Configuration.SCALE_CONNECTION).equals("false")) {
                // connect to last device automatically:
                BLEServiceUtil.connectToDevice(Configuration.getScaleAddress(activity),
                        BluetoothService.INTENT_SCALE_SERVICE);
            }
        }

        // Run on every call because the activity, and so its buttons, may have changed since the
        // last call.
        instance.registerButtonListener();

        return instance;
    }

    /**
     * Display name for this scale type.
     */
    public static String getTypeName() {
        return "Kern IOC 10K-3M (BLE)";
    }

    /**
     * Does nothing while the SCALE_CONNECTION_FAILED flag is set; the connect button and a
     * successful connection clear it. With a saved address it shows a progress dialog and
     * connects; without one it starts a scan, whose results come back through onReceive.
     */
    @Override
    public void connectToDevice() {
        if (Configuration.get(Configuration.SCALE_CONNECTION_FAILED) == null) {
            String strAddress = Configuration.getScaleAddress(parentActivity);
            if (strAddress != null) {
                try {
                    // If the dialog cannot be created or shown, the error is only logged and the
                    // connection attempt still goes ahead.
                    connectionProgress = MyProgressDialog.create(parentActivity, R.string.title_connect_scale, null, 0);
                    connectionProgress.show();
                } catch (Exception e){
                    Log.d(TAG, "error displaying progress dialog", e);
                }
                BLEServiceUtil.connectToDevice(strAddress, BluetoothService.INTENT_SCALE_SERVICE);
            } else {
                // no device saved => scan for devices:
                BLEServiceUtil.scanDevices(BluetoothService.INTENT_SCALE_SERVICE);
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Asks the service as a whole rather than about the saved address.
        return BLEServiceUtil.isConnected();
    }

    @Override
    public void writeMessage(String message) {
        // Always writes to the saved scale address; if none is saved, null is passed on to the
        // service.
        BLEServiceUtil.writeMessage(Configuration.getScaleAddress(parentActivity),
                BluetoothService.INTENT_SCALE_SERVICE, message);
    }


    @Override
    public void onStop() {
    }


    /**
     * Only the connect button stays visible; any button the activity returns as null is skipped.
     */
    @Override
    public void onDisconnected() {
        if (parentActivity.getScaleConnectionButton() != null) {
            parentActivity.getScaleConnectionButton().setVisibility(Button.VISIBLE);
        }
        if (parentActivity.getScaleReadButton() != null) {
            parentActivity.getScaleReadButton().setVisibility(Button.INVISIBLE);
        }
        if (parentActivity.getScaleDisconnectButton() != null) {
            parentActivity.getScaleDisconnectButton().setVisibility(Button.INVISIBLE);
        }

    }

    /**
     * The mirror of onDisconnected: connect hidden, read and disconnect shown.
     */
    @Override
    public void onConnected() {
        if (parentActivity.getScaleConnectionButton() != null) {
            parentActivity.getScaleConnectionButton().setVisibility(Button.INVISIBLE);
        }
        if (parentActivity.getScaleReadButton() != null) {
            parentActivity.getScaleReadButton().setVisibility(Button.VISIBLE);
        }
        if (parentActivity.getScaleDisconnectButton() != null) {
            parentActivity.getScaleDisconnectButton().setVisibility(Button.VISIBLE);
        }

    }


    /**
     * An empty or null message clears currentWeight. Any parse failure is logged and shown to the
     * user in a dialog.
     */
    @Override
    public void onDataReceived(byte[] message) {
        String strValue = null;
        try {
            if (message != null && message.length > 0) {
                strValue = new String(message);
                // Strips the unit and line ending and turns the dot into a comma. Example: "
                // 1.25kg\r\n" becomes "1,25". formatWeight reads the comma as the decimal
                // separator, whatever the default locale.
                strValue = strValue.replace("kg", "").replace("\r\n", "").replace(".", ",").trim();
                // Makes parse return a BigDecimal, which the cast on the next line relies on;
                // otherwise DecimalFormat would return a Long or a Double.
                formatWeight.setParseBigDecimal(true);
                // parse reads from the start of the string and throws if no number begins there,
                // e.g. for "abc"; "1,25" yields 1.25.
                currentWeight = (BigDecimal) formatWeight.parse(strValue);
            } else {
                currentWeight = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            DialogUtil.showDialog(parentActivity, e.getMessage());
        }

    }

    @Override
    public void writeMessage(byte[] message) {
    }

    @Override
    public void sendData() {
        // The read button ends up here; the fixed command string is written to the saved address.
        writeMessage("SI\r\n");
    }

    @Override
    public void disconnect() {
        BLEServiceUtil.disconnect(BluetoothService.INTENT_SCALE_SERVICE);
    }

    @Override
    public boolean isDataAvailable() {
        // True once a reply has parsed into a weight, false after an empty reply or before any
        // reply.
        return (currentWeight != null);
    }

    @Override
    public void scan() {
    }

    /**
     * Only the first matching extra is handled, in the order tested below. The connection progress
     * dialog is dismissed before any check, so any broadcast closes it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // close any running dialog:
            if (connectionProgress != null) {
                connectionProgress.dismiss();
            }

            if (intent.getStringExtra(BluetoothService.ACTION_DATA_CHANGED) != null) {
                // Free text from the service about changed data is shown as a dialog.
                DialogUtil.showDialog(parentActivity, intent.getStringExtra(BluetoothService.ACTION_DATA_CHANGED));
            } else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED) != null) {
                // The chosen address is connected and then saved, so later calls to
                // connectToDevice reconnect to it instead of scanning.
                String strAddress = (String) intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED);
                connectionProgress = MyProgressDialog.create(context,R.string.title_connect_scale, null,0);
                connectionProgress.show();

                BLEServiceUtil.connectToDevice(strAddress, BluetoothService.INTENT_SCALE_SERVICE);
                Configuration.saveScaleAddress(parentActivity, strAddress);
            } else if (intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR) != null) {

                // device connection error => show resolve options!
                Configuration.put(Configuration.SCALE_CONNECTION_FAILED, "true");

                // The failure flag set above makes connectToDevice a no-op until the user presses
                // connect or a connection succeeds. OK just closes the dialog, and the neutral
                // button opens the device list for the scale service.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // user clicks ok:
                            dialog.dismiss();
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            // user clicks change device button => show list of devices
                            BluetoothUtil.showDeviceList(parentActivity,
                                    parentActivity.getString(R.string.title_reader_devices),
                                    BluetoothService.INTENT_SCALE_SERVICE);
                        }

                    }
                };
                // The message combines MANUFACTURER with the error text from the service; the same
                // listener handles both buttons added next.
                AlertDialog.Builder b = DialogUtil.prepareDialog(parentActivity,
                        parentActivity.getString(R.string.message_scale_connection_error, MANUFACTURER,
                                intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR)),
                        dialogClickListener);
                b.setPositiveButton(parentActivity.getString(R.string.button_ok), dialogClickListener);
                b.setNeutralButton(parentActivity.getString(R.string.label_device_selection), dialogClickListener);
                b.show();
            } else if (intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED) != null) {
                // state change => show toast message:
                String strMessage = intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED);
                // strMessage is non-null here because the branch was entered on it. A successful
                // connection clears the failure flag, so connectToDevice works again.
                if (strMessage.equals(BluetoothService.STATE_CONNECTED)) {
                    Toast t = Toast.makeText(parentActivity, parentActivity.getString(R.string.message_scale_connected),
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();

                    Configuration.remove(Configuration.SCALE_CONNECTION_FAILED);
                    onConnected();
                } else if (strMessage.equals(BluetoothService.STATE_DISCONNECTED)) {
                    Toast t = Toast.makeText(parentActivity,
                            parentActivity.getString(R.string.message_scale_disconnected),
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    onDisconnected();
                } else if (strMessage.equals(BluetoothService.STATE_ALREADY_CONNECTED)) {
                    // Only logged; button visibility is left as it is.
                    Log.d(TAG, "scale already connected");
                }
            } else if (intent.getStringExtra(BluetoothService.ACTION_DATA_RECEIVED) != null) {
                String strValue = intent.getStringExtra(BluetoothService.ACTION_DATA_RECEIVED);
                // Received text is shown as it comes, not parsed into currentWeight.
                DialogUtil.showDialog(parentActivity, strValue);
            } else if (intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND) != null) {
                // Ends the scan progress dialog and tells the user, using the service's own text.
                if (scanProgress != null) scanProgress.dismiss();
                Toast t = Toast.makeText(parentActivity,
                        intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND),
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION) != null) {
                // The missing permission is requested with code 200, whether or not a rationale
                // should be shown: on the first request it should not, and a scan cannot run
                // without it.
                ActivityCompat.requestPermissions(parentActivity,
                        new String[]{intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION)},
                        PermissionUtil.PERMISSION_REQUEST_CODE);
            } else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_LOCATION) != null) {
                // Opens the system location settings; NEW_TASK lets the settings screen start as
                // its own task, and the result comes back with request code 5.
                Intent callGPSSettingIntent = new Intent();
                callGPSSettingIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parentActivity.startActivityForResult(callGPSSettingIntent, 5);
            } else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICELIST) != null) {
                // A device list ends the scan, so its progress dialog is closed first.
                if (scanProgress != null) scanProgress.dismiss();

                @SuppressWarnings("unchecked")
                final List<BluetoothDevice> lstDevices = (List<BluetoothDevice>) intent
                        .getSerializableExtra(BluetoothService.ACTION_DEVICELIST);

                // Names are built in the same order as lstDevices, so a clicked row's position
                // indexes the matching device; a device without a name shows as "null(address)".
                Iterator<BluetoothDevice> it = lstDevices.iterator();
                List<String> lstDeviceNames = new ArrayList<>();
                while (it.hasNext()) {
                    BluetoothDevice curDevice = it.next();
                    lstDeviceNames.add(curDevice.getName() + "(" + curDevice.getAddress() + ")");
                }

                // display list of BLE device for selection:
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

                View view = LayoutInflater.from(parentActivity).inflate(R.layout.device_list, null);

                builder.setView(view);

                // The dialog cannot be dismissed by back or outside taps; cancel closes it, shows
                // the connect button and hides the read button.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        parentActivity.getScaleConnectionButton().setVisibility(View.VISIBLE);
                        parentActivity.getScaleReadButton().setVisibility(View.INVISIBLE);
                    }
                });

                // Created before the item listener so that a click can dismiss this dialog.
                final AlertDialog dialog = builder.create();

                ListView listView = view.findViewById(R.id.deviceList);
                ArrayAdapter<String> adapter = new ArrayAdapter(parentActivity,
                        android.R.layout.simple_list_item_1, lstDeviceNames);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Connects to the picked device and saves its address; any error is
                            // shown in a dialog rather than ending onReceive.
                            BluetoothDevice device = lstDevices.get(position);
                            // close dialog:
                            dialog.dismiss();
                            BLEServiceUtil.connectToDevice(device.getAddress(), BluetoothService.INTENT_SCALE_SERVICE);
                            Configuration.saveScaleAddress(parentActivity, device.getAddress());
                        } catch (Exception e) {
                            DialogUtil.showDialog(parentActivity, e.getMessage());
                        }
                    }
                });

                dialog.show();


            } else if (intent.getBooleanExtra(BluetoothService.ACTION_START_SCAN_DEVICES, false)) {
                // Scan progress stays up until a device list or no-devices broadcast arrives.
                scanProgress = MyProgressDialog.create(context, R.string.title_scan_ble_devices,null, 0);
                scanProgress.show();

            }
        } catch (Exception e) {
            // Every error in broadcast handling is logged and swallowed, so the receiver keeps
            // running.
            Log.e(TAG, "unexpected error", e);
        }
    }

    public void setParentActivity(WeightReceiverActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * One listener serves all three buttons. Visibility follows the current connection state in
     * the same way as onConnected and onDisconnected, and buttons the activity returns as null are
     * skipped.
     */
    public void registerButtonListener() {
        ButtonListener buttonListener = new ButtonListener();
        if (parentActivity.getScaleConnectionButton() != null) {
            parentActivity.getScaleConnectionButton().setOnClickListener(buttonListener);
            if (isConnected()) {
                parentActivity.getScaleConnectionButton().setVisibility(Button.INVISIBLE);
            } else {
                parentActivity.getScaleConnectionButton().setVisibility(Button.VISIBLE);
            }
        }
        if (parentActivity.getScaleReadButton() != null) {
            parentActivity.getScaleReadButton().setOnClickListener(buttonListener);
            if (isConnected()) {
                parentActivity.getScaleReadButton().setVisibility(Button.VISIBLE);
            } else {
                parentActivity.getScaleReadButton().setVisibility(Button.INVISIBLE);
            }
        }
        if (parentActivity.getScaleDisconnectButton() != null) {
            parentActivity.getScaleDisconnectButton().setOnClickListener(buttonListener);
            if (isConnected()) {
                parentActivity.getScaleDisconnectButton().setVisibility(Button.VISIBLE);
            } else {
                parentActivity.getScaleDisconnectButton().setVisibility(Button.INVISIBLE);
            }
        }
    }

    /**
     * Tells the buttons apart by the views themselves, checking connect, then read, then
     * disconnect; a button the activity lacks matches nothing.
     */
    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == parentActivity.getScaleConnectionButton()) {
                // Clears the failure flag first, because connectToDevice ignores calls while it is
                // set.
                Configuration.remove(Configuration.SCALE_CONNECTION_FAILED);
                connectToDevice();
            } else if (v == parentActivity.getScaleReadButton()) {
                sendData();
            } else if (v == parentActivity.getScaleDisconnectButton()) {
                disconnect();
            }
        }
    }

}
