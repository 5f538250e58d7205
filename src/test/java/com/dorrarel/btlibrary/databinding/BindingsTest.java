/*
 * Checks that the generated view bindings for the main screen, the device list and the progress
 * dialog each inflate their layout and expose fields that point to the views with the matching
 * ids.
 */
package com.dorrarel.btlibrary.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;

import com.dorrarel.btlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void eachBindingInflatesItsLayoutAndFindsItsViews() {
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());

        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertEquals(R.id.receiverChoice, main.receiverChoice.getId());
        assertEquals(R.id.scaleContainer, main.scaleContainer.getId());
        assertEquals(R.id.writeLog, main.writeLog.getId());
        // The exit view's root is the binding root, so it sits inside the inflated tree.
        assertSame(main.getRoot(), main.exit.getRootView());

        DeviceListBinding deviceList = DeviceListBinding.inflate(inflater);
        // The device list's root view is vkDialog itself.
        assertSame(deviceList.getRoot(), deviceList.vkDialog);
        assertEquals(R.id.vkDialog, deviceList.vkDialog.getId());
        assertEquals(R.id.deviceList, deviceList.deviceList.getId());

        ProgressDialogBinding progress = ProgressDialogBinding.inflate(inflater);
        assertEquals(R.id.imageVerband, progress.imageVerband.getId());
        assertEquals(R.id.progressText, progress.progressText.getId());
    }
}
