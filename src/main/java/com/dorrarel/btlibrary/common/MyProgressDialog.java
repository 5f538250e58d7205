/*
 * Creates a non-cancelable progress dialog from the progress_dialog layout and updates its message
 * from any thread. create returns the dialog unshown. changeProgressMessage shows it on first use
 * and writes the text, both on the main thread.
 */
package com.dorrarel.btlibrary.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrarel.btlibrary.R;

public class MyProgressDialog {
    /**
     * stringId sets the title view. The negative button labelled stringOfButton is added only when
     * clickListener is non-null, so a null listener gives a dialog with no buttons that only code
     * can dismiss.
     */
    public static Dialog create (Context context, int stringId, DialogInterface.OnClickListener clickListener, int stringOfButton){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.progress_dialog, null);
        TextView dialogTitle = dialogView.findViewById(R.id.progressDialogTitle);
        dialogTitle.setText(context.getString(stringId));

        builder.setView(dialogView);
        if (clickListener != null)
            builder.setNegativeButton(stringOfButton, clickListener);
        Dialog progressDialog = builder.create();
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    public static void changeProgressMessage(Dialog progressDialog, String strMessage) {
        final Runnable runnable = new Runnable() {
            public void run() {
                // Dialog is not yet active, activate it
                if (!progressDialog.isShowing())
                    progressDialog.show();
                TextView progressMsg = progressDialog.findViewById(R.id.progressText);
                if (progressMsg != null)
                    progressMsg.setText(strMessage);
            }
        };
        // Posting to the main looper lets worker threads call this, since showing the dialog and
        // changing its views must happen on the UI thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
