package com.pelviza.view;

/**
 * The floating ball's clicks: 0 it snapped to the right, 1 to the left, 2 it was tapped.
 */
public interface DragViewClick {
    void dragClick(int position);
}
