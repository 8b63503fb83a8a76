/*
 * Draws a centered spinner: a dim ring with a 95-degree accent-colored arc that a ValueAnimator
 * turns once every 1100 ms. Visibility doubles as the loading flag. updateAnimation runs the
 * animator only while the view is visible, attached and in a visible window, and it is re-run from
 * setLoading and the attach and window-visibility callbacks, so the spinner stops when off screen.
 * Unless retainPicture is set, each frame first paints the whole view black.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class PlaybackLoadingView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Values run from 0 to 360 and are copied into angle on every frame, followed by invalidate so
     * onDraw redraws.
     */
    final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    int accent;
    float angle;
    boolean retainPicture;

    PlaybackLoadingView(Context context, int accent) {
        super(context);
        this.accent = accent;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
        rotation.setDuration(1100);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(value -> {
            angle = (float) value.getAnimatedValue();
            invalidate();
        });
    }

    void setRetainPicture(boolean value) {
        if (retainPicture == value) return;
        retainPicture = value;
        invalidate();
    }

    boolean isLoading() {
        return getVisibility() == VISIBLE;
    }

    void setLoading(boolean value) {
        setVisibility(value ? VISIBLE : GONE);
        updateAnimation();
    }

    void updateAnimation() {
        if (isLoading() && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            // Checking isStarted keeps repeated calls from restarting the rotation at 0.
            if (!rotation.isStarted()) rotation.start();
        } else {
            rotation.cancel();
            // Resetting angle makes the next start draw the arc from the top again.
            angle = 0f;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        rotation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // May be called from the View constructor before the field is initialized.
        if (rotation != null) updateAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!retainPicture) canvas.drawColor(Color.BLACK);
        // The radius is the smaller of 24dp and 9% of the shorter side; at density 2 on a 300x200
        // view that is min(48, 18) = 18 px, with a stroke of max(2, 2.52) = 2.52 px.
        float radius = Math.min(24f * getResources().getDisplayMetrics().density,
            Math.min(getWidth(), getHeight()) * 0.09f);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, radius * 0.14f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff273536);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(accent);
        // Subtracting 90 degrees starts the arc at twelve o'clock, because drawArc measures angles
        // from three o'clock.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle - 90f, 95f, false, paint);
    }
}
