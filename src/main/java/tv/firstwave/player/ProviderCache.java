/*
 * Caches provider JSON documents as files in the app's files directory, one per scope and kind,
 * each named by a SHA-256 hash of the two. Reads take the file's modification time as its save
 * time and return null when the file is too old or unreadable, while writes go through AtomicFile
 * and drop failures silently. Name prefixes for EPG and prepared-page kinds let trimPreparedPages
 * and clearEpg find those files without knowing their kinds.
 */
package tv.firstwave.player;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

final class ProviderCache {
    final MainActivity activity;

    ProviderCache(MainActivity activity) { this.activity = activity; }

    String scope() {
        // Same source string that ProgramReminders hashes for owners: "demo" for a demo session,
        // otherwise host and username joined by a colon.
        return activity.demo ? "demo" : activity.host + ":" + activity.username;
    }

    File file(String kind) throws Exception { return file(scope(), kind); }

    File file(String scope, String kind) throws Exception {
        String identity = scope + ":" + kind;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : digest) name.append(String.format("%02x", value));
        File cacheDirectory = new File(activity.getFilesDir(), "provider-cache");
        cacheDirectory.mkdirs();
        // For example kind "epg-today" gets "epg-" followed by 64 hex digits and ".json", while
        // other kinds get only the hash; the directory is created on each call.
        String prefix = kind.startsWith("epg-") ? "epg-" : kind.startsWith("prepared-page:") ? "prepared-" : "";
        return new File(cacheDirectory, prefix + name + ".json");
    }

    Entry readEntry(String scope, String kind, long maxAgeMilliseconds) {
        try {
            File file = file(scope, kind);
            AtomicFile atomic = new AtomicFile(file);
            try (InputStream input = atomic.openRead()) {
                long savedAt = file.lastModified();
                // Age comes from the file's last-modified time, so a file older than the limit is
                // ignored but left on disk.
                if (System.currentTimeMillis() - savedAt > maxAgeMilliseconds) return null;
                Object value = StreamingJson.read(input, 32_000_000L);
                return value instanceof JSONObject ? new Entry((JSONObject) value, savedAt) : null;
            }
        } catch (Exception ignored) {
            // Missing, stale, unreadable or non-object content all return null, so callers treat
            // each as a cache miss.
            return null;
        }
    }

    JSONObject read(String kind, long maxAgeMilliseconds) {
        Entry entry = readEntry(scope(), kind, maxAgeMilliseconds);
        return entry == null ? null : entry.value;
    }

    void write(String kind, JSONObject value) { write(scope(), kind, value); }

    void write(String scope, String kind, JSONObject value) {
        try {
            File file = file(scope, kind);
            AtomicFile atomic = new AtomicFile(file);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                StreamingJson.write(output, value);
                atomic.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite discards the partial file, leaving any earlier copy in place.
                if (output != null) atomic.failWrite(output);
            }
        } catch (Exception ignored) { }
    }

    synchronized void trimPreparedPages() {
        File[] files = new File(activity.getFilesDir(), "provider-cache").listFiles((dir, name) ->
                name.startsWith("prepared-") && name.endsWith(".json"));
        if (files == null) return;
        // Keeps the newest 60 pages while their running size stays within 16,000,000 bytes;
        // deleted files still count toward the total, so with 1,000,000-byte files index 16 and
        // every older file are deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long bytes = 0;
        for (int index = 0; index < files.length; index++) {
            bytes += files[index].length();
            if (index >= 60 || bytes > 16_000_000) new AtomicFile(files[index]).delete();
        }
    }

    void clearEpg() {
        File[] files = new File(activity.getFilesDir(), "provider-cache").listFiles();
        // Deletes EPG files for every scope, not only the current one.
        if (files != null) for (File file : files) if (file.getName().startsWith("epg-")) file.delete();
    }

    void clear(String kind) {
        // Clears the given kind for the current scope only; failures are ignored.
        try { new AtomicFile(file(kind)).delete(); } catch (Exception ignored) { }
    }

    static final class Entry {
        final JSONObject value;
        final long savedAt;

        Entry(JSONObject value, long savedAt) { this.value = value; this.savedAt = savedAt; }
    }
}
