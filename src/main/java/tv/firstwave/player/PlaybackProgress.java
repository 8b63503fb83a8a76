/*
 * Records resume position, last-played time, duration and a watched flag under per-key
 * SharedPreferences entries.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

final class PlaybackProgress {
    static void save(
        SharedPreferences prefs,
        String key,
        long position,
        long duration,
        boolean ended) {
        // An unknown negative position is skipped, but an ended flag still records the item as
        // finished.
        if (position < 0 && !ended) return;
        // Treated as watched within the last 5% of the duration, capped at 30 seconds.
        long margin = Math.min(30_000L, duration / 20L);
        // For a 10-minute item the margin is min(30000, 30000) = 30 s; for 2 minutes it is 6 s, so
        // a position of 115 s counts as finished and stores resume 0.
        boolean finished = ended || duration > 0 && position >= duration - margin;
        SharedPreferences.Editor editor = prefs.edit()
            .putLong("resume:" + key, finished ? 0L : Math.max(0L, position))
            .putLong("lastPlayed:" + key, System.currentTimeMillis());
        if (duration > 0) editor.putLong("duration:" + key, duration);
        if (finished) editor.putBoolean("watched:" + key, true);
        editor.apply();
    }
}
