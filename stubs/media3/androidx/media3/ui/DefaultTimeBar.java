// Stand-in for androidx.media3 (no registry here serves it): DefaultTimeBar, a plain progress bar that scrubs with the D-pad.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;

public class DefaultTimeBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int playedColor = 0xFFFFFFFF, scrubberColor = 0xFFFFFFFF;
    /**
     * The bar reads and seeks the player directly. Media3's time bar never holds a player: it is
     * given position and duration, and it reports scrubbing to its listeners.
     */
    Player player;

    public DefaultTimeBar(Context context, AttributeSet attrs) { super(context, attrs); setFocusable(true); }

    public void setPlayedColor(int color) { playedColor = color; invalidate(); }
    public void setScrubberColor(int color) { scrubberColor = color; invalidate(); }

    /** Left and right move the position by a twentieth of the duration. */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        if (duration != C.TIME_UNSET && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // The seek happens at once, with a step of at least one second. For example, a 10 s
            // duration steps 1000 ms, not 500 ms.
            player.seekTo(player.getCurrentPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * Math.max(1_000, duration / 20));
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Redraws every second while the player plays. */
    @Override protected void onDraw(Canvas canvas) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        float fraction = duration > 0 ? Math.min(1f, player.getCurrentPosition() / (float) duration) : 0f;
        float density = getResources().getDisplayMetrics().density, y = getHeight() / 2f, bar = 2 * density, x = getWidth() * fraction;
        paint.setColor(0x33FFFFFF);
        canvas.drawRect(0, y - bar, getWidth(), y + bar, paint);
        paint.setColor(playedColor);
        canvas.drawRect(0, y - bar, x, y + bar, paint);
        paint.setColor(scrubberColor);
        canvas.drawCircle(x, y, (isFocused() ? 8 : 6) * density, paint);
        if (player != null && player.isPlaying()) postInvalidateDelayed(1_000);
    }
}
