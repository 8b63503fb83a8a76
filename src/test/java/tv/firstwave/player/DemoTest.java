/*
 * Walks the Explore demo path end to end: launch, the login screen, the demo button, then a wait
 * until the guide exists and loading has finished. It checks the five demo channels and that
 * tuning one plays a sample of 596_000 ms. It then checks the Shows names and the four Movies
 * entries, and that playing a movie brings the player to STATE_READY with the same duration.
 * Stopping playback before Home confirms that Home builds lanes from catalogs loaded earlier.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: Explore demo, offered once the activation check is out of the way; TV, Movies and Shows show the demo catalog and Play opens the sample film. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
  @Test public void demoCatalogPlaysTheSampleFilm() {
    MainActivity a = StandIns.launch();
    StandIns.loginScreen(a);
    StandIns.click(a.getWindow().getDecorView(), "Explore demo");
    // Both conditions must hold before items and channels are read, since loading runs after the
    // guide object appears.
    assertTrue(StandIns.waitFor(() -> a.guide != null && !a.loading, 10_000));
    assertEquals(List.of("Nature / Preview", "Cinema / Preview", "Travel / Preview", "Culture / Preview", "Music / Preview"), StandIns.names(a.items, "name"));
    assertEquals(5, a.guide.channels.size());
    // Held in a local so that the wait below keeps checking this guide's preview even if a.guide
    // is replaced.
    LiveGuide guide = a.guide;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    // The same 596_000 duration is checked on the Movies player at the end, so live and movie
    // playback load one sample.
    assertTrue("a demo channel plays the sample", StandIns.waitFor(() -> guide.preview != null && guide.preview.getDuration() == 596_000, 10_000));
    a.switchSection("Shows");
    assertTrue(StandIns.waitFor(() -> a.library != null && !a.loading, 10_000));
    assertEquals(List.of("Open movie collection", "Wild places", "Design stories"), StandIns.names(a.items, "name"));
    a.switchSection("Movies");
    assertTrue(StandIns.waitFor(() -> a.library != null && !a.loading, 10_000));
    assertEquals(4, a.library.entries.size());
    StandIns.later(300);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
    // Waits for STATE_READY before getDuration is read, because the duration is only checked once
    // the player is ready.
    assertTrue(StandIns.waitFor(() -> a.player != null && a.player.getPlaybackState() == Player.STATE_READY, 10_000));
    assertEquals("the service stand-in's sample", 596_000, a.player.getDuration());
    // The demo catalogs stay in memory, so Home builds its lanes from them.
    a.stopPlayback();
    a.switchSection("Home");
    // Demo data is never saved, so non-empty lanes show that Home reused the catalogs held in
    // memory.
    assertTrue(StandIns.waitFor(() -> a.homeScreen != null && !a.homeScreen.lanes.isEmpty(), 10_000));
  }
}
