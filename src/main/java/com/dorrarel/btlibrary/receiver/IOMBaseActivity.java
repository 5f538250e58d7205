/*
 * Contract an activity implements so other code can reach its Activity, incoming string data
 * handler, integer scan mode, scan start and stop callbacks, and scan and reader widgets.
 */
package com.dorrarel.btlibrary.receiver;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

public interface IOMBaseActivity {
    Activity getInstance();
    void handleOMData(String data);
    void setScanMode(int scanMode);
    int getScanMode();
    void onScanStarted();
    void onScanStopped();

    ImageButton getScanButton();

    Button getReaderConnectionButton();

    Button getReaderDisconnectButton();

    Button getReaderReadButton();

    Spinner getReaderDistanceChoice();
}
