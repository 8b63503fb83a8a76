/*
 * Keeps a disk cache of artwork bytes in a "prepared-artwork" subfolder of the given cache
 * directory, one file per host, token and id, named by a digest of those three. Reads give null
 * for a missing file, one over 1,000,000 bytes, one older than seven days by its modification
 * time, or any failure. Writes go through AtomicFile and then prune the folder. Only writes are
 * synchronized.
 */
package tv.firstwave.player;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

final class PreparedArtworkStore {
    static final int MAX_FILES = 80;
    static final long MAX_BYTES = 16_000_000L;
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;

    final File folder;

    PreparedArtworkStore(File cacheDir) {
        folder = new File(cacheDir, "prepared-artwork");
    }

    File file(String host, String id, String token) throws Exception {
        String key = host + "|" + token + "|" + id;
        return new File(folder, PreparedBrowse.digest(key) + ".img");
    }

    byte[] read(String host, String id, String token) {
        try {
            File file = file(host, id, token);
            // Age is measured from lastModified, so rewriting an entry resets its age.
            if (!file.exists() || file.length() > 1_000_000L ||
                    System.currentTimeMillis() - file.lastModified() > MAX_AGE) return null;
            AtomicFile atomic = new AtomicFile(file);
            try (InputStream input = atomic.openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // Stops on the bytes actually read, since the file may have grown after the
                    // length check, and returns null rather than a partial image.
                    if (output.size() > 1_000_000) return null;
                }
                return output.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized void write(String host, String id, String token, byte[] data) {
        // Uses the same limit as read, so data that could never be read back is not stored.
        if (data.length > 1_000_000) return;
        try {
            folder.mkdirs();
            AtomicFile atomic = new AtomicFile(file(host, id, token));
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(data);
                atomic.finishWrite(output);
            } catch (Exception writeFailure) {
                // Only startWrite can leave output null, and then there is nothing to roll back.
                // Returning skips pruning.
                if (output != null) atomic.failWrite(output);
                return;
            }
            // Prune newest-first: drop files beyond the count, size or age limits.
            File[] files = folder.listFiles((directory, name) -> name.endsWith(".img"));
            if (files == null) return;
            // Newest first, so the oldest files are the ones deleted. With 81 files, index 80
            // goes. Because the running total also counts deleted files, once it passes MAX_BYTES
            // every older file is deleted too.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            long totalBytes = 0;
            for (int index = 0; index < files.length; index++) {
                totalBytes += files[index].length();
                if (index >= MAX_FILES || totalBytes > MAX_BYTES ||
                        System.currentTimeMillis() - files[index].lastModified() > MAX_AGE) {
                    new AtomicFile(files[index]).delete();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
