/*
 * Provides static helpers for app storage: reads and writes through AtomicFile, which keeps a
 * ".bak" backup during writes, size-capped reads, JSON load and save as UTF-8, SHA-256 hex
 * digests, confinement of relative paths to a root directory, and recursive deletion. Failures are
 * reported as IOException carrying the short codes "size_limit", "unsafe_path" and
 * "delete_failed".
 */
package ru.valdalia.tv;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class FilesStore {
    /**
     * A leftover ".bak" counts as the file existing, because AtomicFile.openRead restores from it.
     */
    static boolean exists(File file) { return file.exists() || new File(file.getPath() + ".bak").exists(); }

    static byte[] read(File file, int limit) throws Exception {
        try (InputStream input = new AtomicFile(file).openRead()) { return read(input, limit); }
    }

    /**
     * The limit is checked before each chunk is written, so exactly limit bytes pass and one more
     * byte fails. The whole stream is held in memory.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[32768];
        while (true) {
            int read = input.read(buffer); if (read == -1) break;
            if (output.size() + read > limit) throw new IOException("size_limit"); output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static void write(File file, byte[] value) throws Exception {
        // Until finishWrite, the new content goes to a side file. failWrite discards it and leaves
        // the previous file in place, and the error is then rethrown.
        file.getParentFile().mkdirs(); AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try { output.write(value); atomic.finishWrite(output); }
        catch (Exception error) { atomic.failWrite(output); throw error; }
    }

    /**
     * JSON input is capped at 4 MiB (4 × 1024 × 1024 bytes).
     */
    static JSONObject json(File file) throws Exception { return new JSONObject(new String(read(file, 4_194_304), StandardCharsets.UTF_8)); }
    static void json(File file, JSONObject value) throws Exception { write(file, value.toString().getBytes(StandardCharsets.UTF_8)); }

    static String hash(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder();
        // value & 255 turns each signed byte into the range 0..255, so -1 becomes "ff"; the 32
        // digest bytes give 64 hex characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    static File child(File root, String relative) throws Exception {
        // Absolute paths, backslashes, colons and URL escape or query characters are rejected; for
        // example "img/a.png" passes.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\") || relative.contains(":") ||
                relative.contains("%") || relative.contains("?") || relative.contains("#"))
            throw new IOException("unsafe_path");
        // Passing -1 to split keeps trailing empty parts, so "a/" and "a//b" fail along with "."
        // and "..".
        for (String part : relative.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("unsafe_path");
        File file = new File(root, relative).getCanonicalFile();
        // The canonical form resolves symlinks, so the result must lie strictly inside the
        // canonical root; the root itself fails the check.
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("unsafe_path");
        return file;
    }

    static void delete(File file) throws IOException {
        if (!file.exists()) return;
        // Children are deleted depth-first; listFiles returns null for plain files, and a missing
        // file is a no-op.
        File[] children = file.listFiles(); if (children != null) for (File child : children) delete(child);
        if (!file.delete()) throw new IOException("delete_failed");
    }
}
