/*
 * Turns touches on a plain touchpad into relative mouse events sent through the communicator. The
 * platform GestureDetector reports scrolls, taps and long presses, while onTouchEvent counts
 * fingers, scrolls the wheel with two fingers and ends drags. Each event carries a button mask and
 * a dx, dy, and a mask of 0 releases the buttons. Finger count, tap timing and leftover fractions
 * are reset on each first-finger down.
 */
package com.pelviza.maxviewer;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelviza.input.MaxviewerPointer;

/**
 * The touchpad of an input-only connection: one finger moves the remote mouse relatively, tap =
 * click, press-and-drag = drag, two-finger tap = right click, two-finger move = wheel.
 */
public class MaxviewerGesturesSimple extends GestureDetector.SimpleOnGestureListener {
    private static final long TAP_TIME = 300;

    private final MaxviewerCommunicator communicator;
    private final GestureDetector detector;
    private final float density;
    /**
     * Factor applied to finger travel before it is sent.
     */
    private static final float SENSITIVITY = 1.5f;

    private int buttons, maxPointers;
    private long downTime;
    private boolean dragging, swiped;
    /**
     * restX and restY hold movement below one whole unit; swipeRest holds wheel travel below one
     * notch.
     */
    private float lastX, lastY, restX, restY, lastFocusY, swipeRest;

    public MaxviewerGesturesSimple(MaxviewerCommunicator communicator) {
        this.communicator = communicator;
        density = communicator.context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(communicator.context, this);
    }

    public boolean onTouchEvent(MotionEvent e) {
        detector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                maxPointers = 1;
                downTime = e.getEventTime();
                swiped = false;
                restX = restY = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                maxPointers = Math.max(maxPointers, e.getPointerCount());
                lastFocusY = focusY(e);
                swipeRest = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // After a long press GestureDetector reports no scrolls, so drag motion is
                    // measured here from the last position.
                    move(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                } else if (e.getPointerCount() == 2 && maxPointers == 2) {
                    float fy = focusY(e);
                    swipeRest += fy - lastFocusY;
                    lastFocusY = fy;
                    // E.g. at density 2 a notch is 40 px: a rest of 90 sends 2 notches and keeps
                    // 10.
                    int notches = (int) (swipeRest / (20 * density));
                    if (notches != 0) {
                        swiped = true;
                        swipeRest -= notches * 20 * density;
                        int flag = notches > 0 ? MaxviewerPointer.WHEEL_UP : MaxviewerPointer.WHEEL_DOWN;
                        // Each notch is its own event, with the wheel flag as the mask and no
                        // movement.
                        for (int i = Math.abs(notches); i > 0; i--) communicator.MouseRelativeEvent(flag, 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A right click needs at most two fingers, no wheel notch, and a release within
                // TAP_TIME of the first touch.
                if (maxPointers == 2 && !swiped && e.getEventTime() - downTime < TAP_TIME) {
                    click(MaxviewerPointer.BUTTON_RIGHT);
                }
                // falls through to end a drag
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    buttons = 0;
                    // An event with no buttons releases the left button held since onLongPress.
                    communicator.MouseRelativeEvent(0, 0, 0);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector distances are the last position minus the current one, so they are
        // negated to follow the finger; only one-finger gestures move.
        if (e2.getPointerCount() == 1 && maxPointers == 1) move(-distanceX, -distanceY);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        click(MaxviewerPointer.BUTTON_LEFT);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return onSingleTapUp(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        dragging = true;
        lastX = e.getX();
        lastY = e.getY();
        buttons = MaxviewerPointer.BUTTON_LEFT;
        communicator.MouseRelativeEvent(buttons, 0, 0);
    }

    private void click(int flag) {
        // Press, then release, with no movement.
        communicator.MouseRelativeEvent(flag, 0, 0);
        communicator.MouseRelativeEvent(0, 0, 0);
    }

    /** Keeps the fractions so slow moves are not lost. */
    private void move(float dx, float dy) {
        restX += dx * SENSITIVITY;
        restY += dy * SENSITIVITY;
        // E.g. dx 0.5 makes restX 0.75, which sends nothing; the next 0.5 makes it 1.5, which
        // sends 1 and keeps 0.5. The cast truncates toward zero, so negative moves keep their
        // fractions the same way.
        int mx = (int) restX, my = (int) restY;
        if (mx == 0 && my == 0) return;
        restX -= mx;
        restY -= my;
        communicator.MouseRelativeEvent(buttons, mx, my);
    }

    private static float focusY(MotionEvent e) {
        return (e.getY(0) + e.getY(1)) / 2;
    }
}
