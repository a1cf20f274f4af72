/*
 * Runs one GET per call on a new thread and reads the whole body into memory as UTF-8. The
 * listener gets the body and the caller's id on that same thread, so a listener that touches the
 * UI must switch threads itself. A non-HTTP address, an I/O error or an error status all end with
 * the empty string.
 */
package com.alsalio.plugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP GET requests on a background thread. The body goes to OnResponse, an empty one when the request
 * fails, so the caller always hears back.
 */
public class AsyncClient {

    public interface OnResponse {
        void onResponse(String id, String data);
    }

    public static void makeRequest(final String uri, final String id, final OnResponse listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = "";
                try {
                    URLConnection connection = new URL(uri).openConnection();
                    // HTTPS connections pass this check too; a file: or other address becomes a
                    // failure.
                    if (!(connection instanceof HttpURLConnection))
                        throw new IOException("Not an HTTP address: " + uri);
                    connection.setRequestProperty("User-Agent", Utils.getUserAgent());
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // The stream is closed even when reading fails partway.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] b = new byte[4096];
                        int n;
                        while ((n = in.read(b)) != -1)
                            buf.write(b, 0, n);
                    }
                    data = buf.toString("UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called once, on the worker thread, whether the request succeeded or not.
                listener.onResponse(id, data);
            }
        }).start();
    }
}
