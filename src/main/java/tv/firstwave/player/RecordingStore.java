/*
 * Stores each recording as a pair of files in a recordings folder under app files: a .ts media
 * file and a .json metadata file, both named by a 36-character id. The methods that read or change
 * files (save, read, list and delete) hold the one static LOCK. Metadata goes through AtomicFile,
 * so each save replaces the whole file. Listing keeps only the caller's owner hash from owner(),
 * marks a recording that still claims to be running but is not active as Interrupted, and adds the
 * current media size.
 */
package tv.firstwave.player;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class RecordingStore {
    /**
     * Static, so separate store instances share it, as RecordingUi builds a fresh store per call;
     * Java monitors are reentrant, so list can call read and save while holding it.
     */
    static final Object LOCK = new Object();
    final File directory;

    RecordingStore(Context context) {
        directory = new File(context.getFilesDir(), "recordings");
        directory.mkdirs();
    }

    File file(String id) {
        // Only 36 lowercase hex digits or hyphens pass, so an id holds no slash or dot and the
        // path stays inside directory; a null id throws NullPointerException.
        if (!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid recording");
        return new File(directory, id + ".ts");
    }

    File metadata(String id) {
        // Called only for its id check; the media path is discarded.
        file(id);
        return new File(directory, id + ".json");
    }

    void save(JSONObject v) throws Exception {
        synchronized (LOCK) {
            AtomicFile atomic = new AtomicFile(metadata(v.getString("id")));
            FileOutputStream out = atomic.startWrite();
            try {
                out.write(v.toString().getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(out);
            } catch (Exception e) {
                // Discards the partial write so the earlier metadata stays in place, then
                // rethrows.
                atomic.failWrite(out);
                throw e;
            }
        }
    }

    JSONObject read(String id) throws Exception {
        synchronized (LOCK) {
            return new JSONObject(new String(new AtomicFile(metadata(id)).readFully(), StandardCharsets.UTF_8));
        }
    }

    List<JSONObject> list(String owner) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> result = new ArrayList<>();
            File[] files = directory.listFiles();
            if (files == null) return result;
            for (File file : files) {
                if (!file.getName().endsWith(".json")) continue;
                // Any unreadable or invalid entry is dropped by the empty catch, so one bad file
                // cannot hide the rest.
                try {
                    String id = file.getName().replace(".json", "");
                    JSONObject value = read(id);
                    if (!owner.equals(value.optString("owner"))) continue;
                    // A stale Recording status is rewritten to Interrupted and saved, so later
                    // listings need not correct it again.
                    if (value.optString("status").equals("Recording")
                            && !RecordingService.isActive(id)) {
                        value.put("status", "Interrupted")
                                .put("message", "Recording was interrupted when the app or device stopped.");
                        save(value);
                    }
                    // File.length gives 0 when the media file is missing.
                    value.put("bytes", file(id).length());
                    result.add(value);
                } catch (Exception ignored) {}
            }
            // Newest first: started 200 sorts before 100, and a missing started counts as 0 and
            // goes last.
            result.sort((a, b) -> Long.compare(b.optLong("started"), a.optLong("started")));
            return result;
        }
    }

    void delete(String id) throws Exception {
        synchronized (LOCK) {
            if (RecordingService.isActive(id)) throw new IOException("Stop recording first");
            File media = file(id);
            // A missing media file is not an error; metadata is removed after it, so a failed
            // media delete leaves the entry listed.
            if (media.exists() && !media.delete()) throw new IOException("Could not delete recording");
            new AtomicFile(metadata(id)).delete();
        }
    }

    static String owner(MainActivity activity) {
        try {
            // Hashes "managed:" plus the username when no playlist is active, else "playlist:"
            // plus its id; checked failures become IllegalStateException so lambdas can call this.
            return M3uPlaylist.hash(activity.activePlaylistId.isEmpty()
                    ? "managed:" + activity.username : "playlist:" + activity.activePlaylistId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
