/*
 * Turns string commands into Android actions: set maps a method name to an action, get answers the
 * canFinish query, and has checks a name against METHODS. Most actions are posted to the
 * activity's UI thread because they start activities or show views. update instead downloads on
 * its own thread and reports progress, completion or failure back through getCallback as custom
 * events. The canFinish flag is the only state that callers set and later read back.
 */
package com.alsalio.plugin.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.Constants;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.utils.Logcat;
import com.alsalio.plugin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SystemManager extends AbstractManager {

    static public final String NAME = "system";

    static public final String METHOD_UPDATE = "update";
    static public final String METHOD_CLEAR_CACHE = "clearCache";
    static public final String METHOD_CAN_FINISH = "canFinish";
    static public final String METHOD_SEND_STATUS = "sendStatus";
    static public final String METHOD_ALERT = "alert";
    static public final String METHOD_OPEN_URL = "openUrl";
    static public final String METHOD_SYSTEM_SETTINGS = "systemSettings";
    static public final String METHOD_SHARE = "share";
    static public final String METHOD_FINISH = "finish";

    /**
     * Lists every name that set understands and that has accepts, so a new command needs an entry
     * here as well as a branch in set, or has will report it missing.
     */
    static public final String[] METHODS = {
            METHOD_UPDATE,
            METHOD_CLEAR_CACHE,
            METHOD_CAN_FINISH,
            METHOD_SEND_STATUS,
            METHOD_ALERT,
            METHOD_OPEN_URL,
            METHOD_SYSTEM_SETTINGS,
            METHOD_SHARE,
            METHOD_FINISH
    };



    private final MainActivity mActivity;

    /**
     * Created lazily by setScreenLock and dropped on unlock, so each lock after an unlock builds a
     * new wake lock.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Starts true and is read back through get with canFinish as "1" or "0".
     */
    private boolean mCanFinish = true;
    private final WebView mWebView;

    public SystemManager(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * Starts an ACTION_SEND activity from the UI thread, carrying the text as a plain-text extra.
     */
    private void share(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            /*Let's begin with the intent's action*/
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
/*Here we insert some extras to the sharing intent*/
                intent.putExtra(Intent.EXTRA_TEXT, text);

                 /*plain text*/
                intent.setType("text/plain");

                mActivity.startActivity(intent);
            }
        });
    }

    public void clearCache() {
        Log.d(NAME, "clearCache");

        // Passing true also removes cached files on disk, not only the in-memory cache.
        mWebView.clearCache(true);
    }

    public void finish() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    @Override
    public String get(String method, String key) {
        // Only canFinish is readable; every other name, including null, returns an empty string.
        if (method != null && method.equals(METHOD_CAN_FINISH)) {
            return isCanFinish() ? "1" : "0";
        }
        return "";
    }

    @Override
    public boolean has(String method, String key) {
        // A null method is treated as present, so a query without a name always succeeds.
        if (method != null) {
            return Arrays.asList(METHODS).contains(method);
        }
        return true;
    }

    public boolean isCanFinish() {
        return mCanFinish;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Opens the general system settings screen, which the systemSettings command maps to.
     */
    public void openNetwork() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                mActivity.startActivity(intent);
            }
        });
    }

    public void openUrl(String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Hands the message to Logcat.send on the UI thread. The message may be null, because set
     * passes its value here without checking it.
     */
    public void sendStatus(String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logcat.send(mActivity, message);
            }
        });
    }

    @Override
    public void set(String method, String value) {
        // The first four commands run whatever the value is. The rest need a non-null value and do
        // nothing without one, and unknown names are ignored.
        if (method == null) {
            return;
        }
        if (method.equals(METHOD_CLEAR_CACHE)) {
            clearCache();
        }
        else if (method.equals(METHOD_SYSTEM_SETTINGS)){
            openNetwork();
        } else if (method.equals(METHOD_SEND_STATUS)) {
            sendStatus(value);
        }
        else if (method.equals(METHOD_FINISH)) {
            finish();
        } else {
            if (value == null) {
                return;
            }
            if (method.equals(METHOD_UPDATE)) {
                update(value);
            } else if (method.equals(METHOD_CAN_FINISH)) {
                // Any value other than exactly "1" clears the flag, so "true" gives false.
                setCanFinish(value.equals("1"));
            } else if (method.equals(METHOD_ALERT)) {
                toast(value);
            } else if (method.equals(METHOD_OPEN_URL)) {
                openUrl(value);
            } else if (method.equals(METHOD_SHARE)){
                share(value);
            }
        }
    }

    public void setCanFinish(boolean value) {
        Log.d(NAME, "setCanFinish " + value);
        mCanFinish = value;
    }

    public void setScreenLock(boolean lock) {
        Log.d(NAME, "setScreenLock = " + lock);
        // The wake lock is built on first use, and FULL_WAKE_LOCK keeps the screen and keyboard
        // bright while it is held.
        if (mWakeLock == null) {
            PowerManager manager = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = manager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK,
                    NAME);
        }
        if (lock) {
            mWakeLock.acquire();
        } else {
            // The lock is released only when held, since releasing an unheld lock throws. It is
            // then dropped, so the next lock call creates a fresh one.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    public void toast(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty text shows nothing.
                if (text != null && !text.isEmpty()) {
                    Toast.makeText(mActivity, text , Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs off the UI thread because the download blocks, and every event for the page is posted
     * back to the UI thread.
     */
    public void update(String url) {
        Log.d(NAME, "update: " + url);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = Utils.downloadUpdate(url, Constants.PLUGIN_APK, new Utils.OnProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each progress tick from downloadUpdate is forwarded as an
                                    // update event carrying the progress value.
                                    getCallback().jsCustomEvent(Constants.EVENT_UPDATE, "progress", progress);
                                }
                            });
                        }
                    });
                    // Only this app, signed with this app's keys, is offered for install.
                    PackageManager pm = mActivity.getPackageManager();
                    PackageInfo own = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
                    PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
                    // A file that cannot be parsed as a package, names another package or carries
                    // different signatures goes down the error path, so no install prompt is
                    // shown.
                    if (apk == null || !own.packageName.equals(apk.packageName) || !Arrays.equals(own.signatures, apk.signatures))
                        throw new IOException("Not a signed update of " + own.packageName + ": " + url);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().jsCustomEvent(Constants.EVENT_UPDATE, "complete");
                        }
                    });
                    // The install prompt comes only after the complete event and opens the
                    // installer in a new task.
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setDataAndType(Uri.fromFile(file), Constants.VND_PACKAGE);
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(promptInstall);
                } catch (IOException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().jsCustomEvent(Constants.EVENT_UPDATE, "error");
                        }
                    });
                }
            }
        }).start();
    }
}
