package tv.firstwave.player;

import java.util.List;

/**
 * Decides whether a channel's guide needs to be fetched again.
 */
final class GuideRefreshPolicy {
    static final long VISIBLE_MS = 300_000;
    static final long RETRY_MS = 60_000;

    /**
     * Returns true only if some program spans the instant, with start inclusive and end exclusive.
     */
    static boolean covers(List<GuideProgram> programs, long time) {
        if (programs == null) return false;
        for (GuideProgram program : programs) {
            if (program.start <= time && program.end > time) return true;
        }
        return false;
    }

    static boolean due(List<GuideProgram> programs, long checkedAt, long now,
                       long visibleEnd, long invalidatedAt) {
        // A missing check time, one older than invalidatedAt, or one in the future forces a refresh.
        if (checkedAt <= 0 || checkedAt < invalidatedAt || checkedAt > now) return true;
        long age = now - checkedAt;
        // Limits fetches to one per RETRY_MS, even when the guide has gaps.
        if (age < RETRY_MS) return false;
        return age >= VISIBLE_MS || !covers(programs, now) || !covers(programs, Math.max(now, visibleEnd));
    }
}
