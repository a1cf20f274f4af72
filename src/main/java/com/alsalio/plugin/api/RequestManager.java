/*
 * Fetches text for the page from a URL, either synchronously, returning the body, or
 * asynchronously, delivering the body later to a named JavaScript function. file: URLs are read
 * through the content resolver only when their canonical path lies on shared storage. https: URLs
 * use HttpsURLConnection, and any other URL must open as an HttpURLConnection. Both HTTP paths
 * send the user agent from Utils.getUserAgent. get handles both "sync" and "async", while set
 * triggers only "async" and discards the returned id.
 */
package com.alsalio.plugin.api;

import android.net.Uri;
import android.os.Environment;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.utils.AsyncClient;
import com.alsalio.plugin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class RequestManager extends AbstractManager {
  private final MainActivity mActivity;

  public static final String NAME = "request";
  public static final String METHOD_ASYNC = "async";
  public static final String METHOD_SYNC = "sync";
  /**
   * Prefix for the first argument of the async callback, so the page receives "response:" followed
   * by the request id.
   */
  public static final String PRE_CALLBACK_RESPONSE = "response:";
  public static final String[] METHODS = {
    METHOD_ASYNC, METHOD_SYNC
  };

  public RequestManager(MainActivity activity) {
    mActivity = activity;
  }

  /**
   * Returns "" on any rejected URL or IOException. Canonicalising the path first resolves ".."
   * segments, so a path such as /storage/../data fails the prefix check. The body is read in
   * 1024-byte chunks and decoded with the platform default charset.
   */
  private String sync(String value) {
    try {
      final Uri uri = Uri.parse(value);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      InputStream input = null;
      if (uri.getScheme().startsWith("file")) {
        // Only files on the shared storage that the files manager offers, never the app's own data.
        String path = new File(uri.getPath()).getCanonicalPath();
        if (!path.startsWith("/storage/") && !path.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator))
          return "";
        input = mActivity.getContentResolver().openInputStream(uri);
      }
      else if (uri.getScheme().startsWith("https")) {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(value).openConnection();
        urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
        input = new BufferedInputStream(urlConnection.getInputStream());
      }
      else {
        URLConnection urlConnection = new URL(value).openConnection();
        // Schemes that do not produce an HttpURLConnection, such as ftp: or jar:, are rejected
        // with "".
        if (!(urlConnection instanceof HttpURLConnection))
          return "";
        urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
        input = new BufferedInputStream(urlConnection.getInputStream());
      }

      byte[] b = new byte[1024];
      int length = 0;
      if (input == null)
        return "";
      while ((length = input.read(b)) != -1) {
        buf.write(b, 0, length);
      }
      input.close();

      return buf.toString();
    } catch(IOException e) {
      e.printStackTrace();
    }

    return "";
  }

  /**
   * JSON shape expected by async(): id is echoed back to the page, uri is fetched, and func names
   * the JavaScript function that receives the response.
   */
  public static class AsyncRequestJson {
    public final String id;
    public final String uri;
    public final String func;

    public AsyncRequestJson(String id, String uri, String func) {
      this.id   = id;
      this.uri  = uri;
      this.func = func;
    }
  }

  /**
   * Returns the caller's id at once; when the response arrives, the named function is called on
   * the UI thread with "response:" plus the id and the response data.
   */
  public String async(String value) {
    final AsyncRequestJson requestJson = Utils.fromJSON(value, AsyncRequestJson.class);
    AsyncClient.makeRequest(requestJson.uri, requestJson.id, new AsyncClient.OnResponse() {
      @Override
      public void onResponse(final String id, final String data) {
        mActivity.runOnUiThread(new Runnable() {
          public void run() {
            RequestManager.this.getCallback().jsFunction(requestJson.func, PRE_CALLBACK_RESPONSE + id, data);
          }
        });
      }
    });
    return requestJson.id;
  }

  /**
   * Both methods need a value, the URL for "sync" and the JSON request for "async", so a null
   * value returns "" before dispatch.
   */
  @Override
  public String get(String method, String value) {
    if (method == null || value == null)
      return "";

    if (method.equals(METHOD_SYNC)) {
      return sync(value);
    }
    else if (method.equals(METHOD_ASYNC)) {
      return async(value);
    }

    return "";
  }

  @Override
  public boolean has(String method, String value) {
    // A null method asks only whether this manager exists, so it answers true.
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
    if (METHOD_ASYNC.equals(method))
      async(value);
  }
}
