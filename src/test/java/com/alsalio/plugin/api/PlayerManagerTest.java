/*
 * Robolectric tests of the player manager. setUp fakes the media stack, keeps the newest
 * MediaPlayer and registers fn as the page's event callback. Player events then reach the WebView
 * as scripts fn(decoder, state, ...) logged under the ExWebView tag; lastScript reads the newest
 * and call builds the expected text. Timing follows the fake: 10 ms to prepare and 1000 ms to
 * play, advanced by idle on the main looper.
 */
package com.alsalio.plugin.api;

import static com.alsalio.plugin.api.RequestManagerTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alsalio.plugin.ExWebView;
import com.alsalio.plugin.JSBridge;
import com.alsalio.plugin.JSUtils;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    private MainActivity activity;
    private ExWebView webView;
    private JSBridge bridge;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        // The device's media stack: any source plays for 1 s after 10 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        // Runs for each MediaPlayer made, so the field holds the newest one, which layout needs to
        // reach the listener the app set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        bridge = bridge(activity);
        bridge.set("event", "fn");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String call(Object... args) {
        // Formats the arguments as the app does: strings quoted, numbers bare, separated by a
        // comma and a space.
        return "JS: fn(" + JSUtils.toJSLine(args) + ");";
    }

    private String lastScript() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TBPlayer/ExWebView");
        return logs.get(logs.size() - 1).msg;
    }

    private String play(String url) {
        bridge.set("play", url);
        return lastScript();
    }

    @Test
    public void playback() {
        // proxy=0 plays the URL directly and is dropped from the reported source; the default
        // decoder is hardware.
        assertEquals(call("hardware", "opening", "http://localhost:81/a.mp4"), play("http://localhost:81/a.mp4?proxy=0"));
        // 20 ms covers the 10 ms prepare, so the playing event has been sent.
        idle(20);
        assertEquals(call("hardware", "playing"), lastScript());
        assertEquals("1", bridge.get("playing"));
        assertEquals("1000", bridge.get("duration"));
        bridge.set("pause");
        assertEquals(call("hardware", "paused"), lastScript());
        assertEquals("0", bridge.get("playing"));
        // Seeking to 500 and then playing for 100 ms gives 600, since the fake's position follows
        // the looper clock.
        bridge.set("position", "500");
        bridge.set("play");
        idle(100);
        assertEquals("600", bridge.get("currentPosition"));
        bridge.set("stop");
        assertEquals(call("hardware", "stopped"), lastScript());
        assertEquals("0", bridge.get("playing"));
        // The same player opens again after it was released, and reports the stream's end.
        play("http://localhost:81/a.mp4?proxy=0");
        // 10 ms to prepare plus the 1000 ms every source lasts, so 1100 ms reaches the end event.
        idle(1100);
        assertEquals(call("hardware", "end"), lastScript());
    }

    @Test
    public void routes() throws Exception {
        String proxy = "http://127.0.0.1:8081/";
        // An .m3u8 goes through the proxy's tbplay.m3u8, with the original URL, extension dropped,
        // encoded in url. With proxy=2 the proxy keeps the path and names the origin in tbproxy.
        assertEquals(call("hardware", "opening", proxy + "tbplay.m3u8?url=" + URLEncoder.encode("http://localhost:81/live?id=1", "UTF-8")),
                play("http://localhost:81/live.m3u8?id=1"));
        assertEquals(call("hardware", "opening", proxy + "live.m3u8?id=1&tbproxy=localhost:81"),
                play("http://localhost:81/live.m3u8?proxy=2&id=1"));
        // Torrents go to tbtorrent and file URLs play directly, both on the software decoder.
        // type=audio also picks software, keeping that parameter while proxy=0 is dropped.
        assertEquals(call("software", "opening", proxy + "tbtorrent?url=" + URLEncoder.encode("http://localhost:81/a.torrent", "UTF-8")),
                play("http://localhost:81/a.torrent"));
        assertEquals(call("software", "opening", "file:///sdcard/a.mp4"), play("file:///sdcard/a.mp4"));
        assertEquals(call("software", "opening", "http://localhost:81/a.mp3?type=audio"), play("http://localhost:81/a.mp3?proxy=0&type=audio"));
        // An unparsable URL plays nothing, and the page hears why.
        assertTrue(play("http://local host/a.mp4").startsWith("JS: fn(\"software\", \"error\", \"java.net.URISyntaxException"));
    }

    @Test
    public void decoders() {
        assertEquals("[\"hardware\",\"software\"]", bridge.get("decoders"));
        // The decoder setting applies to the next play; software reports playing after exactly the
        // 10 ms prepare.
        bridge.set("settings:decoder", "software");
        assertEquals(call("software", "opening", "http://localhost:81/a.mp4"), play("http://localhost:81/a.mp4?proxy=0"));
        idle(10);
        assertEquals(call("software", "playing"), lastScript());
        assertEquals("1", bridge.get("playing"));
    }

    @Test
    public void layout() {
        // At page scale 2, the CSS box 10, 20, 500 by 500 becomes 20, 40, 1000 by 1000 for the
        // video, while player size reads back in CSS units.
        shadowOf(webView).getWebViewClient().onScaleChanged(webView, 1, 2);
        bridge.set("player", "size", "{\"left\":10,\"top\":20,\"width\":500,\"height\":500}");
        assertEquals("{\"left\":10,\"top\":20,\"width\":500,\"height\":500}", bridge.get("player", "size"));
        assertEquals("{\"left\":10,\"top\":20,\"width\":500,\"height\":500}", bridge.get("player", "size"));
        assertEquals("{\"left\":20,\"top\":40,\"width\":1000,\"height\":1000}", bridge.get("video"));

        play("http://localhost:81/a.mp4?proxy=0");
        // Robolectric's MediaPlayer reports no video size: call its listener as a device's would.
        MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(mediaPlayer, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(mediaPlayer, 1024, 768);
        assertEquals(call("hardware", "video_size", 1024, 768), lastScript());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.<SurfaceView>findViewById(R.id.surface).getLayoutParams();
        // Aspect 1 fits 1024 by 768 to the 1000 width: 1000 × 768 / 1024 = 750 high, centred at 40
        // + (1000 − 750) / 2 = 165. lp was fetched once, so the app updates that same LayoutParams
        // object.
        bridge.set("aspect", "1");
        assertEquals("20 165 1000 750", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
        // Aspect 2 gives 1000 by 562, centred at 40 + (1000 − 562) / 2 = 259.
        bridge.set("aspect", "2");
        assertEquals("20 259 1000 562", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);

        // Fullscreen sets or clears FLAG_FULLSCREEN on the activity window and reads back 1 or 0.
        bridge.set("fullscreen", "1");
        assertEquals("1", bridge.get("fullscreen"));
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bridge.set("fullscreen", "0");
        assertEquals("0", bridge.get("fullscreen"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // auto maps to the sensor orientation.
        bridge.set("orientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.set("orientation", "auto");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void audio() {
        // Volume reads back as a float string. Mute 1 mutes STREAM_MUSIC in the audio service, and
        // mute still reads 1 after volume is set to 0.
        bridge.set("player", "volume", "60");
        assertEquals("60.0", bridge.get("player", "volume"));
        bridge.set("player", "mute", "1");
        assertTrue(activity.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        bridge.set("player", "volume", "0");
        assertEquals("1", bridge.get("player", "mute"));
    }

    @Test
    public void playExternal() {
        bridge.set("player", "playExternal", "http://localhost:81/a.mp4");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:81/a.mp4", intent.getDataString());
        assertEquals("video/*", intent.getType());
    }
}
