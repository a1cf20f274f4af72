/*
 * WebView subclass that carries messages from Java into page JavaScript by loading "javascript:"
 * URLs, so JSEvent objects, custom events and plain function calls all end in loadJS. It also
 * turns printable key presses into synthetic keydown events dispatched on document.body, loads
 * pages from the app's assets, switches between a transparent and a white background, and delays
 * postInvalidate through its own Handler.
 */
package com.alsalio.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExWebView extends WebView implements JSCallback {
    public static final String FILE_ANDROID_ASSET = "file:///android_asset/";
    private static final String TAG = "TBPlayer/ExWebView";
    /**
     * Reflects only the instance enableTransparent; calling the static overload on this view does
     * not update it.
     */
    private boolean mTransparent = false;
    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    Handler mHandler = new Handler();
    private static final long DEFAULT_POST_INVALIDATE = 300;
    private Runnable triggerInvalidate = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public ExWebView(Context context) {
        super(context);
    }

    public ExWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void enableTransparent(boolean enable) {
        mTransparent = enable;
        enableTransparent(this, enable);
    }

    public boolean isTransparent() {
        return mTransparent;
    }

    /**
     * Background becomes transparent or white; the layer type follows the view's current
     * hardware-acceleration state and is only set from API level GINGERBREAD_MR1 up.
     */
    public static void enableTransparent(WebView view, boolean enable) {
        Log.d(TAG, "Enable transparent " + enable);
        view.setBackgroundColor(enable ? Color.TRANSPARENT : Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            view.setLayerType(view.isHardwareAccelerated() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void loadAssets(WebView view, String page) {
        view.loadUrl(FILE_ANDROID_ASSET + page);
    }

    public void loadAssets(String page) {
        loadUrl(FILE_ANDROID_ASSET + page);
    }

    /**
     * Returns false when the page is not in the assets or listing them throws. Otherwise the page
     * load has been issued.
     */
    public boolean tryLoadAssets(Context context, String page) {
        try {
            // Only names at the top of the assets folder are listed, so a page in a subfolder such
            // as "html/a.html" returns false even when it exists.
            List<String> fList = Arrays.asList(context.getResources().getAssets().list(""));
            if (!fList.contains(page))
                return false;
            loadAssets(page);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadJS(String js) {
        Log.d(TAG, "JS: " + js);
        // Wrapping the script in a function keeps each snippet's "var e" local: "x=1" becomes
        // "javascript: (function() {x=1})();".
        String src = String.format("javascript: (function() {%s})();", js);
        loadUrl(src);
    }

    public void loadJSEvent(JSEvent e) {
        loadJS(e.toJS());
    }

    @Override
    public void jsCustomEvent(String func, Object... args) {
        // The name goes through JSUtils.toJS and each argument becomes an element of detail, so
        // jsCustomEvent("update", 5, "a") dispatches a CustomEvent named "update" whose detail is
        // [5, "a"].
        String js = String.format("var e = new CustomEvent(%s, { 'detail': [ %s ] }); " +
                "document.body.dispatchEvent(e);", JSUtils.toJS(func), JSUtils.toJSLine(args));
        loadJS(js);
    }

    @Override
    public void jsFunction(String func, Object... args) {
        // The function name is inserted as written and arguments go through JSUtils.toJSLine, so
        // jsFunction("f", 1, null, true) runs f(1, true).
        String js = String.format("%s(%s);", func, JSUtils.toJSLine(args));
        loadJS(js);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int kc = event.getKeyCode();
        if ((kc >= KeyEvent.KEYCODE_A && kc <= KeyEvent.KEYCODE_Z) ||
                (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) ||
                (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN) ||
                kc == KeyEvent.KEYCODE_DEL || kc == KeyEvent.KEYCODE_MINUS || kc == KeyEvent.KEYCODE_EQUALS ||
                kc == KeyEvent.KEYCODE_LEFT_BRACKET || kc == KeyEvent.KEYCODE_RIGHT_BRACKET ||
                kc == KeyEvent.KEYCODE_BACKSLASH || kc == KeyEvent.KEYCODE_SLASH ||
                kc == KeyEvent.KEYCODE_SEMICOLON || kc == KeyEvent.KEYCODE_APOSTROPHE ||
                kc == KeyEvent.KEYCODE_COMMA || kc == KeyEvent.KEYCODE_PERIOD || kc == KeyEvent.KEYCODE_GRAVE) {
            // Only key-down builds an event, but the return below consumes key-up as well, so
            // WebView never sees either.
            if (action == KeyEvent.ACTION_DOWN) {
                JSEvent e = JSEvent.createKeyboardEvent("keydown");
                // Delete is sent as Constants.KEYCODE_BACKSPACE with code "Backspace", overriding
                // its JSKeyCodes entry.
                if (kc != KeyEvent.KEYCODE_DEL) {
                    e.addProperty("keyCode", JSKeyCodes.map.get(kc));
                    // When the key produces no Unicode character, its display label is sent as key
                    // instead.
                    if (event.getUnicodeChar() == 0)
                        e.addProperty("key", event.getDisplayLabel());
                    else
                        e.addProperty("key", (char) event.getUnicodeChar());
                } else {
                    e.addProperty("keyCode", Constants.KEYCODE_BACKSPACE);
                    e.addProperty("code", "Backspace");
                }
                loadJSEvent(e);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void jsKeyboardEvent(String type, int keycode) {
        JSEvent e = JSEvent.createKeyboardEvent(type).addProperty("keyCode", keycode);
        loadJSEvent(e);
    }

    public void jsKeyboardDownEvent(int keycode) {
        jsKeyboardEvent("keydown", keycode);
    }

    @Override
    public void postInvalidate() {
        // Each call schedules another run of triggerInvalidate 300 ms later; earlier pending runs
        // are not removed.
        postInvalidate(DEFAULT_POST_INVALIDATE);
    }

    public void postInvalidate(long time) {
        mHandler.postDelayed(triggerInvalidate, time);
    }

}
