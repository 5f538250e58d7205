/*
 * Robolectric tests for the common helpers. Configuration keeps addresses per activity class and
 * plain key values until reset. DialogUtil shows HTML in a non-cancelable dialog that its positive
 * button closes, and MyProgressDialog shows a title and an updated message. LogcatToFile writes
 * log lines to a Downloads file in app storage until stopped, and Tools converts between bytes,
 * hex strings and numbers.
 */
package com.dorrarel.btlibrary.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.dorrarel.btlibrary.Host;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void configurationKeepsAddressesPerActivityClassUntilReset() {
        // Built but not created; a second MainActivity instance reads the same address while a
        // plain Activity reads none, which shows the key is the class.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Configuration.saveScaleAddress(main, "scale");
        Configuration.saveReaderAddress(main, "reader");
        Configuration.put(Configuration.SCALE_CONNECTION, "false");

        assertEquals("scale", Configuration.getScaleAddress(Robolectric.buildActivity(MainActivity.class).get()));
        assertEquals("reader", Configuration.getReaderAddress(main));
        assertNull(Configuration.getScaleAddress(activity));
        assertEquals("false", Configuration.get(Configuration.SCALE_CONNECTION));

        Configuration.reset();
        assertNull(Configuration.getScaleAddress(main));
        assertNull(Configuration.getReaderAddress(main));
        assertNull(Configuration.get(Configuration.SCALE_CONNECTION));
    }

    @Test
    public void dialogsShowHtmlAndTheProgressMessage() {
        // The HTML tags are stripped: "<b>12.34</b> kg" shows as 12.34 kg.
        DialogUtil.showDialog(activity, "<b>12.34</b> kg");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.dialogText().contains("|12.34 kg|"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal runs on the looper, so it is idled before isShowing is checked.
        Host.idle();
        assertFalse(dialog.isShowing());

        Dialog progress = MyProgressDialog.create(activity, R.string.title_connect_scale, null, 0);
        MyProgressDialog.changeProgressMessage(progress, "50 %");
        Host.idle();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.title_connect_scale),
                ((TextView) progress.findViewById(R.id.progressDialogTitle)).getText().toString());
        assertEquals("50 %", ((TextView) progress.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void logcatToFileLogsUntilStopped() throws Exception {
        // Where the logging is expected to write.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logcat.txt");
        LogcatToFile.startLogging(activity, 100);
        Host.idle(Duration.ofMillis(100));
        // The sleeps give the background logging real time, not looper time, to start and then
        // pick up the line.
        Thread.sleep(500);
        Log.i("CommonTest", "logged while logging");
        Thread.sleep(1500);

        LogcatToFile.stopLogging();
        // The file is written from another thread, so await polls until it holds the line or 5 s
        // pass.
        Host.await(() -> file.exists() && read(file).contains("logged while logging"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // An empty result while the file is missing or unreadable keeps await polling.
            return "";
        }
    }

    @Test
    public void toolsConvertBytes() {
        // Big-endian: 0x01 and 0xFF give 1 * 256 + 255 = 511.
        assertEquals(511, Tools.BytesToLong(new byte[]{0x01, (byte) 0xFF}));
        // Both lower- and upper-case hex digits are accepted.
        assertArrayEquals(new byte[]{0x5A, 0x50, (byte) 0xA5}, Tools.HexString2Bytes("5a50A5"));
        // With 2, only the first two bytes appear, so 0xA5 is left out of "5A0F".
        assertEquals("5A0F", Tools.Bytes2HexString(new byte[]{0x5A, 0x0F, (byte) 0xA5}, 2));
    }
}
