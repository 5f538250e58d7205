package com.dorrarel.btlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Extend this class and override methods you need
 */
public abstract class BluetoothReceiver extends BroadcastReceiver {

    public static final int MODE_SIGLE_SCAN = 1;
    public static final int MODE_MULTI_SCAN = 2;

    /**
     * Type name of the receiver
     * @return empty by default
     */
    public static String getTypeName() {
        // Static, so subclasses can only hide it, not override it. Callers must name the subclass
        // to get its own value.
        return "";
    }

    /**
     * Called when a connection has been made
     */
    public abstract void onConnected();

    /**
     * Called when data was received
     * @param data the received data
     */
    public abstract void onDataReceived(byte[] data);

    /**
     * Sends the pending data
     */
    public abstract void sendData();

    /**
     * Whether there is data available
     * @return true if data is available
     */
    public abstract boolean isDataAvailable();

    /**
     * Called on disconnection
     */
    public abstract void onDisconnected();

    /**
     * Connect to the device
     */
    public abstract void connectToDevice();

    /**
     * Detect if driver is connected or not
     *
     * @return connection status
     */
    public abstract boolean isConnected();

    public abstract void writeMessage(byte[] message);

    public abstract void writeMessage(String message);

    public abstract void disconnect();


    public abstract void scan();

    public abstract void onStop();

    /**
     * Redeclared abstract so every subclass must supply its own onReceive; BroadcastReceiver's
     * abstract method would require this anyway.
     */
    @Override
    public abstract void onReceive(Context context, Intent intent);

}
