/*
 * Connects a scale through BluetoothUtil and hands each complete reply line to the activity.
 * Broadcasts from the Bluetooth service reach onReceive, which stores a selected device address
 * and connects, shows toasts for errors and state changes, and switches the activity's buttons
 * between enabled and disabled. Incoming bytes are collected in receivedData until a line ending
 * arrives, then passed to handleWeightData. connectToDevice reuses the stored address or asks the
 * user to pick a device, and writeMessage clears the buffer before sending the fixed weight
 * command.
 */
package com.dorrarel.btlibrary.receiver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dorrarel.btlibrary.BluetoothReceiver;
import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.BluetoothUtil;
import com.dorrarel.btlibrary.R;

public class MeierBrakenbergScalesWeightReceiver extends BluetoothReceiver {

    private static final String TAG = MeierBrakenbergScalesWeightReceiver.class
            .getSimpleName();

    private static MeierBrakenbergScalesWeightReceiver instance = null;

    private Dialog connectionProgress = null;

    private WeightReceiverActivity parentActivity = null;

    // address of device conntected:
    private String strAddress = null;

    // hold weight received over the devices:
    private String receivedData = "";

    /**
     * The weight request written by writeMessage, including its line ending.
     */
    private String weightCmd = "wei.mdf\r\n";

    /**
     * initializes a new device instance for weight capture
     *
     * @param activity activity using instance of device
     */
    public MeierBrakenbergScalesWeightReceiver(final WeightReceiverActivity activity) {
        parentActivity = activity;
    }


    public void onStop() {
    }


    /**
     * Only the first matching case is handled. State values are compared with the constant first,
     * so a missing state extra simply fails each test. Errors are logged and swallowed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // close any running dialog:
            if (connectionProgress != null) {
                connectionProgress.dismiss();
            }
            if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED) != null) {
                // The address lives only in this field, and connectToDevice, isConnected,
                // writeMessage and disconnect all use it.
                strAddress = (String) intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED);
                BluetoothUtil.connectToDevice(strAddress, BluetoothService.INTENT_SCALE_SERVICE);
            } else if (intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR) != null) {
                Toast t = Toast.makeText(context,
                        context.getString(R.string.message_scale_connection_error, "Meier-Brakenberg",
                                intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR)),
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else if (BluetoothService.STATE_DISCONNECTED.equals(intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED))) {
                Toast t = Toast.makeText(context,
                        context.getString(R.string.message_scale_disconnected),
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                onDisconnected();
            } else if (BluetoothService.STATE_ALREADY_CONNECTED.equals(intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED))) {
                Log.d(TAG, "scale already connected");
            } else if (BluetoothService.STATE_CONNECTED.equals(intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED))) {
                Toast t = Toast.makeText(context,
                        context.getString(R.string.message_scale_connected),
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                onConnected();
            } else if (intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED) != null) {
                byte[] bValue = intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED);
                onDataReceived(bValue);
            } else if (intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND) != null) {
                Toast t = Toast.makeText(context,
                        intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND),
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "unexpected error", e);
        }
    }

    /**
     * Reconnects to the stored address; without one it shows the device list, and a selection
     * comes back through onReceive.
     */
    public void connectToDevice() {
        if (strAddress != null) {
            BluetoothUtil.connectToDevice(
                    strAddress,
                    BluetoothService.INTENT_SCALE_SERVICE);
        } else {
            // show list of devices:
            BluetoothUtil.showDeviceList(
                    parentActivity,
                    parentActivity
                            .getString(R.string.title_reader_devices),
                    BluetoothService.INTENT_SCALE_SERVICE);
        }
    }

    public boolean isConnected() {
        return BluetoothUtil.isConnected(strAddress);
    }

    public void scan() {
    }

    /**
     * Clears the buffer so the reply starts fresh, then sends weightCmd, whatever message is
     * passed.
     */
    public void writeMessage(String message) {
        receivedData = "";
        BluetoothUtil.writeMessage(strAddress,
                BluetoothService.INTENT_SCALE_SERVICE, weightCmd);
    }

    /**
     * Only resets the receive buffer.
     */
    public void writeMessage(byte[] message) {
        receivedData = "";
    }

    /**
     * Toggles enabled state rather than visibility; only connect stays usable, and null buttons
     * are skipped.
     */
    public void onDisconnected() {
        if (parentActivity.getScaleReadButton() != null) {
            parentActivity.getScaleReadButton().setEnabled(false);
        }
        if (parentActivity.getScaleDisconnectButton() != null) {
            parentActivity.getScaleDisconnectButton().setEnabled(false);
        }
        if (parentActivity.getScaleConnectionButton() != null) {
            parentActivity.getScaleConnectionButton().setEnabled(true);
        }

    }

    /**
     * The mirror of onDisconnected: read and disconnect are enabled, connect is disabled.
     */
    public void onConnected() {
        if (parentActivity.getScaleReadButton() != null) {
            parentActivity.getScaleReadButton().setEnabled(true);
        }
        if (parentActivity.getScaleDisconnectButton() != null) {
            parentActivity.getScaleDisconnectButton().setEnabled(true);
        }
        if (parentActivity.getScaleConnectionButton() != null) {
            parentActivity.getScaleConnectionButton().setEnabled(false);
        }

    }

    /**
     * Replies can arrive in chunks: "12.5" followed by " kg\r\n" results in one handleWeightData
     * call with "12.5 kg\r\n", and the buffer is then cleared. Any exception's message is handed
     * to handleWeightData in place of a weight.
     */
    public void onDataReceived(byte[] message) {
        try {
            if (message.length > 0) {
                String receivedMessage = new String(message);
                Log.d(TAG, "data received: " + receivedMessage);
                receivedData += receivedMessage;
                if (receivedData.endsWith("\r\n")) {
                    Log.d(TAG, "--> received data: " + receivedData);
                    parentActivity.handleWeightData(receivedData);
                    receivedData = "";
                }
            }
        } catch (Exception e) {
            parentActivity.handleWeightData(e.getMessage());
        }

    }

    public void sendData() {

    }

    public void disconnect() {
        BluetoothUtil.disconnect(strAddress);
    }

    /**
     * Reports data as available in every case.
     */
    public boolean isDataAvailable() {
        return true;
    }
}
