/*
 * Asks the implementer to refresh its content; WebViewHomeActivity reloads its page.
 */
package com.pelviza.Interface;

public interface WebViewLoadInterface {
    void updateLoad();
}
