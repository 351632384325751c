/*
 * Carries one public code string and has no other members.
 */
package com.pelviza.websocket;

public class WxCodeParam {
    public String code;
}
