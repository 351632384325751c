/*
 * One key's press state and the touch pointer holding it, plus a double-click flag reached only
 * through its accessors.
 */
package com.pelviza.bean;

public class GameKeyStateBean {
    public int keyId;
    public int pointId;
    public boolean press;
    private boolean doubleClick;

    public GameKeyStateBean(int keyId, int pointId, boolean press) {
        this.keyId = keyId;
        this.pointId = pointId;
        this.press = press;
    }

    public boolean isDoubleClick() {
        return doubleClick;
    }

    public void setDoubleClick(boolean doubleClick) {
        this.doubleClick = doubleClick;
    }
}
