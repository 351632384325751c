/*
 * Shows a toast from the application context, so callers need no activity; one method shows it
 * long, the other short.
 */
package com.pelviza.manager;

import android.widget.Toast;

import com.pelviza.utils.MyApplication;

public class ToastManager {

    public static void showLongToast(String text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(String text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
