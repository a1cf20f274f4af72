/*
 * Answers the page's read-only queries about the device and the app. get maps each method name to
 * a value read at call time from Build, Settings.Secure, BuildConfig, the network interfaces or
 * the display, so nothing is cached. has and methods advertise the same six names, and set does
 * nothing. An unknown or null method gives an empty string.
 */
package com.alsalio.plugin.api;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.BuildConfig;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts of the device and the app, which JSBridge forwards from its aliases.
 */
public class DeviceManager extends AbstractManager {

    static public final String NAME = "device";

    static public final String METHOD_BUILD = "build";
    static public final String METHOD_DEVICE_ID = "device_id";
    static public final String METHOD_DEVICE_MAC = "device_mac";
    static public final String METHOD_DEVICE_NAME = "device_name";
    static public final String METHOD_VERSION = "version";
    static public final String METHOD_DIAGONAL = "diagonal";

    /**
     * has() checks against this list and methods() returns it; a new method needs its name here
     * and a branch in get.
     */
    static public final String[] METHODS = {
            METHOD_BUILD,
            METHOD_DEVICE_ID,
            METHOD_DEVICE_MAC,
            METHOD_DEVICE_NAME,
            METHOD_VERSION,
            METHOD_DIAGONAL
    };

    private final Activity mActivity;

    public DeviceManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * The first hardware address among the network interfaces, "" where none is readable (newer
     * Android hides it from apps).
     */
    private String mac() {
        try {
            // Interfaces are visited in enumeration order and the first one with a non-empty
            // address wins, so which adapter's address is returned depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = ni.getHardwareAddress();
                if (address == null || address.length == 0)
                    continue;
                StringBuilder mac = new StringBuilder();
                for (byte b : address)
                    mac.append(String.format(Locale.US, mac.length() > 0 ? ":%02X" : "%02X", b));
                return mac.toString();
            }
        } catch (SocketException e) {
            // The exception is only printed; the caller still gets the empty string.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Screen diagonal in inches, with one decimal.
     */
    private String diagonal() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Dividing pixels by dots per inch gives inches on each axis, and hypot gives the
        // diagonal. For example, 1920×1080 at 160 dpi is 12 by 6.75 inches, returned as "13.8".
        return String.format(Locale.US, "%.1f", Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi));
    }

    @Override
    public String get(String method, String value) {
        // A null method gives "" here, although has() reports null as supported.
        if (method == null)
            return "";
        if (method.equals(METHOD_BUILD))
            return "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        else if (method.equals(METHOD_DEVICE_ID))
            return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        else if (method.equals(METHOD_DEVICE_MAC))
            return mac();
        else if (method.equals(METHOD_DEVICE_NAME))
            return Build.MANUFACTURER + " " + Build.MODEL;
        else if (method.equals(METHOD_VERSION))
            return BuildConfig.VERSION_NAME;
        else if (method.equals(METHOD_DIAGONAL))
            return diagonal();
        return "";
    }

    @Override
    public boolean has(String method, String value) {
        // null counts as supported, so a query without a method name is accepted and then answered
        // by get with "".
        return method == null ? true : Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    @Override
    public void set(String method, String value) {
    }
}
