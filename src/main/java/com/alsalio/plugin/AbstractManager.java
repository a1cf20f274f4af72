/*
 * Base type for the named managers that JSBridge routes page calls to: each subclass answers get,
 * has and set for a property and value, and reports its name and method list, and the bridge
 * injects its JSCallback when it registers the manager.
 */
package com.alsalio.plugin;

public abstract class AbstractManager {
    public static final String VALUE_EMPTY = "";
    public static final String VALUE_NULL = "0";
    public static final String VALUE_NOT_SET = "-1";
    public static final String VALUE_ENABLE = "1";
    public static final String VALUE_DISABLE = "0";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    /**
     * Null until JSBridge.addManager passes in the bridge's callback, so getCallback returns null
     * before registration.
     */
    private JSCallback mCallback = null;

    public abstract String name();

    public abstract String get(String property, String value);
    public abstract boolean has(String property, String value);
    public abstract void set(String property, String value);
    public abstract String[] methods();

    public void setCallback(JSCallback callback) {
        mCallback = callback;
    }

    public JSCallback getCallback() {
        return mCallback;
    }
}
