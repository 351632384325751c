/*
 * Reads and writes named settings in the private "settings" preferences file, and each getter
 * supplies a default when its key is absent. Every call reaches the file through MyApplication's
 * static instance, so the application must have run onCreate first. Writes use apply and return
 * before the data reaches disk.
 */
package com.pelviza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the application's shared preferences.
 */
public class SharePerferenceUtils {

    /**
     * Package-visible because MyApplication stores the uuid in the same file.
     */
    static final String NAME = "settings";
    private static final String ASK_PERMISSION = "askPermission";
    private static final String TOUCH_MODE = "touchMode";
    private static final String VIBRATE = "gamepadVibrate";
    private static final String MK_VIBRATE = "mkVibrate";
    private static final String AUTO_KEY_STYLE = "autoKeyStyle";

    /**
     * The object holds no state of its own; all values live in the preferences, so one shared
     * instance serves every caller.
     */
    private static final SharePerferenceUtils instance = new SharePerferenceUtils();

    public static SharePerferenceUtils getInstance() {
        return instance;
    }

    /**
     * The preferences object is looked up on every call rather than cached. The platform returns
     * the same SharedPreferences object for a given name, so a setter's change is seen by the next
     * getter.
     */
    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** True until the microphone has been asked for once. */
    public boolean isAskPermission() {
        return sp().getBoolean(ASK_PERMISSION, true);
    }

    public void askPermission(boolean ask) {
        sp().edit().putBoolean(ASK_PERMISSION, ask).apply();
    }

    /** "touch" or "mouse". */
    public String getTouchMode() {
        return sp().getString(TOUCH_MODE, "touch");
    }

    public void setTouchMode(String mode) {
        sp().edit().putString(TOUCH_MODE, mode).apply();
    }

    /** Gamepad vibration. */
    public boolean getVibrateTag() {
        return sp().getBoolean(VIBRATE, true);
    }

    public void setVibrateTag(boolean on) {
        sp().edit().putBoolean(VIBRATE, on).apply();
    }

    /** Mouse and keyboard vibration. */
    public boolean getMKVibrateTag() {
        return sp().getBoolean(MK_VIBRATE, true);
    }

    public void setMKVibrateTag(boolean on) {
        sp().edit().putBoolean(MK_VIBRATE, on).apply();
    }

    /** The macro key style in use, "1".."3". */
    public String getAutoKeyStyle() {
        return sp().getString(AUTO_KEY_STYLE, "1");
    }

    public void setAutoKeyStyle(String style) {
        sp().edit().putString(AUTO_KEY_STYLE, style).apply();
    }
}
