/*
 * Keeps string settings in one SharedPreferences file, reached through static methods. init must
 * run first, because every other method uses sPreferences. Writes use apply, so they reach the
 * disk in the background while later reads see them at once.
 */
package com.alsalio.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alsalio.plugin.Constants;

/**
 * The settings page script reads and writes through SettingsManager, kept in the app's
 * SharedPreferences. MainActivity calls init before it creates the managers.
 */
public class Preference {
    private static final String NAME = "settings";
    public static final String KEY_DECODER = "decoder";

    private static SharedPreferences sPreferences = null;

    public static void init(Context context) {
        // The application context is used, so the static field doesn't keep an activity alive.
        sPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getSetting(String key, String def) {
        return sPreferences.getString(key, def);
    }

    public static void setSetting(String key, String value) {
        sPreferences.edit().putString(key, value).apply();
    }

    public static void removeSetting(String key) {
        sPreferences.edit().remove(key).apply();
    }

    public static String[] getAll() {
        // Only the stored keys are returned, in no fixed order.
        return sPreferences.getAll().keySet().toArray(new String[0]);
    }

    public static String getDecoder() {
        // DEFAULT_DECODER applies until a decoder setting is stored.
        return getSetting(KEY_DECODER, Constants.DEFAULT_DECODER);
    }
}
