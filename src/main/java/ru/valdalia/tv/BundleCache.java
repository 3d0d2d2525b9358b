/*
 * Keeps an offline copy of a renderer release and its media under a no-backup playback directory,
 * with current.json tying them to a device and a freshness stamp. prepare downloads the whole
 * release when the installed copy fails verification, and stores media as files named by content
 * hash. It then builds a record that stamp and commit persist, and load re-verifies every hash
 * before returning it. commit keeps a replaced record as previous.json. collect deletes any
 * release, media or staging entry that neither record references, and MAX_TOTAL caps disk use
 * before each write.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BundleCache {
    /**
     * Works out to 512 MiB for everything under root; budget compares the recursive size of root
     * plus the next write against it.
     */
    static final long MAX_TOTAL = 512L * 1024 * 1024;
    final File root;
    private final Context context;
    private final PlaybackClock playbackClock;

    BundleCache(Context context) {
        this.context = context;
        root = new File(context.getNoBackupFilesDir(), "playback");
        root.mkdirs();
        playbackClock = new PlaybackClock(context.getNoBackupFilesDir());
    }

    /**
     * Returns the device boot counter, or -1 when the setting is absent, so stamps taken before a
     * reboot can be told apart.
     */
    int boot() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    boolean fresh(JSONObject current) {
        // A null record is never fresh. Otherwise OfflineClock compares the stored wall, elapsed,
        // boot and ttl values with the playback clock's wall time, the current elapsed time and
        // the current boot count.
        return current != null && OfflineClock.valid(current.optLong("wall"),
                current.optLong("elapsed"), current.optInt("boot", -1),
                current.optLong("ttl"),
                playbackClock.now(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot()),
                SystemClock.elapsedRealtime(), boot());
    }

    void confirmed(long wall, long elapsed) throws Exception {
        playbackClock.confirmed(wall, elapsed, boot());
    }

    /**
     * The same wall and elapsed readings go into the playback clock and into the record, so both
     * hold the same confirmation time.
     */
    void stamp(JSONObject current) throws Exception {
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        confirmed(wall, elapsed);
        current.put("wall", wall).put("elapsed", elapsed).put("boot", boot());
    }

    JSONObject load(long device) throws Exception {
        // Unreferenced files are swept first, and a corrupt current.json makes collect throw
        // before anything is loaded.
        collect();
        File file = new File(root, "current.json");
        if (!FilesStore.exists(file)) {
            return null;
        }
        JSONObject current = FilesStore.json(file);
        if (current.getLong("device") != device) {
            return null;
        }
        verifyRelease(current.getJSONObject("manifest"));
        JSONObject media = current.getJSONObject("media");
        Iterator<String> keys = media.keys();
        // Each media entry maps a source to a sha256 hex name. Any blob whose contents, read up to
        // 16 MiB, hash to something else fails the whole load.
        while (keys.hasNext()) {
            String hash = media.getString(keys.next());
            File stored = mediaFile(hash);
            if (!FilesStore.hash(FilesStore.read(stored, 16 * 1024 * 1024)).equals(hash)) {
                throw new IOException("media_corrupt");
            }
        }
        return current;
    }

    File mediaFile(String hash) throws Exception {
        // Only 64 lowercase hex characters are accepted, so a hash can never add path segments
        // under media.
        if (!hash.matches("[a-f0-9]{64}")) {
            throw new IOException("bad_hash");
        }
        return new File(root, "media/" + hash);
    }

    File release(JSONObject manifest) throws Exception {
        String release = manifest.getString("release");
        if (!release.matches("[a-f0-9]{64}")) {
            throw new IOException("bad_release");
        }
        return new File(root, "releases/" + release);
    }

    void verifyRelease(JSONObject manifest) throws Exception {
        validateManifest(manifest);
        File releaseBase = release(manifest);
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            // Each listed file is read under the release directory with a 32 MiB cap and must
            // match both its declared byte count and its hash.
            byte[] value = FilesStore.read(FilesStore.child(releaseBase, item.getString("path")), 32 * 1024 * 1024);
            if (value.length != item.getLong("bytes") || !FilesStore.hash(value).equals(item.getString("sha256"))) {
                throw new IOException("renderer_corrupt");
            }
        }
    }

    static void validateManifest(JSONObject manifest) throws Exception {
        if (manifest.getInt("renderer_protocol") != 1 || !manifest.getString("entry").equals("index.html")
                || !manifest.getString("release").matches("[a-f0-9]{64}")) {
            throw new IOException("unsupported_renderer");
        }
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() == 0 || files.length() > 2000) {
            throw new IOException("manifest_size");
        }
        Set<String> seen = new HashSet<>();
        // Rebuilds the file list as compact JSON in manifest order, with path, sha256 and bytes
        // keys and unescaped slashes, so its sha256 can be compared with the release id. For
        // example, one entry gives [{"path":"index.html","sha256":"<hash>","bytes":120}].
        StringBuilder canonical = new StringBuilder("[");
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            String path = item.getString("path");
            String sha = item.getString("sha256");
            long size = item.getLong("bytes");
            // The returned file is discarded; this call has an effect only if it throws for the
            // given path.
            FilesStore.child(new File("/tmp/renderer"), path);
            if (!seen.add(path) || !sha.matches("[a-f0-9]{64}")
                    || size < 0 || size > 32L * 1024 * 1024) {
                throw new IOException("invalid_manifest");
            }
            total += size;
            // The running total caps the whole release at 128 MiB and fails as soon as that is
            // crossed.
            if (total > 128L * 1024 * 1024) {
                throw new IOException("renderer_size");
            }
            if (i > 0) {
                canonical.append(',');
            }
            canonical.append("{\"path\":")
                    .append(JSONObject.quote(path).replace("\\/", "/"))
                    .append(",\"sha256\":\"").append(sha).append("\",\"bytes\":")
                    .append(size).append('}');
        }
        canonical.append(']');
        // index.html must be listed, and the canonical list must hash to the release id, which
        // binds the id to this exact file set.
        if (!seen.contains("index.html")
                || !FilesStore.hash(canonical.toString().getBytes(StandardCharsets.UTF_8))
                .equals(manifest.getString("release"))) {
            throw new IOException("release_hash");
        }
    }

    private long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    long bytes() {
        return size(root);
    }

    long age(JSONObject current) {
        if (current == null) {
            return -1;
        }
        long wall = playbackClock.now(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot());
        long elapsed = SystemClock.elapsedRealtime();
        int boot = current.optInt("boot", -1);
        int currentBoot = boot();
        long start = current.optLong("wall");
        long cachedElapsed = current.optLong("elapsed");
        // A result of -1 marks an unknown age: a missing boot or wall stamp, a negative elapsed
        // stamp, a boot count that went backwards, or a wall time earlier than the stored one.
        if (boot < 0 || currentBoot < boot
                || start <= 0 || wall < start || cachedElapsed < 0) {
            return -1;
        }
        if (currentBoot == boot) {
            // Within the same boot, the larger of the wall and elapsed differences is used, so
            // wall 60 s and elapsed 90 s give 90000. After a reboot the elapsed counter restarts,
            // so only wall time counts.
            return elapsed < cachedElapsed ? -1 : Math.max(wall - start, elapsed - cachedElapsed);
        }
        return wall - start;
    }

    private void budget(int bytes) throws IOException {
        if (size(root) + bytes > MAX_TOTAL) {
            throw new IOException("cache_full");
        }
    }

    JSONObject prepare(DeviceApi api, JSONObject response, String etag, JSONObject manifest, long device)
            throws Exception {
        // Garbage is collected first so stale staging directories and unreferenced blobs do not
        // count against the budget.
        collect();
        validateManifest(manifest);
        File release = release(manifest);
        try {
            // An installed release that still verifies is reused; any failure, including absence,
            // triggers a full download.
            verifyRelease(manifest);
        } catch (Exception cacheOrIntegrityFailure) {
            // Files land in a uniquely named staging directory, so a partial download never
            // replaces the installed release. The finally block deletes that directory whether or
            // not the rename happened.
            File staging = new File(root, "staging-" + Credentials.nonce());
            staging.mkdirs();
            try {
                URI base = new URI(manifest.getString("base_url"));
                // Without a trailing slash, URI.resolve would replace the last path segment
                // instead of placing file paths under it.
                if (!base.getPath().endsWith("/")) {
                    throw new IOException("invalid_base_url");
                }
                JSONArray files = manifest.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.getJSONObject(i);
                    byte[] value = api.asset(base.resolve(item.getString("path")), 32 * 1024 * 1024);
                    if (value.length != item.getLong("bytes")
                            || !FilesStore.hash(value).equals(item.getString("sha256"))) {
                        throw new IOException("renderer_corrupt");
                    }
                    budget(value.length);
                    FilesStore.write(FilesStore.child(staging, item.getString("path")), value);
                }
                release.getParentFile().mkdirs();
                if (release.exists()) {
                    FilesStore.delete(release);
                }
                if (!staging.renameTo(release)) {
                    throw new IOException("activate_release");
                }
            } finally {
                FilesStore.delete(staging);
            }
        }

        JSONObject media = new JSONObject();
        JSONArray files = response.getJSONArray("media");
        if (files.length() > 256) {
            throw new IOException("media_limit");
        }
        for (int i = 0; i < files.length(); i++) {
            String source = files.getString(i);
            // Media sources resolve against the API origin rather than the endpoint path, and
            // asset refuses any other origin, so absolute URLs elsewhere fail.
            URI origin = new URI(DeviceApi.origin(api.base) + "/");
            byte[] value = api.asset(origin.resolve(source), 16 * 1024 * 1024);
            String hash = FilesStore.hash(value);
            File output = mediaFile(hash);
            // Blobs are named by content hash, so an existing file is reused without a second
            // write or budget check.
            if (!output.exists()) {
                budget(value.length);
                FilesStore.write(output, value);
            }
            media.put(source, hash);
        }
        // The record has no freshness stamps until stamp adds them. ttl converts
        // offline_ttl_seconds to milliseconds, so 86400 becomes 86400000.
        return new JSONObject().put("response", response).put("manifest", manifest)
                .put("media", media).put("etag", etag == null ? JSONObject.NULL : etag)
                .put("device", device).put("ttl", response.getJSONObject("policy")
                        .getLong("offline_ttl_seconds") * 1000);
    }

    void commit(JSONObject current) throws Exception {
        File currentFile = new File(root, "current.json");
        if (FilesStore.exists(currentFile)) {
            JSONObject old = FilesStore.json(currentFile);
            // The old record becomes previous.json only when its release or media map differs, so
            // recommitting the same content keeps the existing backup.
            if (!old.getJSONObject("manifest").getString("release")
                    .equals(current.getJSONObject("manifest").getString("release"))
                    || !old.getJSONObject("media").toString()
                    .equals(current.getJSONObject("media").toString())) {
                FilesStore.json(new File(root, "previous.json"), old);
            }
        }
        FilesStore.json(currentFile, current);
        try {
            // The new record is already written, so a cleanup failure is only logged and does not
            // fail the commit.
            collect();
        } catch (Exception error) {
            Log.w("TapsCache", "Cleanup deferred", error);
        }
    }

    void collect() throws Exception {
        Set<String> releases = new HashSet<>();
        Set<String> blobs = new HashSet<>();
        // Both records feed the retained sets. An unreadable previous.json is deleted and ignored,
        // while an unreadable current.json aborts before anything is swept.
        for (String name : new String[]{"current.json", "previous.json"}) {
            File file = new File(root, name);
            if (FilesStore.exists(file)) {
                try {
                    JSONObject item = FilesStore.json(file);
                    String releaseName = release(item.getJSONObject("manifest")).getName();
                    JSONObject media = item.getJSONObject("media");
                    Set<String> current = new HashSet<>();
                    Iterator<String> keys = media.keys();
                    while (keys.hasNext()) {
                        current.add(mediaFile(media.getString(keys.next())).getName());
                    }
                    releases.add(releaseName);
                    blobs.addAll(current);
                } catch (Exception error) {
                    if (name.equals("current.json")) {
                        throw error;
                    }
                    FilesStore.delete(file);
                    Log.w("TapsCache", "Invalid backup metadata discarded");
                }
            }
        }
        sweep(new File(root, "releases"), releases);
        sweep(new File(root, "media"), blobs);
        File[] staging = root.listFiles();
        if (staging != null) {
            for (File item : staging) {
                if (item.getName().startsWith("staging-")) {
                    FilesStore.delete(item);
                }
            }
        }
    }

    private void sweep(File directory, Set<String> retained) throws Exception {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File item : files) {
            String name = item.getName();
            // Names ending in .bak or .new are matched by their base name, so these side files of
            // a retained entry are kept too.
            if (name.endsWith(".bak") || name.endsWith(".new")) {
                name = name.substring(0, name.length() - 4);
            }
            if (!retained.contains(name)) {
                FilesStore.delete(item);
            }
        }
    }

    void clear() throws Exception {
        // The empty root is recreated so later writes still find their directory.
        FilesStore.delete(root);
        root.mkdirs();
    }
}
