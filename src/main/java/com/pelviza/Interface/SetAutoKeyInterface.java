/*
 * Delivers a chosen key code and label for the auto key with that view tag.
 */
package com.pelviza.Interface;

public interface SetAutoKeyInterface {
    void setAutoKey(String viewTag, int keyCode, String keyLabel);
}
