/*
 * Holds a client's registration details as nine private strings that can only be filled through
 * setters. The class has no getters, so its values leave it only through direct field access.
 * CldauthProtocolTest reads mac, ip, version and location back from the JSON params of a
 * client.register message.
 */
package com.pelviza.websocket;

public class WebsocketRegisterParam {
    private String label;
    private String mac;
    private String ip;
    private String os;
    private String platform;
    private String arch;
    private String edition;
    private String version;
    private String location;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
