package com.pelviza.cldauth;

import com.pelviza.utils.MyApplication;

/**
 * The one Cldauth every screen shares.
 */
public class CldauthHolder {
    private static Cldauth cldauth;

    public static synchronized Cldauth CldauthGet() {
        if (cldauth == null) {
            cldauth = new Cldauth(MyApplication.getInstance());
        }
        return cldauth;
    }
}
