/*
 * Carries a single public uuid string and has no methods.
 */
package com.pelviza.websocket;

public class OpenDeskParam {
    public String uuid;
}
