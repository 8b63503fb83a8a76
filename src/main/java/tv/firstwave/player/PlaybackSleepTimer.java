/*
 * Runs the given pause action once, a chosen number of minutes later, through a main-looper
 * Handler so it runs on the UI thread. deadline is 0 whenever no timer is pending. setMinutes and
 * cancel remove the pending callback first, so at most one timer is active.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class PlaybackSleepTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable pause;
    final Runnable finish = () -> {
        deadline = 0;
        pausePlayback();
    };
    long deadline;

    PlaybackSleepTimer(Runnable pause) {
        this.pause = pause;
    }

    void pausePlayback() {
        pause.run();
    }

    void setMinutes(int minutes) {
        cancel();
        if (minutes <= 0) return;
        deadline = SystemClock.elapsedRealtime() + minutes * 60_000L;
        handler.postDelayed(finish, minutes * 60_000L);
    }

    long remainingMinutes() {
        if (deadline == 0) return 0;
        long remaining = deadline - SystemClock.elapsedRealtime();
        // Rounds up to whole minutes.
        return Math.max(0, (remaining + 59_999L) / 60_000L);
    }

    void cancel() {
        handler.removeCallbacks(finish);
        deadline = 0;
    }
}
