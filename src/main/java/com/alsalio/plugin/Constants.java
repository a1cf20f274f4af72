/*
 * Shared settings for the player: the log tag prefix, the name of the page's JavaScript object and
 * the user agent, proxy URL templates, default settings values and asset page names, plus
 * CHECK_CUSTOM for deciding whether a CUSTOM_ value can be used.
 */
package com.alsalio.plugin;

public class Constants {
    public static final String PRE_TAG = "TBPlayer/";

    public static final String JS_OBJECT = "tbplayer";
    public static final String USER_AGENT_STRING = "tbplayer/android";

    public static final String PROXY_LOCATION = "127.0.0.1:8081";
    /**
     * Each template takes the target url as its single %s argument through String.format, which
     * inserts it as given without encoding it.
     */
    public static final String PROXY_URL_TS = "http://" + PROXY_LOCATION + "/tbplay?url=%s";
    public static final String PROXY_URL_M3U8 = "http://" + PROXY_LOCATION + "/tbplay.m3u8?url=%s";
    public static final String PROXY_URL_TORRENT = "http://" + PROXY_LOCATION + "/tbtorrent?url=%s";

    public static final String CUSTOM_CHANNEL = "@custom.channel@";
    public static final String CUSTOM_MIDDLEWARE_SERVER = "@custom.com@";
    public static final String CUSTOM_USE_SECURE = "@custom.use_secure@";
    public static final String CUSTOM_DEBUG_MODE = "@custom.debug_mode@";
    public static final String CUSTOM_OPERATOR_ID = "111889";

    public static final String MIDDLEWARE_PATH = "portal/android.html";

    public static final String DEFAULT_LANGUAGE = "ru";
    public static final int    DEFAULT_OPERATOR = 0;
    /**
     * Built from a byte array at class initialisation using the platform default charset;
     * DEFAULT_EMAIL_REPORT below reads it, so it must stay above that field.
     */
    public static final String DEFAULT_MIDDLEWARE_SERVER = new String(new byte[]
            { 116, 101, 108, 101, 98, 114, 101, 101, 122, 101, 46, 99, 111, 109 });
    public static final String DEFAULT_DECODER = "hardware";
    public static final String DEFAULT_AUTOSTART = "0";
    public static final String DEFAULT_AUTOSTART_HLS_CACHE = "0";
    public static final String DEFAULT_DEBUG_MIDDLEWARE = "0";

    public static final String DEFAULT_EMAIL_REPORT = "error@" + DEFAULT_MIDDLEWARE_SERVER;

    public static final int RECONNECT_INTERVAL = 5 * 1000;

    public static final String DOWNLOAD_FOLDER_NAME = "plugin";
    public static final String PLUGIN_APK = "plugin.apk";
    public static final String VND_PACKAGE = "application/vnd.android.package-archive";

    public static final String EVENT_UPDATE = "update";

    public static final String[] WHITE_LIST_URL = { "google", "facebook" };

    public static final String LOADING_URL = "loading.html";
    public static final String NETWORK_PROBLEM_URL = "network_problem.html";

    public static final int KEYCODE_BACKSPACE = 8;
    public static final int KEYCODE_TOOLS = 32;

    public static boolean CHECK_CUSTOM(String value) {
        return value != null &&
                !value.isEmpty() &&
                value.charAt(0) != '@' &&
                value.charAt(value.length() - 1) != '@';
    }
}
