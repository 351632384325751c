/*
 * Host callbacks to close the share or gesture fragment, or run updateVCode.
 */
package com.pelviza.Interface;

public interface FragmentSendData {
    void closeShareFragment();

    void closeGestureFragment();

    void updateVCode();
}
