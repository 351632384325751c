/*
 * Pairs a machine code with a verification code as public fields.
 */
package com.pelviza.websocket;

public class InputBean {
    public String machineCode;
    public String verificationCode;
}
