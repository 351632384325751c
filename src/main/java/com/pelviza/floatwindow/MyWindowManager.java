/*
 * Keeps at most one small and one big floating window, in static fields, and adds or removes them
 * through the WindowManager of the application context. Both create methods return at once when
 * their window already exists, and both remove methods do nothing when it is absent. The small
 * window's LayoutParams object is handed to the view and moved in place while dragging, so
 * createBigWindow always reads the ball's latest position. FloatWindowSmallView calls
 * removeSmallWindow and then createBigWindow on a tap.
 */
package com.pelviza.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelviza.utils.VersionsUtils;
import com.pelviza.vegarena.R;

/**
 * 悬浮窗管理：在 WindowManager 上添加、移除大小两个悬浮窗（应用外的叠加窗口）。
 */
public class MyWindowManager {

    private static FloatWindowSmallView smallWindow;

    private static FloatWindowBigView bigWindow;

    /**
     * Kept across windows, so the ball comes back where it was left.
     */
    private static WindowManager.LayoutParams smallParams;

    /**
     * Does nothing without the overlay permission (asked for from API 23), or while the ball is already shown.
     */
    public static void createSmallWindow(Context context) {
        // && binds tighter than ||, so the overlay permission is only checked on API 23 and up.
        if (smallWindow != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }
        Context app = context.getApplicationContext();
        // Building the view sets FloatWindowSmallView.viewWidth and viewHeight, which
        // overlayParams and the first position read just below, so this must come first.
        smallWindow = new FloatWindowSmallView(app);
        if (smallParams == null) {
            // First shown at the right edge, halfway down.
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            smallParams = overlayParams(FloatWindowSmallView.viewWidth, FloatWindowSmallView.viewHeight);
            smallParams.x = dm.widthPixels - FloatWindowSmallView.viewWidth;
            smallParams.y = dm.heightPixels / 2;
            // Matches the right-edge start, so a big window opened before any drag lines up with
            // the ball's right edge.
            FloatWindowSmallView.viewInL = false;
        }
        smallWindow.setParams(smallParams);
        // The same params object stays in smallParams, so the position after a drag is kept for
        // the next ball.
        getWindowManager(app).addView(smallWindow, smallParams);
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            // removeView must go to the same WindowManager the view was added to. The application
            // context is used here as it was in the create methods.
            getWindowManager(context.getApplicationContext()).removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * The big window's centre button takes the ball's place, on the side the ball was on.
     */
    public static void createBigWindow(Context context) {
        if (bigWindow != null) {
            return;
        }
        Context app = context.getApplicationContext();
        bigWindow = new FloatWindowBigView(app);
        // The layout is shared with the session's own menu; the floating one has only close_1..5.
        bigWindow.findViewById(R.id.close_6).setVisibility(View.GONE);
        bigWindow.findViewById(R.id.close_7).setVisibility(View.GONE);
        WindowManager.LayoutParams params = overlayParams(FloatWindowBigView.viewWidth, FloatWindowBigView.viewHeight);
        // With no ball ever shown, x and y stay 0, which with the top-left gravity puts the window
        // in the corner.
        if (smallParams != null) {
            // On the left, the left edges line up. On the right, the right edges do: ball x 960,
            // ball width 120 and big width 400 give 960 + 120 - 400 = 680. The centres line up
            // vertically: y 540, heights 120 and 400 give 540 + 60 - 200 = 400. max(0, …) keeps
            // the window from starting off the top or left edge.
            params.x = FloatWindowSmallView.viewInL ? smallParams.x
                    : Math.max(0, smallParams.x + FloatWindowSmallView.viewWidth - FloatWindowBigView.viewWidth);
            params.y = Math.max(0, smallParams.y + FloatWindowSmallView.viewHeight / 2 - FloatWindowBigView.viewHeight / 2);
        }
        getWindowManager(app).addView(bigWindow, params);
    }

    public static void removeBigWindow(Context context) {
        if (bigWindow != null) {
            getWindowManager(context.getApplicationContext()).removeView(bigWindow);
            bigWindow = null;
        }
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height) {
        // Uses TYPE_APPLICATION_OVERLAY when VersionsUtils.ApiGreaterEight() is true, else
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key focus with the app underneath.
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                VersionsUtils.ApiGreaterEight() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);
        // With top-left gravity, x and y are plain offsets from the screen's top-left corner,
        // which the clamping in FloatWindowSmallView relies on.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
