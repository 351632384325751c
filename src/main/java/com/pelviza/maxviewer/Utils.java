/*
 * Static helpers for display checks, dialogs and remote cursor updates. The display checks read
 * either the configuration of the given context or the display's real metrics. progressDialogShow
 * and progressDialogDismiss work as a pair around a ProgressDialog that the caller keeps.
 * showDialog instead stores its AlertDialog in a static field, so AlertDismiss can close it later
 * without needing a reference. CldSetCursorPos passes a position to the main thread, where the
 * shared communicator's pointer is moved.
 */
package com.pelviza.maxviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Holds only the most recent dialog from showDialog. A second call replaces the reference, so
     * AlertDismiss reaches only the newest dialog.
     */
    private static AlertDialog alertDialog;

    public static boolean isVR(Context context) {
        // uiMode also carries night-mode bits, so the value is masked down to its type bits before
        // it is compared with the VR headset type.
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_VR_HEADSET;
    }

    /** A large or extra-large screen. */
    public static boolean isPad(Context context) {
        // Masking keeps only the size bits. The size constants rise from small to extra-large, so
        // the >= LARGE test accepts both large and extra-large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's long side to short side is about 4:3. */
    public static boolean isAspectRatio4to3(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics covers the whole display, system bars included, so the ratio does not
        // change when bars are shown or hidden.
        wm.getDefaultDisplay().getRealMetrics(dm);
        // Taking the min and max sides makes the test the same in portrait and landscape.
        float lo = Math.min(dm.widthPixels, dm.heightPixels);
        // Guards the division when the metrics report a zero size.
        if (lo <= 0) {
            return false;
        }
        float ratio = Math.max(dm.widthPixels, dm.heightPixels) / lo;
        // Example: 2048x1536 gives 1.333, which matches 4/3, so the result is true. 1920x1080
        // gives 1.778, which is off by 0.44, so the result is false. The 0.05 band accepts ratios
        // from about 1.283 to 1.383.
        return Math.abs(ratio - 4f / 3f) < 0.05f;
    }

    /**
     * Shows a spinning progress dialog. Back cancels it and runs onCancel; onDismiss, when given,
     * hears every dismissal.
     */
    public static ProgressDialog progressDialogShow(Activity activity, String title, String message,
                                                    DialogInterface.OnDismissListener onDismiss, final Runnable onCancel) {
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle(title);
        pd.setMessage(message);
        pd.setIndeterminate(true);
        // Without onCancel, back cannot cancel the dialog, so only a dismiss call closes it.
        // Touches outside never cancel it in either case.
        pd.setCancelable(onCancel != null);
        pd.setCanceledOnTouchOutside(false);
        if (onCancel != null) {
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancel.run();
                }
            });
        }
        if (onDismiss != null) {
            pd.setOnDismissListener(onDismiss);
        }
        pd.show();
        return pd;
    }

    public static void progressDialogDismiss(ProgressDialog pd) {
        // A null or already hidden dialog is left alone, so calling this twice has no further
        // effect.
        if (pd == null || !pd.isShowing()) {
            return;
        }
        try {
            pd.dismiss();
        } catch (Exception e) {
            // the window may already be gone with its activity
            Log.e(TAG, "progressDialogDismiss " + e);
        }
    }

    /** Tells the message; closing the dialog ends the activity. */
    public static void showDialog(final Activity activity, String title, String message) {
        // A finishing activity shows nothing, and alertDialog keeps whatever dialog it held
        // before.
        if (activity.isFinishing()) {
            return;
        }
        // OK has no listener of its own. Pressing it dismisses the dialog, and the dismiss
        // listener then finishes the activity. Back and AlertDismiss end the activity the same
        // way.
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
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

    /** Closes the dialog showDialog shows, if any. */
    public static void AlertDismiss() {
        // The field is cleared before dismissing, so even if dismiss throws, a later call does not
        // try the same dialog again.
        AlertDialog d = alertDialog;
        alertDialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "AlertDismiss " + e);
            }
        }
    }

    /**
     * The remote moved its cursor to (x, y): the local pointer follows, on the main thread.
     */
    public static void CldSetCursorPos(Context context, final int x, final int y) {
        // The Runnable reads MaxviewerCommunicator.communicator when it runs, not when it is
        // posted. A communicator that is gone or has no pointer by then makes the move a no-op.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaxviewerCommunicator c = MaxviewerCommunicator.communicator;
                if (c != null && c.pointer != null) {
                    c.pointer.setRemotePosition(x, y);
                }
            }
        });
    }
}
