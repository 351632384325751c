package com.pelviza.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.pelviza.vegarena.R;

public class ToastUtils {

    /**
     * Tells of an external display: 1 joined, 2 left. The toast is placed yOffset pixels from the
     * top.
     */
    public static void connectTip(Context context, int tipType, int yOffset) {
        String text = context.getString(tipType == 1 ? R.string.external_display_in : R.string.external_display_out);
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
    }
}
