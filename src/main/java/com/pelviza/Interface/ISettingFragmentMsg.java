/*
 * Settings panel requests to its host: close, FPS, drag hiding, quality, resolution, disconnect.
 */
package com.pelviza.Interface;

public interface ISettingFragmentMsg {
    void closeSetting();

    void showFps(boolean tag);

    void workHideDrag(boolean tag);

    void setQuality(int quality);

    void setResolution(int width, int height);

    void disconnect();
}
