/*
 * Builds and shows one-button message dialogs whose text is parsed as HTML. The resource-id
 * overloads resolve the string and delegate to the String versions. prepareDialog returns an
 * unshown builder so a caller can add more before creating it, while showDialog creates and shows
 * it at once.
 */
package com.dorrarel.btlibrary.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.dorrarel.btlibrary.R;

public class DialogUtil {

    public static AlertDialog.Builder prepareDialog(Context context, int message, DialogInterface.OnClickListener clickListener){
        return prepareDialog(context, context.getString(message), clickListener);
    }

    /**
     * The message is rendered as compact HTML, and LinkMovementMethod makes its links clickable.
     * The dialog is not cancelable, so back or an outside touch does not close it, and the OK
     * button with the given listener is the only way out unless the caller adds more buttons.
     */
    public static AlertDialog.Builder prepareDialog(Context context, String message, DialogInterface.OnClickListener clickListener){
        TextView contentView = new TextView(context);
        contentView.setPadding(5, 5, 5, 5);
        contentView.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, clickListener);

        return builder;

    }

    public static void showDialog(Context context, int message, DialogInterface.OnClickListener clickListener){
        AlertDialog.Builder builder = prepareDialog(context, context.getString(message), clickListener);

        builder.create().show();
    }
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener clickListener){
        AlertDialog.Builder builder = prepareDialog(context, message, clickListener);

        builder.create().show();
    }

    public static void showDialog(Context context, String  message){
        // With no listener from the caller, OK simply cancels the dialog.
        showDialog(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }
}
