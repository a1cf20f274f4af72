/*
 * Exposes stored string settings through the manager interface: get reads a value with a fallback,
 * has checks whether a key is stored, set stores or deletes a key, and methods lists whatever
 * Preference.getAll reports.
 */
package com.alsalio.plugin.api;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.utils.Preference;

public class SettingsManager extends AbstractManager {

    public static final String NAME = "settings";

    public SettingsManager() {
    }

    @Override
    public String get(String key, String def) {
        // A missing or empty key yields an empty string, and def is then ignored.
        if (key == null || key.isEmpty()) {
            return "";
        }
        if (def == null) {
            return Preference.getSetting(key, "");
        }
        return Preference.getSetting(key, def);
    }

    @Override
    public boolean has(String key, String def) {
        // Both arguments null counts as present, while any other null or empty key counts as
        // absent.
        if (key == null && def == null) {
            return true;
        }
        if (key == null || key.isEmpty()) {
            return false;
        }
        return Preference.getSetting(key, null) != null;
    }

    @Override
    public String[] methods() {
        return Preference.getAll();
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public void set(String key, String value) {
        if (key != null && value != null) {
            Preference.setSetting(key, value);
        } else if (key != null) {

            // A null value deletes the key instead of storing it, and a null key is ignored.
            Preference.removeSetting(key);
        }
    }
}
