/*
 * A plain holder of five public string values, with no logic of its own.
 */
package com.pelviza.websocket;

public class GetParams {
    public String username;
    public String password;
    public String userId;
    public String feature;
    public String uuid;
}
