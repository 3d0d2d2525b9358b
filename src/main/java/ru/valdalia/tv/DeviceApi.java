/*
 * Sends JSON requests and asset downloads to a device endpoint over HttpURLConnection. Plain http
 * is refused except for local emulator hosts or a private-network test origin that only a
 * debuggable build can register. request and asset pass through observed, which times each call
 * and reports its outcome to an optional Observer, while telemetry posts on its own with size
 * caps. Responses carry the status, a size-limited body, the ETag and a retry delay parsed from
 * Retry-After.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class DeviceApi {
    static final int JSON_LIMIT = 2 * 1024 * 1024;
    static final String PRODUCTION_BASE = "https://tv.player.example/api/v1/device";
    /**
     * Shared by every instance; safe compares request origins against it to allow http to a
     * registered test server.
     */
    private static volatile String testOrigin;
    final URI base;

    interface Observer {
        void completed(String operation, int status, long latencyMillis, Exception error);
    }

    private Observer observer;

    /**
     * Old staging endpoints, with or without a trailing slash, map to the production base, and
     * anything else is returned unchanged.
     */
    static String migratedEndpoint(String endpoint) {
        if ("https://tv.staging.example/api/v1/device".equals(endpoint)
                || "https://tv.staging.example/api/v1/device/".equals(endpoint)) {
            return PRODUCTION_BASE;
        }
        return endpoint;
    }

    static void configureTestEndpoint(Context context, String endpoint) throws Exception {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            throw new IOException("not_debuggable");
        }
        URI value = new URI(endpoint);
        String host = value.getHost();
        if (host == null || !host.matches(
                "(?:127\\.0\\.0\\.1|10\\.[0-9.]+|192\\.168\\.[0-9.]+|172\\.(?:1[6-9]|2[0-9]|3[01])\\.[0-9.]+)")) {
            throw new IOException("not_private_test_endpoint");
        }
        // Only the scheme and authority are kept, so any path on that server passes safe.
        testOrigin = origin(value);
    }

    DeviceApi(String endpoint, Observer observer) throws Exception {
        this(endpoint);
        this.observer = observer;
    }

    DeviceApi(String endpoint) throws Exception {
        // Trailing slashes are stripped so request paths that begin with a slash join without a
        // double slash.
        base = new URI(endpoint.replaceAll("/+$", ""));
        safe(base);
        if (base.getQuery() != null || base.getFragment() != null) {
            throw new IOException("invalid_endpoint");
        }
    }

    static void safe(URI uri) throws IOException {
        boolean emulator = uri.getHost() != null && Arrays.asList("10.0.2.2", "127.0.0.1", "localhost", "tv.localhost")
                .contains(uri.getHost());
        // User info, a missing host, or any scheme other than https is refused, except http to the
        // listed emulator hosts or to the registered test origin.
        if (uri.getUserInfo() != null
                || uri.getHost() == null
                || !("https".equals(uri.getScheme())
                || ("http".equals(uri.getScheme()) && (emulator || origin(uri).equals(testOrigin))))) {
            throw new IOException("unsafe_origin");
        }
    }

    static String origin(URI uri) {
        // Returns the scheme plus the authority, including any port, and every origin comparison
        // here uses it.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    Response request(String path, String credential, JSONObject body, String etag) throws Exception {
        // The operation name is the path without its leading slash, except /publication-applied,
        // which is reported with an underscore.
        String operation = path.equals("/publication-applied")
                ? "publication_applied" : path.substring(1);
        return observed(operation, new URI(base + path), credential, body, etag,
                JSON_LIMIT);
    }

    private Response observed(String operation,
                              URI uri,
                              String credential,
                              JSONObject body,
                              String etag,
                              int maximumBytes) throws Exception {
        long started = SystemClock.elapsedRealtime();
        Response response;
        try {
            response = fetch(uri, credential, body, etag, maximumBytes);
        } catch (Exception error) {
            notifyObserver(operation, 0, started, error);
            throw error;
        }
        notifyObserver(operation, response.status, started, null);
        return response;
    }

    private void notifyObserver(String operation,
                                int status,
                                long started,
                                Exception error) {
        Observer current = observer;
        if (current == null) {
            return;
        }
        try {
            current.completed(operation, status,
                    SystemClock.elapsedRealtime() - started, error);
        } catch (RuntimeException ignored) {
            // Observer failures are ignored.
        }
    }

    Response telemetry(String credential, JSONObject body) throws Exception {
        TelemetryStore.rejectNul(body);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies over 64 KiB or with more than 32 events are refused before any connection opens.
        if (payload.length > 64 * 1024 || body.getJSONArray("events").length() > 32) {
            throw new IOException("telemetry_size");
        }
        URI uri = new URI(base + "/telemetry");
        safe(uri);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The payload size is known, so it streams with a fixed length. The response body is
            // never read, so the result has empty bytes and no ETag.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Authorization", "Bearer " + credential);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            String value = connection.getHeaderField("Retry-After");
            return new Response(status, new byte[0], null,
                    value == null ? 15000 : retryMillis(value, System.currentTimeMillis()));
        } finally {
            connection.disconnect();
        }
    }

    static Response fetch(URI uri, String credential, JSONObject body, String etag, int limit) throws Exception {
        safe(uri);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a request cannot move to an origin that safe has not
        // checked.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (credential != null) {
            connection.setRequestProperty("Authorization", "Bearer " + credential);
        }
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            byte[] values;
            // Status 400 and above reads the error stream, and a null stream gives an empty body;
            // either stream is capped at limit bytes.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                values = input == null ? new byte[0] : FilesStore.read(input, limit);
            }
            String retryAfter = connection.getHeaderField("Retry-After");
            return new Response(status, values, connection.getHeaderField("ETag"),
                    retryAfter == null
                            ? 15000 : retryMillis(retryAfter, System.currentTimeMillis()));
        } finally {
            connection.disconnect();
        }
    }

    static long retryMillis(String value, long now) {
        try {
            // Delta seconds become milliseconds, with overflow raising, and are clamped to at
            // least one second: 5 gives 5000 and 0 gives 1000.
            return Math.max(1000, Math.multiplyExact(Long.parseLong(value.trim()), 1000));
        } catch (Exception ignored) {
            // Fall back to the HTTP-date form.
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            // An HTTP date becomes the delay from now, also at least one second, and unparseable
            // values fall back to 15 seconds.
            return Math.max(1000, format.parse(value).getTime() - now);
        } catch (Exception malformed) {
            return 15000;
        }
    }

    byte[] asset(URI uri, int limit) throws Exception {
        // Assets must share the endpoint's origin and are fetched without the credential.
        if (!origin(uri).equals(origin(base))) {
            throw new IOException("media_origin_not_allowed");
        }
        Response response = observed("asset", uri, null, null, null, limit);
        // An interrupt flagged during the download becomes InterruptedException, so cancelled work
        // stops before it uses the bytes.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        if (response.status != 200) {
            throw new IOException("asset_http_" + response.status);
        }
        return response.bytes;
    }

    static final class Response {
        final int status;
        final byte[] bytes;
        final String etag;
        final long retryMillis;

        Response(int status, byte[] bytes, String etag, long retryMillis) {
            this.status = status;
            this.bytes = bytes;
            this.etag = etag;
            this.retryMillis = retryMillis;
        }

        /**
         * Decodes the body as UTF-8 JSON, and an empty body throws.
         */
        JSONObject json() throws Exception {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
