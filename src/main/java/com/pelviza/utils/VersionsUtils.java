package com.pelviza.utils;

import android.os.Build;

public class VersionsUtils {

    /** True on Android 8.0 (API 26) and up. */
    public static boolean ApiGreaterEight() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
