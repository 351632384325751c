/*
 * Callback for the big floating window's menu buttons, receiving the button's action code and a
 * context.
 */
package com.pelviza.floatwindow;

import android.content.Context;

/**
 * 大悬浮窗菜单按钮的点击回调，type 为 FloatWindowBigView 给出的动作码 1..5。
 */
public interface FloatBoolClickListener {
    void clickFloat(int type, Context context);
}
