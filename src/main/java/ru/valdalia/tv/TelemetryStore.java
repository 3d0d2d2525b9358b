/*
 * Keeps the telemetry exporter's state in one JSON file tied to a pairing binding: the pending
 * events, the count of events lost to the 256-event cap, and the retry policy. A file written for
 * another binding, or one that cannot be read, starts empty. reserve builds a batch body from the
 * oldest events within the batch limit and the 64 KiB body cap, and acknowledge removes exactly
 * the events and dropped count that an accepted body carried.
 */
package ru.valdalia.tv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TelemetryStore {
    private final File file;
    private final JSONObject state;

    TelemetryStore(File file, String binding) throws Exception {
        this.file = file;
        JSONObject loaded = null;
        try { if (FilesStore.exists(file)) loaded = FilesStore.json(file); } catch (Exception unreadable) { loaded = null; }
        state = loaded != null && binding.equals(loaded.optString("binding")) ? loaded
                : Telemetry.json("binding", binding, "policy", new JSONObject(), "events", new JSONArray(), "dropped", 0);
    }

    JSONObject policy() { return state.optJSONObject("policy"); }

    void policy(JSONObject value) throws Exception { state.put("policy", value); save(); }

    void append(List<JSONObject> events, long dropped) throws Exception {
        if (events.isEmpty() && dropped == 0) return;
        JSONArray stored = state.getJSONArray("events");
        long lost = state.optLong("dropped") + dropped;
        for (JSONObject event : events) stored.put(event);
        while (stored.length() > 256) { stored.remove(0); lost++; }
        state.put("dropped", lost);
        save();
    }

    JSONObject reserve(JSONObject snapshot, String session, Object sentAt, long uptime, Object boot, int limit, JSONObject policy) throws Exception {
        state.put("policy", policy);
        save();
        JSONArray stored = state.getJSONArray("events"), events = new JSONArray();
        JSONObject body = Telemetry.json("schema_version", 1, "session_id", session, "sent_at", sentAt, "uptime_ms", uptime,
                "boot_count", boot, "dropped_events", state.optLong("dropped"), "status", snapshot, "events", events);
        for (int i = 0; i < Math.min(limit, stored.length()); i++) {
            events.put(stored.getJSONObject(i));
            // An event that would take the body past 64 KiB waits for the next batch.
            if (body.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) { events.remove(i); break; }
        }
        return body;
    }

    void acknowledge(JSONObject body) throws Exception {
        JSONArray stored = state.getJSONArray("events");
        for (int i = body.getJSONArray("events").length(); i > 0 && stored.length() > 0; i--) stored.remove(0);
        state.put("dropped", Math.max(0, state.optLong("dropped") - body.optLong("dropped_events")));
        save();
    }

    JSONObject copy() throws Exception { return new JSONObject(state.toString()); }

    private void save() throws Exception { FilesStore.json(file, state); }

    static void rejectNul(Object value) throws IOException {
        if (value instanceof String && ((String) value).indexOf('\u0000') >= 0) throw new IOException("nul_character");
        if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) rejectNul(((JSONArray) value).opt(i));
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) { String key = keys.next(); rejectNul(key); rejectNul(((JSONObject) value).opt(key)); }
        }
    }
}
