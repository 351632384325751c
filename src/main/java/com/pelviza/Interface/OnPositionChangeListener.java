package com.pelviza.Interface;

public interface OnPositionChangeListener {
    void onPositionChange(String tag, int left, int top, int right, int bottom);

    void fingerUp(String tag);

    /**
     * A Dir or mouse pad was let go with its left edge at viewLeft. Listeners without such pads
     * ignore it.
     */
    default void moveDirUp(String viewType, int viewLeft) {
    }
}
