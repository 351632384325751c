package com.pelviza.db;

/**
 * One on-screen gamepad key of a saved layout. type names the layout ("common", "old",
 * "deskCommon"); visible is 0 for shown and 1 for hidden; scales are kept as text.
 */
public class GameKeyInfoData {
    public String label;
    public String type;
    public int getX;
    public int getY;
    public int leftPos;
    public int topPos;
    public int rightPos;
    public int bottomPos;
    public String scaleX;
    public String scaleY;
    public int visible;
}
