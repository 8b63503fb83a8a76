/*
 * Moves a float position toward an integer target index over 160 ms with a cubic ease-out, for a
 * view that reads position while drawing. update sets a new target and asks for animation frames;
 * sample derives position from elapsed uptime.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

final class CategoryMotion {
    final View view; float position; float from;
    long started; boolean running; int target = -1;
    CategoryMotion(View view) { this.view = view; }
    void update(int next) {
        // The first target is adopted instantly, with no animation.
        if (target < 0) { target = next; position = next; return; }
        long now = SystemClock.uptimeMillis();
        sample(now);
        if (target != next) {
            target = next; from = position; started = now;
            // An unlaid view or globally disabled animators jump straight to the target.
            running = view.isLaidOut() && ValueAnimator.areAnimatorsEnabled();
            if (!running) position = target;
        }
        sample(now);
        if (running) view.postInvalidateOnAnimation();
    }
    void sample(long now) {
        if (!running) return;
        float t = Math.min(1f, (now - started) / (float) DURATION);
        // Cubic ease-out
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        position = from + (target - from) * eased;
        if (t >= 1f) running = false;
    }
    static final long DURATION = 160L;
}
