/*
 * Shows a local loading page, then loads the portal and keeps retrying until the page reports it
 * is ready. onCreate posts mReconnect, which builds the portal URL and loads it. A load error
 * swaps in the network-problem asset and posts mReconnect again after RECONNECT_INTERVAL. ready()
 * cancels the pending retry. PlayerManager and SystemManager are kept in fields because lifecycle,
 * rotation and key events are forwarded to them. The other managers live only inside the bridge.
 */
package com.alsalio.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsalio.plugin.api.DeviceManager;
import com.alsalio.plugin.api.FilesManager;
import com.alsalio.plugin.api.PlayerManager;
import com.alsalio.plugin.api.ProxyManager;
import com.alsalio.plugin.api.RequestManager;
import com.alsalio.plugin.api.SettingsManager;
import com.alsalio.plugin.api.SystemManager;
import com.alsalio.plugin.utils.Preference;
import com.alsalio.plugin.utils.Utils;

/**
 * Hosts the portal page in ExWebView over the video SurfaceView, with the JSBridge and its
 * managers registered before any page loads.
 */
public class MainActivity extends Activity {
    private static final String TAG = "TBPlayer/Main";

    private ExWebView mWebView;
    private PlayerManager mPlayerManager;
    private SystemManager mSystemManager;
    private String mPortalUrl;
    /**
     * Created with the activity on the main thread, so mReconnect runs on the UI thread, where
     * WebView calls belong.
     */
    private final Handler mHandler = new Handler();
    /**
     * One shared Runnable serves as both the first portal load and every retry, so a single
     * removeCallbacks in onReceivedError or ready() cancels whichever is pending.
     */
    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            loadPortal();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preference must be ready before the managers are created, and Utils keeps the context
        // that downloadUpdate needs later.
        Preference.init(this);
        Utils.init(this);
        setContentView(R.layout.activity_main);

        SurfaceView surfaceView = findViewById(R.id.surface);
        mWebView = findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(Utils.getUserAgent());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Load error " + errorCode + " " + description + " " + failingUrl);
                // Failures of bundled pages are ignored, so a failing error page doesn't start
                // another error page and another retry.
                if (failingUrl != null && failingUrl.startsWith(ExWebView.FILE_ANDROID_ASSET))
                    return;
                mWebView.tryLoadAssets(MainActivity.this, Constants.NETWORK_PROBLEM_URL);
                // Removing before posting keeps at most one retry pending, even when several
                // resources of one load fail.
                mHandler.removeCallbacks(mReconnect);
                mHandler.postDelayed(mReconnect, Constants.RECONNECT_INTERVAL);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // mPlayerManager is assigned further down, but no page loads before the end of
                // onCreate, so it is set by the time this fires.
                mPlayerManager.setScale(newScale);
            }
        });

        JSBridge bridge = new JSBridge(mWebView);
        mPlayerManager = new PlayerManager(this, mWebView, surfaceView);
        mSystemManager = new SystemManager(this, mWebView);
        bridge.addManager(mPlayerManager);
        bridge.addManager(mSystemManager);
        bridge.addManager(new SettingsManager());
        bridge.addManager(new RequestManager(this));
        bridge.addManager(new ProxyManager());
        bridge.addManager(new DeviceManager(this));
        bridge.addManager(new FilesManager(this));
        mWebView.addJavascriptInterface(bridge, Constants.JS_OBJECT);

        mWebView.tryLoadAssets(this, Constants.LOADING_URL);
        // Posting rather than calling lets onCreate return and the loading page start before the
        // portal load replaces it.
        mHandler.post(mReconnect);
    }

    private void loadPortal() {
        String server = Constants.CHECK_CUSTOM(Constants.CUSTOM_MIDDLEWARE_SERVER) ?
                Constants.CUSTOM_MIDDLEWARE_SERVER : Constants.DEFAULT_MIDDLEWARE_SERVER;
        String scheme = Constants.CHECK_CUSTOM(Constants.CUSTOM_USE_SECURE) ? "https://" : "http://";
        mPortalUrl = scheme + server + "/" + Constants.MIDDLEWARE_PATH;
        Log.d(TAG, "Load portal " + mPortalUrl);
        mWebView.loadUrl(mPortalUrl);
    }

    /**
     * The page has loaded: a pending reconnect is no longer needed.
     */
    public void ready() {
        Log.d(TAG, "ready");
        mHandler.removeCallbacks(mReconnect);
    }

    /**
     * Any other value, null included, hands the orientation back to the sensor.
     */
    public void setOrientation(String value) {
        if ("landscape".equals(value))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if ("portrait".equals(value))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size has changed, so PlayerManager is asked to size the video again.
        mPlayerManager.updateSize(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the activity only when SystemManager allows it; otherwise the page gets
            // it as backspace, and returning true keeps the system from finishing the activity.
            if (mSystemManager.isCanFinish())
                finish();
            else
                mWebView.jsKeyboardDownEvent(Constants.KEYCODE_BACKSPACE);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu reaches the page as the tools key; returning true consumes it.
            mWebView.jsKeyboardDownEvent(Constants.KEYCODE_TOOLS);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: playback and the screen lock follow the activity in and out of the
        // foreground.
        mPlayerManager.pause();
        mSystemManager.setScreenLock(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerManager.resume();
        mSystemManager.setScreenLock(true);
    }
}
