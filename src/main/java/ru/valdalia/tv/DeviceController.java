/*
 * Keeps a display paired with a server and showing its current menu. It pairs using a six-digit
 * code, then repeatedly polls for a menu and a renderer manifest, prepares a cached bundle,
 * applies it to the renderer and acknowledges the applied publication. Almost all work is queued
 * on one single-threaded worker, which serializes access to identity, failures, acked and the poll
 * handle. A second clock executor checks each second for stale or unhealthy content and queues
 * recovery on the worker. A generation counter lets in-flight polls notice that forget, close or a
 * denial overtook them. start must run first to load the stored identity and cache and begin
 * polling.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Owns two executors and the renderer's visible state, so close must be called to stop both
 * threads and clear the screen.
 */
final class DeviceController implements AutoCloseable {
    private final Context context;
    private final Credentials vault;
    private final BundleCache cache;
    /**
     * The clock gets its own thread so the staleness check keeps firing while the worker is
     * blocked in a slow network call or asset preparation.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(), clock = Executors.newSingleThreadScheduledExecutor();
    /**
     * poll and recover read this before blocking work and compare it afterwards, so any increment
     * makes their results be thrown away.
     */
    private final AtomicLong generation = new AtomicLong();
    private final MenuRenderer renderer;
    private final Ui ui;
    /**
     * Handle of the single pending poll, replaced by schedule and only used on the worker thread.
     */
    private ScheduledFuture<?> poll;
    private JSONObject identity = new JSONObject();
    /**
     * Committed cache entry holding the response, manifest, etag and the wall, elapsed and boot
     * stamps. It is volatile because the clock thread reads it.
     */
    private volatile JSONObject active;
    /**
     * Both counters are capped at 6 so the exponential backoff shifts stay bounded.
     */
    private int failures, recoveryFailures;
    /**
     * nextPairTime is wall-clock milliseconds and is persisted with the pairing attempt. The other
     * two use elapsedRealtime, so they survive wall-clock changes but not reboots.
     */
    private long nextPairTime, retryNotBefore, nextRecovery;
    /**
     * The "id:revision" key of the last publication the server accepted with 204. An empty value
     * forces the next acknowledgement to be sent.
     */
    private String acked = "";
    /**
     * Read by the clock thread, so writes from the worker become visible to the staleness check.
     */
    private volatile boolean closed, showing;
    private final AtomicBoolean recoveryQueued = new AtomicBoolean();
    /**
     * Holds back clock-driven recovery until the first poll has finished, so cached content is not
     * re-applied before the server has answered once.
     */
    private volatile boolean initialCheckPending = true;
    /**
     * Together with diagnosticsQueued and recoveryQueued, these flags keep at most one task of
     * each kind waiting on the worker.
     */
    private final AtomicBoolean manualPending = new AtomicBoolean();
    final Diagnostics diagnostics;
    final Telemetry telemetry;
    private final AtomicBoolean diagnosticsQueued = new AtomicBoolean();
    /**
     * Formats a string resource, filling the placeholders with the given arguments.
     */
    private String string(int id,Object... arguments){return context.getString(id,arguments);}
    interface Ui {
        void state(String title, String detail, boolean pair);

        void playing();
    }

    DeviceController(Context context, MenuRenderer renderer, Ui ui) {
        this.context = context;
        vault = new Credentials(context);
        cache = new BundleCache(context);
        this.renderer = renderer;
        diagnostics = new Diagnostics(context);
        telemetry = Telemetry.get(context);
        // The anonymous class forwards to the constructor's ui parameter, not to this field. Every
        // state change is therefore also recorded as the diagnostics mode, and the paused title
        // additionally records the paused result.
        this.ui = new Ui() {
            public void playing() {ui.playing();}

            public void state(String title, String detail, boolean pair) {diagnostics.mode(title);if(title.equals(string(R.string.paused)))diagnostics.result(string(R.string.paused_dashboard));ui.state(title, detail, pair);}
        };
    }

