/*
 * The ball is positioned with setX and setY translation rather than layout. The public isRight and
 * y fields are refreshed on every layout and every lift, so other code can place a menu beside the
 * ball. The touch slop separates drags from taps. areaWidth gives the width used for snapping,
 * preferring a value set by setScreenWidth over the parent's width.
 */
package com.pelviza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * The floating ball: a finger drags it, on release it snaps to the nearer side edge and reports
 * dragClick(0) for right, dragClick(1) for left; a tap without a move reports dragClick(2).
 */
public class DragView extends TextView {

    // Which edge the ball sits at, and its vertical centre in the parent, for placing the menu.
    public boolean isRight;
    public float y;

    private DragViewClick dragClick;
    /**
     * Zero until setScreenWidth is called, and until then the parent's width is used.
     */
    private int screenWidth;
    private float downX, downY, startX, startY;
    private boolean moved;
    private final int touchSlop;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragClick(DragViewClick dragClick) {
        this.dragClick = dragClick;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    private int areaWidth() {
        // A positive set width wins. Otherwise the parent's width is used, or 0 when the view has
        // no parent.
        if (screenWidth > 0 || getParent() == null) {
            return screenWidth;
        }
        return ((View) getParent()).getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout can place the ball anywhere, so the cached centre and side are recomputed here as
        // well as on lift.
        y = getY() + getHeight() / 2f;
        isRight = getX() + getWidth() / 2f > areaWidth() / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets use raw screen coordinates, which do not shift as the view moves under
                // the finger.
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                if (!moved && Math.hypot(dx, dy) < touchSlop) {
                    break;
                }
                moved = true;
                float newY = startY + dy;
                if (getParent() != null) {
                    // The vertical position is held between 0 and the parent's height minus the
                    // ball's height. x is left free during the drag because the lift snaps it.
                    newY = Math.min(newY, ((View) getParent()).getHeight() - getHeight());
                }
                setX(startX + dx);
                setY(Math.max(0, newY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // y is refreshed on every lift, whether tap or drag.
                y = getY() + getHeight() / 2f;
                if (moved) {
                    // Snap to the side the ball's centre is nearer to.
                    int width = areaWidth();
                    // Example: width 1080 and a ball 100 wide at x 600 give a centre of 650, which
                    // is greater than 540. The ball snaps to x 980 and reports 0.
                    isRight = getX() + getWidth() / 2f > width / 2f;
                    setX(isRight ? width - getWidth() : 0);
                    if (dragClick != null) {
                        dragClick.dragClick(isRight ? 0 : 1);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && dragClick != null) {
                    dragClick.dragClick(2);
                }
                moved = false;
                break;
        }
        return true;
    }
}
