package com.alsalio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExWebView wv = a.findViewById(R.id.webview);
        shadowOf(Looper.getMainLooper()).idle();
        JSBridge b = (JSBridge) shadowOf(wv).getJavascriptInterface(Constants.JS_OBJECT);
        System.out.println(b.managers() + " " + shadowOf(wv).getLastLoadedUrl());
    }
}
