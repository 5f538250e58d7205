/*
 * Checks PermissionUtil against Robolectric's permission, location and activity shadows. The first
 * test grants every BLE permission except BLUETOOTH_CONNECT and checks the delayed report that
 * names it. It then grants it with location off and expects the location settings to open, and
 * finally turns location on and expects success. The second test grants every permission the
 * manifest requests, denies one, and shows that a plain Activity gets no permission request.
 */
package com.dorrarel.btlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // A set-up Activity for each test, since started activities and permission requests are
        // recorded on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void location(boolean on) {
        // Sets the state that isLocationEnabled reads from the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void checkBLEPermissionsReportsTheFirstMissingOneLaterOrOpensTheLocationSettings() {
        // Every listed permission except BLUETOOTH_CONNECT, so that one is the first missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);

        assertFalse(PermissionUtil.checkBLEPermissions(activity));
        // Broadcasts are counted at 1.9 s and again at 2.1 s; exactly one arriving in between pins
        // the report to about 2 s. Had it come at 1.5 s, the difference would be 0.
        Host.idle(Duration.ofMillis(1900));
        int sent = shadowOf(app).getBroadcastIntents().size();
        Host.idle(Duration.ofMillis(200));
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        assertEquals(sent + 1, intents.size());
        Intent missing = intents.get(intents.size() - 1);
        assertEquals(BluetoothService.INTENT_SCALE_SERVICE, missing.getAction());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, missing.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        location(false);
        assertFalse(PermissionUtil.isLocationEnabled(activity));
        assertFalse(PermissionUtil.checkBLEPermissions(activity));
        // The settings screen was started on the activity instead of a permission being reported.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        location(true);
        assertTrue(PermissionUtil.checkBLEPermissions(activity));
    }

    @Test
    public void checkPermissionsNeedsEveryListedPermission() throws Exception {
        // GET_PERMISSIONS yields the manifest's requested permissions, so the test follows
        // whatever the manifest lists.
        String[] all = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(all);
        assertTrue(PermissionUtil.checkPermissions(app));
        // Each entry is a line ending in a newline, which the expected text includes.
        assertTrue(PermissionUtil.getPermissionsToString(app).contains("Permission: android.permission.BLUETOOTH_CONNECT granted: true\n"));

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(PermissionUtil.checkPermissions(app));

        // a plain Activity can't take the answer, so nothing is asked
        PermissionUtil.requestPermissions(activity);
        // Null means no permission request was recorded on the activity.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
