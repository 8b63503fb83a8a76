/*
 * Keeps decoded artwork in a 24 MiB LRU keyed by target size and URL. A request first tries the
 * prepared catalogue, then downloads over http or https on a three-thread pool. Results are posted
 * to the main looper, where `pending` and `failed` are updated, the bitmap is cached and the
 * callback runs. `pending` stops duplicate and excess requests, and `failed` stops retries of
 * broken URLs. After `close`, requests are ignored and queued results are dropped.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Artwork bitmap cache, filled from the prepared catalogue or the network. */
final class ArtworkCache {
    final LruCache<String, Bitmap> cache;
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Changed both in `request` and in callbacks posted to the main looper.
     */
    final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
    PreparedBrowse prepared;
    boolean closed;
    /**
     * False when the LRU is borrowed, so `close` leaves the retained entries in place.
     */
    final boolean owned;
    static LruCache<String, Bitmap> newCache() {
        // Measures entries by `getAllocationByteCount`, so the 24 MiB limit counts bitmap memory
        // rather than entries.
        return new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
        };
    }
    ArtworkCache() { cache = newCache(); owned = true; }
    ArtworkCache(LruCache<String, Bitmap> retained) { cache = retained; owned = false; }
    /**
     * Shares the activity's retained LRU and its prepared catalogue.
     */
    ArtworkCache(MainActivity activity) { this(activity.retainedArtwork); prepared = activity.prepared; }
    /**
     * The same URL at different sizes becomes separate entries, for example "384x384:" followed by
     * the URL.
     */
    static String key(String url, int width, int height) { return width + "x" + height + ":" + url; }
    Bitmap get(String url) { return get(url, 384, 384); }
    Bitmap get(String url, int width, int height) { return cache.get(key(url, width, height)); }

    static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / sample > width || options.outHeight / sample > height) sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    void request(String url, Runnable done) { request(url, 384, 384, done); }

    void request(String url, int width, int height, Runnable done) {
        String cacheKey = key(url, width, height);
        // A request skipped here, including one over the 18-request cap, never runs `done`.
        if (closed || url.isEmpty() || cache.get(cacheKey) != null || pending.contains(cacheKey)
                || failed.contains(cacheKey) || pending.size() >= 18) return;
        pending.add(cacheKey);
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Any catalogue failure is swallowed so the network path can try.
                if (prepared != null && prepared.active()) try {
                    bitmap = decode(prepared.artwork(url, width, height), width, height);
                } catch (Exception ignored) {
                }
                if (bitmap != null) {
                    final Bitmap loaded = bitmap;
                    main.post(() -> {
                        // Ignored after `close`, so a late result cannot refill the cache.
                        if (!closed) { pending.remove(cacheKey); cache.put(cacheKey, loaded); done.run(); }
                    });
                    return;
                }
                URL remote = new URL(url);
                // Only web addresses are fetched.
                if (!remote.getProtocol().equals("https") && !remote.getProtocol().equals("http")) throw new IOException();
                HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(7000);
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                        // Aborts responses over 5 MiB before they are decoded.
                        if (output.size() > 5 * 1024 * 1024) throw new IOException();
                    }
                    bitmap = decode(output.toByteArray(), width, height);
                } finally { connection.disconnect(); }
            } catch (Exception ignored) { }
            final Bitmap loaded = bitmap;
            main.post(() -> {
                if (closed) return;
                pending.remove(cacheKey);
                if (loaded != null) cache.put(cacheKey, loaded);
                // A broken tile must not cause a retry storm. Bounded negative caching keeps memory predictable.
                else { if (failed.size() > 256) failed.clear(); failed.add(cacheKey); }
                // Runs after both success and failure, so callers can redraw either way.
                done.run();
            });
        });
    }

    /**
     * `shutdownNow` interrupts running fetches, and clearing the handler drops results already
     * posted. Only an owned cache is emptied.
     */
    void close() { closed = true; pool.shutdownNow(); main.removeCallbacksAndMessages(null); if (owned) cache.evictAll(); }
}
