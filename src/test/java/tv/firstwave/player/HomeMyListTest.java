/*
 * Drives MainActivity through the Robolectric runner with the StandIns helpers to check Home's
 * lanes and the My List screen end to end. The lanes helper reads the lane titles from the
 * activity's home screen. The first test plays the first card of "Recently added movies", skips
 * forward and backs out, then expects a "Continue watching" lane on top whose card resumes past
 * thirty seconds. The second test adds a channel and its current programme to Favorites and My
 * List, sets a reminder on the next programme, then reads both tabs of the list.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: Home's lanes and Continue watching; My List with its reminders tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeMyListTest {
  /**
   * Returns an empty list while homeScreen is null, so the waitFor conditions can poll before Home
   * has been built without throwing.
   */
  static List<String> lanes(MainActivity a) {
    List<String> titles = new ArrayList<>();
    if (a.homeScreen != null) for (HomeCatalog.Lane lane : a.homeScreen.lanes) titles.add(lane.title);
    return titles;
  }

  @Test public void homeShowsLanesAndAStartedMoviePlaysOn() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    a.switchSection("Home");
    assertTrue(StandIns.waitFor(() -> lanes(a).contains("Recently added movies") && lanes(a).contains("Recently added shows"), 20000));
    // When the home screen reports zone 0, one right press moves focus so that the selected lane
    // index is the one checked next.
    if (a.homeScreen.zone == 0) StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("Recently added movies", lanes(a).get(a.homeScreen.lane));
    String movie = a.homeScreen.lanes.get(0).cards.get(0).item.optString("name");
    StandIns.press(a, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(StandIns.waitFor(() -> a.playbackReady, 10000));
    StandIns.press(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    // Presses Back up to three times but stops as soon as playback ends, so the number of presses
    // the player needs to close does not matter.
    for (int i = 0; i < 3 && a.playing; i++) StandIns.press(a, KeyEvent.KEYCODE_BACK);
    assertTrue(StandIns.waitFor(() -> lanes(a).indexOf("Continue watching") == 0, 10000));
    HomeCatalog.Card started = a.homeScreen.lanes.get(0).cards.get(0);
    assertEquals(movie, started.item.optString("name"));
    // The resume point must be at least 30 000 ms, which the fast-forward press has to reach, and
    // must still lie before the card's duration.
    assertTrue(started.resume >= 30_000 && started.duration > started.resume);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.playing && a.playbackReady, 10000));
    assertTrue(a.player.getCurrentPosition() >= 30_000);
  }

  @Test public void myListShowsAFavoriteChannelASavedProgrammeAndAReminder() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(StandIns.waitFor(() -> guide.nextProgram(guide.selected()) != null, 10000));
    JSONObject channel = guide.selected();
    GuideProgram now = guide.selectedProgram(), next = guide.nextProgram(channel);
    StandIns.channelMenu(a, "Add to Favorites");
    StandIns.channelMenu(a, "Add to My List");
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    // One right press moves the guide selection from the current programme to the next one, so the
    // reminder below is set on the programme captured as next.
    assertEquals(next.title, guide.selectedProgram().title);
    StandIns.channelMenu(a, "Set reminder");
    StandIns.confirm();
    a.switchSection("Favorites");
    StandIns.idle();
    StandIns.draw(a);
    MyListScreen list = (MyListScreen) a.libraryShell;
    assertEquals(0, list.tab);
    assertEquals(List.of(channel.optString("name"), now.title), StandIns.names(list.matches, "name"));
    // As on Home, a zone of 0 takes an extra right press before the following press switches the
    // tab from 0 to 1.
    if (list.zone == 0) StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.draw(a);
    assertEquals(1, list.tab);
    assertEquals(List.of(next.title), StandIns.names(list.matches, "name"));
  }
}
