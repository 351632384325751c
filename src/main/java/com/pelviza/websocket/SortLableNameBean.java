package com.pelviza.websocket;

/**
 * One entry of an app.list reply. No code reads its fields.
 */
public class SortLableNameBean {
}
