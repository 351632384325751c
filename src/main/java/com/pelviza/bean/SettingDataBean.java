/*
 * Plain holder of four public display and overlay settings, with no logic or defaults beyond
 * Java's zero and false.
 */
package com.pelviza.bean;

public class SettingDataBean {

    public int resolution;
    public int quality;
    public boolean showFps;
    public boolean hideFloat;
}
