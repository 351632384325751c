package com.pelviza.Interface;

public interface OnPositionChangeListener {
    void onPositionChange(String tag, int left, int top, int right, int bottom);

    void fingerUp(String tag);

    /**
     * A Dir or mouse pad was let go at screen x viewLeft (AutoKeyView gives its centre). Listeners
     * without such pads ignore it.
     */
    default void moveDirUp(String viewType, int viewLeft) {
    }
}
