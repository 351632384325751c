/*
 * Asks the implementer to reset its button; WebViewHomeActivity reloads its page.
 */
package com.pelviza.Interface;

public interface WebViewResetBtnInterface {
    void resetBtn();
}
