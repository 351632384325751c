/*
 * Pairs a target id with a message text as public fields.
 */
package com.pelviza.websocket;

public class TVSendMsgBean {
    public String targetId;
    public String message;
}
