/*
 * Turns touches on the remote view into pointer actions. onTouchEvent resets per-gesture state on
 * the first finger and feeds the platform gesture and scale detectors, except during a stylus
 * drag. It then handles multi-finger taps, two-finger scrolling and the end of drags itself. The
 * detectors call back into onSingleTapUp, onLongPress and onScale, which share the inSwiping and
 * inScaling flags with onTouchEvent, so a two-finger gesture becomes either a pinch or a wheel
 * scroll, not both. Window coordinates become display coordinates through toDisplay, and mode
 * changes are sent to the canvas handler.
 */
package com.pelviza.maxviewer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelviza.input.MaxviewerPointer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Touches on the remote desktop: tap = click, double tap = double click, press-and-drag = drag,
 * two-finger move = wheel, two-finger tap = right click, three-finger tap = mouse/touch mode,
 * pinch = zoom. One-finger moves are left to the subclass's onScroll. A stylus touching with its
 * button held drags with the right (primary) or middle (secondary) button.
 */
public abstract class AbstractGestureInputHandler extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Upper bound in milliseconds from first touch to release for a multi-finger touch to count as
     * a tap.
     */
    private static final long TAP_TIME = 300;

    protected RemoteCanvas canvas;
    protected MaxviewerPointer pointer;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    /**
     * Per-gesture flags, cleared on each first-finger down: inSwiping is set once two fingers move
     * together and inScaling once a pinch passes the slop, and each one blocks the other.
     */
    boolean inScrolling, inSwiping, inScaling;
    Queue<Float> distXQueue = new LinkedList<>();
    Queue<Float> distYQueue = new LinkedList<>();
    /**
     * True in mouse mode: the soft cursor is shown, and a two-finger tap clicks at the current
     * pointer rather than under the fingers.
     */
    boolean softMouseMode;
    float displayDensity;
    /**
     * The button a drag holds down; while any of these is set, moves go to dragTo, and up or
     * cancel releases that button.
     */
    boolean dragMode, rightDragMode, middleDragMode;
    float dragX, dragY;

    /**
     * Touch slop in pixels: a pinch must change the span by twice this, and a swipe must move the
     * focus by at least this.
     */
    private final float slop;
    /**
     * Most fingers seen at once in the current gesture; a quick release after two means right
     * click, after three a mode switch.
     */
    private int maxPointers;
    private long downTime;
    /**
     * Focus and span of the two fingers when the second one landed, the last focus y of a wheel
     * scroll, and the scroll travel not yet turned into a notch.
     */
    private float startFocusX, startFocusY, startSpan, lastFocusY, swipeRest;

    public AbstractGestureInputHandler(RemoteCanvas canvas, MaxviewerPointer pointer) {
        this.canvas = canvas;
        this.pointer = pointer;
        Context context = canvas.view.getContext();
        displayDensity = context.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        // With quick scale off, a double tap followed by a drag does not zoom, so a double tap
        // stays a double click.
        scaleDetector.setQuickScaleEnabled(false);
    }

    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            inScrolling = inSwiping = inScaling = false;
            maxPointers = 1;
            downTime = e.getEventTime();
            if (softMouseMode) showSoftCursor();
            int b = e.getButtonState();
            // The stylus primary button maps to the right mouse button and the secondary button to
            // the middle one; with neither pressed, flag is 0 and no stylus drag starts.
            int flag = (b & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0 ? MaxviewerPointer.BUTTON_RIGHT
                    : (b & MotionEvent.BUTTON_STYLUS_SECONDARY) != 0 ? MaxviewerPointer.BUTTON_MIDDLE : 0;
            if (flag != 0) {
                // the position is taken before the drag flag is set: getX in mouse mode starts the drag from it
                pointer.moveMouse(getX(e), getY(e));
                rightDragMode = flag == MaxviewerPointer.BUTTON_RIGHT;
                middleDragMode = flag == MaxviewerPointer.BUTTON_MIDDLE;
                pointer.mouseButton(flag, true);
            }
        }
        // During a stylus drag the detectors get no events, so no tap, long press or pinch can
        // start on top of it.
        if (!rightDragMode && !middleDragMode) {
            scaleDetector.onTouchEvent(e);
            gestureDetector.onTouchEvent(e);
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // getPointerCount includes the finger that just landed, so the second finger makes
                // this 2.
                maxPointers = Math.max(maxPointers, e.getPointerCount());
                // Start focus and span are taken only when the second finger lands; a third finger
                // leaves them unchanged.
                if (e.getPointerCount() == 2) {
                    startFocusX = (e.getX(0) + e.getX(1)) / 2;
                    startFocusY = (e.getY(0) + e.getY(1)) / 2;
                    startSpan = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode || rightDragMode || middleDragMode) {
                    dragTo(getX(e), getY(e));
                } else if (e.getPointerCount() == 2 && maxPointers == 2 && !inScaling) {
                    twoFingerMove(e);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if it came within TAP_TIME of the first touch and
                // no swipe or pinch began.
                boolean quick = e.getEventTime() - downTime < TAP_TIME && !inSwiping && !inScaling;
                if (quick && maxPointers == 2) {
                    // In touch mode the right click goes to the midpoint where the two fingers
                    // first touched; in mouse mode it stays at the cursor.
                    if (!softMouseMode) pointer.moveMouse(toDisplay(startFocusX, true), toDisplay(startFocusY, false));
                    pointer.click(MaxviewerPointer.BUTTON_RIGHT);
                } else if (quick && maxPointers == 3) {
                    changeSoftMouseMode();
                }
                // falls through to end a drag
            case MotionEvent.ACTION_CANCEL:
                // Releases whichever button was held, then clears all three drag flags so the next
                // gesture starts without a drag.
                if (dragMode) pointer.mouseButton(MaxviewerPointer.BUTTON_LEFT, false);
                if (rightDragMode) pointer.mouseButton(MaxviewerPointer.BUTTON_RIGHT, false);
                if (middleDragMode) pointer.mouseButton(MaxviewerPointer.BUTTON_MIDDLE, false);
                dragMode = rightDragMode = middleDragMode = false;
                break;
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The pointer moves first so the click lands under the finger.
        pointer.moveMouse(getX(e), getY(e));
        pointer.click(MaxviewerPointer.BUTTON_LEFT);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // GestureDetector has already reported the first tap through onSingleTapUp, so this second
        // click makes the pair a double click.
        return onSingleTapUp(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        pointer.moveMouse(getX(e), getY(e));
        // From here each move calls dragTo with the button held, until the finger lifts.
        dragMode = true;
        pointer.mouseButton(MaxviewerPointer.BUTTON_LEFT, true);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Once the fingers are read as a scroll, the rest of the gesture does not zoom.
        if (inSwiping) return true;
        if (!inScaling) {
            // Returning false until the span has changed by twice the slop keeps the detector's
            // previous span, so the first zoom step includes all the change made so far.
            if (Math.abs(detector.getCurrentSpan() - startSpan) < 2 * slop) return false;
            inScaling = true;
        }
        int[] frame = new int[2];
        ((View) canvas.view.getParent()).getLocationInWindow(frame);
        canvas.zoom(detector.getScaleFactor(), detector.getFocusX() - frame[0], detector.getFocusY() - frame[1]);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** One wheel notch per 20 dp of two-finger travel; fingers moving down scroll up. */
    private void twoFingerMove(MotionEvent e) {
        float fx = (e.getX(0) + e.getX(1)) / 2, fy = (e.getY(0) + e.getY(1)) / 2;
        if (!inSwiping) {
            // The swipe starts only when the focus has moved at least slop on either axis and more
            // than the span changed; e.g. a focus move of 15 with a span change of 5 starts it,
            // while a span change of 20 is left to the pinch.
            float moved = Math.max(Math.abs(fx - startFocusX), Math.abs(fy - startFocusY));
            float span = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
            if (moved < slop || Math.abs(span - startSpan) > moved) return;
            inSwiping = true;
            lastFocusY = fy;
            swipeRest = 0;
            // The first swipe event only places the pointer (in touch mode) and sends no wheel.
            if (!softMouseMode) pointer.moveMouse(toDisplay(startFocusX, true), toDisplay(startFocusY, false));
            return;
        }
        // E.g. at density 2 the step is 40 px: a rest of 95 gives 2 notches and leaves 15, and -50
        // gives -1 (the cast truncates toward zero) and leaves -10.
        swipeRest += fy - lastFocusY;
        lastFocusY = fy;
        float step = 20 * displayDensity;
        int notches = (int) (swipeRest / step);
        if (notches != 0) {
            swipeRest -= notches * step;
            pointer.wheel(notches);
        }
    }

    private void dragTo(int x, int y) {
        // Clamps to 0..displayWidth-1 and 0..displayHeight-1 before moving, then pans so the
        // dragged point stays visible.
        x = Math.max(0, Math.min(canvas.displayWidth - 1, x));
        y = Math.max(0, Math.min(canvas.displayHeight - 1, y));
        pointer.moveMouse(x, y);
        if (softMouseMode) canvas.updateSoftCursorPosition(x, y);
        canvas.movePanToMakePointerVisible(x, y);
    }

    protected int getX(MotionEvent evt) {
        return toDisplay(evt.getX(), true);
    }

    protected int getY(MotionEvent evt) {
        return toDisplay(evt.getY(), false);
    }

    /** A window coordinate to a display coordinate, through where the display view is shown. */
    private int toDisplay(float v, boolean xAxis) {
        View view = canvas.view;
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // The on-screen size is the laid-out size times the view's scale; when it is 0, the
        // coordinate is only clamped.
        float size = xAxis ? view.getWidth() * view.getScaleX() : view.getHeight() * view.getScaleY();
        int max = xAxis ? canvas.displayWidth : canvas.displayHeight;
        // E.g. a view at window x 100, 1000 px wide at scale 1, over a display width of 2000: v =
        // 600 gives (600 - 100) * 2000 / 1000 = 1000.
        float d = size > 0 ? (v - loc[xAxis ? 0 : 1]) * max / size : v;
        return (int) Math.max(0, Math.min(max - 1, d));
    }

    protected float getSign(float v) {
        return Math.signum(v);
    }

    /** Toggles mouse (soft cursor, relative moves) and touch mode; tells the activity (38, 1 mouse, 2 touch). */
    public void changeSoftMouseMode() {
        softMouseMode = !softMouseMode;
        if (softMouseMode) showSoftCursor();
        else hideSoftCursor();
        canvas.handler.obtainMessage(38, softMouseMode ? 1 : 2, 0).sendToTarget();
    }

    public boolean getSoftMouseMode() {
        return softMouseMode;
    }

    /** 1 mouse mode, 2 touch mode. */
    public void changeSoftByType(int type) {
        // Toggles only when the requested type differs from the current mode; any other value does
        // nothing.
        if ((type == 1 && !softMouseMode) || (type == 2 && softMouseMode)) changeSoftMouseMode();
    }

    public void hideSoftCursor() {
        if (canvas.softCursor.getVisibility() != View.GONE) canvas.softCursor.setVisibility(View.GONE);
    }

    private void showSoftCursor() {
        // Places the soft cursor at the pointer's current position, which also makes it visible.
        canvas.updateSoftCursorPosition(pointer.getX(), pointer.getY());
    }
}
