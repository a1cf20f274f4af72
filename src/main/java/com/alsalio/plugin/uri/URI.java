/*
 * Parses a URL once with java.net.URI. The host-and-port part and the query items become editable
 * state, while scheme, user info, path and fragment stay as parsed. toString rebuilds the URL from
 * those pieces, so edits to the location or the query show up without parsing again.
 */
package com.alsalio.plugin.uri;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A URL whose location and query parameters can be changed; toString() gives it back with the
 * changes. Parts and values are kept as written (not decoded).
 */
public class URI {
    private final java.net.URI mUri;
    private String mLocation;
    // "name=value" items in their order.
    private final List<String> mQuery = new ArrayList<>();

    private URI(java.net.URI uri) {
        mUri = uri;
        String authority = uri.getRawAuthority();
        // User info before '@' is cut off here and added back in toString; without '@', indexOf
        // gives -1 and the whole authority is kept.
        mLocation = authority == null ? "" : authority.substring(authority.indexOf('@') + 1);
        if (uri.getRawQuery() != null)
            mQuery.addAll(Arrays.asList(uri.getRawQuery().split("&")));
    }

    public static URI parse(String value) throws URISyntaxException {
        return new URI(new java.net.URI(value));
    }

    public String scheme() {
        return mUri.getScheme();
    }

    public String path() {
        return mUri.getRawPath();
    }

    public String getQuery(String name, String def) {
        for (String item : mQuery)
            if (item.startsWith(name + "="))
                return item.substring(name.length() + 1);
        return def;
    }

    public String popQuery(String name, String def) {
        String value = getQuery(name, def);
        // When the parameter is absent no item matches, and nothing is removed.
        mQuery.remove(name + "=" + value);
        return value;
    }

    public void addParam(String name, String value) {
        // Appended even when the name is already present; getQuery still returns the earlier item.
        mQuery.add(name + "=" + value);
    }

    public String location() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(mUri.getScheme()).append("://");
        if (mUri.getRawUserInfo() != null)
            s.append(mUri.getRawUserInfo()).append('@');
        s.append(mLocation).append(mUri.getRawPath());
        if (!mQuery.isEmpty())
            s.append('?').append(String.join("&", mQuery));
        if (mUri.getRawFragment() != null)
            s.append('#').append(mUri.getRawFragment());
        return s.toString();
    }
}
