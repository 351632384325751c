/*
 * Small stateless helpers for text, display units, the clipboard, QR images and vibration. Several
 * of them rely on other app classes. Log names take the uuid from MyApplication, share links use
 * MaxviewerCommunicator's encoder, and vibration obeys the gamepad switch stored by
 * SharePerferenceUtils.
 */
package com.pelviza.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelviza.maxviewer.MaxviewerCommunicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StringUtils {

    private static final String TAG = "StringUtils";
    /**
     * The requested width and height of the QR matrix in pixels. The bitmap takes whatever size
     * the writer returns.
     */
    private static final int QR_SIZE = 400;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String toJson(Object o) {
        // A new Gson is created per call, and fields are read by reflection.
        return new Gson().toJson(o);
    }

    /** The app's version name, "" when unknown. */
    public static String getVerName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null, so null is turned into "" just like a failed lookup.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Name of an uploaded log: the user's uuid and the time. */
    public static String getFileName() {
        // Written as 14 digits from year to second. Locale.US keeps them ASCII digits on any
        // device locale. The name becomes the uuid, an underscore, those digits and ".log".
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return MyApplication.getInstance().getUserInfo().getUuid() + "_" + time + ".log";
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 10dp at density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Draws text as a black-on-white QR code into the view. */
    public static void createQRImage(String text, ImageView view) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A margin of one module keeps the quiet zone narrow, so the code fills more of the
            // bitmap.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int w = m.getWidth();
            int h = m.getHeight();
            // Row-major layout with index y*w+x, which is the order createBitmap expects.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            view.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            Log.e(TAG, "createQRImage " + e);
        }
    }

    /**
     * The text of a share QR code: "shareDesk:" and the encoded "machine;code;device" payload.
     * ScanActivity hands such a code back as a share.
     */
    public static String getShareUrl(String payload) {
        return "shareDesk:" + MaxviewerCommunicator.QRcodeEncrypt(payload);
    }

    /**
     * Vibrates when gamepad vibration is on: milliseconds long, at amplitude (1..255) scaled by
     * percent where the device can set an amplitude.
     */
    public static void gamepadVibrate(Context context, long milliseconds, int amplitude, int percent) {
        if (!SharePerferenceUtils.getInstance().getVibrateTag()) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: amplitude 200 at 50 percent gives 100. Integer math truncates, so 3 at 10
            // percent gives 0, which the clamp raises to 1. Results stay within 1..255.
            int a = Math.max(1, Math.min(255, amplitude * percent / 100));
            // Devices without amplitude control get the default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, vibrator.hasAmplitudeControl() ? a : VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // Below API 26 only the duration is used; amplitude and percent have no effect.
            vibrator.vibrate(milliseconds);
        }
    }
}
