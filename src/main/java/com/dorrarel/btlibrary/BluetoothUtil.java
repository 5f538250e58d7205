/*
 * Wraps one BluetoothService held in a static field that init replaces, passing addresses and
 * intent names through unchanged. connectToDevice and both writeMessage overloads use the field
 * directly, so they need init first. isConnected and disconnect check for null and return false or
 * do nothing before init. showDeviceList reads bonded devices straight from the system adapter and
 * answers only by broadcast, leaving any connect to whatever receiver listens on intentName.
 */
package com.dorrarel.btlibrary;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over a single BluetoothService, as BLEServiceUtil is over BLEService. init must
 * run before connectToDevice, writeMessage and disconnect; showDeviceList works without it.
 */
public class BluetoothUtil {

    /**
     * Null until init; Host.newProcess clears it by this exact field name, so a rename must be
     * made there too.
     */
    private static BluetoothService bluetoothService;

    /**
     * Creates the classic Bluetooth service for the given context; it announces its start.
     */
    public static void init(Context context) {
        // Every call builds a new service with an empty link map and broadcasts a new start; links
        // opened through an earlier instance are no longer reachable from these methods.
        bluetoothService = new BluetoothService(context);
    }

    /**
     * Says only that init ran, nothing about whether Bluetooth is on.
     */
    public static boolean isServiceStarted() {
        return bluetoothService != null;
    }

    public static void connectToDevice(String address, String intentName) {
        // Throws NullPointerException when init has not run.
        bluetoothService.connectToDevice(address, intentName);
    }

    public static boolean isConnected(String address) {
        return bluetoothService != null && bluetoothService.isConnected(address);
    }

    public static void writeMessage(String address, String intentName, String message) {
        bluetoothService.writeMessage(address, intentName, message);
    }

    public static void writeMessage(String address, String intentName, byte[] message) {
        bluetoothService.writeMessage(address, intentName, message);
    }

    public static void disconnect(String address) {
        if (bluetoothService != null) {
            bluetoothService.disconnect(address);
        }
    }

    /**
     * Lists the bonded devices as "name(address)". A pick closes the dialog and broadcasts
     * intentName with ACTION_DEVICE_SELECTED set to the device's address.
     */
    public static void showDeviceList(final Context context, String title, final String intentName) {
        // Copied into a list so that row positions map to devices; the display names are built in
        // the same iteration order, so row 2 picks lstDevices.get(2).
        final List<BluetoothDevice> lstDevices = new ArrayList<>(
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices());
        List<String> lstDeviceNames = new ArrayList<>();
        for (BluetoothDevice device : lstDevices) {
            // A device with no name shows as "null(address)" through string concatenation.
            lstDeviceNames.add(device.getName() + "(" + device.getAddress() + ")");
        }

        View view = LayoutInflater.from(context).inflate(R.layout.device_list, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .create();

        ListView listView = view.findViewById(R.id.deviceList);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lstDeviceNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                dialog.dismiss();
                Intent intent = new Intent(intentName);
                // The address alone is sent, not the display text, under the key
                // ACTION_DEVICE_SELECTED.
                intent.putExtra(BluetoothService.ACTION_DEVICE_SELECTED, lstDevices.get(position).getAddress());
                context.sendBroadcast(intent);
            }
        });
        dialog.show();
    }
}
