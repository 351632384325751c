/*
 * Keeps the remote mouse state, meaning the display position, the last remote position and the
 * pressed buttons, and turns local moves, clicks, wheel turns and mouse events into
 * MouseAbsoluteEvent or MouseRelativeEvent calls. Moves, buttons, wheel and absolute events all go
 * through send, which switches to deltas while the remote hides its cursor and then records the
 * new remote position. Captured-pointer events call MouseRelativeEvent directly and leave the
 * stored positions alone; fractional scroll amounts carry over in wheelRest between events.
 */
package com.pelviza.input;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelviza.maxviewer.MaxviewerCommunicator;

/**
 * The remote mouse. x/y are display coordinates (adjustScaleX/Y turn them into remote pixels).
 * Button flags of MouseAbsoluteEvent/MouseRelativeEvent: 1 left, 2 right, 4 middle; an event
 * carrying 8 (16) is one wheel notch up (down).
 */
public class MaxviewerPointer {
    public static final int BUTTON_LEFT = 1, BUTTON_RIGHT = 2, BUTTON_MIDDLE = 4, WHEEL_UP = 8, WHEEL_DOWN = 16;

    private final MaxviewerCommunicator communicator;
    private int x, y;
    /**
     * Last remote pixel sent or reported by the remote; button and wheel events go there, and
     * relative deltas are measured from it.
     */
    private int remoteX, remoteY;
    private int buttons;
    private int cursorHide;
    /**
     * Scroll amount not yet a whole notch, carried between events by notches.
     */
    private float wheelRest;

    public MaxviewerPointer(MaxviewerCommunicator communicator) {
        this.communicator = communicator;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void moveMouse(int x, int y) {
        this.x = x;
        this.y = y;
        // Display coordinates are scaled and clamped to 0..size-1: x = 700 with adjustScaleX = 2
        // and remoteWidth = 1280 gives 1400, clamped to 1279.
        send(buttons, clamp((int) (x * communicator.adjustScaleX), communicator.remoteWidth),
                clamp((int) (y * communicator.adjustScaleY), communicator.remoteHeight));
    }

    /** The remote moved its cursor to (remoteX, remoteY): follow it without sending. */
    public void setRemotePosition(int remoteX, int remoteY) {
        this.remoteX = remoteX;
        this.remoteY = remoteY;
        // Inverse of moveMouse's scaling, so getX/getY stay in display space after the remote
        // moves its cursor.
        x = (int) (remoteX / communicator.adjustScaleX);
        y = (int) (remoteY / communicator.adjustScaleY);
    }

    /** Presses or releases a button flag at the current position; a wheel flag pressed is one notch. */
    public void mouseButton(int flag, boolean down) {
        if (flag == WHEEL_UP || flag == WHEEL_DOWN) {
            // A wheel flag acts only on press, as one notch; its release is ignored and buttons
            // never keeps a wheel bit.
            if (down) wheel(flag == WHEEL_UP ? 1 : -1);
            return;
        }
        buttons = down ? buttons | flag : buttons & ~flag;
        // Sent at the last remote position, so pressing a button never moves the cursor.
        send(buttons, remoteX, remoteY);
    }

    public void click(int flag) {
        mouseButton(flag, true);
        mouseButton(flag, false);
    }

    /** Positive notches scroll up. */
    public void wheel(int notches) {
        int flag = notches > 0 ? WHEEL_UP : WHEEL_DOWN;
        // Each notch is its own event with the flag added to the held buttons; zero notches sends
        // nothing.
        for (int i = Math.abs(notches); i > 0; i--) send(buttons | flag, remoteX, remoteY);
    }

    /** Non-zero while the remote hides its cursor: moves then go out as relative deltas. */
    public void setCursorHideflag(int hide) {
        cursorHide = hide;
    }

    /** A real mouse or stylus over the display view (event in window coordinates). */
    public boolean onLocalMouseAbsoluteEvent(MotionEvent e, View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // The view's on-screen size including its scale; a view not yet laid out has zero size and
        // the event is refused.
        float w = view.getWidth() * view.getScaleX(), h = view.getHeight() * view.getScaleY();
        if (w <= 0 || h <= 0) return false;
        // The offset into the view is scaled to remote pixels: 300 px into a 600 px wide view with
        // remoteWidth 1920 gives 960.
        int rx = clamp((int) ((e.getX() - loc[0]) * communicator.remoteWidth / w), communicator.remoteWidth);
        int ry = clamp((int) ((e.getY() - loc[1]) * communicator.remoteHeight / h), communicator.remoteHeight);
        int action = e.getActionMasked();
        x = (int) (rx / communicator.adjustScaleX);
        y = (int) (ry / communicator.adjustScaleY);
        if (action == MotionEvent.ACTION_SCROLL) {
            // The cursor is moved to the pointer first so the wheel notches land there.
            send(buttons, rx, ry);
            wheel(notches(e.getAxisValue(MotionEvent.AXIS_VSCROLL)));
            return true;
        }
        buttons = buttonFlags(e);
        // Touch and stylus contact report no button state, so a down or move with a non-mouse tool
        // counts as a left-button drag; the up then carries 0 and releases it.
        if (buttons == 0 && e.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            buttons = BUTTON_LEFT;
        }
        send(buttons, rx, ry);
        return true;
    }

    /** A captured pointer: getX/getY are deltas. */
    public boolean onLocalMouseRelativeEvent(MotionEvent e) {
        buttons = buttonFlags(e);
        if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            int n = notches(e.getAxisValue(MotionEvent.AXIS_VSCROLL));
            int flag = n > 0 ? WHEEL_UP : WHEEL_DOWN;
            // Wheel notches go out as relative events with no motion, carrying the current button
            // flags.
            for (int i = Math.abs(n); i > 0; i--) communicator.MouseRelativeEvent(buttons | flag, 0, 0);
            return true;
        }
        float dx = e.getX(), dy = e.getY();
        // Historical samples batched into this event are added to the current one so no motion is
        // lost between deliveries.
        for (int i = 0; i < e.getHistorySize(); i++) {
            dx += e.getHistoricalX(i);
            dy += e.getHistoricalY(i);
        }
        communicator.MouseRelativeEvent(buttons, Math.round(dx), Math.round(dy));
        return true;
    }

