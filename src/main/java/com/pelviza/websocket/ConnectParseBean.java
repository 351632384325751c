package com.pelviza.websocket;

import java.io.Serializable;

/**
 * What the home page hands over to open a desktop, passed on as the "parameter" extra.
 */
public class ConnectParseBean implements Serializable {
    public String ip;
    public String forwardAddress;
    public String forwardPort;
    public String username;
    public String password;
    public String quality;
    public String uuid;
    public String userId;
    public String machineCode;
    public String verificationCode;
}