    /**
     * Returns false without queuing when closed, when diagnostics reports the device unpaired, or
     * when a manual check is already waiting.
     */
    boolean checkNow() {
        if (closed || !diagnostics.paired() || !manualPending.compareAndSet(false, true)) return false;
        diagnostics.checking(true);
        telemetry.manualStarted();
        try {
            worker.execute(() -> {
                try {
                    if (closed) return;
                    // Rounds the wait up to whole seconds: 1500 ms remaining gives (1500+999)/1000
                    // = 2.
                    long remaining = retryNotBefore - SystemClock.elapsedRealtime();
                    if (remaining > 0) diagnostics.result(string(R.string.wait_seconds, (remaining + 999L) / 1000L));
                    else if (!identity.has("access_token")) diagnostics.result(string(R.string.pair_first));
                    else {
                        // Cancels the pending poll and polls immediately. The finally block of
                        // poll then schedules the next one.
                        if (poll != null) poll.cancel(false);
                        poll();
                    }
                } finally {
                    manualPending.set(false);
                    diagnostics.checking(false);
                    telemetry.manualFinished();
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            manualPending.set(false);
            diagnostics.checking(false);
            return false;
        }
    }

    void refreshDiagnostics() {
        if (closed || !diagnosticsQueued.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                try {
                    // Records the age of the active entry, the cache size and the free space under
                    // the cache root.
                    long cacheAge = cache.age(active), bytes = cache.bytes(), available = cache.root.getUsableSpace();
                    diagnostics.cache(active, cacheAge);
                    diagnostics.storage(bytes, available);
                    telemetry.cache(active, cacheAge, bytes, available);
                } finally {
                    diagnosticsQueued.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            diagnosticsQueued.set(false);
        }
    }


    private void limited(long delay) {
        retryNotBefore = SystemClock.elapsedRealtime() + delay;
        diagnostics.error(UiText.of(R.string.rate_limited));
        // The delay is in milliseconds and rounded up, so 30000 shows 30 seconds and 1 shows 1.
        diagnostics.result(string(R.string.wait_seconds, (delay + 999L) / 1000L));
    }

    void start() {
        // Runs every second, starting one second after start.
        clock.scheduleWithFixedDelay(() -> {
            // Once the shown entry is no longer fresh, the screen is cleared. An age of at least
            // 86400000 ms (the 24-hour TTL that policy requires) is reported as expired, any
            // younger age as an error.
            if (showing && !cache.fresh(active)) {
                showing = false;
                renderer.clear();
                long age = cache.age(active);
                telemetry.cacheAge(age);
                telemetry.state(age >= 86400000L ? "expired" : "error", "none");
                ui.state(string(R.string.offline), string(R.string.offline_expired), false);
            }
            if (showing) telemetry.health(renderer.healthy());
            // Queues recovery only when there is active content, the first poll is done, and the
            // screen is either blank or unhealthy.
            if (!closed && !initialCheckPending && active != null && (!showing || !renderer.healthy()) && recoveryQueued.compareAndSet(false, true))
                try {
                    worker.execute(() -> {
                        try {
                            recover();
                        } finally {
                            recoveryQueued.set(false);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    recoveryQueued.set(false);
                }
        }, 1, 1, TimeUnit.SECONDS);
        // Loads the stored identity and cache on the worker, then starts the polling cycle.
        worker.execute(() -> {
            try {
                identity = vault.read();
                diagnostics.identity(identity);
                telemetry.bind(identity);
                telemetry.state("starting","none");
                // Restores the pairing throttle that pair saved after a 429, so a restart does not
                // reset the wait.
                nextPairTime = identity.optLong("next_pair_time", 0);
                if (!identity.has("access_token")) {
                    telemetry.state("idle","none");
                    ui.state(string(R.string.pair_title), string(R.string.enter_dashboard_code), true);
                    return;
                }
                // A cache that cannot be loaded is reported, wiped and treated as absent rather
                // than stopping startup.
                try {
                    active = cache.load(identity.getLong("device_id"));
                } catch (Exception e) {
                    diagnostics.error(Diagnostics.failure(e, "cache"));
                    telemetry.failure(e,"cache");
                    telemetry.cacheInvalid();
                    cache.clear();
                    active = null;
                }
                // If the paired endpoint and the manifest's base_url have different origins, the
                // etag is dropped. The first menu request is then unconditional and cannot get a
                // 304 that refers to another server's content.
                if (active != null && !DeviceApi.origin(new URI(identity.getString("endpoint"))).equals(DeviceApi.origin(new URI(active.getJSONObject("manifest").getString("base_url")))))
                    active.put("etag", JSONObject.NULL);
                // Cached content is shown at startup only if it was stamped in the current boot,
                // is still fresh and the renderer accepts it. Otherwise the screen waits for the
                // first poll.
                if (active == null || active.optInt("boot", -1) != cache.boot() || !cache.fresh(active) || !renderer.apply(cache, active)) {
                    ui.state(string(R.string.connecting), string(R.string.checking_menu), false);
                } else {
                    showing = true;
                    renderer.show();
                    diagnostics.applied();
                    diagnostics.mode(string(R.string.cached_playback));
                    telemetry.applied(active,"cache");
                    ui.playing();
                }
                // Both branches poll at once, so even content shown from cache is checked against
                // the server immediately.
                schedule(0);
            } catch (Exception e) {
                diagnostics.error(Diagnostics.failure(e, "storage"));
                telemetry.failure(e,"cache");
                telemetry.state("error","none");
                ui.state(string(R.string.storage_unavailable), string(R.string.reset_connection_hint), false);
            } finally {refreshDiagnostics();}
        });
    }

    void pair(String endpoint, String code) {
        worker.execute(() -> {
            // Requires exactly six ASCII digits, so "12345" or "12a456" is rejected before any
            // request.
            if (!code.matches("[0-9]{6}")) {
                ui.state(string(R.string.pair_title),string(R.string.exactly_six_digits), true);
                return;
            }
            if (System.currentTimeMillis() < nextPairTime) {
                ui.state(string(R.string.please_wait),string(R.string.too_many_try_later), true);
                return;
            }
            try {
                DeviceApi api = new DeviceApi(endpoint);
                // An existing attempt is reused for the same code and endpoint, so a retry sends
                // the same attempt_token. Any change gets a fresh nonce.
                JSONObject attempt = vault.read();
                if (attempt.has("access_token")) throw new IOException("already_paired");
                if (!code.equals(attempt.optString("code")) || !endpoint.equals(attempt.optString("endpoint")))
                    attempt = new JSONObject().put("code", code).put("endpoint", endpoint).put("attempt_token", Credentials.nonce());
                // The attempt is saved before the request, so a retry after a failed request can
                // reuse its token.
                vault.save(attempt);
                DeviceApi.Response response = api.request("/pair", null, new JSONObject().put("code", code).put("attempt_token", attempt.getString("attempt_token")), null);
                if (closed) return;
                if (response.status == 429) {
                    // For example, a retryMillis of 4500 blocks pairing for 4.5 s, and the message
                    // shows 4 seconds because of integer division.
                    nextPairTime = System.currentTimeMillis() + response.retryMillis;
                    attempt.put("next_pair_time", nextPairTime);
                    vault.save(attempt);
                    ui.state(string(R.string.too_many_attempts), string(R.string.retry_seconds, response.retryMillis / 1000), true);
                    return;
                }
                if (response.status != 200 && response.status != 201) {
                    ui.state(string(R.string.connection_failed),string(R.string.check_code_retry), true);
                    return;
                }
                JSONObject paired = response.json();
                // Only API version 1 with a non-empty Bearer token and a positive device id is
                // accepted. A missing key makes the JSON getter throw, which ends in the
                // no-connection state.
                if (paired.getInt("api_version") != 1 || !paired.getString("token_type").equals("Bearer") || paired.getString("access_token").isEmpty() || paired.getLong("device_id") <= 0)
                    throw new IOException("invalid_pair");
                policy(paired);
                paired.getJSONObject("venue");
                // The endpoint is stored with the identity because poll builds its API client from
                // it.
                paired.put("endpoint", endpoint);
                vault.save(paired);
                identity = paired;
                diagnostics.reset();
                diagnostics.identity(identity);
                diagnostics.server();
                telemetry.bind(identity);
                telemetry.state("starting","none");
                // Clears the cache, active entry and acknowledgement state so nothing from an
                // earlier pairing is shown or acknowledged.
                cache.clear();
                active = null;
                acked = "";
                ui.state(string(R.string.screen_connected), string(R.string.loading_menu), false);
                schedule(0);
            } catch (Exception e) {
                diagnostics.error(Diagnostics.failure(e, "pair"));
                ui.state(string(R.string.no_connection), string(R.string.retry_same_code), true);
            }
        });
    }

    /**
     * Accepts only a 15 s poll interval and an 86400 s offline TTL, which match the hard-coded
     * 15000 ms poll delay and 86400000 ms expiry used elsewhere.
     */
    static void policy(JSONObject body) throws Exception {
        JSONObject p = body.getJSONObject("policy");
        if (p.getInt("poll_interval_seconds") != 15 || p.getInt("offline_ttl_seconds") != 86400)
            throw new IOException("unsupported_policy");
    }

    /**
     * Checks the response shape by reading the required keys, so any missing or mistyped key
     * throws.
     */
    static void validate(JSONObject response) throws Exception {
        if (response.getInt("api_version") != 1 || response.getInt("renderer_protocol") != 1) throw new IOException("unsupported_protocol");
        policy(response);
        response.getJSONArray("media");
        // isNull is true for an absent key or a JSON null, so a paused response must carry no menu
        // object.
        if (response.getString("state").equals("paused")) {
            if (!response.isNull("menu")) throw new IOException("invalid_pause");
        } else if (response.getString("state").equals("active")) {
            JSONObject menu = response.getJSONObject("menu");
            menu.getJSONObject("venue");
            menu.getJSONArray("taps");
            // Only the key's presence is required here. A null publication later yields null from
            // optJSONObject and skips the acknowledgement.
            if (!menu.has("publication")) throw new IOException("missing_publication");
        } else throw new IOException("invalid_state");
    }

    /**
     * Keeps a single pending poll. cancel(false) does not interrupt a poll that is already
     * running.
     */
    private void schedule(long delay) {
        if (closed) return;
        if (poll != null) poll.cancel(false);
        poll = worker.schedule(this::poll, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Treats 401, 403 and 404 as loss of access. Bumping the generation makes any other in-flight
     * work discard its results.
     */
    private boolean denied(int status) throws Exception {
        if (status != 401 && status != 403 && status != 404) return false;
        generation.incrementAndGet();
        showing = false;
        renderer.clear();
        active = null;
        acked = "";
        cache.clear();
        telemetry.state("blocked","none");
        diagnostics.error(UiText.of(status == 401 ? R.string.access_revoked_reconnect : R.string.access_denied_dashboard));
        diagnostics.result(string(R.string.display_http, status));
        // Only 401 erases the credentials and asks for re-pairing. With 403 or 404 the token
        // stays, so polling continues and the screen can come back once access returns.
        if (status == 401) {
            vault.clear();
            identity = new JSONObject();
            diagnostics.identity(identity);
            telemetry.bind(identity);
            ui.state(string(R.string.reconnect_heading),string(R.string.access_revoked), true);
        } else ui.state(string(R.string.display_unavailable),string(R.string.checking_access), false);
        return true;
    }

    /**
     * Runs one cycle: menu request, then manifest request, then asset preparation and render when
     * needed, then publication acknowledgement. The finally block always runs recovery and
     * schedules the next cycle.
     */
    private void poll() {
        long cycle = generation.get();
        String stage = "menu";
        // whether a failure while playing is reported as server-validated rather than cached playback
        boolean verifiedCached = false;
        long delay = 15000L;
        try {
            if (!identity.has("access_token")) return;
            DeviceApi api = new DeviceApi(identity.getString("endpoint"),telemetry::operation);
            String token = identity.getString("access_token");
            // Sends the stored etag only when an active entry holds a non-null one.
            String conditional = active == null || active.isNull("etag") ? null : active.optString("etag", null);
            long operationStarted = Timing.now();
            DeviceApi.Response response = api.request("/menu", token, null, conditional);
            Timing.end("menu_http_" + response.status, operationStarted);
            // After each blocking request, the cycle stops if close or a generation bump happened
            // meanwhile. The finally block still runs.
            if (closed || generation.get() != cycle) return;
            if (response.status == 200 || response.status == 304) diagnostics.server();
            if (denied(response.status)) return;
            // The server's retry delay replaces the normal 15 s interval for the next poll, and
            // cached content keeps playing.
            if (response.status == 429) {
                delay = response.retryMillis;
                limited(delay);
                if (showing) telemetry.state("playing","cache");
                return;
            }
            JSONObject menu;
            // A paused state clears everything and returns with the default 15 s delay.
            if (response.status != 304) {
                if (response.status != 200) throw new IOException("http_" + response.status);
                menu = response.json();
                validate(menu);
                if (menu.getString("state").equals("paused")) {
                    showing = false;
                    renderer.clear();
                    active = null;
                    acked = "";
                    cache.clear();
                    telemetry.confirmed();telemetry.state("paused","none");
                    ui.state(string(R.string.paused), string(R.string.waiting_resume), false);
                    failures = 0;
                    return;
                }
            } else {
                // unchanged menu: reuse the cached response and refresh its timestamps
                if (active == null || conditional == null) throw new IOException("orphan_304");
                menu = active.getJSONObject("response");
                stage = "storage";
                cache.stamp(active);
                cache.commit(active);
            }
            telemetry.confirmed();
            // Reports server validation early, so a failure in a later stage still counts the
            // cached screen as validated.
            verifiedCached = response.status == 304 && showing && renderer.healthy();
            if (verifiedCached) telemetry.state("playing","server_validated");
            long confirmedWall = System.currentTimeMillis(), confirmedElapsed = SystemClock.elapsedRealtime();
            stage = "storage";
            // Records when the server last confirmed the menu.
            cache.confirmed(confirmedWall, confirmedElapsed);
            stage = "manifest";
            operationStarted = Timing.now();
            DeviceApi.Response manifestResponse = api.request("/renderer", token, null, null);
            Timing.end("manifest_http_" + manifestResponse.status, operationStarted);
            if (closed || generation.get() != cycle) return;
            if (denied(manifestResponse.status)) return;
            if (manifestResponse.status == 429) {
                delay = manifestResponse.retryMillis;
                limited(delay);
                return;
            }
            if (manifestResponse.status != 200) throw new IOException("http_" + manifestResponse.status);
            JSONObject manifest = manifestResponse.json();
            // a healthy screen already showing the same release is kept as is
            if (response.status == 200 || active == null || !manifest.getString("release").equals(active.getJSONObject("manifest").getString("release")) || !showing || !renderer.healthy()) {
                stage = "assets";
                operationStarted = Timing.now();
                // A 304 keeps the etag that was sent. A 200 stores the etag from the new response.
                JSONObject candidate = cache.prepare(api, menu, response.status == 304 ? conditional : response.etag, manifest, identity.getLong("device_id"));
                Timing.end("cache_prepare", operationStarted);
                // Stamps the candidate with the confirmation times and the current boot. These are
                // what the freshness checks and the startup boot check rely on.
                candidate.put("wall", confirmedWall).put("elapsed", confirmedElapsed).put("boot", cache.boot());
                // Preparation can take long, so the candidate is dropped if the generation moved
                // or it went stale meanwhile.
                if (generation.get() != cycle || !cache.fresh(candidate)) return;
                stage = "render";
                if (!renderer.apply(cache, candidate)) throw new IOException("render_failed");
                // A render that the generation or freshness no longer allows is undone.
                if (generation.get() != cycle || !cache.fresh(candidate)) {
                    renderer.clear();
                    return;
                }
                stage = "storage";
                try {
                    cache.commit(candidate);
                } catch (Exception e) {
                    // If commit fails, the previous entry is re-applied when still fresh. The
                    // screen is blanked only when that also fails. The error is rethrown either
                    // way for backoff.
                    if (active != null && cache.fresh(active) && renderer.apply(cache, active)) throw e;
                    showing = false;
                    renderer.clear();
                    throw e;
                }
                active = candidate;
                showing = true;
                renderer.show();
                diagnostics.applied();
                telemetry.applied(active,"server_validated");
                ui.playing();
                stage = "storage";
            }
            failures = 0;
            // From here on, a failure (for example in the acknowledgement) reports playback as
            // server-validated.
            verifiedCached = true;
            telemetry.state("playing","server_validated");
            diagnostics.mode(string(R.string.online));
            diagnostics.result(string(R.string.menu_up_to_date));
            JSONObject publication = menu.getJSONObject("menu").optJSONObject("publication");
            if (publication != null && showing && generation.get() == cycle) {
                // Publication id 42 with assignment revision 3 gives the key "42:3".
                String current = publication.getLong("id") + ":" + publication.getLong("assignment_revision");
                if (!current.equals(acked)) {
                    stage = "ack";
                    DeviceApi.Response acknowledgement = api.request("/publication-applied", token, new JSONObject().put("publication_id", publication.getLong("id")).put("assignment_revision", publication.getLong("assignment_revision")), null);
                    if (closed || generation.get() != cycle) return;
                    if (denied(acknowledgement.status)) return;
                    // Only a 204 records the key. Any other outcome makes the next cycle send the
                    // acknowledgement again.
                    if (acknowledgement.status == 204) acked = current;
                    else if (acknowledgement.status == 409) {
                        // assignment changed meanwhile: drop the etag and check again shortly
                        active.put("etag", JSONObject.NULL);
                        // Without an etag the next request is unconditional. The one-second delay
                        // makes that check happen almost at once.
                        cache.commit(active);
                        delay = 1000L;
                        diagnostics.result(string(R.string.assignment_changed));
                        return;
                    } else if (acknowledgement.status == 429) {
                        delay = acknowledgement.retryMillis;
                        limited(delay);
                        return;
                    } else throw new IOException("ack_failed");
                }
            }
        } catch (Exception e) {
            if (closed || generation.get() != cycle) return;
            // Backoff doubles from 30 s: 1 failure gives 30000 ms, 3 give 120000 ms, and 5 or 6
            // hit the 300000 ms cap. Up to 4999 ms of random jitter is then added.
            failures = Math.min(failures + 1, 6);
            delay = Math.min(300_000, 15000L * (1L << failures)) + ThreadLocalRandom.current().nextLong(5_000);
            UiText failure = Diagnostics.failure(e, stage);
            diagnostics.error(failure);
            diagnostics.result(failure);
            if (showing) diagnostics.mode(string(R.string.cached_playback));
            // Maps the internal stage to the category name used by telemetry. The menu and render
            // stages pass through unchanged.
            telemetry.failure(e,stage.equals("storage")?"cache":stage.equals("manifest")?"renderer":stage.equals("assets")?"asset":stage.equals("ack")?"publication_applied":stage);
            telemetry.state(showing?"playing":"error",showing?verifiedCached?"server_validated":"cache":"none");
            if (!showing) ui.state(string(R.string.waiting_menu),string(R.string.menu_unavailable_retry), false);
        } finally {
            // Even an early return counts as the first check done, so clock-driven recovery is
            // allowed from then on.
            initialCheckPending = false;
            recover();
            refreshDiagnostics();
            // Polling stops once the token is gone, for example after a 401, and only pairing
            // restarts it.
            if (!closed && identity.has("access_token")) schedule(delay);
        }
    }

    /**
     * Re-applies the still-fresh active entry when the screen is blank or unhealthy. It runs on
     * the worker both from poll and from the clock tick.
     */
    private void recover() {
        // nextRecovery spaces out retries after render failures.
        if (!closed && !initialCheckPending && active != null && (!showing || !renderer.healthy()) && cache.fresh(active) && SystemClock.elapsedRealtime() >= nextRecovery) {
            long cycle = generation.get();
            JSONObject candidate = active;
            try {
                if (!renderer.apply(cache, candidate)) throw new IOException("recovery_failed");
                // The result is discarded if close, a generation bump or a new active entry
                // happened while the renderer was applying the content.
                if (closed || cycle != generation.get() || candidate != active || !cache.fresh(candidate)) {renderer.clear();return;}
                showing = true;
                renderer.show();
                diagnostics.applied();
                diagnostics.mode(string(R.string.cached_playback));
                telemetry.applied(candidate,"cache");
                ui.playing();
                recoveryFailures = 0;
                nextRecovery = 0;
            } catch (Exception e) {
                diagnostics.error(Diagnostics.failure(e, "render"));
                telemetry.failure(e,"render");
                telemetry.state("error","none");
                showing = false;
                renderer.clear();
                recoveryFailures = Math.min(recoveryFailures + 1, 6);
                // The retry delay doubles per failure: 1 failure gives 2000 ms, 5 give 32000 ms,
                // and 6 would give 64000 ms, capped to 60000 ms.
                nextRecovery = SystemClock.elapsedRealtime() + Math.min(60_000, 1000L * (1L << recoveryFailures));
                ui.state(string(R.string.restoring_menu),string(R.string.retry_startup), false);
            }
        }
    }

    /**
     * The generation bump and screen clear happen on the calling thread, so a running poll
     * discards its results before the reset task runs.
     */
    void forget() {
        generation.incrementAndGet();
        showing = false;
        renderer.clear();
        // Wiping the stored data is queued on the worker so it does not race with a poll that is
        // still in flight.
        worker.execute(() -> {
            try {
                if (poll != null) poll.cancel(false);
                vault.clear();
                cache.clear();
                identity = new JSONObject();
                telemetry.bind(identity);
                telemetry.state("idle","none");
                active = null;
                acked = "";
                diagnostics.reset();
                diagnostics.identity(identity);
                diagnostics.cache(null, -1);
                ui.state(string(R.string.pair_title), string(R.string.enter_dashboard_code), true);
            } catch (Exception e) {
                ui.state(string(R.string.reset_failed), string(R.string.retry_reset), false);
            }
        });
    }

    /**
     * closed is set first so running tasks bail out. shutdownNow interrupts both threads and drops
     * their queued tasks.
     */
    public void close() {closed = true;generation.incrementAndGet();clock.shutdownNow();worker.shutdownNow();renderer.clear();telemetry.state("idle","none");telemetry.foreground(false);}
}
