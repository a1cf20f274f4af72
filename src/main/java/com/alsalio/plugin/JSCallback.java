/*
 * Lets managers send events or function calls into page JavaScript.
 */
package com.alsalio.plugin;

public interface JSCallback {
    void jsCustomEvent(String func, Object... args);
    void jsFunction(String func, Object... args);
}
