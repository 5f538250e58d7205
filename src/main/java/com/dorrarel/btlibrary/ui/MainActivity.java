/*
 * Drives a Bluetooth RFID reader receiver and a scale receiver from one portrait screen, and
 * exports or clears the device log. Buttons call the receivers directly; the reader buttons write
 * fixed byte arrays to myOmReceiver. Once permissions are granted, onResume builds both receivers
 * and registers them for the service's intents. It then pushes the current connection state into
 * each one. onPause disconnects, unregisters and nulls them, so every resume builds them again.
 * The receivers call back through the overridden getters and handlers, which expose this screen's
 * buttons, scan mode and data display.
 */
package com.dorrarel.btlibrary.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.PermissionUtil;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.common.Configuration;
import com.dorrarel.btlibrary.common.DialogUtil;
import com.dorrarel.btlibrary.common.Tools;
import com.dorrarel.btlibrary.receiver.IOMBaseActivity;
import com.dorrarel.btlibrary.receiver.KathreinRFIDReceiverBLE;
import com.dorrarel.btlibrary.receiver.KernScalesWeightReceiverBLE;
import com.dorrarel.btlibrary.receiver.WeightReceiverActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Passed as both arguments when the receivers are built in onResume, so the overridden methods
 * here are how the receivers reach this screen's buttons and report data.
 */
public class MainActivity extends WeightReceiverActivity implements IOMBaseActivity, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    private Spinner receiverChoice;
    private Button readerConnect;
    private Button scaleConnect;
    private Button readerRead;
    private Button scaleRead;
    private Button ack;
    private Button readerStop;
    private Button readerDisconnect;
    private Button scaleDisconnect;
    private Button reset;
    private Button exportLog;
    private Button clearLog;
    private Button exit;
    /**
     * Null until onResume runs with permissions granted, and set back to null in each onPause, so
     * every button guarded by a null check does nothing between a pause and the next successful
     * resume.
     */
    private KathreinRFIDReceiverBLE myOmReceiver;
    private KernScalesWeightReceiverBLE myScaleReceiver;
    private String receivedData;
    private String[] permissions = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