    /** Mouse buttons that arrive as keys: Back is the right button. */
    public boolean onMouseKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // Auto-repeats of a held Back key are skipped so the right button goes down once; every
        // Back event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            mouseButton(BUTTON_RIGHT, true);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            mouseButton(BUTTON_RIGHT, false);
        }
        return true;
    }

    private void send(int flags, int rx, int ry) {
        if (cursorHide != 0) {
            // The delta from the last remote position, e.g. 500 to 520 sends +20.
            communicator.MouseRelativeEvent(flags, rx - remoteX, ry - remoteY);
        } else {
            communicator.MouseAbsoluteEvent(flags, rx, ry);
        }
        remoteX = rx;
        remoteY = ry;
    }

    private int notches(float v) {
        wheelRest += v;
        // The cast truncates toward zero and keeps the sign: 0.4 three times gives 1.2, one notch,
        // with 0.2 kept; -1.5 gives -1 with -0.5 kept.
        int n = (int) wheelRest;
        wheelRest -= n;
        return n;
    }

    private static int buttonFlags(MotionEvent e) {
        int s = e.getButtonState(), f = 0;
        if ((s & MotionEvent.BUTTON_PRIMARY) != 0) f |= BUTTON_LEFT;
        // Stylus barrel buttons count as the right and middle buttons.
        if ((s & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0) f |= BUTTON_RIGHT;
        if ((s & (MotionEvent.BUTTON_TERTIARY | MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) f |= BUTTON_MIDDLE;
        return f;
    }

    private static int clamp(int v, int size) {
        // A size of 0 gives max(0, -1) = 0.
        return Math.max(0, Math.min(size - 1, v));
    }
}
