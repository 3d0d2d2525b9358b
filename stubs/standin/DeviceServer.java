/*
 * Stand-in for the device API server, which does not exist on this machine. A JDK HttpServer on
 * 127.0.0.1 (port settable, 8765 by default as in MainActivity's demo server) issues six-digit
 * pairing codes, pairs displays with bearer tokens, and serves the menu with an ETag, the renderer
 * manifest with its release hash, the release files and the media; it takes publication
 * acknowledgements and records telemetry. publish, pause, resume, revoke, deny and allow change
 * what it answers while it runs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceServer implements AutoCloseable {
    static final String INDEX = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Menu</title></head>"
            + "<body><script src=\"renderer.js\"></script></body></html>";
    /** The renderer release: waits for every tap image, then writes the board and reports it applied. */
    static final String SCRIPT = "window.TapsRenderer = {protocol: 1, render: function (command) {\n"
            + "  var menu = command.menu;\n"
            + "  return Promise.all(menu.taps.map(function (tap) {\n"
            + "    return tap.image ? new Promise(function (resolve, reject) {\n"
            + "      var image = new Image(); image.onload = resolve; image.onerror = reject; image.src = tap.image;\n"
            + "    }) : null;\n"
            + "  })).then(function () {\n"
            + "    document.body.textContent = [menu.menu_board.name + ' \\u2014 ' + menu.venue.name].concat(menu.taps.map(function (tap) {\n"
            + "      return tap.number + '. ' + tap.name + '  ' + tap.price;\n"
            + "    })).join('\\n');\n"
            + "    return {protocol: 1, request_id: command.request_id, status: 'applied', publication: menu.publication};\n"
            + "  });\n"
            + "}};\n";
    private final int port;
    private HttpServer http;
    public final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> release = new LinkedHashMap<>(), media = new HashMap<>();
    private final Map<String, JSONObject> attempts = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    public final List<JSONObject> telemetry = new ArrayList<>(), applied = new ArrayList<>();
    private String code, state = "active";
    private int tries, publication, revision = 1;
    private long device, blockedUntil;
    private boolean denied;
    private JSONArray taps = new JSONArray();

    public DeviceServer(int port) throws Exception {
        release.put("index.html", INDEX.getBytes(StandardCharsets.UTF_8));
        release.put("renderer.js", SCRIPT.getBytes(StandardCharsets.UTF_8));
        start(port);
        this.port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + this.port + "/api/v1/device";
        newCode();
        publish("Pilsner=4.50", "Stout=5.20");
    }

    /** Listens again after close, with the same pairings and menu. */
    public void start() throws IOException {
        start(port);
    }

    private void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, new byte[0]);
            }
        });
        http.start();
    }

    public synchronized String code() {
        return code;
    }

    private void newCode() {
        code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        System.out.println("[server] pairing code " + code);
    }

    /** Publishes a new menu: each item is name=price; every tap gets an image under /media. */
    public synchronized void publish(String... items) throws Exception {
        taps = new JSONArray();
        for (String item : items) {
            String[] parts = item.split("=", 2);
            String image = "/media/" + parts[0].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".svg";
            media.put(image, ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\"><rect width=\"8\" height=\"8\" fill=\"#c90\"/><!-- "
                    + parts[0] + " --></svg>").getBytes(StandardCharsets.UTF_8));
            taps.put(new JSONObject().put("number", taps.length() + 1).put("name", parts[0])
                    .put("price", parts.length > 1 ? parts[1] : "").put("image", image));
        }
        publication++;
        revision++;
        state = "active";
    }

    public synchronized void pause() { state = "paused"; }
    public synchronized void resume() { state = "active"; revision++; }
    /** Revokes every token, so the next request of a paired display gets 401. */
    public synchronized void revoke() { tokens.clear(); }
    /** Answers 403 to paired displays until allow. */
    public synchronized void deny(boolean value) { denied = value; }

    private JSONObject policy() throws Exception {
        return new JSONObject().put("poll_interval_seconds", 15).put("offline_ttl_seconds", 86400);
    }

    private JSONObject manifest() throws Exception {
        JSONArray files = new JSONArray();
        StringBuilder canonical = new StringBuilder("[");
        for (Map.Entry<String, byte[]> file : release.entrySet()) {
            if (files.length() > 0) canonical.append(',');
            canonical.append("{\"path\":\"").append(file.getKey()).append("\",\"sha256\":\"").append(hash(file.getValue()))
                    .append("\",\"bytes\":").append(file.getValue().length).append('}');
            files.put(new JSONObject().put("path", file.getKey()).put("sha256", hash(file.getValue())).put("bytes", file.getValue().length));
        }
        String id = hash(canonical.append(']').toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("renderer_protocol", 1).put("entry", "index.html").put("release", id)
                .put("files", files).put("base_url", base + "/renderer/" + id + "/");
    }

    private JSONObject menu() throws Exception {
        JSONObject body = new JSONObject().put("api_version", 1).put("renderer_protocol", 1).put("policy", policy()).put("state", state);
        JSONArray sources = new JSONArray();
        for (int i = 0; i < taps.length(); i++) sources.put(taps.getJSONObject(i).getString("image"));
        if (state.equals("paused")) return body.put("media", new JSONArray()).put("menu", JSONObject.NULL);
        return body.put("media", sources).put("menu", new JSONObject().put("venue", new JSONObject().put("name", "Taproom"))
                .put("taps", taps).put("menu_board", new JSONObject().put("id", 1).put("name", "Draft list"))
                .put("publication", new JSONObject().put("id", publication).put("number", publication).put("assignment_revision", revision)));
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), prefix = "/api/v1/device";
        byte[] input = exchange.getRequestBody().readAllBytes();
        if (media.containsKey(path)) { send(exchange, 200, media.get(path)); return; }
        if (path.startsWith(prefix + "/renderer/")) {
            String[] parts = path.substring(prefix.length() + 10).split("/", 2);
            byte[] file = parts.length == 2 && parts[0].equals(manifest().getString("release")) ? release.get(parts[1]) : null;
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        if (path.equals(prefix + "/pair") && exchange.getRequestMethod().equals("POST")) {
            JSONObject request = new JSONObject(new String(input, StandardCharsets.UTF_8));
            String attempt = request.getString("attempt_token");
            if (attempts.containsKey(attempt)) { json(exchange, 201, attempts.get(attempt)); return; }
            if (System.currentTimeMillis() < blockedUntil) {
                exchange.getResponseHeaders().set("Retry-After", String.valueOf((blockedUntil - System.currentTimeMillis() + 999) / 1000));
                json(exchange, 429, new JSONObject().put("error", "too_many_attempts"));
                return;
            }
            if (!request.getString("code").equals(code)) {
                // The fifth wrong code in a row blocks pairing for 30 seconds.
                if (++tries >= 5) { tries = 0; blockedUntil = System.currentTimeMillis() + 30_000; }
                json(exchange, 400, new JSONObject().put("error", "invalid_code"));
                return;
            }
            tries = 0;
            String token = hex(32);
            tokens.add(token);
            JSONObject paired = new JSONObject().put("api_version", 1).put("token_type", "Bearer").put("access_token", token)
                    .put("device_id", ++device).put("venue", new JSONObject().put("name", "Taproom")).put("policy", policy());
            attempts.put(attempt, paired);
            newCode();
            json(exchange, 201, paired);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) { send(exchange, 401, new byte[0]); return; }
        if (denied) { send(exchange, 403, new byte[0]); return; }
        if (path.equals(prefix + "/menu")) {
            byte[] body = menu().toString().getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + hash(body).substring(0, 16) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) { send(exchange, 304, null); return; }
            send(exchange, 200, body);
        } else if (path.equals(prefix + "/renderer")) {
            json(exchange, 200, manifest());
        } else if (path.equals(prefix + "/publication-applied")) {
            JSONObject request = new JSONObject(new String(input, StandardCharsets.UTF_8));
            boolean current = request.getLong("publication_id") == publication && request.getLong("assignment_revision") == revision;
            if (current) applied.add(request);
            send(exchange, current ? 204 : 409, null);
        } else if (path.equals(prefix + "/telemetry")) {
            telemetry.add(new JSONObject(new String(input, StandardCharsets.UTF_8)));
            send(exchange, 204, null);
        } else send(exchange, 404, new byte[0]);
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A null body sends no content, as 204 and 304 require.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder output = new StringBuilder();
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    static String hash(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    @Override public void close() {
        http.stop(0);
    }
}
