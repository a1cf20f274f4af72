/*
 * Tests of the system manager through the bridge, checking with Robolectric shadows the intents,
 * toasts and WebView calls its methods cause. Fields give each test a fresh echo server and a
 * set-up activity. update also fakes the package manager's signatures and waits on the download's
 * events with awaitJS.
 */
package com.alsalio.plugin.api;

import static com.alsalio.plugin.api.RequestManagerTest.await;
import static com.alsalio.plugin.api.RequestManagerTest.awaitJS;
import static com.alsalio.plugin.api.RequestManagerTest.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.alsalio.plugin.BuildConfig;
import com.alsalio.plugin.Constants;
import com.alsalio.plugin.ExWebView;
import com.alsalio.plugin.JSBridge;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {
    private final HttpServer server = RequestManagerTest.startServer();
    private final String url = "http://127.0.0.1:" + server.getAddress().getPort();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final JSBridge bridge = bridge(activity);
    private final ShadowActivity shadow = shadowOf(activity);

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void systemCalls() {
        // Started intents queue in the shadow activity, so each getNextStartedActivity takes the
        // intent the previous call caused.
        bridge.set("alert", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        bridge.set("openUrl", url + "/page");
        assertEquals(Uri.parse(url + "/page"), shadow.getNextStartedActivity().getData());
        bridge.set("share", "shared text");
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("shared text", share.getStringExtra(Intent.EXTRA_TEXT));
        // Methods that take no value are called by set with the name alone.
        bridge.set("systemSettings");
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        bridge.set("clearCache");
        assertTrue(shadowOf((ExWebView) activity.findViewById(R.id.webview)).wasClearCacheCalled());
        bridge.set("canFinish", "0");
        assertEquals("0", bridge.get("canFinish"));
        bridge.set("canFinish", "1");
        assertEquals("1", bridge.get("canFinish"));
        // The manager, method form of set reaches finish, which marks the activity as finishing.
        bridge.set("system", "finish");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendStatus() {
        bridge.set("sendStatus", "player stalls");
        Intent mail = shadow.getNextStartedActivity();
        // The report goes as an email intent to the default address, its text starting with the
        // message and containing the app version.
        assertArrayEquals(new String[] { Constants.DEFAULT_EMAIL_REPORT }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("player stalls") && text.contains(BuildConfig.VERSION_NAME));
    }

    /**
     * Builds archive info as the package manager would report it for an APK, with one signature
     * given in hex.
     */
    private PackageInfo packageInfo(String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.signatures = new Signature[] { new Signature(signature) };
        return info;
    }

    @Test
    public void update() throws InterruptedException {
        // Robolectric reads no APK signatures, so the download stands for one signed with the app's key.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The installed app is given signature 0a, and an archive reporting the same signature is
        // accepted.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { new Signature("0a") };
        // This is the path where the app saves its download; archive info registered under another
        // path would not be found.
        String download = new File(new File(activity.getFilesDir(), Constants.DOWNLOAD_FOLDER_NAME), "plugin.apk").getPath();
        packages.setPackageArchiveInfo(download, packageInfo("0a"));
        bridge.set("update", url + "/plugin.apk");
        // Progress reaches 100, then complete. The install intent may start on a later loop turn,
        // hence the await.
        awaitJS("\"update\", { 'detail': [ \"progress\", 100 ] }");
        awaitJS("\"update\", { 'detail': [ \"complete\" ] }");
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/" + Constants.DOWNLOAD_FOLDER_NAME + "/plugin.apk"));

        // A differently signed archive gives an error event and no install intent.
        packages.setPackageArchiveInfo(download, packageInfo("0b"));
        bridge.set("update", url + "/plugin.apk");
        awaitJS("\"update\", { 'detail': [ \"error\" ] }");
        assertEquals(null, shadow.getNextStartedActivity());

        // The log is cleared so the earlier error line cannot satisfy the next wait; the 404
        // download must give its own error.
        ShadowLog.clear();
        bridge.set("update", url + "/missing");
        awaitJS("\"update\", { 'detail': [ \"error\" ] }");
    }
}
