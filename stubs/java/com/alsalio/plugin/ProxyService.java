package com.alsalio.plugin;

public class ProxyService {
    public static boolean isLoaded = false;
    public static long getAverage() { return 0; }
    public static String getBandwidthsJSON() { return ""; }
    public static String getErrorsJSON() { return ""; }
    public static String getChunksJSON() { return ""; }
    public static long getBufferMax() { return 0; }
    public static long getBufferCurrent() { return 0; }
    public static long getCurrentBandwidth() { return 0; }
    public static String getVersionName() { return ""; }
    public static int getVersionCode() { return 0; }
    public static String getCacheJSON() { return ""; }
    public static String getIgnoreQuerys() { return ""; }
    public static void clearProxy() {}
    public static void startPrepares() {}
    public static void prepareProxy(String v) {}
    public static void stopPrepares() {}
    public static void stopPrepare(String v) {}
    public static void removePrepare(String v) {}
    public static void setIgnoreQuerys(String v) {}
}
