/*
 * Exposes ProxyService statistics and prepare controls to the page through the same string-keyed
 * get and set interface used by the other managers. Every entry point first checks
 * ProxyService.isLoaded: while the service is not loaded, has() answers false, get() returns "",
 * and set() does nothing. Numeric readings are turned into strings with String.valueOf, while the
 * JSON readings are passed through as ProxyService returns them.
 */
package com.alsalio.plugin.api;

import android.text.TextUtils;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.ProxyService;

import java.util.Arrays;

public class ProxyManager extends AbstractManager {

  public static final String METHOD_AVERAGE = "average";
  public static final String METHOD_BANDWIDTHS = "bandwidths";
  public static final String METHOD_ERRORS = "errors";
  public static final String METHOD_CHUNKS = "chunks";
  public static final String METHOD_BUFFER_MAX = "buffer_max";
  public static final String METHOD_BUFFER_CURRENT = "buffer_current";
  public static final String METHOD_BANDWIDTH = "bandwidth";
  public static final String METHOD_CLEAR = "clear";
  public static final String METHOD_CACHE = "cache";
  public static final String METHOD_IGNORE_QUERYS = "ignoreQuerys";
  public static final String METHOD_VERSION_NAME = "version_name";
  public static final String METHOD_VERSION_CODE = "version_code";
  public static final String METHOD_PREPARE = "prepare";
  public static final String METHOD_STOP_PREPARE = "stopPrepare";
  public static final String METHOD_REMOVE_PREPARE = "removePrepare";

  public static final String NAME = "proxy";
  /**
   * has() accepts only these names. The set-only commands clear, prepare, stopPrepare and
   * removePrepare are listed too, and get() answers "" for them.
   */
  public static final String[] METHODS = {
    METHOD_AVERAGE, METHOD_BANDWIDTHS, METHOD_ERRORS,
    METHOD_CHUNKS, METHOD_BUFFER_MAX, METHOD_BUFFER_CURRENT,
    METHOD_BANDWIDTH, METHOD_CLEAR, METHOD_CACHE,
    METHOD_IGNORE_QUERYS, METHOD_VERSION_NAME, METHOD_VERSION_CODE,
    METHOD_PREPARE, METHOD_STOP_PREPARE, METHOD_REMOVE_PREPARE
  };

  /**
   * Each query maps one-to-one onto a ProxyService static getter; names not matched here,
   * including the set-only commands, fall through to "".
   */
  @Override
  public String get(String method, String value) {
    if (!ProxyService.isLoaded || method == null)
      return "";

    if (method.equals(METHOD_AVERAGE)) {
      return String.valueOf(ProxyService.getAverage());
    }
    else if (method.equals(METHOD_BANDWIDTHS)) {
      return ProxyService.getBandwidthsJSON();
    }
    else if (method.equals(METHOD_ERRORS)) {
      return ProxyService.getErrorsJSON();
    }
    else if (method.equals(METHOD_CHUNKS)) {
      return ProxyService.getChunksJSON();
    }
    else if (method.equals(METHOD_BUFFER_MAX)) {
      return String.valueOf(ProxyService.getBufferMax());
    }
    else if (method.equals(METHOD_BUFFER_CURRENT)) {
      return String.valueOf(ProxyService.getBufferCurrent());
    }
    else if (method.equals(METHOD_BANDWIDTH)) {
      return String.valueOf(ProxyService.getCurrentBandwidth());
    }
    else if (method.equals(METHOD_VERSION_NAME)) {
      return ProxyService.getVersionName();
    }
    else if (method.equals(METHOD_VERSION_CODE)) {
      return String.valueOf(ProxyService.getVersionCode());
    }
    else if (method.equals(METHOD_CACHE)) {
      return String.valueOf(ProxyService.getCacheJSON());
    }
    else if (method.equals(METHOD_IGNORE_QUERYS)) {
      return ProxyService.getIgnoreQuerys();
    }

    return "";
  }

  @Override
  public boolean has(String method, String value) {
    // A null method asks whether the proxy manager is available at all, which is true only while
    // ProxyService is loaded.
    return ProxyService.isLoaded ? (method == null ? true : Arrays.asList(METHODS).contains(method)) : false;
  }

  @Override
  public String[] methods() {
    return METHODS;
  }

  @Override
  public String name() {
    return  NAME;
  }

  /**
   * clear, prepare and stopPrepare accept an empty or null value: for prepare and stopPrepare,
   * that means all entries rather than a single one. The empty statement for a null value stops
   * the remaining commands, which need a value, from running with null.
   */
  @Override
  public void set(String method, String value) {
    if (!ProxyService.isLoaded || method == null)
      return;

    if (method.equals(METHOD_CLEAR)) {
      ProxyService.clearProxy();
    }
    else if (method.equals(METHOD_PREPARE)) {
      if (TextUtils.isEmpty(value)) {
        ProxyService.startPrepares();
      }
      else {
        ProxyService.prepareProxy(value);
      }
    }
    else if (method.equals(METHOD_STOP_PREPARE)) {
      if (TextUtils.isEmpty(value)) {
        ProxyService.stopPrepares();
      }
      else {
        ProxyService.stopPrepare(value);
      }
    }
    else if (value == null)
      ;
    else if (method.equals(METHOD_REMOVE_PREPARE)) {
      ProxyService.removePrepare(value);
    }
    else if (method.equals(METHOD_IGNORE_QUERYS)) {
      ProxyService.setIgnoreQuerys(value);
    }
  }
}
