/*
 * Holds the last decoded video frame on an ImageView over a PlayerView while a new stream is
 * tuned. change() cancels any pending capture. It then either tunes at once or starts a capture
 * guarded by a 200 ms timeout. Whichever of the capture callback or the timeout reaches complete
 * first for the current Pending runs the tune; later results are discarded and their bitmaps
 * recycled. clear() and rendered() hide the image and forget the held frame. The capturer and
 * scheduler can be injected; by default the surface is copied on the main looper.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

// A brief frame layer keeps the previous decoded picture visible while a new
// stream prepares.
final class LiveChannelFrame {
  /**
   * Width cap for captured frames; captureSurface caps height at 960.
   */
  static final int MAX_FRAME_WIDTH = 640;
  static final long CAPTURE_TIMEOUT_MS = 200;

  interface Result {
    void complete(Bitmap frame);
  }

  interface Capturer {
    void capture(PlayerView view, Result result);
  }

  interface Scheduler {
    void postDelayed(Runnable action, long delayMs);
    void remove(Runnable action);
  }

  private static final class MainScheduler implements Scheduler {
    final Handler handler = new Handler(Looper.getMainLooper());
    @Override public void postDelayed(Runnable action, long delayMs) {
      handler.postDelayed(action, delayMs);
    }
    @Override public void remove(Runnable action) { handler.removeCallbacks(action); }
  }

  /**
   * A token for one capture; complete compares it by reference to tell the live request from stale
   * ones.
   */
  private static final class Pending {
    final Runnable tune;
    Runnable timeout;
    Pending(Runnable tune) { this.tune = tune; }
  }

  final PlayerView view;
  final ImageView image;
  private final Capturer capturer;
  private final Scheduler scheduler;
  private Pending pending;
  /**
   * While set, change tunes at once and leaves this earlier frame on screen rather than capturing
   * again.
   */
  private Bitmap held;
  /**
   * Set by change and cleared by clear; complete discards any result that arrives while this is
   * false.
   */
  private boolean waiting;

  LiveChannelFrame(PlayerView view) {
    this(view, LiveChannelFrame::captureSurface, new MainScheduler());
  }

  LiveChannelFrame(PlayerView view, Capturer capturer, Scheduler scheduler) {
    this.view = view;
    this.capturer = capturer;
    this.scheduler = scheduler;
    image = new ImageView(view.getContext());
    image.setBackgroundColor(Color.BLACK);
    image.setFocusable(false);
    image.setClickable(false);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    image.setVisibility(View.GONE);
    syncScale();
    // The image goes on the overlay frame when the PlayerView has one, otherwise on the view
    // itself.
    FrameLayout overlay = view.getOverlayFrameLayout();
    (overlay != null ? overlay : view).addView(image, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  void change(boolean keepFrame, Runnable tune) {
    cancelPending();
    waiting = true;
    syncScale();
    if (held != null || !keepFrame) { tune.run(); return; }

    // Keep a single authoritative completion path. The timeout is posted before
    // capture starts so tuning proceeds even if the capturer never reports back.
    Pending current = new Pending(tune);
    pending = current;
    current.timeout = () -> complete(current, null);
    scheduler.postDelayed(current.timeout, CAPTURE_TIMEOUT_MS);
    try {
      capturer.capture(view, bitmap -> complete(current, bitmap));
    } catch (RuntimeException e) {
      // A throw while this request is still pending tunes without a frame. If completion already
      // ran or the request was replaced, the exception is rethrown.
      if (pending == current) complete(current, null);
      else throw e;
    }
  }

  private void complete(Pending current, Bitmap candidate) {
    // A late or superseded result is dropped, and its bitmap is recycled unless it is the one on
    // screen.
    if (pending != current || !waiting) { discard(candidate); return; }
    scheduler.remove(current.timeout);
    pending = null;
    // A null or recycled frame still lets the tune run, just without showing a held picture.
    if (candidate != null && !candidate.isRecycled()) {
      held = candidate;
      image.setImageBitmap(candidate);
      image.setVisibility(View.VISIBLE);
    }
    current.tune.run();
  }

  void rendered() { clear(); }

  /**
   * Clearing waiting makes any capture still in flight discard its result.
   */
  void clear() {
    cancelPending();
    waiting = false;
    image.setVisibility(View.GONE);
    image.setImageDrawable(null);
    held = null;
  }

  private void cancelPending() {
    if (pending != null) scheduler.remove(pending.timeout);
    pending = null;
  }

  private void discard(Bitmap candidate) {
    if (candidate == null || candidate == held || candidate.isRecycled()) return;
    candidate.recycle();
  }

  void syncScale() {
    int mode = view.getResizeMode();
    image.setScaleType(mode == AspectRatioFrameLayout.RESIZE_MODE_FILL
        ? ImageView.ScaleType.FIT_XY
        : mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            ? ImageView.ScaleType.CENTER_CROP
            : ImageView.ScaleType.FIT_CENTER);
  }

  private static void captureSurface(PlayerView view, Result result) {
    View surface = view.getVideoSurfaceView();
    // Only a laid-out SurfaceView or TextureView can be copied; anything else completes with no
    // frame.
    if (surface == null || surface.getWidth() <= 0 || surface.getHeight() <= 0 ||
        !(surface instanceof SurfaceView || surface instanceof TextureView)) {
      result.complete(null);
      return;
    }
    // Scale the copy down to at most 640x960 while preserving its aspect ratio.
    double scale = Math.min(1, Math.min(
        (double) MAX_FRAME_WIDTH / surface.getWidth(),
        (double) 960 / surface.getHeight()));
    final Bitmap bitmap;
    try {
      bitmap = Bitmap.createBitmap(
          Math.max(1, (int) Math.round(surface.getWidth() * scale)),
          Math.max(1, (int) Math.round(surface.getHeight() * scale)),
          Bitmap.Config.ARGB_8888);
    } catch (RuntimeException | OutOfMemoryError e) {
      result.complete(null);
      return;
    }
    if (surface instanceof SurfaceView) {
      try {
        // The callback runs on the main looper; any status other than SUCCESS recycles the bitmap
        // and completes with null.
        PixelCopy.request((SurfaceView) surface, bitmap, status -> {
          if (status == PixelCopy.SUCCESS) result.complete(bitmap);
          else { bitmap.recycle(); result.complete(null); }
        }, new Handler(Looper.getMainLooper()));
      } catch (RuntimeException e) {
        bitmap.recycle();
        result.complete(null);
      }
      return;
    }
    Bitmap copied;
    try {
      copied = ((TextureView) surface).getBitmap(bitmap);
    } catch (RuntimeException e) {
      bitmap.recycle();
      result.complete(null);
      return;
    }
    // If a different bitmap comes back, the preallocated one is recycled and the returned one is
    // passed on.
    if (copied != bitmap) bitmap.recycle();
    result.complete(copied);
  }
}
