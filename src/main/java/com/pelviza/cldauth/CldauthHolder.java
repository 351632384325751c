package com.pelviza.cldauth;

/**
 * The one Cldauth every screen shares.
 */
public class CldauthHolder {
    private static Cldauth cldauth;

    public static synchronized Cldauth CldauthGet() {
        if (cldauth == null) {
            cldauth = new Cldauth();
        }
        return cldauth;
    }
}
