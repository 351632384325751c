package com.pelviza.websocket;

/**
 * One entry of a desktop.list reply. No code reads its fields.
 */
public class WebsocketDeskListResult {
}
