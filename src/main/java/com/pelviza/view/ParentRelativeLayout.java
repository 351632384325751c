/*
 * Each draw resets this layout's system gesture exclusion rectangles to an empty list, so none of
 * its area is kept from system edge gestures.
 */
package com.pelviza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ParentRelativeLayout extends RelativeLayout {

    public ParentRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setSystemGestureExclusionRects(new ArrayList<>());
    }
}
