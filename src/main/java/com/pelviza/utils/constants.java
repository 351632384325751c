package com.pelviza.utils;

/**
 * Addresses the app talks to. They point at this machine; a run or test may set others.
 */
public class constants {

    /** The update config: lines "version:<v>" and "path:<p>". */
    public static String Update_Config_Url_32 = "https://127.0.0.1:8443/update/version.txt";

    /** The apk address is this plus the config's path. */
    public static String Update_File_Url_32 = "https://127.0.0.1:8443/update/";

    /** The cloud-auth server (JSON-RPC over a websocket). */
    public static String Cldauth_Server_Url = "ws://127.0.0.1:8091";

    /** The page the launcher shows. */
    public static String Home_Page_Url = "http://127.0.0.1:8080/index.html";
}
