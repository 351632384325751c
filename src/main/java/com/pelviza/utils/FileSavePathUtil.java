package com.pelviza.utils;

import android.content.Context;

import java.io.File;

public class FileSavePathUtil {

    /** The app's external files folder, or "" when there is none. */
    public static String getPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
