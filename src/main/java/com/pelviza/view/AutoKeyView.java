/*
 * Moving and scaling go through a shared DragScaleView.Gesture, and the results are reported to an
 * OnPositionChangeListener keyed by the data's viewTag. Each ACTION_DOWN records which side of the
 * pad the finger landed on. onDraw shows that side's label in bold, and setDirData writes a label
 * and key code for that side into both the view and its AutoKeyboardData. Labels are drawn only
 * after drawTopLabel or setDirData has turned drawing on.
 */
package com.pelviza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelviza.Interface.OnPositionChangeListener;
import com.pelviza.db.AutoKeyboardData;
import com.pelviza.utils.StringUtils;

/**
 * A macro key being edited. Its tag is its AutoKeyboardData. It drags and scales like
 * DragScaleView; a Dir pad draws its four direction labels, and setDirData sets the side last
 * touched.
 */
public class AutoKeyView extends TextView {

    private OnPositionChangeListener listener;
    /**
     * Gesture moves and scales the view itself, so this class only reacts to the result codes it
     * returns.
     */
    private final DragScaleView.Gesture gesture = new DragScaleView.Gesture(this);
    /**
     * The labels default to "" and the setters map null to "", so measureText in onDraw always
     * gets a string.
     */
    private String topLabel = "", bottomLabel = "", leftLabel = "", rightLabel = "";
    private boolean drawLabels;
    // The side of a Dir pad last touched: 't', 'b', 'l' or 'r'.
    private char side = 't';
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AutoKeyView(Context context) {
        super(context);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    public void setTopLabel(String label) {
        topLabel = label == null ? "" : label;
    }

    public void setBottomLabel(String label) {
        bottomLabel = label == null ? "" : label;
    }

    public void setLeftLabel(String label) {
        leftLabel = label == null ? "" : label;
    }

    public void setRightLabel(String label) {
        rightLabel = label == null ? "" : label;
    }

    /** Draws the four direction labels around the pad from now on. */
    public void drawTopLabel() {
        drawLabels = true;
        invalidate();
    }

    /** Gives the side of the pad last touched this label and key code. */
    public void setDirData(String label, int keyCode) {
        // The tag must already be an AutoKeyboardData. side selects which of its four label and
        // code pairs is written, and any value other than b, l or r falls through to the top pair.
        AutoKeyboardData data = (AutoKeyboardData) getTag();
        if (side == 'b') {
            setBottomLabel(label);
            data.dirB = label;
            data.dirBCode = keyCode;
        } else if (side == 'l') {
            setLeftLabel(label);
            data.dirL = label;
            data.dirLCode = keyCode;
        } else if (side == 'r') {
            setRightLabel(label);
            data.dirR = label;
            data.dirRCode = keyCode;
        } else {
            setTopLabel(label);
            data.dirT = label;
            data.dirTCode = keyCode;
        }
        // Turns label drawing on and invalidates the view, so the new label shows at once.
        drawTopLabel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawLabels) {
            return;
        }
        int w = getWidth(), h = getHeight();
        // Sizes scale with the view's height. At height 120 the text is 20 px and the edge padding
        // is 15 px.
        labelPaint.setTextSize(h / 6f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(getCurrentTextColor());
        // ascent is negative and descent is positive, so subtracting their half-sum from the
        // middle gives a baseline that centres the text vertically.
        float mid = h / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2;
        float pad = h / 8f;
        // The top baseline sits pad plus the ascent height below the top edge, and the bottom
        // baseline sits pad plus the descent above the bottom edge. Both label boxes therefore
        // stay pad away from the edges.
        drawLabel(canvas, topLabel, 't', w / 2f, pad - labelPaint.ascent());
        drawLabel(canvas, bottomLabel, 'b', w / 2f, h - pad - labelPaint.descent());
        // Since the paint centres text on x, adding half the label's width lets the left label
        // start pad from the left edge. The right label likewise ends pad from the right edge.
        drawLabel(canvas, leftLabel, 'l', pad + labelPaint.measureText(leftLabel) / 2, mid);
        drawLabel(canvas, rightLabel, 'r', w - pad - labelPaint.measureText(rightLabel) / 2, mid);
    }

    private void drawLabel(Canvas canvas, String label, char which, float x, float y) {
        if (!StringUtils.isEmpty(label)) {
            // Bold marks the side that the next setDirData call will change.
            labelPaint.setFakeBoldText(which == side);
            canvas.drawText(label, x, y, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The side is picked by the axis on which the touch lies farther from the centre. In a
            // 100x100 view, a touch at (10, 40) gives dx -40 and dy -10, so the side is 'l'. Ties
            // go to the vertical axis.
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            side = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 'l' : 'r') : (dy < 0 ? 't' : 'b');
        }
        // Gesture returns MOVED during drags and pinches, RELEASED when a moving gesture ends, and
        // TAPPED for a lift with no movement.
        int result = gesture.onTouch(event);
        AutoKeyboardData data = (AutoKeyboardData) getTag();
        if (listener != null && result == DragScaleView.Gesture.MOVED) {
            listener.onPositionChange(data.viewTag, getLeft(), getTop(), getRight(), getBottom());
        } else if (listener != null && result == DragScaleView.Gesture.RELEASED) {
            listener.fingerUp(data.viewTag);
            // A pad dropped on the delete area is gone by now.
            if (getParent() != null && ("Dir".equals(data.keyType) || "mouse".equals(data.keyType))) {
                // Reports the pad's horizontal centre in screen coordinates, not in the parent's
                // coordinates.
                int[] location = new int[2];
                getLocationOnScreen(location);
                listener.moveDirUp(data.keyType, location[0] + getWidth() / 2);
            }
        } else if (result == DragScaleView.Gesture.TAPPED) {
            // Redraws so the newly bolded side shows, then runs any click listener.
            invalidate();
            performClick();
        }
        // Every touch is consumed, so the parent never receives a sequence that starts on a key.
        return true;
    }
}
