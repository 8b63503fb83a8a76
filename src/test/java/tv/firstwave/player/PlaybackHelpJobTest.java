package tv.firstwave.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: an on-demand play that fails shows PlaybackHelp's dialog, and "Try again" plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpJobTest {
  static boolean shown(String title) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
  }

  @Test public void aFailedPlayOffersHelpAndTryAgainPlays() throws Exception {
    MainActivity a = StandIns.launch();
    assertTrue(StandIns.waitFor(() -> StandIns.screen(a).contains("activation is required"), 20000));
    a.appAccess = null;
    a.login();
    StandIns.idle();
    ((Button) StandIns.find(a.getWindow().getDecorView(), v -> v instanceof Button && "Explore demo".contentEquals(((Button) v).getText()))).performClick();
    a.switchSection("Movies");
    assertTrue(StandIns.waitFor(() -> a.library != null && a.items.length() > 0, 20000));
    service.ServiceServer.stop();
    try {
      a.play(a.items.getJSONObject(0), true);
      assertTrue(StandIns.waitFor(() -> shown("No connection to the provider"), 20000));
    } finally { service.ServiceServer.start(); }
    assertTrue(a.lastPlaybackProblem != null && a.lastPlaybackProblem.temporary);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(StandIns.waitFor(() -> a.player != null && a.player.getPlaybackState() == Player.STATE_READY, 20000));
  }
}
