/*
 * Keeps one open RFCOMM socket per remote address and reports every outcome as a broadcast whose
 * action is the caller's intent name and whose single extra carries the event. connectToDevice
 * starts one daemon thread per attempt. That thread opens the socket, stores the link in a shared
 * synchronized map and announces STATE_CONNECTED. It then forwards each chunk it reads as a
 * byte-array ACTION_DATA_RECEIVED extra until the stream ends or fails. writeMessage and
 * disconnect look the link up by address on the caller's thread. close is shared by disconnect and
 * the reader thread and removes the map entry only while it still holds the same Link, so the
 * disconnect is announced once.
 */
package com.dorrarel.btlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Classic Bluetooth counterpart of BLEService: one RFCOMM (Serial Port Profile) link per address.
 * Results and state changes go out as broadcasts on the given context, with the extras that
 * BLEService uses too.
 */
public class BluetoothService {

    private static final String TAG = BluetoothService.class.getSimpleName();

    // broadcast actions:
    public static final String INTENT_BLUETOOTH_SERVICE = "com.dorrarel.btlibrary.BLUETOOTH_SERVICE";
    public static final String INTENT_SCALE_SERVICE = "com.dorrarel.btlibrary.SCALE_SERVICE";
    public static final String INTENT_READER_SERVICE = "com.dorrarel.btlibrary.READER_SERVICE";

    // extras:
    public static final String ACTION_SERVICE_STARTET = "serviceStarted";
    public static final String ACTION_DEVICE_SELECTED = "deviceSelected";
    public static final String ACTION_DEVICELIST = "deviceList";
    public static final String ACTION_NO_DEVICES_FOUND = "noDevicesFound";
    public static final String ACTION_START_SCAN_DEVICES = "startScanDevices";
    public static final String ACTION_CONNECTIONERROR = "connectionError";
    public static final String ACTION_STATE_CHANGED = "stateChanged";
    public static final String ACTION_DATA_CHANGED = "dataChanged";
    public static final String ACTION_DATA_RECEIVED = "dataReceived";
    public static final String ACTION_MISSING_PERMISSION = "missingPermission";
    public static final String ACTION_MISSING_LOCATION = "missingLocation";

    // values of ACTION_STATE_CHANGED:
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_ALREADY_CONNECTED = "alreadyConnected";
    public static final String STATE_OTHER = "other";

    /**
     * Service record UUID handed to createRfcommSocketToServiceRecord for every link; the same
     * value is used for all addresses.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Maps an address to its open link. The synchronized wrapper makes each single get, put,
     * remove and containsKey call atomic between callers and reader threads. An entry exists only
     * from a successful connect until the first close.
     */
    private final Map<String, Link> links = Collections.synchronizedMap(new HashMap<>());

    /**
     * An open link and the intent name its events go out on.
     */
    private static class Link {
        final BluetoothSocket socket;
        /**
         * Kept with the socket so that the disconnect broadcast from close goes to the name given
         * at connect time, not to a name passed to a later call.
         */
        final String intentName;

        Link(BluetoothSocket socket, String intentName) {
            this.socket = socket;
            this.intentName = intentName;
        }
    }

    /**
     * Announces the start with INTENT_BLUETOOTH_SERVICE / ACTION_SERVICE_STARTET.
     */
    public BluetoothService(Context context) {
        this.context = context;
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Intent intent = new Intent(INTENT_BLUETOOTH_SERVICE);
        intent.putExtra(ACTION_SERVICE_STARTET, Boolean.TRUE);
        // The value is a Boolean, unlike the String extras sent by broadcast(), so receivers read
        // it with getBooleanExtra.
        context.sendBroadcast(intent);
    }

