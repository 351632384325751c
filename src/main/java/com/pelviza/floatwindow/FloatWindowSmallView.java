/*
 * Shows a draggable floating ball that turns into the big floating window when tapped.
 * onTouchEvent drags the window's own layout params, clamped to the screen, once a finger moves
 * past the touch slop. A tap calls MyWindowManager to remove this view and add the big one. The
 * static viewWidth, viewHeight and viewInL are shared with MyWindowManager, which sizes and places
 * both windows from them. setParams must be called before any touch arrives, because every touch
 * reads and writes mParams.
 */
package com.pelviza.floatwindow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelviza.vegarena.R;

/**
 * 小悬浮窗：可拖动的悬浮球，点一下换成大悬浮窗。
 */
public class FloatWindowSmallView extends LinearLayout {

    /**
     * True while the ball's centre is in the left half of the screen. FloatWindowBigView reads it
     * to open its arc towards the middle of the screen.
     */
    public static boolean viewInL = false;

    /**
     * Width and height from the inflated layout's params, set by each constructor call;
     * MyWindowManager reads them after building a view.
     */
    static public int viewWidth;

    static public int viewHeight;

    private final WindowManager windowManager;
    private final int touchSlop;
    private WindowManager.LayoutParams mParams;
    /**
     * Raw screen position of the finger at ACTION_DOWN; moves are measured from here so the ball
     * follows the finger exactly.
     */
    private float downRawX, downRawY;
    /**
     * Window position at ACTION_DOWN, the base that each move's offset is added to.
     */
    private int downX, downY;
    /**
     * Set once the finger passes the touch slop. It stays set for the rest of the gesture, so the
     * ball keeps following even if the finger comes back near where it started.
     */
    private boolean moved;

    public FloatWindowSmallView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        View view = findViewById(R.id.small_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The window's own layout params, moved while the ball is dragged.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = mParams.x;
                downY = mParams.y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Moves within the touch slop still count as a tap.
                if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Clamped so the whole ball stays on screen. For example, with width 1080,
                    // viewWidth 120, downX 900 and dx 200, min(960, 1100) gives x = 960.
                    mParams.x = Math.max(0, Math.min(dm.widthPixels - viewWidth, downX + (int) dx));
                    mParams.y = Math.max(0, Math.min(dm.heightPixels - viewHeight, downY + (int) dy));
                    windowManager.updateViewLayout(this, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Only a drag updates the side. For example, with x 300, viewWidth 120 and
                    // width 1080, the centre 360 < 540, so the ball counts as on the left.
                    viewInL = mParams.x + viewWidth / 2 < getResources().getDisplayMetrics().widthPixels / 2;
                } else {
                    // The ball is removed before the big window is added, so only one of the two
                    // is shown.
                    MyWindowManager.removeSmallWindow(getContext());
                    MyWindowManager.createBigWindow(getContext());
                }
                break;
        }
        return true;
    }
}
