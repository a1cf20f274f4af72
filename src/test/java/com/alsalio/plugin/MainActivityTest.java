/*
 * Robolectric tests of MainActivity and the JSBridge that the portal page calls. start() builds a
 * fully set-up activity and takes the bridge its WebView registered under Constants.JS_OBJECT.
 * Tests then drive it through bridge calls, key events and WebViewClient callbacks. Page loads and
 * the scripts sent to the page are both checked through the shadow WebView's last loaded URL.
 */
package com.alsalio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.alsalio.plugin.api.SystemManager;
import com.alsalio.plugin.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built from the same constants as the app, so a new default server or path needs no edit
     * here.
     */
    private static final String PORTAL = "http://" + Constants.DEFAULT_MIDDLEWARE_SERVER + "/" + Constants.MIDDLEWARE_PATH;
    private MainActivity activity;
    private ExWebView webView;
    private ShadowWebView shadowWebView;
    private JSBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        bridge = (JSBridge) shadowWebView.getJavascriptInterface(Constants.JS_OBJECT);
    }

    @Test
    public void startsWithLoadingPageThenPortal() {
        // Only create() runs here, so the main looper has not moved on yet. The loading asset
        // stays the last URL until idle() lets the portal load.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowWebView createdWebView = shadowOf((ExWebView) created.findViewById(R.id.webview));
        assertEquals(ExWebView.FILE_ANDROID_ASSET + Constants.LOADING_URL, createdWebView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PORTAL, createdWebView.getLastLoadedUrl());
        assertEquals(new HashSet<>(Arrays.asList("player", "system", "settings", "request", "proxy", "device", "files")),
                new HashSet<>(Arrays.asList(Utils.fromJSON(bridge.managers(), String[].class))));
    }

    @Test
    public void networkProblemRetriesUntilReady() {
        // A load error for the portal shows the network-problem asset, and one reconnect interval
        // later the portal is tried again.
        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", PORTAL);
        assertEquals(ExWebView.FILE_ANDROID_ASSET + Constants.NETWORK_PROBLEM_URL, shadowWebView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.RECONNECT_INTERVAL));
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());

        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", PORTAL);
        // Once the page has reported ready, an error schedules no retry: after two intervals the
        // network-problem page is still shown.
        bridge.set("ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.RECONNECT_INTERVAL * 2));
        assertEquals(ExWebView.FILE_ANDROID_ASSET + Constants.NETWORK_PROBLEM_URL, shadowWebView.getLastLoadedUrl());
        // A page that is not in the assets is not loaded.
        assertFalse(webView.tryLoadAssets(activity, "missing.html"));
        assertEquals(ExWebView.FILE_ANDROID_ASSET + Constants.NETWORK_PROBLEM_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void discovery() {
        assertEquals(Utils.toJSON(SystemManager.METHODS), bridge.methods("system"));
        assertEquals("[]", bridge.methods("unknown"));
        assertTrue(bridge.has("player"));
        assertTrue(bridge.has("system", "canFinish"));
        assertFalse(bridge.has("player", "unknown"));
        assertFalse(bridge.has("unknown"));
        // A bare method name resolves without its manager, and an unknown one gives an empty
        // string even when an argument is passed.
        assertEquals("1", bridge.get("systemSettings"));
        assertEquals("1", bridge.get("canShare"));
        assertEquals("", bridge.get("unknown", "x"));
    }

    /**
     * Dispatches through the activity rather than the WebView, so the activity's own menu and back
     * handling runs.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keysReachThePage() {
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Keys reach the page as a loaded script that defines keyCode; the test expects 65 for
        // KEYCODE_A, 53 for KEYCODE_5, 32 for menu and 8 for back.
        assertTrue(shadowWebView.getLastLoadedUrl().contains("'keyCode', {'value': 65}"));
        String js = JSEvent.createKeyboardEvent("keyup").addParameter("cancelable", true).toJS();
        // Key order in the generated object literal is not fixed, so either order passes; bubbles
        // comes through without being set.
        assertTrue(js, js.matches(".*\\{(bubbles: true, cancelable: true|cancelable: true, bubbles: true)\\}.*"));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertTrue(shadowWebView.getLastLoadedUrl().contains("'keyCode', {'value': 53}"));
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(shadowWebView.getLastLoadedUrl().contains("'keyCode', {'value': 32}"));
        // With canFinish at 0, back only reaches the page; at 1 the same key finishes the
        // activity.
        bridge.set("canFinish", "0");
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(shadowWebView.getLastLoadedUrl().contains("'keyCode', {'value': 8}"));
        assertFalse(activity.isFinishing());
        bridge.set("canFinish", "1");
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settings() {
        // Stored settings use the settings:KEY name. get takes a default for a missing key,
        // methods lists the stored keys, and set with no value removes a key.
        bridge.set("settings:color", "red");
        assertEquals("red", bridge.get("settings:color"));
        assertEquals("blue", bridge.get("settings:shade", "blue"));
        assertTrue(bridge.has("settings", "color"));
        assertEquals("[\"color\"]", bridge.methods("settings"));
        bridge.set("settings:color");
        assertFalse(bridge.has("settings", "color"));
        assertEquals("", bridge.get("settings:color"));
    }
}
