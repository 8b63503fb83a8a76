/*
 * Enters the demo and opens Movies, then stops the service server so that playing the first item
 * fails with the "No connection to the provider" help. The server is restarted in a finally block,
 * so a failed wait does not leave it stopped for later tests. The problem must be marked
 * temporary, and confirming the dialog must bring the player to the ready state.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: an on-demand play that fails shows PlaybackHelp's dialog, and "Try again" plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpJobTest {
  @Test public void aFailedPlayOffersHelpAndTryAgainPlays() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.loginScreen(a);
    StandIns.click(a.getWindow().getDecorView(), "Explore demo");
    a.switchSection("Movies");
    assertTrue(StandIns.waitFor(() -> a.library != null && a.items.length() > 0, 20000));
    service.ServiceServer.stop();
    try {
      a.play(a.items.getJSONObject(0), true);
      assertTrue(StandIns.waitFor(() -> StandIns.shown("No connection to the provider"), 20000));
    } finally { service.ServiceServer.start(); }
    assertTrue(a.lastPlaybackProblem != null && a.lastPlaybackProblem.temporary);
    // Confirming answers the help dialog's Try again, which plays the item again now that the
    // server is back.
    StandIns.confirm();
    assertTrue(StandIns.waitFor(() -> a.player != null && a.player.getPlaybackState() == Player.STATE_READY, 20000));
  }
}
