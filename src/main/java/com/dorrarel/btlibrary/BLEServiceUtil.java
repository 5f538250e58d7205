/*
 * Static front for one shared BLEService. init builds it from a context, which starts Bluetooth
 * and broadcasts that the service started, and the other methods forward to it. connectToDevice,
 * scanDevices and writeMessage use bleService without a null check, so init or a binder connection
 * must come first. BLEServiceConnection can replace the instance with one obtained from a bound
 * binder.
 */
package com.dorrarel.btlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BLEServiceUtil {

    private static BLEService bleService;
    private static BLEServiceConnection bleServiceConnection;
    private static Context context;
    private static boolean connected = false;

    /**
     * Creates the BLE service for the given context
     *
     * @param context context used by the service
     */
    public static void init(Context context) {
        BLEServiceUtil.context = context;
        bleService = new BLEService(context);
    }

    /**
     * A null address re-runs start(), which checks the adapter again and may ask the user to
     * enable Bluetooth, instead of connecting.
     */
    public static void connectToDevice(String address, String intentName) {
        if (address == null) {
            bleService.start();
        } else {
            bleService.connectToDevice(address, intentName);
        }
    }

    public static boolean isConnected() {
        if(bleService != null) {
            return bleService.isConnected();
        }
        return false;
    }

    /**
     * True once init has run or a binder has connected. It says nothing about the Bluetooth
     * adapter's state.
     */
    public static boolean isServiceRunning() {
        return bleService != null;
    }

    public static void disconnect(String intentName) {
        if(bleService != null) {
            bleService.disconnect(intentName);
        }

    }

    /**
     * Handles the connection with the Service
     */
    static class BLEServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder bService) {
            // The binder must be a BLEServiceBinder, otherwise the cast throws. The instance it
            // returns replaces any one created by init.
            BLEService.BLEServiceBinder binder = (BLEService.BLEServiceBinder) bService;
            bleService = binder.getServiceInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public static void scanDevices(String intentName) {
        bleService.scanLeDevice(true, intentName);
    }

    public static void writeMessage(String address, String intentName, String message) {
        bleService.writeMessageToDevice(address, intentName, message);
    }

    public static void writeMessage(String address, String intentName, byte[] message) {
        bleService.writeMessageToDevice(address, intentName, message);
    }

}
