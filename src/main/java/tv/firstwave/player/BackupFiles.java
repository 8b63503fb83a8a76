/*
 * Writes a JSON backup into the shared Downloads folder, finds the newest one again, and opens it
 * for reading. On API 29 and later, save and latest go through MediaStore: save inserts a
 * timestamped Downloads entry, and latest queries entries by name prefix, newest first. Below API
 * 29, both use one fixed-name file in the public Downloads directory, so each legacy save replaces
 * the previous one. open reads either kind of Uri that these methods return.
 */
package tv.firstwave.player;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BackupFiles {
    static final String MIME = "application/json";
    static final String PREFIX = "Sidekick-Player-backup";

    /**
     * Produces names of the form PREFIX-yyyyMMdd-HHmmss.json from the device clock, with Locale.US
     * fixing the digits whatever the user locale is.
     */
    static String name() {
        return PREFIX + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".json";
    }

    static Uri save(final Context context, final byte[] data) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 keeps the entry unfinished while the bytes are written. It is reset to
            // 0 only after a successful write.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = context.getContentResolver()
                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Downloads is unavailable");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Downloads is unavailable");
                out.write(data);
            } catch (Exception e) {
                // A failed write deletes the inserted row, so no partial backup is left behind.
                // Non-IO failures are wrapped so callers only handle IOException.
                context.getContentResolver().delete(uri, null, null);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return uri;
        }
        return writeLegacy(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), data);
    }

    static Uri writeLegacy(final File folder, final byte[] data) throws IOException {
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Downloads is unavailable");
        // The name has no timestamp, so findLegacy can locate the file by name alone.
        final File file = new File(folder, PREFIX + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    static Uri latest(final Context context) throws IOException {
        // The LIKE pattern matches both timestamped names and the plain legacy name. Sorting by
        // DATE_MODIFIED descending puts the newest first, and only _ID is needed to build the
        // content Uri.
        if (Build.VERSION.SDK_INT >= 29) try (Cursor cursor = context.getContentResolver().query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.MediaColumns._ID},
            MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
            new String[]{PREFIX + "%.json"},
            MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
        )) {
            return cursor != null && cursor.moveToFirst()
                ? ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                : null;
        } catch (SecurityException e) {
            // The missing storage access is reported as an IOException with a user-facing message.
            throw new IOException("Storage permission is required", e);
        }
        return findLegacy(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    static Uri findLegacy(final File folder) {
        final File file = new File(folder, PREFIX + ".json");
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    static InputStream open(final Context context, final Uri uri) throws IOException {
        // File Uris come from the legacy methods and are opened directly. Any other Uri goes
        // through the resolver, whose null result is turned into an IOException.
        if ("file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        final InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("Backup is unavailable");
        return stream;
    }

    private BackupFiles() {}
}
