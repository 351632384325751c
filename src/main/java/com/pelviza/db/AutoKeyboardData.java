/*
 * Plain row of the auto_key table; DBSQLManager copies each field to and from the column of the
 * same name. viewTag is unique in the table, and config picks which keys queryAutoKeyByConfig
 * returns.
 */
package com.pelviza.db;

/**
 * One macro key of an auto-key style (config "1".."3"), found again by its viewTag.
 */
public class AutoKeyboardData {
    public String viewTag;
    public String config;
    public String keyType;
    public int keyCode;
    public String keyLabel;
    public int alignLeft;
    public int alignTop;
    public int leftPos;
    public int topPos;
    public int rightPos;
    public int bottomPos;
    public String scaleW;
    public String scaleH;
    public float mouseSpeed;
    public int sensorSpeedX;
    public int sensorSpeedY;
    public String dirT;
    public String dirB;
    public String dirL;
    public String dirR;
    public int dirTCode;
    public int dirBCode;
    public int dirLCode;
    public int dirRCode;
}
