package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the on-demand player's options on a provider movie, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class VodOptionsTest {
  static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  static void key(MainActivity a, int code) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    StandIns.idle();
  }

  static AlertDialog option(MainActivity a, int id) {
    a.playerView.findViewById(id).performClick();
    StandIns.idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  static String label(MainActivity a, int id) { return ((TextView) a.playerView.findViewById(id)).getText().toString(); }

  @Test public void movieOptionsChangeThePlayback() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    JSONArray movies = new JSONArray(a.get(a.api("get_vod_streams")));
    JSONObject movie = movies.getJSONObject(1);
    a.play(movie, true);
    assertTrue(StandIns.waitFor(() -> a.player != null && a.player.getPlaybackState() == Player.STATE_READY, 10_000));
    assertEquals("121 min left", label(a, R.id.vod_remaining));
    key(a, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(a.vodUi.expanded);

    shadowOf(option(a, R.id.vod_speed)).clickOnItem(4);
    later(100);
    assertEquals(1.5f, a.player.getPlaybackParameters().speed, 0f);
    assertEquals("1.5×", label(a, R.id.label_vod_speed));

    shadowOf(option(a, R.id.vod_size)).clickOnItem(2);
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.playerView.getResizeMode());
    assertEquals("Zoom", label(a, R.id.label_vod_size));

    AlertDialog sync = option(a, R.id.vod_sync);
    ((TextView) StandIns.find(sync.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("+ 50 ms"))).performClick();
    assertEquals(50, a.vodUi.renderers.audioDelayMs);
    assertEquals("50 ms", label(a, R.id.label_vod_sync));
    sync.dismiss();

    assertEquals("No selectable video quality is available yet.", shadowOf(option(a, R.id.vod_video)).getMessage().toString().replaceAll("(?s).*\n\n", ""));
    assertEquals("Audio", shadowOf(option(a, androidx.media3.ui.R.id.exo_audio_track)).getTitle());

    a.player.seekTo(60_000);
    option(a, R.id.vod_restart).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StandIns.idle();
    assertTrue(a.player.getCurrentPosition() < 5_000);

    shadowOf(option(a, R.id.vod_sleep)).clickOnItem(1);
    assertEquals("15 min", label(a, R.id.label_vod_sleep));
    later(15 * 60_000 + 1_000);
    assertFalse(a.player.getPlayWhenReady());
    assertEquals("Off", label(a, R.id.label_vod_sleep));

    assertEquals("This device does not support picture-in-picture.", shadowOf(option(a, R.id.vod_pip)).getMessage());
    assertEquals("No external player found", shadowOf(option(a, R.id.vod_external)).getTitle());
  }
}
