/*
 * Drives the three BLE receivers directly against a MainActivity without permissions. Each test
 * starts from Host.newProcess, gets a receiver through getInstance and registers it for its
 * service intent name. It then feeds the receiver broadcasts or data calls and checks the
 * permission requests, parsed weights, dialogs, toasts and GATT connections that result.
 */
package com.dorrarel.btlibrary.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.Host;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** The BLE receivers' branches that the demo screen's own flows don't reach. */
@RunWith(RobolectricTestRunner.class)
public class BLEReceiversTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.newProcess();
        // without permissions the screen builds no receivers of its own
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric delivers broadcasts through the main looper, so idle lets the receivers run
     * before the next assertion.
     */
    private void broadcast(String intentName, String extra, String value) {
        activity.sendBroadcast(new Intent(intentName).putExtra(extra, value));
        Host.idle();
    }

    @Test
    public void kernScaleAsksForAMissingPermission() {
        // A rationale is due for this permission; the assertion below shows it is requested
        // anyway.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        KernScalesWeightReceiverBLE scale = KernScalesWeightReceiverBLE.getInstance(activity, activity, 1);
        // Registered not exported, for the app's own broadcasts only.
        activity.registerReceiver(scale, new IntentFilter(BluetoothService.INTENT_SCALE_SERVICE), Context.RECEIVER_NOT_EXPORTED);

        // PermissionUtil reports the first missing permission 2 s later; it may still be asked for
        Host.idle(Duration.ofSeconds(11));
        // Only the last recorded request is checked, and it holds exactly this one permission.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // one that was never asked for, so no rationale is due: it is asked for too, with no scan
        broadcast(BluetoothService.INTENT_SCALE_SERVICE, BluetoothService.ACTION_MISSING_PERMISSION, Manifest.permission.BLUETOOTH_SCAN);
        // Idling past 600 ms lets any scan posted in that time register, so the empty callback
        // list below shows none started.
        Host.idle(Duration.ofMillis(600));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void kernScaleParsesWeights() {
        KernScalesWeightReceiverBLE scale = KernScalesWeightReceiverBLE.getInstance(activity, activity, 1);

        // the point is the decimal separator, also where the locale groups with a comma
        Locale.setDefault(Locale.US);
        // Leading space, unit and CRLF are all dropped: " 1.25kg\r\n" gives 1.25. The field is
        // read by its name string.
        scale.onDataReceived(" 1.25kg\r\n".getBytes());
        assertTrue(scale.isDataAvailable());
        assertEquals(new BigDecimal("1.25"), ReflectionHelpers.getField(scale, "currentWeight"));
        // Empty data clears the available flag.
        scale.onDataReceived(new byte[0]);
        assertFalse(scale.isDataAvailable());
        scale.onDataReceived("kg".getBytes());
        // Text with no number makes the parse error message appear in a dialog.
        assertTrue(Host.dialogText().contains("Unparseable number"));
    }

    @Test
    public void kathreinReaderTakesNotifiedTextAndOffersTheDeviceListAfterAnError() {
        BluetoothDevice reader = Host.bleDevice("66:77:88:99:AA:BB", "Reader");
        // The bonded set is what showDeviceList lists, so pick(0) later chooses this reader.
        shadowOf(Host.adapter()).setBondedDevices(Collections.singleton(reader));
        KathreinRFIDReceiverBLE receiver = KathreinRFIDReceiverBLE.getInstance(activity, activity, 1);
        activity.registerReceiver(receiver, new IntentFilter(BluetoothService.INTENT_READER_SERVICE), Context.RECEIVER_NOT_EXPORTED);
        // No scanFinds call, so the scan sees nothing and the no-devices toast is the latest.
        Host.idle(Duration.ofSeconds(11));
        assertEquals(activity.getString(R.string.error_no_ble_devices_found), ShadowToast.getTextOfLatestToast());
        // the receiver that waited for the service's start is gone with it
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothService.INTENT_BLUETOOTH_SERVICE)));

        Locale.setDefault(Locale.US);
        broadcast(BluetoothService.INTENT_READER_SERVICE, BluetoothService.ACTION_DATA_CHANGED, "12.50 kg\r\n");
        // BigDecimal.equals also compares scale, so "12.50 kg" must give 12.50; 12.5 would fail.
        assertEquals(new BigDecimal("12.50"), ReflectionHelpers.getField(receiver, "currentWeight"));

        // a permission that was never asked for is asked for
        broadcast(BluetoothService.INTENT_READER_SERVICE, BluetoothService.ACTION_MISSING_PERMISSION, Manifest.permission.BLUETOOTH_SCAN);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        broadcast(BluetoothService.INTENT_READER_SERVICE, BluetoothService.ACTION_CONNECTIONERROR, "timeout");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is built from the same string resource, with the manufacturer and the
        // error text "timeout".
        assertTrue(Host.dialogText().contains(activity.getString(R.string.message_reader_connection_error,
                KathreinRFIDReceiverBLE.MANUFACTURER, "timeout")));
        // The neutral button leads to the device list; picking row 0 connects the bonded reader,
        // which leaves exactly one GATT client and hides the connect button.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        Host.pick(0);

        assertEquals(activity.getString(R.string.message_reader_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.getReaderConnectionButton().getVisibility());
        assertEquals(1, shadowOf(reader).getBluetoothGatts().size());
    }

    @Test
    public void kernScaleButtonsWorkWithoutAConnectButton() {
        // The connect button is removed by field name, to show that read and disconnect do not
        // depend on it.
        ReflectionHelpers.setField(activity, "scaleConnect", null);
        KernScalesWeightReceiverBLE scale = KernScalesWeightReceiverBLE.getInstance(activity, activity, 1);
        activity.registerReceiver(scale, new IntentFilter(BluetoothService.INTENT_SCALE_SERVICE), Context.RECEIVER_NOT_EXPORTED);
        // Lets work posted during getInstance and registration run before the buttons are clicked.
        Host.idle();

        activity.getScaleReadButton().performClick();
        activity.getScaleDisconnectButton().performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.message_scale_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
