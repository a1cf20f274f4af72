/*
 * Static helpers shared across the app. They provide JSON through one Gson instance, the
 * user-agent string, array prepending and a file download with progress. downloadUpdate uses the
 * context kept by init, so init must be called before it.
 */
package com.alsalio.plugin.utils;

import android.content.Context;
import android.os.Build;

import com.alsalio.plugin.BuildConfig;
import com.alsalio.plugin.Constants;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    /**
     * One Gson instance serves every conversion.
     */
    private static final Gson GSON = new Gson();
    private static Context sContext = null;

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    /**
     * Keeps the application context for the files folder that downloadUpdate writes to.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String toJSON(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T fromJSON(String json, Class<T> c) {
        return GSON.fromJson(json, c);
    }

    public static String getUserAgent() {
        // The same string goes to the WebView, AsyncClient and downloadUpdate.
        return Constants.USER_AGENT_STRING + "/" + BuildConfig.VERSION_NAME;
    }

    /**
     * Returns first followed by values, so prepend({3}, "a", "b") gives {"a", "b", 3}.
     */
    public static Object[] prepend(Object[] values, Object... first) {
        Object[] ret = new Object[first.length + values.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(values, 0, ret, first.length, values.length);
        return ret;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Downloads url into the DOWNLOAD_FOLDER_NAME folder of the app's files, reporting the percent
     * read when the server gives a Content-Length. An HTTP error throws IOException.
     */
    public static File downloadUpdate(String url, String fileName, OnProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", getUserAgent());
        try {
            // Anything but 200 stops the download before the folder or file is touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            File folder = new File(sContext.getFilesDir(), Constants.DOWNLOAD_FOLDER_NAME);
            // mkdirs also creates missing parents; the download stops only if it fails and the
            // folder still doesn't exist.
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Can't create " + folder);
            File file = new File(folder, fileName);
            // getContentLength gives -1 when the server sends no length, which turns progress
            // reporting off.
            long total = connection.getContentLength();
            long read = 0;
            int last = -1;
            byte[] buf = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                    // read*100 is computed as a long, so large files don't overflow; for example,
                    // 3 MB read of 12 MB gives 25.
                    int progress = total > 0 ? (int) (read * 100 / total) : -1;
                    // Only changed percentages are reported, so the listener hears each value from
                    // 0 to 100 at most once.
                    if (progress >= 0 && progress != last && listener != null) {
                        last = progress;
                        listener.onProgress(progress);
                    }
                }
            }
            // With a known length a short body is an error; without one, any amount is accepted.
            if (total > 0 && read < total)
                throw new IOException("Connection broken after " + read + " of " + total + " bytes");
            return file;
        } finally {
            // The connection is closed on every path, whether the download returns or throws.
            connection.disconnect();
        }
    }
}