    /**
     * Connects off the main thread and then reads the link until it ends. Every result goes to
     * intentName.
     */
    public void connectToDevice(final String address, final String intentName) {
        // Only a link already stored in the map counts here; an attempt still running on another
        // thread is not seen by this check.
        if (isConnected(address)) {
            broadcast(intentName, ACTION_STATE_CHANGED, STATE_ALREADY_CONNECTED);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Link link;
                try {
                    // A malformed address makes getRemoteDevice throw IllegalArgumentException,
                    // which the catch below reports as ACTION_CONNECTIONERROR like any failed
                    // connect.
                    BluetoothSocket socket = mBluetoothAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                    // connect blocks until the link is up or fails, which is why the whole
                    // sequence runs on its own thread.
                    socket.connect();
                    link = new Link(socket, intentName);
                    // Stored only after connect succeeds, so isConnected stays false for the whole
                    // attempt.
                    links.put(address, link);
                } catch (Exception e) {
                    Log.e(TAG, "connection to " + address + " failed", e);
                    // The extra is null when the exception carries no message.
                    broadcast(intentName, ACTION_CONNECTIONERROR, e.getMessage());
                    return;
                }
                // Sent after the map entry exists, so a receiver reacting to it already sees
                // isConnected true and can write.
                broadcast(intentName, ACTION_STATE_CHANGED, STATE_CONNECTED);
                try {
                    InputStream in = link.socket.getInputStream();
                    // Each broadcast carries at most 1024 bytes, and read returns whatever has
                    // arrived. If 1500 bytes arrive at once, they go out as 1024 and then 476,
                    // while two short messages that arrive together may share one broadcast.
                    byte[] buffer = new byte[1024];
                    int read;
                    // The loop ends on end of stream (-1) or a zero-length read; closing the
                    // socket from disconnect ends a blocked read with an IOException instead.
                    while ((read = in.read(buffer)) > 0) {
                        Intent intent = new Intent(intentName);
                        // copyOf gives every intent its own array of exactly read bytes, since the
                        // buffer is overwritten by the next read.
                        intent.putExtra(ACTION_DATA_RECEIVED, Arrays.copyOf(buffer, read));
                        context.sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    // Logged only at debug level because a closed socket is also the normal way
                    // the link ends.
                    Log.d(TAG, "link to " + address + " ended: " + e.getMessage());
                }
                // Reached on both ends of the loop; if disconnect already closed this link, close
                // finds no matching entry and does nothing.
                close(address, link);
            }
        }, "BluetoothService " + address);
        // Daemon, so a reader blocked on a silent link does not keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isConnected(String address) {
        return links.containsKey(address);
    }

    /**
     * Writes only while the address is linked. A failed write is reported as
     * ACTION_CONNECTIONERROR on intentName.
     */
    public void writeMessage(String address, String intentName, byte[] message) {
        // Unknown addresses are skipped without any broadcast. A failed write leaves the link in
        // the map; it goes away only when the reader ends or disconnect runs.
        Link link = links.get(address);
        if (link != null) {
            try {
                link.socket.getOutputStream().write(message);
                link.socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.e(TAG, "error writing to " + address, e);
                broadcast(intentName, ACTION_CONNECTIONERROR, e.getMessage());
            }
        }
    }

    public void writeMessage(String address, String intentName, String message) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        writeMessage(address, intentName, message.getBytes());
    }

    public void disconnect(String address) {
        Link link = links.get(address);
        if (link != null) {
            // Closes on the caller's thread; the reader thread then leaves its loop, and its own
            // close finds the entry already gone.
            close(address, link);
        }
    }

    /**
     * Only the first close of a link reports STATE_DISCONNECTED, whether disconnect or the end
     * of the link comes first.
     */
    private void close(String address, Link link) {
        // The two-argument remove succeeds only if the address still maps to this exact Link.
        // Exactly one caller wins, and a stale reader thread cannot remove a newer link stored
        // under the same address.
        if (links.remove(address, link)) {
            try {
                link.socket.close();
            } catch (IOException e) {
                Log.e(TAG, "error closing " + address, e);
            }
            broadcast(link.intentName, ACTION_STATE_CHANGED, STATE_DISCONNECTED);
        }
    }

    /**
     * One String extra per intent, under the given extra key.
     */
    private void broadcast(String intentName, String extra, String value) {
        Intent intent = new Intent(intentName);
        intent.putExtra(extra, value);
        context.sendBroadcast(intent);
    }
}
