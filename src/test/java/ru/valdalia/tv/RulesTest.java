package ru.valdalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceServer;
import standin.Player;

/** The rules the jobs rest on: response and manifest checks, origins, retries, cache, offline TTL, telemetry, texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void refused(Callable<?> call) {
        try {
            call.call();
        } catch (Exception expected) {
            return;
        }
        fail("accepted");
    }

    private static JSONObject json(String value) throws Exception {
        return new JSONObject(value);
    }

    /** Forwards to the device server stand-in with its own origin, unless a scripted answer for the path is queued. */
    private static final class Proxy implements AutoCloseable {
        final HttpServer http;
        final String base;
        final Map<String, Queue<String[]>> script = new HashMap<>();
        final List<String> conditions = Collections.synchronizedList(new ArrayList<>());

        Proxy(DeviceServer server) throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/device";
            String origin = server.base.replace("/api/v1/device", ""), own = base.replace("/api/v1/device", "");
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (path.endsWith("/menu")) conditions.add(String.valueOf(exchange.getRequestHeaders().getFirst("If-None-Match")));
                String[] answer;
                synchronized (script) { answer = script.getOrDefault(path, new ArrayDeque<>()).poll(); }
                int status;
                byte[] output;
                if (answer != null) {
                    status = Integer.parseInt(answer[0]);
                    output = answer[1].getBytes(StandardCharsets.UTF_8);
                    if (answer.length > 2) exchange.getResponseHeaders().set("Retry-After", answer[2]);
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
                    for (String header : new String[]{"Authorization", "If-None-Match", "Content-Type"}) {
                        String value = exchange.getRequestHeaders().getFirst(header);
                        if (value != null) connection.setRequestProperty(header, value);
                    }
                    if (body.length > 0) { connection.setDoOutput(true); connection.getOutputStream().write(body); }
                    status = connection.getResponseCode();
                    try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                        output = input == null ? new byte[0] : input.readAllBytes();
                    }
                    if (path.endsWith("/renderer")) output = new String(output, StandardCharsets.UTF_8).replace(origin.replace("/", "\\/"), own).getBytes(StandardCharsets.UTF_8);
                    if (connection.getHeaderField("ETag") != null) exchange.getResponseHeaders().set("ETag", connection.getHeaderField("ETag"));
                }
                exchange.sendResponseHeaders(status, output.length == 0 ? -1 : output.length);
                if (output.length > 0) try (OutputStream stream = exchange.getResponseBody()) { stream.write(output); }
                exchange.close();
            });
            http.start();
        }

        void queue(String path, String... answer) {
            synchronized (script) { script.computeIfAbsent("/api/v1/device" + path, key -> new ArrayDeque<>()).add(answer); }
        }

        @Override public void close() { http.stop(0); }
    }

    private static String screen(ActivityController<MainActivity> player, String text, long millis) throws Exception {
        String shown = "";
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !shown.contains(text); ) {
            Player.run(100);
            shown = Player.screen(player.get());
        }
        return shown;
    }

    @Test public void pairingRefusesMalformedAnswersAndConflictsAndLimitsAreHandled() throws Exception {
        ReflectionHelpers.setStaticField(Telemetry.class, "singleton", null);
        try (DeviceServer server = new DeviceServer(0); Proxy proxy = new Proxy(server)) {
            String good = "{\"api_version\":1,\"token_type\":\"Bearer\",\"access_token\":\"t\",\"device_id\":7,\"venue\":{},"
                    + "\"policy\":{\"poll_interval_seconds\":15,\"offline_ttl_seconds\":86400}}";
            for (String bad : new String[]{good.replace("\"api_version\":1", "\"api_version\":2"), good.replace("Bearer", "Mac"),
                    good.replace("\"device_id\":7", "\"device_id\":0"), good.replace("86400", "3600"), good.replace("\"venue\":{},", "")})
                proxy.queue("/pair", "201", bad);
            proxy.queue("/publication-applied", "409", "");
            ActivityController<MainActivity> player = Player.launch(proxy.base);
            try {
                screen(player, "Show your menu", 2000);
                for (char digit : server.code().toCharArray()) Player.key(player.get(), KeyEvent.KEYCODE_0 + digit - '0');
                for (int attempt = 0; attempt < 5; attempt++) {
                    Player.key(player.get(), KeyEvent.KEYCODE_DPAD_CENTER);
                    Player.run(500);
                    assertTrue(screen(player, "No connection", 2000).contains("Check the network and try the same code again."));
                }
                Player.key(player.get(), KeyEvent.KEYCODE_DPAD_CENTER);
                String shown = screen(player, "Draft list", 10000);
                assertTrue(shown, shown.contains("Draft list"));
                // The refused acknowledgement drops the ETag: the menu is asked for again without it and acknowledged.
                for (long end = System.currentTimeMillis() + 5000; server.applied.isEmpty() && System.currentTimeMillis() < end; ) Player.run(100);
                assertEquals(1, server.applied.size());
                assertEquals("null", proxy.conditions.get(1));
                proxy.queue("/menu", "429", "", "7");
                DeviceController controller = ReflectionHelpers.getField(player.get(), "controller");
                controller.checkNow();
                Player.run(1000);
                assertEquals("Wait 7 seconds.", controller.diagnostics.snapshot().getString("result"));
                assertTrue(Player.screen(player.get()).contains("Draft list"));
                int requests = proxy.conditions.size();
                controller.checkNow();
                Player.run(1000);
                assertTrue(controller.diagnostics.snapshot().getString("result").matches("Wait [67] seconds."));
                assertEquals(requests, proxy.conditions.size());
            } finally {
                player.pause().stop().destroy();
            }
        }
    }

    @Test public void menuResponsesNeedTheVersionPolicyAndStateShape() throws Exception {
        String active = "{\"api_version\":1,\"renderer_protocol\":1,\"policy\":{\"poll_interval_seconds\":15,\"offline_ttl_seconds\":86400},"
                + "\"media\":[],\"state\":\"active\",\"menu\":{\"venue\":{},\"taps\":[],\"publication\":null}}";
        String paused = active.replace("\"active\"", "\"paused\"").replaceAll("\"menu\":.*}$", "\"menu\":null}");
        DeviceController.validate(json(active));
        DeviceController.validate(json(paused));
        for (String bad : new String[]{active.replace("\"api_version\":1", "\"api_version\":2"), active.replace("\"renderer_protocol\":1", "\"renderer_protocol\":2"),
                active.replace(":15", ":30"), active.replace("\"media\":[],", ""), active.replace(",\"publication\":null", ""),
                active.replace("\"active\"", "\"paused\""), active.replace("\"active\"", "\"archived\"")})
            refused(() -> { DeviceController.validate(json(bad)); return null; });
    }

    private static JSONObject manifest(String... paths) throws Exception {
        JSONArray files = new JSONArray();
        StringBuilder canonical = new StringBuilder("[");
        for (String path : paths) {
            String hash = FilesStore.hash(path.getBytes(StandardCharsets.UTF_8));
            files.put(new JSONObject().put("path", path).put("sha256", hash).put("bytes", path.length()));
            canonical.append(canonical.length() > 1 ? "," : "").append("{\"path\":\"").append(path).append("\",\"sha256\":\"").append(hash)
                    .append("\",\"bytes\":").append(path.length()).append('}');
        }
        return new JSONObject().put("renderer_protocol", 1).put("entry", "index.html").put("files", files)
                .put("release", FilesStore.hash(canonical.append(']').toString().getBytes(StandardCharsets.UTF_8)))
                .put("base_url", "http://127.0.0.1:1/api/v1/device/renderer/");
    }

    @Test public void rendererManifestsAreBoundToTheirReleaseAndOrigin() throws Exception {
        BundleCache.validateManifest(manifest("index.html", "js/renderer.js"));
        JSONObject tampered = manifest("index.html");
        tampered.getJSONArray("files").getJSONObject(0).put("bytes", 11);
        JSONObject large = manifest("index.html");
        large.getJSONArray("files").getJSONObject(0).put("bytes", 33L * 1024 * 1024);
        for (JSONObject bad : new JSONObject[]{tampered, large, manifest("main.html"), manifest("index.html", "index.html"),
                manifest("index.html", "../escape.js"), manifest("index.html").put("entry", "main.html"),
                manifest("index.html").put("renderer_protocol", 2), manifest()})
            refused(() -> { BundleCache.validateManifest(bad); return null; });
        BundleCache cache = new BundleCache(context);
        DeviceApi api = new DeviceApi("http://127.0.0.1:1/api/v1/device");
        JSONObject menu = json("{\"media\":[],\"policy\":{\"offline_ttl_seconds\":86400}}");
        for (String base : new String[]{"https://cdn.example/renderer/", "http://127.0.0.1:1/api/v1/device/renderer"}) {
            try {
                cache.prepare(api, menu, null, manifest("index.html").put("base_url", base), 7);
                fail(base);
            } catch (java.io.IOException expected) {
                assertEquals(base.startsWith("https") ? "media_origin_not_allowed" : "invalid_base_url", expected.getMessage());
            }
        }
    }

    @Test public void onlySafeOriginsAreReached() throws Exception {
        DeviceApi.safe(new URI("https://signage.example/api/v1/device"));
        DeviceApi.safe(new URI("http://10.0.2.2:8765/api"));
        for (String bad : new String[]{"http://signage.example/api", "https://user@signage.example/api", "ftp://signage.example/", "https:///api"})
            refused(() -> { DeviceApi.safe(new URI(bad)); return null; });
        refused(() -> { DeviceApi.configureTestEndpoint(context, "http://203.0.113.5:8765/api"); return null; });
        DeviceApi.configureTestEndpoint(context, "http://192.168.1.20:8765/api/v1/device");
        DeviceApi.safe(new URI("http://192.168.1.20:8765/other"));
        refused(() -> { DeviceApi.safe(new URI("http://192.168.1.21:8765/api")); return null; });
        assertEquals(DeviceApi.PRODUCTION_BASE, DeviceApi.migratedEndpoint("https://tv.staging.example/api/v1/device/"));
        assertEquals("https://other.example/api", DeviceApi.migratedEndpoint("https://other.example/api"));
    }

    @Test public void retryAfterTakesSecondsOrADate() {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(5000, DeviceApi.retryMillis(" 5 ", now));
        assertEquals(1000, DeviceApi.retryMillis("0", now));
        long delay = DeviceApi.retryMillis(format.format(new Date(now + 60_000)), now);
        assertTrue(delay > 58_000 && delay <= 60_000);
        assertEquals(1000, DeviceApi.retryMillis(format.format(new Date(now - 60_000)), now));
        assertEquals(15000, DeviceApi.retryMillis("soon", now));
        assertEquals(15000, DeviceApi.retryMillis("99999999999999999", now));
    }

    private static JSONObject record(String release, String blob) throws Exception {
        return new JSONObject().put("device", 7).put("manifest", new JSONObject().put("release", release)).put("media", new JSONObject().put("a.svg", blob));
    }

    @Test public void cacheKeepsCurrentAndPreviousBundlesOnly() throws Exception {
        BundleCache cache = new BundleCache(context);
        String first = FilesStore.hash(new byte[]{1}), second = FilesStore.hash(new byte[]{2}), stale = FilesStore.hash(new byte[]{3});
        cache.commit(record(first, first));
        for (String hash : new String[]{first, second, stale}) {
            new File(cache.root, "releases/" + hash).mkdirs();
            FilesStore.write(cache.mediaFile(hash), new byte[]{1});
        }
        cache.commit(record(second, second));
        cache.commit(record(second, second));
        assertEquals(first, FilesStore.json(new File(cache.root, "previous.json")).getJSONObject("manifest").getString("release"));
        for (String hash : new String[]{first, second}) assertTrue(new File(cache.root, "releases/" + hash).exists() && cache.mediaFile(hash).exists());
        assertFalse(new File(cache.root, "releases/" + stale).exists() || cache.mediaFile(stale).exists());
        assertNull(cache.load(8));
        FilesStore.write(new File(cache.root, "previous.json"), "{".getBytes(StandardCharsets.UTF_8));
        cache.collect();
        assertFalse(new File(cache.root, "releases/" + first).exists());
        FilesStore.write(new File(cache.root, "current.json"), "{".getBytes(StandardCharsets.UTF_8));
        refused(() -> { cache.collect(); return null; });
        refused(() -> cache.mediaFile("../" + first.substring(3)));
    }

    @Test public void offlineTtlCountsTheLongerClockWithinABootAndWallTimeAfterOne() {
        long day = 86_400_000L, wall = 1_700_000_000_000L;
        assertTrue(OfflineClock.valid(wall, 1000, 3, day, wall + day - 1, 1000 + 60_000, 3));
        assertFalse(OfflineClock.valid(wall, 1000, 3, day, wall + 60_000, 1000 + day, 3));
        assertTrue(OfflineClock.valid(wall, 50_000_000, 3, day, wall + day - 1, 10, 4));
        assertFalse(OfflineClock.valid(wall, 10, 3, day, wall + day, 10, 4));
        assertFalse(OfflineClock.valid(wall, 1000, 3, day, wall - 1, 2000, 3));
        assertFalse(OfflineClock.valid(wall, 1000, 3, day, wall + 1, 500, 3));
        assertFalse(OfflineClock.valid(wall, 1000, 4, day, wall + 1, 2000, 3));
        PlaybackClock clock = new PlaybackClock(new File(context.getFilesDir(), "clock"));
        assertEquals(wall, clock.now(wall, 1000, 3));
        assertEquals(wall + 60_000, clock.now(wall, 61_000, 3));
        assertEquals(wall + 61_000, clock.now(wall + 1000, 62_000, 3));
        assertEquals(-1, clock.now(wall + 1000, 10, 4));
    }

    @Test public void telemetryStoreCapsEventsAndBatchesAndAcknowledgesWhatWasSent() throws Exception {
        File file = new File(context.getCacheDir(), "telemetry.json");
        TelemetryStore store = new TelemetryStore(file, "token-a");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 300; i++) events.add(new JSONObject().put("n", i));
        store.append(events, 2);
        JSONObject body = store.reserve(new JSONObject(), "s", 1, 2, 3, 32, new JSONObject());
        assertEquals(32, body.getJSONArray("events").length());
        assertEquals(44, body.getJSONArray("events").getJSONObject(0).getInt("n"));
        assertEquals(46, body.getLong("dropped_events"));
        store.append(Collections.emptyList(), 1);
        store.acknowledge(body);
        JSONObject kept = new TelemetryStore(file, "token-a").copy();
        assertEquals(224, kept.getJSONArray("events").length());
        assertEquals(76, kept.getJSONArray("events").getJSONObject(0).getInt("n"));
        assertEquals(1, kept.getLong("dropped"));
        assertEquals(0, new TelemetryStore(file, "token-b").copy().getJSONArray("events").length());
        TelemetryStore large = new TelemetryStore(new File(context.getCacheDir(), "large.json"), "token-a");
        char[] padding = new char[20_000];
        java.util.Arrays.fill(padding, 'x');
        large.append(Collections.nCopies(5, new JSONObject().put("text", new String(padding))), 0);
        body = large.reserve(new JSONObject(), "s", 1, 2, 3, 32, new JSONObject());
        assertEquals(3, body.getJSONArray("events").length());
        assertTrue(body.toString().getBytes(StandardCharsets.UTF_8).length <= 64 * 1024);
        refused(() -> { TelemetryStore.rejectNul(new JSONObject().put("events", new JSONArray().put("a\u0000b"))); return null; });
    }

    @Test public void uiTextIsKeptByNameAndUnreadableTextBecomesThePreviousError() {
        String serialized = UiText.of(R.string.error_http, "503").serialize(context);
        assertEquals("The server answered with error 503.", UiText.restore(context, serialized).render(context));
        for (String unreadable : new String[]{"legacy", "{\"name\":\"no_such_text\",\"arguments\":[]}"})
            assertEquals("An earlier error was recorded.", UiText.restore(context, unreadable).render(context));
        assertNull(UiText.restore(context, ""));
    }
}
