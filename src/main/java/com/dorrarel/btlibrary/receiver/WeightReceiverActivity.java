package com.dorrarel.btlibrary.receiver;

import android.app.Activity;
import android.widget.Button;

/**
 * Host screen for a scale receiver. Any button getter may return null, and the receivers
 * null-check before changing visibility.
 */
public abstract class WeightReceiverActivity extends Activity {
    /**
     * handles weight data received from device and display it on layout
     *
     * @param strWeight
     */
    public abstract void handleWeightData(String strWeight);

    /**
     * display message if no weight has been captured
     */
    public abstract void handleNoWeightAvailable();

    public abstract Button getScaleConnectionButton();

    public abstract Button getScaleDisconnectButton();

    public abstract Button getScaleReadButton();

}
