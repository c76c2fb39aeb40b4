/*
 * Shows a one-off AlertDialog themed by wrapping the caller's context in AlertDialogCustom;
 * nothing is kept after show().
 */
package com.allavik.homemaking.widges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.allavik.homemaking.R;

/**
 * Asks the user to turn location on. The positive button opens the system location settings; the
 * other one just closes the dialog.
 */
public class OpenGpsDialog {

    public static void showDialog(final Context context) {
        // The negative button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setTitle(R.string.open_gps_title)
                .setMessage(R.string.open_gps_message)
                .setPositiveButton(R.string.open_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.open_gps_cancel, null)
                .show();
    }
}
