/*
 * Keeps a dip2px in this package by delegating to StringUtils.dip2px, so both round the same way.
 */
package com.pelviza.view;

import android.content.Context;

import com.pelviza.utils.StringUtils;

public class ScreenUtil {

    public static int dip2px(Context context, float dp) {
        return StringUtils.dip2px(context, dp);
    }
}
