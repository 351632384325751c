package com.pelviza.maxviewer;

import android.graphics.Rect;
import android.view.View;

import java.util.List;

public final class Utils$$ExternalSyntheticApiModelOutline0 {

    public static void m(View view, List<Rect> rects) {
        view.setSystemGestureExclusionRects(rects);
    }
}
