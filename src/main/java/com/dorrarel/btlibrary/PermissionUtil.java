/*
 * Helpers for the permissions and location state the Bluetooth library depends on.
 * requestPermissions asks for the whole fixed list in one system dialog, and checkPermissions and
 * getPermissionsToString read the same list back. checkBLEPermissions checks a fixed sequence of
 * Bluetooth and location permissions on Android 12 and later. It reports the first missing one
 * through a delayed broadcast on the BluetoothService intent action rather than through its return
 * value, and then relies on isLocationEnabled to require system location to be on.
 */
package com.dorrarel.btlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * Request code sent with requestPermissions; an activity's onRequestPermissionsResult can
     * compare against it to tell this request apart from others.
     */
    public static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Shared by requestPermissions, getPermissionsToString and checkPermissions, so adding or
     * removing an entry changes all three, and this order is the order of the report lines and of
     * the checks.
     */
    private static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Ask the user for all permissions the library needs.
     * The activity must implement ActivityCompat.OnRequestPermissionsResultCallback.
     */
    public static void requestPermissions(Activity activity) {

        // Only an activity that receives the result callback gets the request; otherwise nothing
        // is asked, the error is only logged and the caller gets no return value to detect it.
        if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
        else
            Log.e(TAG, "Context must implement ActivityCompat.OnRequestPermissionsResultCallback");

    }

    /**
     * Iterate over all permissions and return a string representation of them
     */
    public static String getPermissionsToString(Context context) {

        String result = "";

        for (String permission : permissions) {

            // Each permission adds one line such as "Permission: android.permission.INTERNET
            // granted: true" followed by a newline.
            result += "Permission: " + permission + " granted: " +
                    (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) + "\n";

        }

        return result;

    }

    /**
     * Android 12 and later ask LocationManager directly; older versions read the secure
     * LOCATION_MODE setting, and a missing value defaults to off, so the result is false.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }

        int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Broadcasts the first missing permission after a delay, or opens the location settings
     * if location is off. Returns true only if nothing is missing.
     */
    public static boolean checkBLEPermissions(Activity parentActivity) {
        // Stays false on every branch but the last, so false means a broadcast was scheduled or
        // the location settings screen was opened.
        boolean statusOK = false;

        // Each permission branch applies only on Android 12 and later, so older versions fall
        // straight through to the location check. Only the first missing permission in this order
        // is reported per call: with coarse location granted but BLUETOOTH_SCAN missing, only
        // BLUETOOTH_SCAN is broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The broadcast is sent 2000 ms later on the looper of the calling thread, so that
            // thread needs a looper; by then this method has already returned false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Receivers get the missing permission name from the ACTION_MISSING_PERMISSION
                    // extra of an intent whose action is BluetoothService.INTENT_SCALE_SERVICE.
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) !=
                PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.BLUETOOTH_ADMIN);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH) !=
                PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.BLUETOOTH);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.BLUETOOTH_SCAN);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent statusIntent = new Intent(BluetoothService.INTENT_SCALE_SERVICE);
                    statusIntent.putExtra(BluetoothService.ACTION_MISSING_PERMISSION,
                            Manifest.permission.BLUETOOTH_CONNECT);
                    parentActivity.sendBroadcast(statusIntent);
                }
            }, 2000);
        } else if (!isLocationEnabled(parentActivity)) {
            // Reached only when every checked permission is granted, or the device is below
            // Android 12, but location is off. The user is sent to the system location settings
            // and the call still returns false, so the caller must check again later.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentActivity.startActivity(intent);
        } else {
            statusOK = true;
        }
        return statusOK;
    }

    /**
     * Below Android 12 this returns true without checking anything. On 12 and later it stops at
     * the first listed permission that is not granted and returns false, and returns true only
     * when every listed permission is granted.
     */
    public static boolean checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean state = true;
            for (final String permission : permissions) {
                state = ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
                if (!state)
                    break;
            }
            return state;
        } else
            return true;
    }


}
