/*
 * Builds the app's confirm and notice dialogs. dismissDialog and saveAndExitDialog both go through
 * confirm, which shows a dialog titled with the tip string; its OK button runs the given Runnable
 * and its cancel button only closes it. missDialog delegates to Utils.showDialog, so that dialog
 * ends the activity when it is closed.
 */
package com.pelviza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelviza.maxviewer.Utils;
import com.pelviza.vegarena.R;

public class DialogUtils {

    /** Asks to disconnect; OK runs the given action. */
    public static void dismissDialog(Activity activity, Runnable onConfirm) {
        confirm(activity, activity.getString(R.string.disconnect_ask), onConfirm);
    }

    /** Tells the message; closing the dialog ends the screen. */
    public static void missDialog(final Activity activity, String message) {
        Utils.showDialog(activity, activity.getString(R.string.tip), message);
    }

    /** Asks the message; OK runs the given action. */
    public static void saveAndExitDialog(Activity activity, String message, Runnable onConfirm) {
        confirm(activity, message, onConfirm);
    }

    /**
     * onConfirm runs only from the positive button. The negative button or back closes the dialog
     * without running anything.
     */
    private static void confirm(Activity activity, String message, final Runnable onConfirm) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(R.string.cancle, null)
                .show();
    }
}
