/*
 * Copies the device log, as printed by the logcat command in threadtime format, into logcat.txt in
 * a Downloads directory. startLogging resolves the file on the caller's thread and runs the copy
 * loop on one background HandlerThread created when the class loads. stopLogging can be called
 * from any thread: it clears the flag and destroys the process so the loop ends. Because the loop
 * occupies that single thread, a second startLogging before stopLogging queues its task behind the
 * running loop.
 */
package com.dorrarel.btlibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatToFile {
    private static final String TAG = "LogcatToFile";
    /**
     * Request code for the storage permission request; it differs from PermissionUtil's 200.
     */
    private static final int LOGCAT_PERMISSION_REQUEST_CODE = 100;
    private static Process logcatProcess;
    /**
     * Volatile because stopLogging writes it on the caller's thread while the copy loop reads it
     * on the background thread.
     */
    private static volatile boolean isLogging = false;

    // Create a separate thread for logcat operations
    private static Handler backgroundHandler;

    static {
        // Started once when the class loads and never quit, so logging tasks run one after another
        // on this thread.
        HandlerThread thread = new HandlerThread("LogcatThread");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
    }

    public static void startLogging(Context context, long delayMillis) {
        // Up to Android 9, writing to public Downloads needs WRITE_EXTERNAL_STORAGE. If it is
        // missing, it is requested and this call does nothing more, so the caller must call
        // startLogging again after the permission is granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!checkPermission(context)) {
                requestPermission(context);
                return;
            }
        }

        File logFile = getLogFile(context);
        if (logFile != null) {
            Runnable loggingTask = () -> startLogcatProcess(logFile);
            // The task runs on the background thread, with or without a delay.
            if (delayMillis > 0) {
                backgroundHandler.postDelayed(loggingTask, delayMillis);
            } else {
                backgroundHandler.post(loggingTask);
            }
        }
    }

    public static void stopLogging() {
        isLogging = false;
        // Copied to a local so the null check and destroy act on one reference. Destroying the
        // process ends its output, so the read blocked in the copy loop sees end of stream.
        Process process = logcatProcess;
        if (process != null) {
            process.destroy();
            logcatProcess = null;
        }
    }

    private static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestPermission(Context context) {
        if (context instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            Activity activity = (Activity) context;
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    LOGCAT_PERMISSION_REQUEST_CODE);
        } else {
            Log.e(TAG, "Context must implement ActivityCompat.OnRequestPermissionsResultCallback");
        }
    }

    private static File getLogFile(Context context) {
        File downloadsDir;
        // From Android 10 the app-specific Downloads directory on external storage is used; older
        // versions use the shared public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
        }
        if (downloadsDir == null) {
            Log.e(TAG, "Downloads directory not available");
            return null;
        }
        // Returns null when the directory is missing and cannot be created, and startLogging then
        // posts nothing.
        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            Log.e(TAG, "Failed to create downloads directory");
            return null;
        }
        return new File(downloadsDir, "logcat.txt");
    }

    private static void startLogcatProcess(File logFile) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        isLogging = true;

        try {
            logcatProcess = Runtime.getRuntime().exec("logcat -v threadtime");
            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            // Opened in append mode, so each session adds to the existing logcat.txt rather than
            // replacing it.
            writer = new BufferedWriter(new FileWriter(logFile, true));

            char[] buffer = new char[1024];

            // The loop ends on end of stream, which stopLogging brings by ending the process.
            while (isLogging) {
                // Blocks until logcat prints more output; a return of -1 means end of stream.
                int charsRead = reader.read(buffer);
                if (charsRead > 0) {
                    writer.write(buffer, 0, charsRead);
                } else {
                    // End of stream
                    isLogging = false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing logcat to file", e);
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing resources", e);
            }
            // The logcat process is destroyed however the loop ended, including after an
            // IOException, and its output stream with it.
            Process process = logcatProcess;
            if (process != null) {
                process.destroy();
                logcatProcess = null;
            }
        }
    }
}
