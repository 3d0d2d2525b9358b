/*
 * Collects the device status shown on the diagnostics screen: pairing identity, update mode and
 * last result, when the server was last reached, when an update was last applied, the last error,
 * the cached menu's age and lifetime, and storage sizes. The server, applied and error times and
 * the error text are written to a private preferences file named "diagnostics" so they survive
 * restarts; the other fields live only in memory. Every mutator and snapshot() are synchronized on
 * the instance, so updates from worker threads and reads from the UI see one consistent set.
 * snapshot() flattens the state into a JSONObject, and the static failure() maps an exception and
 * a stage name to a user-facing message.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    private final Context context;
    private final SharedPreferences history;
    private long serverAt, appliedAt, errorAt;
    private UiText error;
    private String mode = "", result = "", screen = "";
    private boolean paired, checking, hasCache;
    /**
     * The value -1 marks cacheBytes, freeBytes and age as not yet known; measured holds the
     * elapsedRealtime reading taken when age was recorded.
     */
    private long device, screenId, cacheBytes = -1, freeBytes = -1, age = -1, ttl, measured;

    private String string(int id, Object... args) { return context.getString(id, args); }

    Diagnostics(Context context) {
        this.context = context;
        mode = string(R.string.connecting);
        screen = string(R.string.not_known);
        history = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
        serverAt = history.getLong("server", 0);
        appliedAt = history.getLong("applied", 0);
        errorAt = history.getLong("error_at", 0);
        // When no error_text key exists, the marker "legacy" is passed on only if the older
        // "error" key holds non-empty text; otherwise an empty string is restored.
        String serialized = history.getString("error_text",
                history.getString("error", "").isEmpty() ? "" : "legacy");
        error = UiText.restore(context, serialized);
    }

    synchronized void identity(JSONObject state) {
        // Pairing is judged only by the presence of access_token, and the device id stays 0 while
        // unpaired.
        paired = state.has("access_token");
        device = paired ? state.optLong("device_id") : 0;
        // Unpairing clears the screen name and id so a board from the earlier pairing is not
        // shown.
        if (!paired) { screen = string(R.string.not_known); screenId = 0; }
    }

    synchronized void reset() {
        // All persisted keys are dropped, but mode, pairing and the cache and storage figures keep
        // their in-memory values.
        history.edit().clear().apply();
        serverAt = appliedAt = errorAt = 0; error = null;
        result = ""; screen = string(R.string.not_known); screenId = 0;
    }

    synchronized void server() {
        serverAt = System.currentTimeMillis();
        history.edit().putLong("server", serverAt).apply();
    }

    synchronized void applied() {
        appliedAt = System.currentTimeMillis();
        history.edit().putLong("applied", appliedAt).apply();
    }

    synchronized void mode(String value) { mode = value; }
    synchronized void result(String value) { result = value; }
    synchronized void result(UiText value) { result = value.render(context); }
    /**
     * Setting the flag replaces result with the checking message; clearing it leaves result
     * unchanged until a caller sets a new one.
     */
    synchronized void checking(boolean value) { checking = value; if (value) result = string(R.string.checking_updates); }
    synchronized boolean paired() { return paired; }

    synchronized void error(UiText value) {
        error = value; errorAt = System.currentTimeMillis();
        // The older "error" key is removed so the constructor reads error_text from now on.
        history.edit().remove("error")
                .putString("error_text", value.serialize(context))
                .putLong("error_at", errorAt)
                .apply();
    }

    synchronized void cache(JSONObject snapshot, long responseAgeMs) {
        hasCache = snapshot != null;
        // responseAgeMs is the age at the moment of this call, and measured lets snapshot() add
        // the time passed since. elapsedRealtime is used because it is not affected by wall-clock
        // changes.
        age = responseAgeMs;
        ttl = snapshot == null ? 0 : snapshot.optLong("ttl");
        measured = SystemClock.elapsedRealtime();
        // The snapshot's "wall" time seeds serverAt only when no server contact has been recorded
        // yet.
        if (serverAt == 0 && snapshot != null && snapshot.optLong("wall") > 0) {
            serverAt = snapshot.optLong("wall");
            history.edit().putLong("server", serverAt).apply();
        }
        // The board sits at response.menu.menu_board, and a missing level at any depth leaves the
        // previous screen values in place.
        JSONObject response = snapshot == null ? null : snapshot.optJSONObject("response");
        JSONObject board = response == null ? null : response.optJSONObject("menu");
        board = board == null ? null : board.optJSONObject("menu_board");
        if (board != null) {
            screenId = board.optLong("id");
            // Control characters become spaces, and names longer than 80 characters are cut to 80
            // plus an ellipsis, so a 100-character name becomes 81 characters.
            screen = board.optString("name", string(R.string.screen)).replaceAll("[\\p{Cntrl}]", " ");
            if (screen.length() > 80) screen = screen.substring(0, 80) + "…";
        }
    }

    synchronized void storage(long bytes, long free) { cacheBytes = bytes; freeBytes = free; }

    synchronized JSONObject snapshot() {
        try {
            // Example: age 30000 with measured 10 s ago gives elapsed 40000, and with ttl 60000
            // remaining is 20000. Both values are -1 while age is unknown, and remaining never
            // goes below 0.
            long elapsed = age < 0 ? -1 : age + Math.max(0, SystemClock.elapsedRealtime() - measured);
            // put declares a checked JSONException, which the catch below rethrows unchecked so
            // callers need not handle it.
            return new JSONObject()
                    .put("paired", paired).put("device", device)
                    .put("screen", screen).put("screenId", screenId)
                    .put("mode", mode).put("checking", checking)
                    .put("result", result)
                    .put("serverAt", serverAt).put("appliedAt", appliedAt)
                    .put("error", error == null ? "" : error.render(context))
                    .put("errorAt", errorAt).put("hasCache", hasCache)
                    .put("age", elapsed)
                    .put("remaining", elapsed < 0 ? -1 : Math.max(0, ttl - elapsed))
                    .put("cacheBytes", cacheBytes).put("freeBytes", freeBytes);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Order decides the result: exception types first, then ENOSPC anywhere in the cause chain,
     * then message codes, then the stage, and JSONException only after the stage checks. For
     * example, a JSONException at stage "assets" yields the download error. stage must not be
     * null.
     */
    static UiText failure(Exception error, String stage) {
        if (error instanceof UnknownHostException) return UiText.of(R.string.error_dns);
        if (error instanceof SocketTimeoutException) return UiText.of(R.string.error_timeout);
        if (error instanceof SSLException) return UiText.of(R.string.error_tls);
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            // String.valueOf turns a null message into the text "null", so causes without a
            // message are skipped safely.
            if (String.valueOf(cause.getMessage()).contains("ENOSPC")) return UiText.of(R.string.error_space);
        }
        String code = error.getMessage();
        // For example, the message "http_503" yields the HTTP error with "503".
        if (code != null && code.matches("http_[0-9]{3}")) return UiText.of(R.string.error_http, code.substring(5));
        if ("cache_full".equals(code)) return UiText.of(R.string.error_cache_full);
        if ("renderer_corrupt".equals(code) || "release_hash".equals(code) || "media_corrupt".equals(code)) return UiText.of(R.string.error_corrupt);
        if ("render_failed".equals(code) || "recovery_failed".equals(code)) return UiText.of(R.string.error_renderer);
        if (stage.equals("cache") || stage.equals("storage")) return UiText.of(R.string.error_storage);
        if (stage.equals("assets")) return UiText.of(R.string.error_download);
        if (stage.equals("ack")) return UiText.of(R.string.error_ack);
        if (error instanceof JSONException) return UiText.of(R.string.error_response);
        return UiText.of(R.string.error_update);
    }
}