//scale
    private String weightCmd = new String(new byte[]{0x02, 0x52, 0x4E, 0x31, 0x03});
    //Kathrein RFID reader
    byte[] kathreinAsync = {0x5A, 0x07, 0x50, 0x00, 0x11, 0x01, 0x1A, (byte) 0xC4};
    byte[] kathreinSync = Tools.HexString2Bytes("5a50020000001800a5");
    byte[] kathreinPing = Tools.HexString2Bytes("5A5FA5");
    byte[] kathreinStart = Tools.HexString2Bytes("5a50020000000101a5");
    /**
     * Written unchanged to myOmReceiver by the ack button.
     */
    byte[] kathreinAck = {0x5A, 0x02, (byte) 0xA0};
    /**
     * Written unchanged to myOmReceiver by the stop button.
     */
    byte[] kathreinStop = {0x5A, 0x07, 0x50, 0x00, 0x18, 0x01, (byte) 0x82, 0x7E};
    String kerSI = "SI";
    /**
     * Starts at 1 and is only read or changed through getScanMode and setScanMode.
     */
    private int scanMode = 1;


    class MyConnectionHandler extends Handler {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the orientation fixed, rotating the device does not recreate the activity and so
        // does not trigger a pause and a rebuild of the receivers.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        receiverChoice = findViewById(R.id.receiverChoice);
        readerConnect = findViewById(R.id.readerConnect);
        scaleConnect = findViewById(R.id.scaleConnect);
        readerRead = findViewById(R.id.readerRead);
        scaleRead = findViewById(R.id.scaleRead);
        ack = findViewById(R.id.ack);
        readerStop = findViewById(R.id.stopReader);
        readerDisconnect = findViewById(R.id.disconnectReader);
        scaleDisconnect = findViewById(R.id.disconnectScale);
        exportLog = findViewById(R.id.writeLog);
        clearLog = findViewById(R.id.clearLog);
        reset = findViewById(R.id.reset);
        exit = findViewById(R.id.exit);


        // The receivers exist only once the permissions are granted, so until then these
        // buttons do nothing.
        readerConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOmReceiver != null)
                    myOmReceiver.connectToDevice();
            }
        });
        scaleConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myScaleReceiver != null)
                    myScaleReceiver.connectToDevice();
            }
        });
        // The read button writes the kathreinAsync bytes as they are declared above, without any
        // change.
        readerRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOmReceiver != null)
                    myOmReceiver.writeMessage(kathreinAsync);
            }
        });
        ack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOmReceiver != null)
                    myOmReceiver.writeMessage(kathreinAck);
            }
        });
        readerStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOmReceiver != null)
                    myOmReceiver.writeMessage(kathreinStop);
            }
        });
        readerDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myOmReceiver != null)
                    myOmReceiver.disconnect();
            }
        });
        exportLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeLog();
            }
        });
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetLog();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration.reset();
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish leads to onPause, which disconnects and unregisters both receivers.
                finish();
            }
        });
        PermissionUtil.getPermissionsToString(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Without permissions, nothing is built and a request is made instead. The receivers then
        // get built in the onResume that follows once the permission dialog closes.
        if (PermissionUtil.checkPermissions(this.getApplicationContext())){
            // Only the scale field is tested, but onPause nulls both fields together, so the two
            // receivers are always rebuilt as a pair.
            if (myScaleReceiver == null) {
                myScaleReceiver = KernScalesWeightReceiverBLE.getInstance(this, this, 1);
                myOmReceiver = KathreinRFIDReceiverBLE.getInstance(this, this, 1);


                // From API 26, the flags overload is used with RECEIVER_NOT_EXPORTED, so
                // broadcasts from other apps are not delivered to these receivers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (myOmReceiver != null) {
                        this.registerReceiver(myOmReceiver, new IntentFilter(BluetoothService.INTENT_READER_SERVICE), Context.RECEIVER_NOT_EXPORTED);
                    }
                    if (myScaleReceiver != null) {
                        this.registerReceiver(myScaleReceiver, new IntentFilter(BluetoothService.INTENT_SCALE_SERVICE), Context.RECEIVER_NOT_EXPORTED);
                    }
                } else {
                    if (myOmReceiver != null) {
                        this.registerReceiver(myOmReceiver, new IntentFilter(BluetoothService.INTENT_READER_SERVICE));
                    }
                    if (myScaleReceiver != null) {
                        this.registerReceiver(myScaleReceiver, new IntentFilter(BluetoothService.INTENT_SCALE_SERVICE));
                    }
                }

                // Pushes the link's present state into the newly registered receiver, so it starts
                // out matching the real connection whether or not a state broadcast arrives later.
                if (myOmReceiver != null) {
                    if (myOmReceiver.isConnected())
                        myOmReceiver.onConnected();
                    else
                        myOmReceiver.onDisconnected();
                }
                if (myScaleReceiver != null) {
                    if(myScaleReceiver.isConnected())
                        myScaleReceiver.onConnected();
                    else
                        myScaleReceiver.onDisconnected();
                }
            }
        }
        else
            PermissionUtil.requestPermissions(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The order is disconnect, then unregister, then null. A receiver is only unregistered
        // when it is non-null, and it is only non-null after onResume has registered it, so each
        // registration is matched by one unregistration.
        if (myOmReceiver != null) {
            myOmReceiver.disconnect();
            if (myOmReceiver != null) {
                this.unregisterReceiver(myOmReceiver);
                myOmReceiver = null;
            }
        }
        if (myScaleReceiver != null) {
            myScaleReceiver.disconnect();
            if (myScaleReceiver != null) {
                this.unregisterReceiver(myScaleReceiver);
                myScaleReceiver = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Nothing here builds receivers. Any denied permission whose rationale Android still allows is
     * requested again on its own. Denials for which shouldShowRequestPermissionRationale returns
     * false are only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        // count walks grantResults in step with permissions; Android passes both arrays at the
        // same length.
        int count = 0;
        for (String perm : permissions) {
            Log.d(TAG, "permission: " + perm + " result: " + (grantResults[count] == PackageManager.PERMISSION_GRANTED));
            if (grantResults[count] != PackageManager.PERMISSION_GRANTED) {
                // For example, if BLUETOOTH_CONNECT is denied and its rationale is true, a new
                // dialog asks for that one permission. If it is denied and the rationale is false,
                // the loop just moves on to the next permission.
                if (shouldShowRequestPermissionRationale(perm)) {
                    // ask again for the denied permission
                    ActivityCompat.requestPermissions(this, new String[]{perm}, PermissionUtil.PERMISSION_REQUEST_CODE);
                }
            }
            // Keeps the index into grantResults in step with the current permission.
            count++;
        }
    }

    @Override
    public int getScanMode() {
        return scanMode;
    }

    @Override
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    @Override
    public Button getScaleConnectionButton() {
        return scaleConnect;
    }

    @Override
    public Button getScaleReadButton() {
        return scaleRead;
    }

    @Override
    public Button getScaleDisconnectButton() {
        return scaleDisconnect;
    }

    /**
     * Scan start and stop notifications are accepted but have no effect on this screen.
     */
    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanStopped() {

    }

    /**
     * Returns null because this screen offers no distance spinner.
     */
    @Override
    public Spinner getReaderDistanceChoice() {
        return null;
    }

    @Override
    public Activity getInstance() {
        return this;
    }

    /**
     * Returns null because this screen has no scan image button.
     */
    @Override
    public ImageButton getScanButton() {
        return null;
    }

    /**
     * Reader data is only written to the log, where an export will pick it up.
     */
    @Override
    public void handleOMData(String data) {
        Log.d(TAG, "data received: " + data);
    }

    /**
     * Each reading opens a new dialog that cannot be cancelled and closes only through its OK
     * button, so several readings in a row stack up on screen.
     */
    @Override
    public void handleWeightData(String data) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(data);

        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();

    }

    /**
     * The no-weight case is ignored here.
     */
    @Override
    public void handleNoWeightAvailable() {

    }

    @Override
    public Button getReaderConnectionButton() {
        return readerConnect;
    }

    @Override
    public Button getReaderReadButton() {
        return readerRead;
    }

    @Override
    public Button getReaderDisconnectButton() {
        return readerDisconnect;
    }

    /**
     * The permission request is only fired off and the export goes ahead without waiting for its
     * result. The work is posted to the main looper with a 100 ms delay, and the handler's
     * messages turn the outcome into toasts.
     */
    private void writeLog() {
        try {
            if(!PermissionUtil.checkPermissions(this.getApplicationContext()))
                PermissionUtil.requestPermissions(this);
            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message message) {
                    // A what of 0 means success. Any other value shows the error text that the
                    // failure path stores under the "message" key.
                    if(message.what == 0)
                        Toast.makeText(MainActivity.this,"Logfile erfolgreich exportiert", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MainActivity.this,message.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    return true;
                }
            };
            Handler handler = new Handler(Looper.getMainLooper(), callback);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this,"Start log export ....",Toast.LENGTH_SHORT).show();
                            }
                        });
                        File file;
                        // From API 29, the file goes into the app's own external Downloads folder.
                        // Before that, it goes into the shared public Downloads folder.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            file = new File(MainActivity.this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"bluetoothlibrary.log");
                        else
                            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"bluetoothlibrary.log");

                        // With -d, logcat dumps what is buffered and exits.
                        Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
                        BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        // The false append flag truncates the file, so each export replaces the
                        // previous one.
                        BufferedWriter w = new BufferedWriter(new FileWriter(file,false));
                        int read;
                        char[] buffer = new char[1024];
                        boolean haveFreshData = true;
                        // copy the dump to its end
                        while (haveFreshData) {

                            // Each pass copies at most 1024 chars.
                            if ((read = r.read(buffer)) > 0) {
                                w.write(buffer, 0, read);

                            }  else
                                haveFreshData = false;


                        }
                        // The writer is flushed and closed before the reader, then the logcat
                        // process is destroyed in case it is still alive.
                        w.flush();
                        w.close();
                        r.close();
                        process.destroy();
                        // A what of 0 makes the callback show the success toast, and the finished
                        // toast below is shown as well.
                        Message message = handler.obtainMessage();
                        message.what = 0;
                        message.sendToTarget();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this,"log export finished ....",Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception ex) {
                        // Failures from any step of the export end up here. The exception text is
                        // shown in a dialog, logged, and sent with a what of 1 so that the
                        // callback also toasts it.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.showDialog(MainActivity.this, ex.getMessage());
                            }

                        });
                        Log.e(TAG, "error exporting log", ex);
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        Bundle b = new Bundle();
                        b.putString("message",ex.getMessage());
                        message.setData(b);
                        message.sendToTarget();
                    }
                }
            }, 100);



        } catch (Exception e) {
            // Reached only if setting up the export fails, because failures during the export
            // itself are caught inside the runnable.
            Log.e(TAG, "error writing logfile", e);
        }

    }

    /**
     * Like writeLog, this only fires off a permission request and carries on.
     */
    private void resetLog() {
        try {
            if(!PermissionUtil.checkPermissions(this.getApplicationContext()))
                PermissionUtil.requestPermissions(this);

            // exec starts logcat -c and returns without waiting for it, so the toast appears as
            // soon as the command is launched.
            Runtime.getRuntime().exec("logcat -c");
            Toast.makeText(this,"Log erfolgreich zurückgesetzt",Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            // Logged when the process cannot be started.
            Log.e(TAG,"error erasing log",e);
        }
    }
}
