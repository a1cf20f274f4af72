/*
 * Runs a loopback HTTP server, opened once in the static initializer with one daemon thread per
 * accepted connection. It answers playlist, segment and relayed requests from an in-memory cache
 * keyed by the URL minus the ignored query parameters, and fetches directly when the key is not
 * cached. Each fetch adds a timing chunk or an error entry, which the bandwidth and JSON getters
 * read. Prepare threads fill the cache ahead while the total stays within the byte capacity, and
 * removePrepare drops the keys its prepare stored. clearProxy empties the cache, chunks and errors
 * but leaves prepares in place.
 */
package com.alsalio.plugin;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's native stream proxy library, which can't be had here: a small Java
 * replacement (plain sockets, run on the JVM under Robolectric) listening on 127.0.0.1 at
 * Constants.PROXY_LOCATION. It keeps only the static members ProxyManager and PlayerManager use.
 * Only prepare() fills the cache; relayed requests are answered from it when their URL is cached.
 */
public class ProxyService {
    private static final String TAG = "TBPlayer/Proxy";
    private static final long CAPACITY = 64L << 20;
    private static final int PREPARED_SEGMENTS = 3;
    /** Media lines of a playlist: every non-empty line not starting with '#'. */
    private static final Pattern MEDIA_LINE = Pattern.compile("(?m)^[^#\\s].*$");
    private static final Gson GSON = new Gson();

    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private static final List<Chunk> chunks = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> errors = new CopyOnWriteArrayList<>();
    private static final Map<String, Prepare> prepares = new ConcurrentHashMap<>();
    private static volatile Set<String> ignoreQuerys = Set.of();

    public static boolean isLoaded = false;

