/*
 * Animates the navigation rail width and the workspace left edge between three modes over 200 ms.
 * update snaps to the first mode it sees. On a later mode change it starts from the current
 * interpolated values, so an interrupted transition carries on without a jump. sample advances the
 * values, and finish jumps to the end.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

/** Timeline for the combined rail and workspace transition. */
final class NavigationMotion {
  static final int BROWSE = 0;
  static final int CHANNELS = 1;
  static final long DURATION_MS = 200;

  final View view;
  final float expanded;
  final float compact;
  final float content;
  int target = -1;
  float rail;
  float left;
  float fromRail;
  float fromLeft;
  long started;
  boolean running;

  NavigationMotion(View view, float expanded, float compact, float content) {
    this.view = view;
    this.expanded = expanded;
    this.compact = compact;
    this.content = content;
  }

  /**
   * Modes above 2 count as 2, the content mode with no rail.
   */
  void update(int mode) {
    mode = Math.min(2, mode);
    if (target < 0) {
      target = mode;
      rail = railTarget();
      left = leftTarget();
      return;
    }
    long now = SystemClock.uptimeMillis();
    sample(now);
    if (mode != target) {
      target = mode;
      fromRail = rail;
      fromLeft = left;
      started = now;
      // Without layout, or with system animations off, the values jump straight to the target.
      running = view.isLaidOut() && ValueAnimator.areAnimatorsEnabled();
      if (!running) {
        rail = railTarget();
        left = leftTarget();
      }
    }
    sample(now);
    if (running) view.postInvalidateOnAnimation();
  }

  float railTarget() {
    return target == BROWSE ? 220f : target == CHANNELS ? 72f : 0;
  }

  float leftTarget() {
    return target == BROWSE ? expanded : target == CHANNELS ? compact : content;
  }

  void sample(long now) {
    if (!running) return;
    float progress = Math.min(1f, (now - started) / (float) DURATION_MS);
    // Cubic ease-out: at half time, progress 0.5 gives 1 - 0.125 = 0.875 of the distance.
    float eased = 1f - (1f - progress) * (1f - progress) * (1f - progress);
    rail = fromRail + (railTarget() - fromRail) * eased;
    left = fromLeft + (leftTarget() - fromLeft) * eased;
    if (progress >= 1f) running = false;
  }

  void finish() {
    running = false;
    rail = railTarget();
    left = leftTarget();
  }
}
