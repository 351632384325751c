/*
 * Touch handling lives in the nested Gesture, and DragScaleView and AutoKeyView each own one. The
 * view turns Gesture's result codes into listener calls and performClick. Gesture follows one
 * touch sequence from ACTION_DOWN to UP or CANCEL. A single finger past the touch slop moves the
 * view by layout and RelativeLayout margins, and a second finger starts a pinch that scales it
 * between 0.5 and 3. Going back to one finger re-anchors the drag on the next move.
 */
package com.pelviza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelviza.Interface.OnPositionChangeListener;

/**
 * A key one finger drags and two fingers scale. While it moves it reports
 * onPositionChange(tag, l, t, r, b) in its parent's coordinates, and fingerUp(tag) when let go.
 */
public class DragScaleView extends ImageView {

    private OnPositionChangeListener listener;
    private final Gesture gesture = new Gesture(this);

    public DragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int result = gesture.onTouch(event);
        // String.valueOf turns a missing tag into the string "null" instead of failing.
        String tag = String.valueOf(getTag());
        if (listener != null && result == Gesture.MOVED) {
            listener.onPositionChange(tag, getLeft(), getTop(), getRight(), getBottom());
        } else if (listener != null && result >= Gesture.RELEASED) {
            listener.fingerUp(tag);
        }
        // Taps also call performClick, so click listeners and accessibility see them.
        if (result == Gesture.TAPPED) {
            performClick();
        }
        return true;
    }

    /** The drag and pinch of a view inside its parent, shared with AutoKeyView. */
    static class Gesture {
        /**
         * The codes are ordered so the view's >= RELEASED test catches both lift results.
         */
        static final int NONE = 0, MOVED = 1, RELEASED = 2, TAPPED = 3;
        private static final float MIN_SCALE = 0.5f, MAX_SCALE = 3f;
        private final View view;
        /**
         * The raw down point and the view's left and top at that moment anchor a drag. startDist
         * and startScale anchor a pinch.
         */
        private float downX, downY, startDist, startScale;
        private int startLeft, startTop;
        /**
         * moved turns a lift into RELEASED instead of TAPPED. rebase makes the next move re-anchor
         * after one finger leaves a pinch.
         */
        private boolean moved, scaling, rebase;

        Gesture(View view) {
            this.view = view;
        }

        int onTouch(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new sequence clears every flag, so nothing carries over from an earlier
                    // gesture.
                    moved = scaling = rebase = false;
                    anchor(e);
                    return NONE;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the second finger starts a pinch; a third or later finger leaves the
                    // pinch anchor unchanged.
                    if (e.getPointerCount() == 2) {
                        // Local coordinates are unscaled, so the on-screen spacing is local times scale.
                        startDist = spacing(e) * view.getScaleX();
                        startScale = view.getScaleX();
                        scaling = true;
                    }
                    return NONE;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, so a count of 2
                    // means one finger remains.
                    if (e.getPointerCount() == 2) {
                        scaling = false;
                        rebase = true;
                    }
                    return NONE;
                case MotionEvent.ACTION_MOVE:
                    if (scaling && e.getPointerCount() >= 2) {
                        if (startDist > 0) {
                            // Example: start 100 px apart on screen at scale 1. If the fingers are
                            // now 50 local px apart at scale 3, they measure 150 on screen, so s =
                            // 1 * 150 / 100 = 1.5.
                            float s = startScale * spacing(e) * view.getScaleX() / startDist;
                            s = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
                            view.setScaleX(s);
                            view.setScaleY(s);
                        }
                        moved = true;
                        return MOVED;
                    }
                    // After a pinch, the remaining finger's raw point and the view's current place
                    // become the new anchor. This keeps the view from jumping by the distance
                    // covered during the pinch.
                    if (rebase) {
                        rebase = false;
                        anchor(e);
                        return NONE;
                    }
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // Until the slop is passed, the touch may still be a tap. Once moved is set,
                    // every move follows the finger without the slop check.
                    if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                        return NONE;
                    }
                    moved = true;
                    // Raw coordinates are relative to the screen and do not shift as the view
                    // moves, so the offsets from the anchor stay stable.
                    moveTo(startLeft + (int) dx, startTop + (int) dy);
                    return MOVED;
                case MotionEvent.ACTION_UP:
                    return moved ? RELEASED : TAPPED;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch that never moved is not treated as a tap.
                    return moved ? RELEASED : NONE;
            }
            return NONE;
        }

        private void anchor(MotionEvent e) {
            downX = e.getRawX();
            downY = e.getRawY();
            startLeft = view.getLeft();
            startTop = view.getTop();
        }

        private static float spacing(MotionEvent e) {
            return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        }

        private void moveTo(int left, int top) {
            int w = view.getWidth(), h = view.getHeight();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                // Clamped so the view stays inside the parent. If the view is larger than the
                // parent, the upper bound goes negative and 0 wins.
                left = Math.max(0, Math.min(left, parent.getWidth() - w));
                top = Math.max(0, Math.min(top, parent.getHeight() - h));
            }
            view.layout(left, top, left + w, top + h);
            // The margins keep the place through later layout passes.
            if (parent != null && view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                // The new params keep only the size and the left and top margins; any rules or
                // other margins of the old params are dropped.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                // Margins are measured inside the parent's padding, while layout positions include
                // it, hence the subtraction.
                params.leftMargin = left - parent.getPaddingLeft();
                params.topMargin = top - parent.getPaddingTop();
                view.setLayoutParams(params);
            }
        }
    }
}
