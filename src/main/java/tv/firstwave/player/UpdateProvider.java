/*
 * Exposes a single file from the app's cache directory to other apps through a read-only content
 * URI. openFile accepts only the path /verified-update.apk in mode "r" and rejects everything else
 * with FileNotFoundException. getType reports the Android package archive MIME type for any URI.
 * Query, insert, delete and update do nothing and return null or 0.
 */
package tv.firstwave.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the verified update in the cache, read-only, to the installer that AppUpdates opens. */
public final class UpdateProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Both checks are exact matches, so a "w", "rw" or "rwt" mode fails, and so does a path with
    // any other name or extra segments.
    if (!"/verified-update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "verified-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * The same type is returned for every URI, because only one file is ever served.
   */
  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
