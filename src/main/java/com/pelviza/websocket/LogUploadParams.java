/*
 * Holds one public string, file, and has no other behaviour.
 */
package com.pelviza.websocket;

public class LogUploadParams {
    public String file;
}
