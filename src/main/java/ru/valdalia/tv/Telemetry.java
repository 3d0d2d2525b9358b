package ru.valdalia.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Telemetry {
    private static final String SESSION =
            UUID.randomUUID().toString();
    private final Context context;

    private final File file;

    private static Telemetry singleton;

    private TelemetryStore store;

    static synchronized Telemetry get(Context context) {
        if (singleton == null) {
            singleton = new Telemetry(context);
        }
        return singleton;
    }

    static JSONObject json(Object... values) {

        try {

            JSONObject object = new JSONObject();

            for (int i = 0; i < values.length; i += 2) {

                Object value = values[i + 1];

                object.put((String) values[i], value == null ? JSONObject.NULL : value);
            }

            return object;

        } catch (JSONException exception) {

            throw new IllegalArgumentException(exception);
        }
    }

    static String clean(String value, int max) {

        if (value == null) {
            return "";
        }

        value = value.replace("\u0000", "");

        int length = Math.min(value.length(), max);

        if (length > 0 && Character.isHighSurrogate(value.charAt(length - 1))) {
            length--;
        }

        return value.substring(0, length);
    }

    static Object date(long milliseconds) {

        if (milliseconds < 1_577_836_800_000L || milliseconds > 4_102_444_800_000L) {
            return JSONObject.NULL;
        }

        SimpleDateFormat format =
                new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.US);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(new Date(milliseconds));
    }

    private static Object now() {

        return date(System.currentTimeMillis());
    }

    private static Object positive(JSONObject object, String field) {

        long value = object == null ? 0 : object.optLong(field);

        return value > 0 && value <= 9_007_199_254_740_991L
                ? value
                : JSONObject.NULL;
    }

    private final JSONObject app;

    private final JSONObject device;

    private JSONObject engine =
            json(
                    "name", "webview",
                    "version", null,
                    "version_source", "unknown",
                    "renderer_protocol", 1);

    private JSONObject display =
            json(
                    "app_width_px", null,
                    "app_height_px", null,
                    "density_dpi", null);

    private JSONObject playback =
            json(
                    "state", "starting",
                    "source", "none",
                    "foreground", false,
                    "renderer_healthy", null,
                    "menu_board_id", null,
                    "publication_id", null,
                    "assignment_revision", null,
                    "applied_menu_etag", null,
                    "renderer_release", null,
                    "last_applied_at", null);

    private JSONObject api =
            json(
                    "last_successful_menu_check_at", null,
                    "last_attempt", null);

    private final ArrayDeque<JSONObject> incoming =
            new ArrayDeque<>();

    private final Map<String, String> failedOperations =
            new HashMap<>();

    private long dropped;

    private JSONObject lastError;

    private long cacheAge = -1;

    private long cacheMeasured;

    private boolean hasCache;

    private boolean cacheInvalid;

    private long cacheBytes = -1;

    private long freeBytes = -1;

    private boolean manualChecking;

    private boolean manualAttempted;

    private JSONObject manualError;

    private boolean enabled = true;

    private long revision;

    private String binding = "";

    private String endpoint = "";

    private String token = "";

    private boolean urgent = true;

    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> {
                        Thread thread =
                                new Thread(
                                        runnable,
                                        "taps-telemetry");

                        thread.setPriority(Thread.MIN_PRIORITY);

                        return thread;
                    });

    private String storedBinding = "";

    private long lastRequest;

    private long nextAttempt;

    private long localRetry;

    private int batchLimit = 32;

    private int failures;

    private int suspended;

    private volatile String status =
            "waiting_for_pairing";

    Telemetry(
            Context appContext,
            File storage,
            boolean runWorker
    ) {
        context = appContext.getApplicationContext();

        file = storage;

        String version = "unknown";

        long versionCode = 1;

        try {
            PackageInfo info =
                    context.getPackageManager()
                            .getPackageInfo(
                                    context.getPackageName(),
                                    0);

            version = info.versionName;
            versionCode = info.versionCode;

        } catch (Exception ignored) {
        }

        app =
                json(
                        "package_name",
                        clean(context.getPackageName(), 150),
                        "version_name",
                        clean(version, 80),
                        "version_code",
                        Math.max(1, versionCode));

        JSONArray abis = new JSONArray();
        Set<String> seen = new HashSet<>();

        for (String value : Build.SUPPORTED_ABIS) {
            String abi = clean(value, 32);

            if (!abi.isEmpty() && seen.add(abi) && abis.length() < 8) {
                abis.put(abi);
            }
        }

        if (abis.length() == 0) {
            abis.put("unknown");
        }

        device =
                json(
                        "manufacturer",
                        clean(Build.MANUFACTURER, 80),
                        "model",
                        clean(Build.MODEL, 120),
                        "android_api",
                        Build.VERSION.SDK_INT,
                        "android_release_reported",
                        clean(Build.VERSION.RELEASE, 40),
                        "supported_abis",
                        abis,
                        "process_bitness",
                        android.os.Process.is64Bit() ? 64 : 32);

        if (runWorker) {
            worker.scheduleWithFixedDelay(
                    this::tick,
                    1,
                    1,
                    TimeUnit.SECONDS);
        }
    }

    private Telemetry(Context appContext) {
        this(
                appContext,
                new File(
                        appContext.getNoBackupFilesDir(),
                        "telemetry/state.json"),
                true);
    }

    synchronized void bind(JSONObject values) {

        String nextToken = values.optString("access_token", "");
        String nextEndpoint = values.optString("endpoint", "");

        if (nextToken.equals(token) && nextEndpoint.equals(endpoint)) {
            return;
        }

        token = nextToken;
        endpoint = nextEndpoint;
        revision++;
        incoming.clear();
        dropped = 0;
        failedOperations.clear();
        lastError = null;
        api =
                json(
                        "last_successful_menu_check_at", null,
                        "last_attempt", null);

        urgent = true;
        playback =
                json(
                        "state", "starting",
                        "source", "none",
                        "foreground", playback.optBoolean("foreground"),
                        "renderer_healthy", null,
                        "menu_board_id", null,
                        "publication_id", null,
                        "assignment_revision", null,
                        "applied_menu_etag", null,
                        "renderer_release", null,
                        "last_applied_at", null);

        hasCache = false;
        cacheInvalid = false;
        freeBytes = -1;
        cacheBytes = -1;
        cacheAge = -1;

        try {
            binding =
                    token.isEmpty()
                            ? ""
                            : FilesStore.hash(
                                    (endpoint + "\n" + token)
                                            .getBytes(
                                                    StandardCharsets.UTF_8));

        } catch (Exception exception) {
            binding = "";
        }

        if (!binding.isEmpty()) {
            event("app_started", "startup", null, null, null);
        }
    }

    synchronized void environment(
            JSONObject environment,
            int width,
            int height,
            int density,
            boolean foreground
    ) {

        engine = environment;

        display =
                json(
                        "app_width_px",
                        width > 0 ? width : null,
                        "app_height_px",
                        height > 0 ? height : null,
                        "density_dpi",
                        density > 0 ? density : null);

        try {
            playback.put("foreground", foreground);

        } catch (JSONException ignored) {
        }
    }

    synchronized void foreground(boolean value) {

        try {
            playback.put("foreground", value);
            urgent = true;

        } catch (JSONException ignored) {
        }
    }

    void state(String state, String source) {

        boolean changed;

        synchronized (this) {
            changed =
                    !state.equals(playback.optString("state"))
                            || !source.equals(playback.optString("source"));

            try {
                playback.put("state", state).put("source", source);

                if (!state.equals("playing")) {
                    playback.put("renderer_healthy", false);
                }

            } catch (JSONException ignored) {
            }

            if (changed) {
                event("playback_state_changed", "render", null, null, null);
            }
        }
    }

    void applied(JSONObject snapshot, String source) {
        String etag;
        String release;

        synchronized (this) {
            try {
                JSONObject menu =
                        snapshot.getJSONObject("response").getJSONObject("menu");

                JSONObject board = menu.optJSONObject("menu_board");
                JSONObject publication = menu.optJSONObject("publication");

                etag =
                        snapshot.isNull("etag")
                                ? null
                                : clean(snapshot.optString("etag"), 256);

                JSONObject manifest =
                        snapshot.getJSONObject("manifest");

                release = manifest.optString("release");
                if (release != null
                        && !release.matches("[a-f0-9]{64}")) {
                    release = null;
                }

                playback.put(
                                "menu_board_id",
                                positive(board, "id"))
                        .put(
                                "publication_id",
                                positive(publication, "id"))
                        .put(
                                "assignment_revision",
                                publication == null
                                        ? JSONObject.NULL
                                        : publication.optLong(
                                        "assignment_revision"))
                        .put(
                                "applied_menu_etag",
                                etag == null
                                        ? JSONObject.NULL
                                        : etag)
                        .put(
                                "renderer_release",
                                release == null
                                        ? JSONObject.NULL
                                        : release)
                        .put(
                                "last_applied_at",
                                now())
                        .put(
                                "renderer_healthy",
                                true);

                state("playing", source);

                if (failedOperations.remove("render") != null) {
                    event("renderer_recovered", "render", null, null, null);
                }

                if (etag != null
                        && !etag.isEmpty()
                        && release != null) {
                    event("menu_applied", "render", null, etag, release);
                }

            } catch (Exception exception) {
                failure(
                        new JSONException("invalid_response"),
                        "render");
            }
        }
    }

    synchronized void health(boolean healthy) {

        boolean previous =
                playback.optBoolean("renderer_healthy");

        if (!playback.optString("state").equals("playing")) {
            return;
        }

        try {
            playback.put("renderer_healthy", healthy);

        } catch (JSONException ignored) {
        }

        if (previous && !healthy) {
            lastError =
                    error(
                            "renderer_failed",
                            "render",
                            "render",
                            null);

            failedOperations.put("render", "renderer_failed");

            event("renderer_failed", "render", lastError, null, null);

        } else if (!previous && healthy) {
            event("renderer_recovered", "render", null, null, null);
        }
    }

    synchronized void cache(
            JSONObject snapshot,
            long age,
            long size,
            long free
    ) {

        hasCache = snapshot != null;
        cacheAge = age;
        cacheMeasured = SystemClock.elapsedRealtime();
        cacheBytes = size;
        freeBytes = free;

        if (hasCache) {
            cacheInvalid = false;
        }
    }

    synchronized void cacheAge(long age) {
        cacheAge = age;
        cacheMeasured = SystemClock.elapsedRealtime();
    }

    void cacheInvalid() {

        synchronized (this) {
            cacheInvalid = true;

            event("cache_invalidated", "cache", null, null, null);
        }
    }

    synchronized void confirmed() {

        try {
            api.put("last_successful_menu_check_at", now());

        } catch (JSONException ignored) {
        }
    }

    synchronized void operation(
            String operation,
            int status,
            long duration,
            Exception exception
    ) {

        if (manualChecking) {
            manualAttempted = true;
        }

        boolean success =
                exception == null
                        && (
                                status >= 200 && status < 300
                                        || status == 304
                        );

        String code =
                success
                        ? null
                        : exception == null
                        ? status == 429
                        ? "rate_limited"
                        : "http_error"
                        : classify(exception);

        Integer reportedStatus =
                success || status >= 400
                        ? status
                        : null;

        try {
            api.put(
                    "last_attempt",
                    json(
                            "operation",
                            operation,
                            "outcome",
                            success
                                    ? "success"
                                    : status >= 400
                                    ? "http_error"
                                    : "transport_error",
                            "http_status",
                            reportedStatus,
                            "duration_ms",
                            Math.min(
                                    3_600_000,
                                    Math.max(
                                            0,
                                            duration)),
                            "error_code",
                            code,
                            "occurred_at",
                            now()));

        } catch (JSONException ignored) {
        }

        if (success) {
            if (failedOperations.remove(operation) != null) {
                event("operation_recovered", operation, null, null, null);
            }
        } else {
            recordFailure(
                    operation,
                    error(
                            code,
                            operation,
                            status >= 400
                                    ? "http"
                                    : "unknown",
                            reportedStatus));
        }
    }

    synchronized void failure(
            Exception exception,
            String operation
    ) {

        String message = exception.getMessage();
        boolean httpStatus =
                message != null
                        && message.matches(
                                "(?:asset_)?http_[0-9]{3}");

        if (!operation.equals("cache")
                && !operation.equals("render")
                && failedOperations.containsKey(operation)
                && (
                        exception instanceof IOException
                                || httpStatus
                )
        ) {
            return;
        }

        String code =
                classify(exception);

        if (operation.equals("cache")
                && code.equals("network_io")) {
            code = "storage_io";
        }

        String phase =
                operation.equals("render")
                        ? "render"
                        : operation.equals("cache")
                        ? "storage"
                        : "unknown";

        recordFailure(
                operation,
                error(
                        code,
                        operation,
                        phase,
                        null));
    }

    private void recordFailure(
            String operation,
            JSONObject value
    ) {

        lastError = value;

        if (manualChecking) {
            manualError = value;
        }

        String key =
                value.optString("code")
                        + ":"
                        + value.opt("http_status");

        if (!key.equals(failedOperations.put(operation, key))) {
            event("operation_failed", operation, value, null, null);
        }
    }

    synchronized void manualStarted() {

        manualChecking = true;
        manualAttempted = false;
        manualError = null;
    }

    void manualFinished() {

        synchronized (this) {
            if (manualAttempted) {
                event(
                        "manual_check_finished",
                        "manual_check",
                        manualError,
                        null,
                        null);
            }

            manualChecking = false;
        }
    }

    private static JSONObject error(
            String code,
            String operation,
            String phase,
            Object status
    ) {

        return json(
                "code",
                code,
                "operation",
                operation,
                "phase",
                phase,
                "http_status",
                status,
                "occurred_at",
                now());
    }

    static String classify(Exception exception) {

        if (exception instanceof UnknownHostException) {
            return "dns_failed";
        }

        if (exception instanceof SocketTimeoutException) {
            return "network_timeout";
        }

        if (exception instanceof SSLException) {
            return "tls_failed";
        }

        if (exception instanceof ConnectException) {
            return "connect_failed";
        }

        if (exception instanceof JSONException) {
            return "invalid_response";
        }

        Throwable cause = exception;

        while (cause != null) {
            if (String.valueOf(
                            cause.getMessage())
                    .contains("ENOSPC")) {
                return "storage_full";
            }
            cause = cause.getCause();
        }

        String message = exception.getMessage();

        if ("render_failed".equals(message)
                || "recovery_failed".equals(message)) {
            return "renderer_failed";
        }

        if ("renderer_corrupt".equals(message)
                || "media_corrupt".equals(message)
                || "release_hash".equals(message)) {
            return "integrity_failed";
        }

        if ("cache_full".equals(message)) {
            return "storage_full";
        }

        if (message != null
                && message.startsWith("unsupported_")) {
            return "protocol_unsupported";
        }

        if (exception instanceof IOException) {
            return "network_io";
        }

        return "unknown_error";
    }

    private Object boot() {

        try {
            int value =
                    Settings.Global.getInt(
                            context.getContentResolver(),
                            Settings.Global.BOOT_COUNT,
                            -1);

            return value < 0
                    ? JSONObject.NULL
                    : value;

        } catch (Exception exception) {
            return JSONObject.NULL;
        }
    }

    private void event(
            String kind,
            String operation,
            JSONObject errorValue,
            String etag,
            String release
    ) {

        if (binding.isEmpty() || !enabled) {
            return;
        }

        Object now = now();

        JSONObject value =
                json(
                        "session_id",
                        SESSION,
                        "boot_count",
                        boot(),
                        "occurred_at",
                        now,
                        "uptime_ms",
                        SystemClock.elapsedRealtime(),
                        "kind",
                        kind,
                        "count",
                        1,
                        "first_occurred_at",
                        now,
                        "operation",
                        operation,
                        "error",
                        errorValue,
                        "playback_state",
                        playback.opt("state"),
                        "menu_etag",
                        etag,
                        "renderer_release",
                        release);

        if (incoming.size() >= 256) {
            incoming.removeFirst();
            dropped++;
        }

        incoming.addLast(value);
        urgent = true;
    }

    synchronized JSONObject snapshot() {

        long monitoredAge = cacheAge;

        if (monitoredAge >= 0) {
            monitoredAge +=
                    Math.max(
                            0,
                            SystemClock.elapsedRealtime()
                                    - cacheMeasured);
        }

        String readiness =
                !hasCache
                        ? cacheInvalid
                        ? "invalid"
                        : "missing"
                        : monitoredAge < 0
                        ? "unknown"
                        : monitoredAge
                        >= 86_400_000L
                        ? "expired"
                        : "ready";

        JSONObject value =
                json(
                        "app",
                        app,
                        "device",
                        device,
                        "engine",
                        engine,
                        "display",
                        display,
                        "playback",
                        playback,
                        "api",
                        api,
                        "cache",
                        json(
                                "present",
                                hasCache,
                                "readiness",
                                readiness,
                                "age_ms",
                                monitoredAge < 0
                                        ? null
                                        : monitoredAge,
                                "remaining_ms",
                                monitoredAge < 0
                                        ? null
                                        : Math.max(
                                        0,
                                        86_400_000L
                                                - monitoredAge),
                                "ttl_ms",
                                86_400_000,
                                "size_bytes",
                                cacheBytes < 0
                                        ? null
                                        : cacheBytes,
                                "limit_bytes",
                                BundleCache.MAX_TOTAL),
                        "storage",
                        json(
                                "available_bytes",
                                freeBytes >= 0
                                        ? freeBytes
                                        : null),
                        "last_error",
                        lastError);

        try {
            return new JSONObject(
                    value.toString());

        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    String status() {

        return status;
    }

    private JSONObject policy(
            long delay,
            int blocked
    ) {

        return json(
                "delay",
                delay,
                "elapsed",
                SystemClock.elapsedRealtime(),
                "wall",
                System.currentTimeMillis(),
                "boot",
                boot(),
                "blocked",
                blocked,
                "version",
                app.optLong("version_code"),
                "batch_limit",
                batchLimit,
                "failures",
                failures);
    }

    // Uses the monotonic clock when still on the same boot, otherwise falls back to wall time.
    static long remaining(
            JSONObject policy,
            long elapsed,
            long wall,
            Object boot
    ) {

        long delay =
                Math.max(
                        0,
                        policy.optLong("delay"));

        if (!JSONObject.NULL.equals(boot)
                && boot.equals(policy.opt("boot"))
                && elapsed >= policy.optLong("elapsed")) {
            return Math.max(
                    0,
                    delay
                            - (elapsed
                            - policy.optLong("elapsed")));
        }

        long saved =
                policy.optLong("wall");

        if (saved > 0 && wall >= saved) {
            return Math.max(
                    0,
                    delay
                            - (wall - saved));
        }

        return delay;
    }

    private static long deadline(long delay) {
        long elapsed = SystemClock.elapsedRealtime();

        return delay > Long.MAX_VALUE - elapsed
                ? Long.MAX_VALUE
                : elapsed + delay;
    }

    private long backoff() {

        long[] delays = {
                15_000,
                30_000,
                60_000,
                120_000,
                300_000
        };

        int value =
                Math.min(
                        failures++,
                        delays.length - 1);

        return (long) (
                delays[value]
                        * ThreadLocalRandom.current()
                        .nextDouble(0.80, 1.20));
    }

    void tick() {

        String currentBinding;
        String currentEndpoint;
        String currentToken;
        long currentRevision;

        synchronized (this) {
            if (!enabled) {
                return;
            }

            currentBinding = binding;
            currentEndpoint = endpoint;
            currentToken = token;
            currentRevision = revision;
        }

        long localElapsed =
                SystemClock.elapsedRealtime();

        if (localElapsed < localRetry) {
            return;
        }

        try {
            if (currentBinding.isEmpty()) {

                if (store != null
                        || FilesStore.exists(file)) {
                    store = null;
                    storedBinding = "";
                    FilesStore.delete(file.getParentFile());
                }

                status = "waiting_for_pairing";
                return;
            }

            if (!currentBinding.equals(storedBinding)) {
                store =
                        new TelemetryStore(
                                file,
                                currentBinding);

                storedBinding = currentBinding;

                JSONObject policy =
                        store.policy();

                suspended =
                        policy.optInt("blocked");

                if (suspended != 401
                        && policy.optLong("version")
                        != app.optLong("version_code")) {
                    suspended = 0;
                }

                batchLimit =
                        Math.max(
                                0,
                                Math.min(
                                        32,
                                        policy.optInt(
                                                "batch_limit",
                                                32)));

                failures =
                        Math.max(
                                0,
                                Math.min(
                                        5,
                                        policy.optInt("failures")));

                nextAttempt =
                        Math.max(
                                lastRequest
                                        + 10_000,
                                deadline(
                                        remaining(
                                                policy,
                                                SystemClock.elapsedRealtime(),
                                                System.currentTimeMillis(),
                                                boot())));
            }

            List<JSONObject> pending;
            long count;

            synchronized (this) {
                if (currentRevision
                        != revision) {
                    return;
                }

                pending =
                        new ArrayList<>(incoming);

                incoming.clear();

                count = dropped;
                dropped = 0;
            }

            try {
                store.append(
                        pending,
                        count);

            } catch (Exception exception) {
                // Put the events back in front of the queue so they are retried later.
                synchronized (this) {
                    if (currentRevision
                            != revision) {
                        return;
                    }

                    for (int i =
                         pending.size()
                                 - 1;
                         i >= 0;
                         i--) {
                        incoming.addFirst(pending.get(i));
                    }

                    dropped += count;

                    while (incoming.size()
                            > 256) {
                        incoming.removeFirst();
                        dropped++;
                    }
                }

                throw exception;
            }

            if (suspended != 0) {
                status =
                        "suspended_"
                                + suspended;
                return;
            }

            long now =
                    SystemClock.elapsedRealtime();

            synchronized (this) {
                if (urgent
                        && status.equals("accepted_204")) {
                    nextAttempt =
                            Math.min(
                                    nextAttempt,
                                    lastRequest
                                            + 10_000);
                }
            }

            if (now < nextAttempt) {
                return;
            }

            JSONObject snapshot;

            synchronized (this) {
                if (currentRevision
                        != revision) {
                    return;
                }

                snapshot = snapshot();
                urgent = false;
            }

            JSONObject body =
                    store.reserve(
                            snapshot,
                            SESSION,
                            now(),
                            now,
                            boot(),
                            batchLimit,
                            policy(
                                    10_000,
                                    0));

            nextAttempt =
                    now
                            + 10_000;

            lastRequest = now;

            synchronized (this) {
                if (currentRevision
                        != revision) {
                    return;
                }
            }

            DeviceApi.Response response;

            try {
                response =
                        new DeviceApi(
                                currentEndpoint)
                                .telemetry(
                                        currentToken,
                                        body);

            } catch (Exception exception) {
                synchronized (this) {
                    if (currentRevision
                            != revision) {
                        return;
                    }
                }

                long delay = backoff();

                nextAttempt =
                        deadline(delay);

                store.policy(
                        policy(
                                delay,
                                0));

                status = "retry_network";
                return;
            }

            synchronized (this) {
                if (currentRevision
                        != revision) {
                    return;
                }
            }

            int code = response.status;
            long delay;

            if (code == 204) {
                store.acknowledge(body);
                failures = 0;
                batchLimit = 32;
                delay =
                        ThreadLocalRandom.current()
                                .nextLong(
                                        50_000,
                                        70_001);

                status = "accepted_204";

            } else if (permanent(code)) {
                suspended = code;
                delay = 0;
                status =
                        "suspended_"
                                + code;

            } else if (code == 404
                    || code == 405
                    || code == 501) {
                delay = 86_400_000;
                status =
                        "unsupported_"
                                + code;

            } else if (code == 413) {
                int batchSize =
                        body.getJSONArray("events")
                                .length();

                if (batchSize <= 1) {
                    suspended = 413;
                    delay = 0;

                } else {
                    batchLimit =
                            batchSize / 2;

                    delay = 10_000;
                }

                status = "body_rejected_413";

            } else {
                delay = backoff();

                if (code == 429) {
                    delay =
                            Math.max(
                                    delay,
                                    response.retryMillis);
                }

                status =
                        "retry_http_"
                                + code;
            }

            synchronized (this) {
                if (code == 204
                        && (
                                urgent
                                        || store.copy()
                                        .getJSONArray("events")
                                        .length()
                                        > 0
                        )) {
                    delay = 10_000;
                }
            }

            nextAttempt =
                    deadline(delay);

            store.policy(
                    policy(
                            delay,
                            suspended));

            Log.i(
                    "TapsTelemetry",
                    "HTTP "
                            + code
                            + "; events="
                            + body.getJSONArray("events")
                            .length());

        } catch (Exception exception) {
            status =
                    "local_storage_or_payload_error";

            localRetry =
                    SystemClock.elapsedRealtime()
                            + 60_000;

            Log.w(
                    "TapsTelemetry",
                    "Exporter deferred: local storage or payload unavailable");
        }
    }

    static boolean permanent(int code) {

        return code == 400
                || code == 401
                || code == 403
                || code == 415
                || code == 422
                || code >= 300 && code < 400;
    }
}