    static {
        String[] location = Constants.PROXY_LOCATION.split(":");
        try {
            ServerSocket server = new ServerSocket(Integer.parseInt(location[1]), 50, InetAddress.getByName(location[0]));
            daemon(() -> {
                while (true)
                    try {
                        Socket socket = server.accept();
                        daemon(() -> serve(socket));
                    } catch (IOException e) {
                        Log.w(TAG, "accept failed", e);
                    }
            });
            isLoaded = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + Constants.PROXY_LOCATION, e);
        }
    }

    private static class Chunk {
        final String url;
        final long bytes, ms;

        Chunk(String url, long bytes, long ms) {
            this.url = url;
            this.bytes = bytes;
            this.ms = ms;
        }

        long bandwidth() {
            return bytes * 8000 / Math.max(ms, 1);
        }
    }

    /** Fetches a stream ahead into the cache: the URL and, for a playlist, its first segments. */
    private static class Prepare implements Runnable {
        final String url;
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        volatile Thread thread;

        Prepare(String url) {
            this.url = url;
        }

        void start() {
            if (thread == null) {
                // Set before it starts: run() stops as soon as thread is no longer itself.
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.start();
            }
        }

        void stop() {
            thread = null;
        }

        @Override
        public void run() {
            try {
                String text = new String(store(url), UTF_8);
                Matcher media = MEDIA_LINE.matcher(text);
                for (int i = 0; i < PREPARED_SEGMENTS && text.startsWith("#EXTM3U") && media.find()
                        && thread == Thread.currentThread(); i++)
                    store(resolve(url, media.group()));
            } catch (IOException e) {
                // fetch() has put it in errors
            }
        }

        byte[] store(String url) throws IOException {
            String key = key(url);
            byte[] body = cache.get(key);
            if (body == null) {
                body = fetch(url);
                if (getBufferCurrent() + body.length <= CAPACITY) {
                    cache.put(key, body);
                    keys.add(key);
                }
            }
            return body;
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            String[] target = reader.readLine().split(" ")[1].split("\\?", 2);
            while (!reader.readLine().isEmpty())
                ; // headers
            String path = target[0], query = target.length > 1 ? target[1] : "";
            Map<String, String> params = new HashMap<>();
            for (String param : query.split("&"))
                params.put(param.split("=")[0], URLDecoder.decode(param.substring(param.indexOf('=') + 1), UTF_8));
            String url = params.get("url");
            OutputStream out = socket.getOutputStream();
            try {
                if (path.equals("/tbtorrent")) {
                    errors.add(Map.of("url", url, "reason", "no torrent engine"));
                    respond(out, 501, "no torrent engine".getBytes(UTF_8));
                } else if (path.equals("/tbplay.m3u8")) {
                    // PlayerManager strips ".m3u8": put it back on a last path segment without extension
                    respond(out, 200, playlist(url.replaceFirst("^([^?#]*/[^/?#.]+)(?=[?#]|$)", "$1.m3u8")));
                } else if (path.equals("/tbplay")) {
                    respond(out, 200, load(url));
                } else if (params.containsKey("tbproxy")) {
                    String rest = Arrays.stream(query.split("&")).filter(p -> !p.startsWith("tbproxy="))
                            .collect(Collectors.joining("&"));
                    respond(out, 200, load("http://" + params.get("tbproxy") + path + (rest.isEmpty() ? "" : "?" + rest)));
                } else {
                    respond(out, 404, "not found".getBytes(UTF_8));
                }
            } catch (IOException e) {
                respond(out, 502, e.toString().getBytes(UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "request failed", e);
        }
    }

    private static void respond(OutputStream out, int code, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
    }

    /** The playlist with each media line turned into the proxy's segment URL; other bodies as they are. */
    private static byte[] playlist(String url) throws IOException {
        byte[] body = load(url);
        String text = new String(body, UTF_8);
        if (!text.startsWith("#EXTM3U"))
            return body;
        return MEDIA_LINE.matcher(text).replaceAll(media -> String.format(Constants.PROXY_URL_TS,
                URLEncoder.encode(resolve(url, media.group()), UTF_8))).getBytes(UTF_8);
    }

    private static String resolve(String base, String line) {
        return java.net.URI.create(base).resolve(line.trim()).toString();
    }

    /** The URL without the query parameters named in ignoreQuerys. */
    private static String key(String url) {
        String[] parts = url.split("\\?", 2);
        if (parts.length == 1)
            return url;
        String kept = Arrays.stream(parts[1].split("&")).filter(p -> !ignoreQuerys.contains(p.split("=")[0]))
                .collect(Collectors.joining("&"));
        return kept.isEmpty() ? parts[0] : parts[0] + "?" + kept;
    }

    private static byte[] load(String url) throws IOException {
        byte[] cached = cache.get(key(url));
        return cached != null ? cached : fetch(url);
    }

    /** Every fetch is recorded as a chunk, or in errors with its reason when it fails. */
    private static byte[] fetch(String url) throws IOException {
        long start = System.currentTimeMillis();
        try (InputStream in = new URL(url).openStream()) {
            byte[] body = in.readAllBytes();
            chunks.add(new Chunk(url, body.length, System.currentTimeMillis() - start));
            return body;
        } catch (IOException e) {
            errors.add(Map.of("url", url, "reason", e.toString()));
            throw e;
        }
    }

    /** Mean bandwidth over all chunks, in bits per second. */
    public static long getAverage() {
        long bytes = 0, ms = 0;
        for (Chunk chunk : chunks) {
            bytes += chunk.bytes;
            ms += chunk.ms;
        }
        return bytes * 8000 / Math.max(ms, 1);
    }

    /** JSON list of each chunk's bandwidth, in bits per second. */
    public static String getBandwidthsJSON() {
        return GSON.toJson(chunks.stream().map(Chunk::bandwidth).collect(Collectors.toList()));
    }

    public static String getErrorsJSON() {
        return GSON.toJson(errors);
    }

    public static String getChunksJSON() {
        return GSON.toJson(chunks);
    }

    public static long getBufferMax() {
        return CAPACITY;
    }

    public static long getBufferCurrent() {
        return cache.values().stream().mapToLong(body -> body.length).sum();
    }

    public static long getCurrentBandwidth() {
        return chunks.isEmpty() ? 0 : chunks.get(chunks.size() - 1).bandwidth();
    }

    public static String getVersionName() {
        return "1.0-jvm";
    }

    public static int getVersionCode() {
        return 1;
    }

    public static String getCacheJSON() {
        return GSON.toJson(cache.entrySet().stream().map(e -> Map.of("url", e.getKey(), "size", e.getValue().length))
                .collect(Collectors.toList()));
    }

    /** Comma-separated names of the query parameters left out of the cache key. */
    public static String getIgnoreQuerys() {
        return String.join(",", ignoreQuerys);
    }

    public static void clearProxy() {
        cache.clear();
        chunks.clear();
        errors.clear();
    }

    public static void startPrepares() {
        prepares.values().forEach(Prepare::start);
    }

    public static void prepareProxy(String url) {
        prepares.computeIfAbsent(url, Prepare::new).start();
    }

    public static void stopPrepares() {
        prepares.values().forEach(Prepare::stop);
    }

    public static void stopPrepare(String url) {
        Prepare prepare = prepares.get(url);
        if (prepare != null)
            prepare.stop();
    }

    public static void removePrepare(String url) {
        Prepare prepare = prepares.remove(url);
        if (prepare != null) {
            prepare.stop();
            prepare.keys.forEach(cache::remove);
        }
    }

    /** Takes comma-separated names of query parameters to leave out of the cache key. */
    public static void setIgnoreQuerys(String names) {
        ignoreQuerys = Arrays.stream(names.split(",")).map(String::trim).filter(n -> !n.isEmpty())
                .collect(Collectors.toSet());
    }
}
