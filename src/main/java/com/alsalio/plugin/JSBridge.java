/*
 * Exposes has, get, set, managers and methods to page JavaScript as @JavascriptInterface methods
 * and routes each call to an AbstractManager registered under its name(). get and set first
 * rewrite shorthand names, such as "duration" or names with the "settings:" prefix, into a call on
 * a fixed manager like "player" or "settings", recursing once into the three-argument form.
 * Unknown managers and caught exceptions are logged and become false, VALUE_EMPTY or no action.
 * The "event" setter stores a function name that later "request:" calls attach to their async
 * request, so it has to be set first for them to carry it.
 */
package com.alsalio.plugin;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alsalio.plugin.api.RequestManager;
import com.alsalio.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSBridge {
    private static final String TAG = "TBPlayer/JS";

    /**
     * A HashMap, so the order of names returned by getManagerList and managers() is unspecified.
     */
    private final Map<String, AbstractManager> mManagers;
    private final JSCallback mCallback;

    /**
     * The callback is handed to every manager added later through addManager.
     */
    public JSBridge(JSCallback callback) {
        mCallback = callback;
        mManagers = new HashMap<>();
    }

    public void addManager(AbstractManager manager) {
        Log.d(TAG, "Add manager " + manager.name() + ", methods " + Utils.toJSON(manager.methods()));
        // The callback is set before the manager becomes reachable through the map; a second
        // manager with the same name replaces the first.
        manager.setCallback(mCallback);
        mManagers.put(manager.name(), manager);
    }

    public String[] getManagerList() {
        return mManagers.keySet().toArray(new String[mManagers.size()]);
    }

    /**
     * Prefixes are stripped before forwarding, so "settings:lang" reaches the settings manager as
     * property "lang".
     */
    public static final String METHOD_INIT = "init",
            PRE_METHOD_INIT = "init:",
            PRE_METHOD_REQUEST = "request:",
            PRE_METHOD_SETTINGS = "settings:",
            METHOD_CAN_SHARE = "canShare",
            METHOD_CONTENT = "content";

    /**
     * Null until set("event", f) runs; each "request:" call copies whatever value it holds at that
     * moment.
     */
    private String mJSPlayerEventFunction = null;

    @JavascriptInterface
    public boolean has(String manager) {
        return has(manager, null, null);
    }

    @JavascriptInterface
    public boolean has(String manager, String property) {
        return has(manager, property, null);
    }

    @JavascriptInterface
    public boolean has(String manager, String property, String value) {
        // The literal string "undefined" is treated like a real null; the shorter overloads pass
        // null for the missing arguments.
        property = property != null ? (!property.equals("undefined") ? property : null) : null;
        value = value != null ? (!value.equals("undefined") ? value : null) : null;
        try {
            // An unknown manager and a manager answering false both end in the not-found log and
            // false; an exception from the manager also yields false.
            if (mManagers.containsKey(manager))
                if (mManagers.get(manager).has(property, value)) {
                    Log.d(TAG + "/HAS", manager + " : " + (property == null ? "{null}" : property) + " " +
                            (value == null ? "{null}" : value) + " found.");
                    return true;
                }
            Log.e(TAG + "/HAS", manager + " : " + (property == null ? "{null}" : property) + " " +
                    (value == null ? "{null}" : value) + " not found!");
            return false;
        } catch (Exception e) {
            Log.d(TAG + "/HAS", manager + " : " + (property == null ? "{null}" : property) + " " +
                    (value == null ? "{null}" : value) + " exception!");
            e.printStackTrace();
        }
        return false;
    }

    @JavascriptInterface
    public String get(String manager) {
        return get(manager, null, null);
    }

    @JavascriptInterface
    public String get(String manager, String property) {
        return get(manager, property, null);
    }

    @JavascriptInterface
    public String get(String manager, String property, String value) {
        property = property != null ? (!property.equals("undefined") ? property : null) : null;
        value = value != null ? (!value.equals("undefined") ? value : null) : null;

        String ret = AbstractManager.VALUE_EMPTY;
        try {
            // Aliases forward with the name as property and the caller's property as value,
            // dropping the third argument: get("duration", "x", "y") becomes get("player",
            // "duration", "x").
            if (manager.equals("build") || manager.equals("device_id") || manager.equals("device_mac") ||
                    manager.equals("device_name") || manager.equals("version") || manager.equals("diagonal"))
                return get("device", manager, property);
            else if (manager.equals("fullscreen") || manager.equals("video") ||
                    manager.equals("playing") || manager.equals("currentPosition") || manager.equals("duration") ||
                    manager.equals("decoders") || manager.equals("aspect") || manager.equals("aspectList"))
                return get("player", manager, property);
            // get("init:foo", "x") becomes get("player", "foo") with the property dropped,
            // "content" maps to the request manager's "sync" property, and "systemSettings" and
            // canShare answer VALUE_ENABLE without consulting any manager.
            if (manager.equals("canFinish"))
                return get("system", manager, property);
            else if (manager.equals("rootList") || manager.equals("filesList"))
                return get("files", manager, property);
            else if (manager.equals("systemSettings"))
                ret = AbstractManager.VALUE_ENABLE;
            else if (manager.equals(METHOD_CAN_SHARE))
                ret = AbstractManager.VALUE_ENABLE;
            else if (manager.startsWith(PRE_METHOD_SETTINGS))
                return get("settings", manager.substring(PRE_METHOD_SETTINGS.length()), property);
            else if (manager.startsWith(PRE_METHOD_INIT))
                return get("player", manager.substring(PRE_METHOD_INIT.length()));
            else if (manager.equals(METHOD_CONTENT))
                return get("request", "sync", property);
            else {
                if (mManagers.containsKey(manager))
                    ret = mManagers.get(manager).get(property, value);
                else {
                    Log.e(TAG + "/GET", manager + " : " + (property == null ? "{null}" : property) + " " +
                            (value == null ? "{null}" : value) + " not found!");
                    return AbstractManager.VALUE_EMPTY;
                }
            }
            // Results longer than 128 characters are logged only as their length. A null result
            // from a manager makes ret.length() throw, so the catch returns VALUE_EMPTY instead.
            Log.d(TAG + "/GET", manager + " : " + (property == null ? "{null}" : property) + " " +
                    (value == null ? "{null}" : value) + " -> " +
                    (ret.length() > 128 ? String.format("{%d bytes}", ret.length()) : ret));
            return ret;
        } catch (Exception e) {
            Log.e(TAG + "/GET", manager + " : " + (property == null ? "{null}" : property) + " " +
                    (value == null ? "{null}" : value) + " exception!");
            e.printStackTrace();

            return AbstractManager.VALUE_EMPTY;
        }
    }

    @JavascriptInterface
    public void set(String manager) {
        set(manager, null, null);
    }

    @JavascriptInterface
    public void set(String manager, String property) {
        set(manager, property, null);
    }

    @JavascriptInterface
    public void set(String manager, String property, String value) {
        property = property != null ? (!property.equals("undefined") ? property : null) : null;
        value = value != null ? (!value.equals("undefined") ? value : null) : null;
        try {
            // Aliases mirror get: set("play", "x") becomes set("player", "play", "x"). A
            // "request:name" call is wrapped with its property and mJSPlayerEventFunction into
            // RequestManager.AsyncRequestJson, serialized with Utils.toJSON, and passed as the
            // value of the request manager's "async" property.
            if (manager.equals("prepare") || manager.equals("removePrepare") ||
                    manager.equals("stopPrepare") || manager.equals("ignoreQuerys"))
                set("proxy", manager, property);
            else if (manager.equals("event")) {
                set("player", manager, property);
                // Stored even if the player manager fails, since the inner set catches its own
                // exceptions.
                mJSPlayerEventFunction = property;
            } else if (manager.startsWith(PRE_METHOD_INIT))
                set("player", manager.substring(PRE_METHOD_INIT.length()), property);
            else if (manager.equals("ready") || manager.equals("pause") || manager.equals("stop") ||
                    manager.equals("play") || manager.equals("fullscreen") ||
                    manager.equals("video") || manager.equals("position") || manager.equals("orientation") ||
                    manager.equals("aspect"))
                set("player", manager, property);
            else if (manager.equals("update") || manager.equals("clearCache") ||
                    manager.equals("canFinish") || manager.equals("sendStatus") ||
                    manager.equals("alert") || manager.equals("openUrl") ||
                    manager.equals("systemSettings") || manager.equals("share"))
                set("system", manager, property);
            else if (manager.startsWith(PRE_METHOD_SETTINGS))
                set("settings", manager.substring(PRE_METHOD_SETTINGS.length()), property);
            else if (manager.startsWith(PRE_METHOD_REQUEST))
                set("request", "async", Utils.toJSON(new RequestManager.AsyncRequestJson(
                        manager.substring(PRE_METHOD_REQUEST.length()), property, mJSPlayerEventFunction)));
            else {
                // Unknown managers are only logged; nothing is reported back to the page.
                if (mManagers.containsKey(manager)) {
                    mManagers.get(manager).set(property, value);
                    Log.d(TAG + "/SET", manager + " : " + (property == null ? "{null}" : property) + " " +
                            (value == null ? "{null}" : value));
                } else {
                    Log.e(TAG + "/SET", manager + " : " + (property == null ? "{null}" : property) + " " +
                            (value == null ? "{null}" : value) + " not found!");
                }
            }
        } catch (Exception e) {
            Log.d(TAG + "/SET", manager + " : " + (property == null ? "{null}" : property) + " " +
                    (value == null ? "{null}" : value) + " exception!");
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String managers() {
        List<String> ret = new ArrayList<>();
        for (String manager : mManagers.keySet())
            ret.add(manager);
        return Utils.toJSON(ret);
    }

    @JavascriptInterface
    public String methods(String manager) {
        // An unknown manager yields an empty array in the JSON instead of an error.
        String methods[] = {};
        if (mManagers.containsKey(manager))
            methods = mManagers.get(manager).methods();
        return Utils.toJSON(methods);
    }



}
