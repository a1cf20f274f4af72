/*
 * Tests of the local proxy. setUp starts an HTTP origin on a free loopback port, serving one
 * two-segment playlist, and clears the proxy. Tests then fill the cache through prepare or through
 * HTTP fetches at Constants.PROXY_LOCATION. They read the proxy's state back from the bridge as
 * JSON arrays or numbers.
 */
package com.alsalio.plugin.api;

import static com.alsalio.plugin.api.RequestManagerTest.bridge;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alsalio.plugin.Constants;
import com.alsalio.plugin.JSBridge;
import com.alsalio.plugin.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n";
    private static final byte[] SEGMENT = "segment bytes".getBytes(UTF_8);
    private static final String PROXY = "http://" + Constants.PROXY_LOCATION;

    private HttpServer origin;
    private String base;
    private JSBridge bridge;

    @Before
    public void setUp() throws IOException {
        // The stream's own server: the playlist, any seg*.ts, 404 otherwise
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending .m3u8 get the playlist and any path containing /seg gets the segment
            // bytes; all others get a 404 with length −1, meaning no body.
            byte[] body = path.endsWith(".m3u8") ? PLAYLIST.getBytes(UTF_8) : path.contains("/seg") ? SEGMENT : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = bridge(activity);
        // Each test starts with an empty cache and no ignored query names.
        bridge.set("proxy", "clear");
        bridge.set("ignoreQuerys", "");
    }

    @After
    public void tearDown() {
        origin.stop(0);
    }

    /**
     * prepare downloads in the background, so this polls buffer_current every 50 ms for about 5 s
     * at most. It returns the value reached, letting the caller's assertion report any shortfall.
     */
    private long prepared(String url, long bytes) throws InterruptedException {
        bridge.set("prepare", url);
        for (int i = 0; i < 100 && Long.parseLong(bridge.get("proxy", "buffer_current")) < bytes; i++)
            Thread.sleep(50);
        return Long.parseLong(bridge.get("proxy", "buffer_current"));
    }

    private JsonArray json(String method) {
        return JsonParser.parseString(bridge.get("proxy", method)).getAsJsonArray();
    }

    private static byte[] fetch(String url, int code) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(code, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream on error statuses, so those bodies are read
        // from the error stream.
        return (code == 200 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
    }

    private static String encode(String url) {
        return URLEncoder.encode(url, UTF_8);
    }

    @Test
    public void prepareCachesAndPlaylistPathServesRewrittenFromCache() throws Exception {
        assertTrue(bridge.has("proxy"));
        // The playlist plus two segments; cache, chunks and bandwidths then hold one entry per
        // download, three each.
        long size = PLAYLIST.length() + 2L * SEGMENT.length;
        assertEquals(size, prepared(base + "index.m3u8", size));
        assertEquals(3, json("cache").size());
        assertEquals(3, json("chunks").size());
        assertEquals(3, json("bandwidths").size());
        assertTrue(Long.parseLong(bridge.get("proxy", "average")) > 0);
        assertTrue(Long.parseLong(bridge.get("proxy", "buffer_max")) > size);

        // as PlayerManager.play asks for it: ".m3u8" stripped
        String playlist = new String(fetch(PROXY + "/tbplay.m3u8?url=" + encode(base + "index"), 200), UTF_8);
        // The served playlist has each segment line replaced by PROXY_URL_TS, holding the encoded
        // absolute segment URL.
        String segment = String.format(Constants.PROXY_URL_TS, encode(base + "seg0.ts"));
        assertEquals(PLAYLIST.replace("seg0.ts", segment)
                .replace("seg1.ts", String.format(Constants.PROXY_URL_TS, encode(base + "seg1.ts"))), playlist);
        assertArrayEquals(SEGMENT, fetch(segment, 200));
        // Still three chunks: the segment came from the cache rather than a new download.
        assertEquals(3, json("chunks").size());

        // removePrepare empties the cache and the buffer; clear also resets the chunks and the
        // average.
        bridge.set("removePrepare", base + "index.m3u8");
        assertEquals("0", bridge.get("proxy", "buffer_current"));
        assertEquals("[]", bridge.get("proxy", "cache"));
        bridge.set("proxy", "clear");
        assertEquals("[]", bridge.get("proxy", "chunks"));
        assertEquals("0", bridge.get("proxy", "average"));
    }

    @Test
    public void ignoreQuerysShareOneCacheEntry() throws Exception {
        // The cache key drops token but keeps q, so a fetch with another token value hits the same
        // entry and records no second chunk.
        bridge.set("ignoreQuerys", "token");
        assertEquals("token", bridge.get("proxy", "ignoreQuerys"));
        assertEquals(SEGMENT.length, prepared(base + "seg1.ts?token=a&q=1", SEGMENT.length));
        assertEquals(base + "seg1.ts?q=1", json("cache").get(0).getAsJsonObject().get("url").getAsString());
        assertArrayEquals(SEGMENT, fetch(PROXY + "/tbplay?url=" + encode(base + "seg1.ts?q=1&token=b"), 200));
        assertEquals(1, json("chunks").size());
    }

    @Test
    public void modeTwoRelaysAndFailuresGoToErrors() throws Exception {
        String host = base.substring("http://".length(), base.indexOf("/live/"));
        assertArrayEquals(SEGMENT, fetch(PROXY + "/live/seg0.ts?tbproxy=" + host, 200));
        assertEquals(base + "seg0.ts", json("chunks").get(0).getAsJsonObject().get("url").getAsString());

        // An origin 404 becomes a 502 from the proxy, and a torrent becomes a 501; both are listed
        // in errors in the order they happened.
        fetch(PROXY + "/tbplay?url=" + encode(base + "missing.ts"), 502);
        assertTrue(new String(fetch(PROXY + "/tbtorrent?url=" + encode(base + "a.torrent"), 501), UTF_8)
                .contains("no torrent engine"));
        JsonArray errors = json("errors");
        assertEquals(base + "missing.ts", errors.get(0).getAsJsonObject().get("url").getAsString());
        assertEquals("no torrent engine", errors.get(1).getAsJsonObject().get("reason").getAsString());
    }
}
