package com.pelviza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelviza.vegarena.R;

public class DialogUtils {

    /** Asks to disconnect; OK runs the given action. */
    public static void dismissDialog(Activity activity, Runnable onConfirm) {
        confirm(activity, "Disconnect from the desktop?", onConfirm);
    }

    /** Tells the message; closing the dialog ends the screen. */
    public static void missDialog(final Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .show();
    }

    /** Asks the message; OK runs the given action. */
    public static void saveAndExitDialog(Activity activity, String message, Runnable onConfirm) {
        confirm(activity, message, onConfirm);
    }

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
