package com.alsalio.plugin.uri;

public class URI {
    public static URI parse(String s) { return new URI(); }
    public String scheme() { return ""; }
    public String path() { return ""; }
    public String getQuery(String n, String d) { return d; }
    public String popQuery(String n, String d) { return d; }
    public void addParam(String n, String v) {}
    public String location() { return ""; }
    public void setLocation(String l) {}
}
