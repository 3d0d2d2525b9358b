/*
 * Serves bundle and media files named in a routing table, both to WebView request interception
 * (webResource) and through a minimal HTTP/1.1 server on a free loopback port. mount rebuilds the
 * table from a playback object and returns URLs under base, whose nonce path segment begins every
 * route key. A daemon thread accepts connections and hands each one to a four-thread pool. That
 * pool, interception and mount all share routes. close stops both paths.
 */
package ru.valdalia.tv;

import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalOrigin implements AutoCloseable {
    private final ServerSocket server;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Map<String, File> routes = new ConcurrentHashMap<>();
    final String base;

    LocalOrigin() throws Exception {
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort() + "/" + Credentials.nonce() + "/";
        Thread t = new Thread(() -> {
            // After close, accept throws and isClosed ends the loop; other accept errors just
            // retry.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException expected) {
                }
            }
        }, "local-origin");
        t.setDaemon(true);
        t.start();
    }

    JSONObject mount(BundleCache cache, JSONObject playback) throws Exception {
        // Cleared first, so an earlier playback's routes stop resolving; a JSON error below leaves
        // the table partly filled.
        routes.clear();
        JSONObject manifest = playback.getJSONObject("manifest");
        File bundle = cache.release(manifest);
        JSONArray files = manifest.getJSONArray("files");
        // For a base ending in :41234/n/ the prefix is /n/, so manifest path css/a.css becomes
        // route /n/css/a.css; keys are percent-encoded, as requests send them.
        String prefix = new URI(base).getPath();
        for (int i = 0; i < files.length(); i++) {
            String rel = files.getJSONObject(i).getString("path");
            routes.put(new URI(null, null, prefix + rel, null).toASCIIString(), FilesStore.child(bundle, rel));
        }
        JSONObject resolved = new JSONObject();
        JSONObject requested = playback.getJSONObject("media");
        Iterator<String> names = requested.keys();
        while (names.hasNext()) {
            String key = names.next();
            String id = requested.getString(key);
            // Added after the bundle files, so it replaces a manifest entry at media/<id>; media
            // {"logo": "abc"} yields route /n/media/abc and logo mapped to base + media/abc.
            routes.put(prefix + "media/" + id, cache.mediaFile(id));
            resolved.put(key, base + "media/" + id);
        }
        return resolved;
    }

    WebResourceResponse webResource(String url) {
        try {
            if (!url.startsWith(base)) throw new IOException("outside_origin");
            // getRawPath drops the query and fragment but keeps percent-escapes, so keys must
            // match the encoded form.
            File file = routes.get(new URI(url).getRawPath());
            if (file == null) throw new IOException("unknown_resource");
            // The buffered wrapper supports mark and reset, which guessContentTypeFromStream needs
            // to sniff the leading bytes and still serve them.
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (file.getName().endsWith(".js")) type = "application/javascript";
            if (file.getName().endsWith(".css")) type = "text/css";
            if (file.getName().endsWith(".woff2")) type = "font/woff2";
            if (type == null) type = URLConnection.guessContentTypeFromStream(stream);
            if (type == null) type = "application/octet-stream";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' https: data:; font-src 'self'; connect-src 'none'; frame-src 'none'; child-src 'none'; base-uri 'none'; form-action 'none'");
            return new WebResourceResponse(type, null, 200, "OK", headers, stream);
        } catch (Exception blocked) {
            // Any failure, including a URL outside base or an unmapped path, ends here as a 403.
            return blocked();
        }
    }

    static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
    }

    private void serve(Socket socket) {
        try (socket) {
            // A read that stalls for 5 seconds throws; the catch swallows it and the socket closes
            // with no reply.
            socket.setSoTimeout(5000);
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String line = input.readLine();
            if (line == null || line.length() > 4096) return;
            String[] parts = line.split(" ");
            if (parts.length != 3) return;
            String host = "";
            int headerBytes = 0;
            while (true) {
                line = input.readLine();
                if (line == null || line.isEmpty()) break;
                // Header characters, line terminators excluded, are capped at 8192 in total, and
                // the last Host header wins.
                headerBytes += line.length();
                if (headerBytes > 8192) return;
                if (line.toLowerCase(Locale.ROOT).startsWith("host:")) host = line.substring(5).trim();
            }
            // The target is matched as sent, with no decoding or query removal, so /n/a.js?x=1
            // gets 404.
            File file = routes.get(parts[1]);
            boolean ok = parts[0].equals("GET") && host.equals("127.0.0.1:" + server.getLocalPort()) && file != null;
            byte[] body = ok ? FilesStore.read(file, 32 * 1024 * 1024) : new byte[0];
            String type = ok ? URLConnection.guessContentTypeFromName(file.getName()) : null;
            if (ok && file.getName().endsWith(".js")) type = "text/javascript";
            if (type == null) type = "application/octet-stream";
            String head = "HTTP/1.1 " + (ok ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + body.length + "\r\nContent-Type: " + type + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' https: data:; font-src 'self'; connect-src 'none'; frame-src 'none'; child-src 'none'; base-uri 'none'; form-action 'none'\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(body);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
        // With routes empty, webResource answers 403 from now on.
        routes.clear();
    }
}
