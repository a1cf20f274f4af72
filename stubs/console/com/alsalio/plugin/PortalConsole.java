/*
 * Runs as one Robolectric test that reads commands until standard input ends. It calls report
 * after setup and after each line, so work posted to the main looper runs before the next command.
 */
package com.alsalio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the portal page, a remote server's page whose script drives the app. Robolectric
 * (the host) creates MainActivity as Android would; this console then reads one bridge call a line
 * from standard input and calls the object the app registered under Constants.JS_OBJECT, as page
 * script does. It prints each return value, the app's log (scripts sent to the page among it), each
 * URL the WebView loads, each intent started and each toast. As the device's media stack, it lets
 * Robolectric's MediaPlayer accept any source.
 * Lines: has|get|set ARG [ARG [ARG]] (the last argument takes the rest of the line), managers,
 * methods M, key CODE, back, menu, wait MS, fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalConsole.PrintingWebView.class)
public class PortalConsole {
    private static final int MEDIA_DURATION = 60 * 1000;
    private static final int MEDIA_PREPARE_DELAY = 200;
    private static final int WAIT_STEP = 50;

    /**
     * The last page (not script) the WebView was asked to load; "fail" reports it as failing.
     */
    private static String sPage = null;

    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            System.out.println("URL " + url);
            if (!url.startsWith("javascript:"))
                sPage = url;
            super.loadUrl(url);
        }
    }

    private MainActivity mActivity;
    private int mToasts = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Every source is accepted and lasts 60 s after 200 ms of preparing, unlike Android's
        // MediaPlayer, which opens the source and reports an error for one it cannot play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) ->
                new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, MEDIA_PREPARE_DELAY));
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExWebView webView = mActivity.findViewById(R.id.webview);
        JSBridge bridge = (JSBridge) shadowOf(webView).getJavascriptInterface(Constants.JS_OBJECT);
        report();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] w = line.split(" ", 4);
            String a = w.length > 1 ? w[1] : null, b = w.length > 2 ? w[2] : null, c = w.length > 3 ? w[3] : null;
            String ret = null;
            switch (w[0]) {
                case "has": ret = String.valueOf(bridge.has(a, b, c)); break;
                case "get": ret = bridge.get(a, b, c); break;
                case "set": bridge.set(a, b, c); break;
                case "managers": ret = bridge.managers(); break;
                case "methods": ret = bridge.methods(a); break;
                case "key": press(webView, Integer.parseInt(a)); break;
                case "back": press(null, KeyEvent.KEYCODE_BACK); break;
                case "menu": press(null, KeyEvent.KEYCODE_MENU); break;
                case "wait":
                    for (int left = Integer.parseInt(a); left > 0; left -= WAIT_STEP) {
                        Thread.sleep(Math.min(left, WAIT_STEP));
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, WAIT_STEP)));
                    }
                    break;
                case "fail":
                    WebViewClient client = shadowOf(webView).getWebViewClient();
                    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", sPage);
                    break;
                default: System.out.println("unknown command " + w[0]);
            }
            if (ret != null)
                System.out.println("= " + ret);
            report();
        }
    }

    private void press(ExWebView view, int code) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent event = new KeyEvent(action, code);
            if (view != null)
                view.dispatchKeyEvent(event);
            else
                mActivity.dispatchKeyEvent(event);
        }
    }

    /**
     * Runs what the app posted, then prints the intents and toasts that came of it.
     */
    private void report() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(mActivity).getNextStartedActivity()) != null)
            System.out.println("INTENT " + intent.toUri(0) + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        List<Toast> toasts = shadowOf(mActivity.getApplication()).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++)
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        if (mActivity.isFinishing())
            System.out.println("FINISHING");
    }
}
