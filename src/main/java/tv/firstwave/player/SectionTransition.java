package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

/** Hosts a pane and fades a snapshot of the previous one out over it. */
final class SectionTransition extends FrameLayout {
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  Bitmap previous; ValueAnimator animator; float fraction;

  SectionTransition(MainActivity activity, View view, Bitmap snapshot) {
    super(activity);
    setBackgroundColor(0xff10171B);
    previous = snapshot;
    addView(view, new LayoutParams(-1, -1));
    setWillNotDraw(false);
  }

  void start() {
    if (previous == null) return;
    // With animations disabled, the snapshot is dropped so it is never drawn.
    if (!ValueAnimator.areAnimatorsEnabled()) { previous = null; return; }
    animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(200);
    animator.addUpdateListener(a -> {
      fraction = (float)a.getAnimatedValue();
      // Releases the snapshot once fully faded, which also ends the overlay.
      if (fraction >= 1f) previous = null;
      invalidate();
    });
    animator.start();
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    // Drawn after the children so the fading snapshot lies over the new pane.
    super.dispatchDraw(canvas);
    if (previous == null) return;
    canvas.save();
    // The left 220/1280 of the width is not covered, so that strip shows the new pane at once. At
    // 1920 wide, the cut is at 330 px.
    canvas.clipRect(getWidth() * 220 / 1280f, 0, getWidth(), getHeight());
    paint.setAlpha(Math.round(255 * (1 - fraction)));
    // The snapshot fades out while drifting slightly to the left.
    canvas.drawBitmap(previous, null, new RectF(-12f * fraction, 0, getWidth() - 12f * fraction, getHeight()), paint);
    canvas.restore();
  }

  @Override protected void onDetachedFromWindow() {
    if (animator != null) animator.cancel();
    previous = null;
    super.onDetachedFromWindow();
  }

  /**
   * Draws the view scaled into a 1280 × 720 bitmap; returns null when the view
   * has no size or the bitmap cannot be allocated.
   */
  static Bitmap capture(View view) {
    if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return null;
    try {
      Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // A fixed 1280 × 720 size. For example, a 1920 × 1080 view is scaled by 0.667 on each axis.
      canvas.scale(1280f / view.getWidth(), 720f / view.getHeight());
      view.draw(canvas); return bitmap;
    } catch (OutOfMemoryError out) { return null; }
  }
}
