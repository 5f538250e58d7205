/*
 * Shared support for the Robolectric tests. newProcess clears the library's static singletons and
 * Configuration, reports BLE hardware present and turns Bluetooth on. bleDevice equips a shadow
 * device with a fixed GATT layout, and notifyText and scanFinds play device events by calling the
 * stored callbacks directly from the test thread. idle and await advance the paused main looper,
 * so posted work, timers and broadcasts run. The dialog helpers read ShadowAlertDialog's latest
 * dialog, so they always see the most recently shown one.
 */
package com.dorrarel.btlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrarel.btlibrary.common.Configuration;
import com.dorrarel.btlibrary.receiver.KathreinRFIDReceiver;
import com.dorrarel.btlibrary.receiver.KathreinRFIDReceiverBLE;
import com.dorrarel.btlibrary.receiver.KernScalesWeightReceiverBLE;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone around the app (BLE hardware, Bluetooth on, devices played through
 * Robolectric's shadows) and a fresh start for the library's process-wide state.
 */
public final class Host {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Attached only to the NOTIFY characteristic; WRITE gets no descriptor.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Host() {
    }

    /** A new process: the library's singletons and settings are gone; the phone has BLE on. */
    public static void newProcess() {
        // Fields are matched by name string, so renaming any of them in the library needs the same
        // change here; nulling them keeps one test's instances from leaking into the next.
        ReflectionHelpers.setStaticField(BLEServiceUtil.class, "bleService", null);
        ReflectionHelpers.setStaticField(BluetoothUtil.class, "bluetoothService", null);
        ReflectionHelpers.setStaticField(KernScalesWeightReceiverBLE.class, "instance", null);
        ReflectionHelpers.setStaticField(KathreinRFIDReceiverBLE.class, "instance", null);
        ReflectionHelpers.setStaticField(KathreinRFIDReceiver.class, "instance", null);
        Configuration.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The package manager then reports BLE hardware for the test app.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Switches the shadow adapter on, so code that checks isEnabled proceeds.
        adapter().enable();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A BLE device offering service fff0 with fff1 (notify) and fff2 (write) on every connect. */
    public static BluetoothDevice bleDevice(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The interceptor runs on each GATT connect to this device and builds new service objects
        // each time, so a value set by notifyText on one client does not carry over to the next.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            // Lets the shadow accept enabling notifications on the notify characteristic.
            shadowOf(gatt).allowCharacteristicNotification(notify);
        });
        return device;
    }

    /** The device's latest GATT client. */
    public static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the most recent client; if the device never connected, size is 0 and get(-1)
        // throws IndexOutOfBoundsException.
        return gatts.get(gatts.size() - 1);
    }

    /** The device sends text on fff1. */
    public static void notifyText(BluetoothDevice device, String text) {
        BluetoothGatt gatt = gatt(device);
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        characteristic.setValue(text);
        // Invokes the stored callback directly on the test thread, not through the looper, so the
        // code under test handles the change before this returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** A running scan sees the devices; then the scan runs to its end. */
    public static void scanFinds(BluetoothDevice... devices) {
        // Work posted within the first 600 ms runs first, so a scan it starts has registered its
        // callback before the list is read.
        idle(Duration.ofMillis(600));
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            for (BluetoothDevice device : devices) {
                // Every registered callback receives every device, with RSSI -50 and an empty scan
                // record.
                callback.onLeScan(device, -50, new byte[0]);
            }
        }
        // Ten more seconds of looper time let timed work, such as the scan's end, run.
        idle(Duration.ofSeconds(10));
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that arrives from other threads. */
    public static void await(BooleanSupplier condition) {
        // The limit is 5 s of wall-clock time, not looper time, because the awaited work runs on
        // real threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // Yielding between idles gives background threads a chance to post their results.
            Thread.yield();
        }
    }

    /** Picks a row of the device list in the latest dialog. */
    public static void pick(int position) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deviceList);
        // A null view is enough for the click listener, which reads only the position; idle then
        // delivers the resulting broadcast.
        list.performItemClick(null, position, position);
        idle();
    }

    /** The rows the latest dialog's device list shows. */
    public static String listed(int position) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deviceList);
        // Returns the adapter's row text; for showDeviceList rows this looks like
        // "Reader(66:77:88:99:AA:BB)".
        return String.valueOf(list.getAdapter().getItem(position));
    }

    /** All text in the latest alert dialog, its message and custom view included. */
    public static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            // An empty string rather than an exception, so contains checks simply fail when no
            // dialog was shown.
            return "";
        }
        // The message comes first; String.valueOf turns a missing message into "null".
        StringBuilder text = new StringBuilder(String.valueOf(shadowOf(dialog).getMessage()));
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Each TextView's text follows a '|'. A message view holding "12.34 kg" followed by
            // any other TextView yields "...|12.34 kg|...", which lets tests match a whole text.
            text.append('|').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
