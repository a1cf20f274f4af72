/*
 * Tests of the request manager, plus static helpers the other manager tests import. startServer
 * gives a loopback echo server, bridge gives an activity's JSBridge, and await and awaitJS wait
 * for results that background threads post to the main looper. Each test instance starts its own
 * server from a field initializer and stops it afterwards.
 */
package com.alsalio.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alsalio.plugin.Constants;
import com.alsalio.plugin.ExWebView;
import com.alsalio.plugin.JSBridge;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.R;
import com.alsalio.plugin.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HttpServer server = startServer();
    private final String url = "http://127.0.0.1:" + server.getAddress().getPort();

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Answers "/missing" with 404, any other path with the path and the request's User-Agent. */
    static HttpServer startServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Echoing User-Agent lets tests check the header the app sends; a 404 still
                // carries this body.
                byte[] body = (path + " " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes();
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is the object the WebView registered under Constants.JS_OBJECT, which page script would
     * call.
     */
    static JSBridge bridge(MainActivity activity) {
        return (JSBridge) shadowOf((ExWebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface(Constants.JS_OBJECT);
    }

    /** Idles the main looper until done holds, for work that background threads post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s in all; the last assertion fails the test on a
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void awaitJS(String script) throws InterruptedException {
        // Any entry since the log was last cleared counts, so a script logged earlier satisfies
        // the wait at once.
        await(() -> ShadowLog.getLogsForTag("TBPlayer/ExWebView").stream()
                .anyMatch(log -> log.msg.contains(script)));
    }

    @Test
    public void content() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSBridge bridge = bridge(activity);
        // For an http URL, get returns the body directly: the path and the app's user agent.
        assertEquals("/a " + Utils.getUserAgent(), bridge.get("content", url + "/a"));

        File file = new File(Environment.getExternalStorageDirectory(), "list.m3u");
        Files.writeString(file.toPath(), "local body");
        assertEquals("local body", bridge.get("content", Uri.fromFile(file).toString()));
        File own = new File(activity.getFilesDir(), "own.txt");
        Files.writeString(own.toPath(), "app data");
        assertEquals("", bridge.get("content", Uri.fromFile(own).toString()));
        assertEquals("", bridge.get("content", "FILE://" + own.getAbsolutePath()));

        int closedPort;
        // Binds a free loopback port and closes it, so most likely nothing listens there and
        // content gives an empty string.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", bridge.get("content", "http://127.0.0.1:" + closedPort + "/"));
    }

    @Test
    public void asyncRequests() throws InterruptedException, IOException {
        JSBridge bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge.set("event", "fn");
        // async returns the request's id at once, and the body arrives later as fn("response:5",
        // body). The request:ID form of set starts the same kind of request.
        assertEquals("5", bridge.get("request", "async",
                Utils.toJSON(new RequestManager.AsyncRequestJson("5", url + "/five", "fn"))));
        bridge.set("request:7", url + "/seven");
        awaitJS("fn(\"response:5\", \"/five " + Utils.getUserAgent() + "\");");
        awaitJS("fn(\"response:7\", \"/seven " + Utils.getUserAgent() + "\");");

        File own = folder.newFile();
        Files.writeString(own.toPath(), "app data");
        // A file outside external storage still gets a response event, with an empty body.
        bridge.set("request:8", Uri.fromFile(own).toString());
        awaitJS("fn(\"response:8\", \"\");");
    }
}
