/*
 * Closes a menu after a stretch with no interaction, 120,000 ms by default, using a timer on the
 * main looper. start arms it, interacted restarts the countdown, losing window focus cancels it,
 * and stop disarms it.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

final class MenuIdleTimeout {
  static final long DELAY_MS = 120_000;
  final Handler handler = new Handler(Looper.getMainLooper());
  final Runnable expire = this::expire;
  final long delayMs;
  final BooleanSupplier eligible;
  final Runnable close;
  boolean active;
  boolean focused;

  MenuIdleTimeout(long delayMs, BooleanSupplier eligible, Runnable close) {
    this.delayMs = delayMs;
    this.eligible = eligible;
    this.close = close;
  }

  MenuIdleTimeout(BooleanSupplier eligible, Runnable close) {
    this(DELAY_MS, eligible, close);
  }

  void start(boolean windowFocused) {
    active = true;
    windowFocusChanged(windowFocused);
  }

  void interacted() {
    handler.removeCallbacks(expire);
    if (active && focused) handler.postDelayed(expire, delayMs);
  }

  void windowFocusChanged(boolean windowFocused) {
    focused = windowFocused;
    interacted();
  }

  void stop() {
    active = false;
    handler.removeCallbacks(expire);
  }

  void expire() {
    // At expiry the menu closes only if it is still active, focused and eligible; stop runs first,
    // so nothing is pending when close runs.
    if (!active || !focused || !eligible.getAsBoolean()) return;
    stop();
    close.run();
  }
}
