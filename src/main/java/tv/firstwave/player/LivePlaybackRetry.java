/*
 * Decides whether a live playback failure is worth retrying, and runs retries on a Handler with
 * growing delays. Errors come in through schedule, which sorts them by HTTP status or Media3 error
 * code. Player state changes come in through observe, which also retries a stream that ends or
 * stalls in buffering for 20 seconds. One pending retry, one buffering watchdog and one
 * healthy-playback timer are kept in fields, and each is posted only when its field is null, so
 * repeated calls never stack callbacks. The attempt count returns to zero only through reset or
 * after 60 seconds of continuous playing.
 */
package tv.firstwave.player;

import android.os.Handler;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class LivePlaybackRetry {
    // Backoff delays, indexed by the number of consecutive retry attempts.
    static final long BUFFER_TIMEOUT_MS = 20_000; private static final long[] DELAYS_MS = {1_000, 3_000, 5_000, 10_000, 20_000, 30_000}; static final long HEALTHY_RESET_MS = 60_000;
    /**
     * Each Runnable field is non-null only while it is posted on handler, and each lambda clears
     * its own field before doing its work. attempts runs from 0 to 6 and indexes DELAYS_MS,
     * clamped to the last entry.
     */
    final Handler handler; int attempts; Runnable pending, buffering, healthy;
    LivePlaybackRetry(Handler handler) { this.handler = handler; }
    /**
     * Permanent errors return false and drop all callbacks. A 429 waits at least 30 s: with zero
     * attempts the delay is max(30000, 1000) = 30000 ms.
     */
    boolean schedule(PlaybackException error, Runnable retry) { if (!transientFailure(error)) { cancel(); return false; } schedule(retry, httpStatus(error) == 429 ? 30_000 : 0); return true; }
    private void schedule(Runnable retry, long minimumDelayMs) {
        cancelWatchers();
        // A retry that is already posted wins, so a second error before it fires neither reposts
        // it nor raises attempts.
        if (pending != null) return;
        // Example: attempts 2 gives 5000 ms, and attempts 6 or more stays at 30000 ms.
        long delay = Math.max(minimumDelayMs, DELAYS_MS[Math.min(attempts, DELAYS_MS.length - 1)]);
        attempts = Math.min(attempts + 1, DELAYS_MS.length);
        pending = () -> { pending = null; retry.run(); }; handler.postDelayed(pending, delay);
    }
    void observe(Player player, BooleanSupplier active, Runnable retry) {
        if (!active.getAsBoolean() || !player.getPlayWhenReady()) { cancel(); return; }
        @Player.State int state = player.getPlaybackState();
        if (state == Player.STATE_READY) {
            // Playback has recovered, so any queued retry and the stall watchdog are dropped.
            if (pending != null) handler.removeCallbacks(pending);
            pending = null;
            if (buffering != null) handler.removeCallbacks(buffering); buffering = null;
            if (!player.isPlaying()) { cancelWatchers(); return; }
            // After retries, the backoff resets only if playing lasts HEALTHY_RESET_MS; leaving
            // READY cancels this timer.
            if (attempts > 0 && healthy == null) { healthy = () -> { healthy = null; if (active.getAsBoolean() && player.isPlaying()) attempts = 0; }; handler.postDelayed(healthy, HEALTHY_RESET_MS); }
            return;
        }
        if (healthy != null) handler.removeCallbacks(healthy); healthy = null;
        boolean recoverableBuffer = state == Player.STATE_BUFFERING && player.getPlayerError() == null;
        if (!recoverableBuffer) {
            if (buffering != null) handler.removeCallbacks(buffering); buffering = null;
            // An ended live stream is reopened through the same backoff, and the conditions are
            // checked again when the retry fires.
            if (state == Player.STATE_ENDED) { schedule(() -> { if (active.getAsBoolean() && player.getPlayWhenReady()) retry.run(); }, 0); return; }
            // Idle without an error cancels a queued retry. With an error present, the retry
            // scheduled from that error stays in place.
            if (player.getPlayerError() == null) { if (pending != null) handler.removeCallbacks(pending); pending = null; }
            return;
        }
        // Nothing is posted if a watchdog is already counting or a retry is queued.
        if (buffering != null || pending != null) return;
        buffering = () -> { buffering = null; if (active.getAsBoolean() && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayerError() == null) schedule(() -> { if (active.getAsBoolean() && player.getPlayWhenReady()) retry.run(); }, 0); };
        handler.postDelayed(buffering, BUFFER_TIMEOUT_MS);
    }
    private void cancelWatchers() { if (buffering != null) handler.removeCallbacks(buffering); buffering = null; if (healthy != null) handler.removeCallbacks(healthy); healthy = null; }
    void cancel() { cancelWatchers(); if (pending != null) handler.removeCallbacks(pending); pending = null; }
    void reset() { cancel(); attempts = 0; }
    /**
     * Walks the cause chain, using an identity set to stop on cycles, and returns the first HTTP
     * response code it finds, or 0 if there is none.
     */
    static int httpStatus(PlaybackException error) { Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>()); for (Throwable current = error; current != null && seen.add(current); current = current.getCause()) if (current instanceof HttpDataSource.InvalidResponseCodeException http) return http.responseCode; return 0; }
    static boolean transientFailure(PlaybackException error) {
        int status = httpStatus(error);
        // An HTTP code decides on its own: 404, 408, 429 and any 5xx are retried, and others such
        // as 403 are not.
        if (status != 0) return status == 404 || status == 408 || status == 429 || (status >= 500 && status <= 599);
        return switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_TIMEOUT, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true;
            // A decoding failure counts as transient only when a MediaCodecDecoderException
            // appears among its causes.
            case PlaybackException.ERROR_CODE_DECODING_FAILED -> { Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>()); for (Throwable current = error.getCause(); current != null && seen.add(current); current = current.getCause()) if (current instanceof MediaCodecDecoderException) yield true; yield false; }
            default -> false;
        };
    }
}
