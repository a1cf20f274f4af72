package com.alsalio.plugin.api;

import android.app.Activity;
import com.alsalio.plugin.AbstractManager;

public class DeviceManager extends AbstractManager {
    public DeviceManager(Activity a) {}
    public String name() { return "device"; }
    public String get(String p, String v) { return ""; }
    public boolean has(String p, String v) { return false; }
    public void set(String p, String v) {}
    public String[] methods() { return new String[0]; }
}
