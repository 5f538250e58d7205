package com.dorrarel.btlibrary.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.dorrarel.btlibrary.BLEServiceUtil;
import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.Host;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.common.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
    }

    /** Starts the screen with what the manifest asks for granted. */
    private void startGranted() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        controller.setup();
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean registered(String intentName) {
        return shadowOf(app).hasReceiverForIntent(new Intent(intentName));
    }

    @Test
    public void startWithPermissionsBuildsBothReceivers() throws Exception {
        startGranted();

        assertTrue(registered(BluetoothService.INTENT_SCALE_SERVICE));
        assertTrue(registered(BluetoothService.INTENT_READER_SERVICE));
        assertTrue(shown(R.id.scaleConnect));
        assertFalse(shown(R.id.scaleRead));
        assertFalse(shown(R.id.disconnectScale));
        assertTrue(shown(R.id.readerConnect));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startWithoutPermissionsAsksAndAsksAgainAfterADenial() {
        controller.setup();

        assertFalse(registered(BluetoothService.INTENT_SCALE_SERVICE));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));

        // fine location may still be asked for, coarse location may not
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH}, new int[]{-1, -1, 0});

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // with no receivers yet, the device buttons do nothing
        for (int id : new int[]{R.id.scaleConnect, R.id.readerConnect, R.id.readerRead, R.id.ack, R.id.stopReader, R.id.disconnectReader}) {
            click(id);
        }
    }

    @Test
    public void scaleConnectsReadsShowsTheWeightAndDisconnects() throws Exception {
        BluetoothDevice scale = Host.bleDevice("00:11:22:33:44:55", "Scale");
        startGranted();
        // the scan that the start runs finds nothing
        Host.idle(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.error_no_ble_devices_found), ShadowToast.getTextOfLatestToast());

        click(R.id.scaleConnect);
        Host.idle(Duration.ofMillis(600));
        assertTrue(Host.dialogText().contains(app.getString(R.string.title_scan_ble_devices)));
        Host.scanFinds(scale);
        assertEquals("Scale(00:11:22:33:44:55)", Host.listed(0));
        Host.pick(0);

        assertEquals(app.getString(R.string.message_scale_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.scaleRead));
        assertTrue(shown(R.id.disconnectScale));
        assertFalse(shown(R.id.scaleConnect));

        click(R.id.scaleRead);
        assertEquals("SI\r\n", new String(shadowOf(Host.gatt(scale)).getLatestWrittenBytes()));

        Host.notifyText(scale, " 12.34 kg");
        Host.idle();
        assertTrue(Host.dialogText().contains("12.34 kg"));

        click(R.id.disconnectScale);
        assertEquals(app.getString(R.string.message_scale_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.scaleConnect));
        assertTrue(shadowOf(Host.gatt(scale)).isClosed());

        // the saved address is used again, without a scan
        click(R.id.scaleConnect);
        assertEquals(2, shadowOf(scale).getBluetoothGatts().size());
        assertEquals(app.getString(R.string.message_scale_connected), ShadowToast.getTextOfLatestToast());

        File log = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bleservice.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("onCharacteristicWrite"));
    }

    @Test
    public void scaleConnectionErrorOffersTheDeviceSelection() throws Exception {
        BluetoothDevice scale = Host.bleDevice("00:11:22:33:44:55", "Scale");
        Configuration.saveScaleAddress(activity, scale.getAddress());
        shadowOf(scale).setGattConnectionInterceptor(gatt -> {
            throw new IllegalStateException("GATT busy");
        });
        startGranted();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.dialogText().contains(
                app.getString(R.string.message_scale_connection_error, "KERN", "GATT busy")));

        Host.bleDevice(scale.getAddress(), "Scale");
        shadowOf(Host.adapter()).setBondedDevices(java.util.Collections.singleton(scale));
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("Scale(00:11:22:33:44:55)", Host.listed(0));
        Host.pick(0);

        assertEquals(app.getString(R.string.message_scale_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(BLEServiceUtil.isConnected());
        assertTrue(shown(R.id.scaleRead));
    }

    @Test
    public void scaleConnectsAgainAfterAFailedAttemptAndWithoutItsServiceWritesNothing() throws Exception {
        BluetoothDevice scale = Host.adapter().getRemoteDevice("00:11:22:33:44:55");
        Configuration.saveScaleAddress(activity, scale.getAddress());
        // the attempt fails: the stack reports a disconnect with an error status
        shadowOf(scale).setGattConnectionInterceptor(gatt -> {
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    callback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        });
        startGranted();
        assertFalse(BLEServiceUtil.isConnected());
        assertTrue(shadowOf(Host.gatt(scale)).isClosed());

        // the next one reaches a device that offers another service only
        shadowOf(scale).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(
                new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)));
        click(R.id.scaleConnect);
        assertEquals(2, shadowOf(scale).getBluetoothGatts().size());
        assertEquals(app.getString(R.string.message_scale_connected), ShadowToast.getTextOfLatestToast());

        click(R.id.scaleRead);
        assertNull(shadowOf(Host.gatt(scale)).getLatestWrittenBytes());
    }

    @Test
    public void readerConnectsTakesCommandsAndDisconnects() throws Exception {
        BluetoothDevice reader = Host.bleDevice("66:77:88:99:AA:BB", "Reader");
        startGranted();
        Host.idle(Duration.ofSeconds(11));

        click(R.id.readerConnect);
        Host.scanFinds(reader);
        assertEquals("Reader(66:77:88:99:AA:BB)", Host.listed(0));
        Host.pick(0);
        assertEquals(app.getString(R.string.message_reader_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.readerConnect));
        assertTrue(shown(R.id.scaleConnect));

        click(R.id.readerRead);
        assertArrayEquals(activity.kathreinAsync, shadowOf(Host.gatt(reader)).getLatestWrittenBytes());
        click(R.id.ack);
        assertArrayEquals(activity.kathreinAck, shadowOf(Host.gatt(reader)).getLatestWrittenBytes());
        click(R.id.stopReader);
        assertArrayEquals(activity.kathreinStop, shadowOf(Host.gatt(reader)).getLatestWrittenBytes());

        click(R.id.disconnectReader);
        assertTrue(shadowOf(Host.gatt(reader)).isClosed());
        assertEquals(app.getString(R.string.message_reader_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.readerConnect));
    }

    @Test
    public void exportHoldsTheLogSinceTheLastClear() throws Exception {
        startGranted();
        Log.i("MainActivityTest", "before the clear");
        click(R.id.clearLog);
        assertEquals("Log erfolgreich zurückgesetzt", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        Log.i("MainActivityTest", "after the clear");

        click(R.id.writeLog);
        Host.idle(Duration.ofMillis(200));

        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bluetoothlibrary.log");
        String exported = new String(Files.readAllBytes(file.toPath()));
        assertTrue(exported.contains("after the clear"));
        assertFalse(exported.contains("before the clear"));
        assertTrue(ShadowToast.showedToast("Logfile erfolgreich exportiert"));
        assertTrue(ShadowToast.showedToast("log export finished ...."));
    }

    @Test
    public void resetEmptiesTheSettingsAndExitCloses() throws Exception {
        startGranted();
        Configuration.saveScaleAddress(activity, "00:11:22:33:44:55");

        click(R.id.reset);
        assertNull(Configuration.getScaleAddress(activity));

        click(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDisconnectsAndUnregistersAndComingBackBuildsAgain() throws Exception {
        BluetoothDevice scale = Host.bleDevice("00:11:22:33:44:55", "Scale");
        Configuration.saveScaleAddress(activity, scale.getAddress());
        startGranted();
        assertTrue(BLEServiceUtil.isConnected());

        controller.pause();
        Host.idle();
        assertFalse(BLEServiceUtil.isConnected());
        assertTrue(shadowOf(Host.gatt(scale)).isClosed());
        assertFalse(registered(BluetoothService.INTENT_SCALE_SERVICE));
        assertFalse(registered(BluetoothService.INTENT_READER_SERVICE));

        controller.resume();
        assertTrue(registered(BluetoothService.INTENT_SCALE_SERVICE));
        assertTrue(registered(BluetoothService.INTENT_READER_SERVICE));
    }
}
