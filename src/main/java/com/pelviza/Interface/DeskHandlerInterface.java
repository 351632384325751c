/*
 * Callbacks to close or edit the handler and auto-key panels, change soft type, and forward moves.
 */
package com.pelviza.Interface;

import android.view.MotionEvent;

public interface DeskHandlerInterface {
    void closeHandler();

    void editHandler(int tag);

    void editAutoKey(int tag);

    void closeAutoKey();

    void changeSoftType(int type);

    void activityHandleMove(MotionEvent ev);
}
