/*
 * Signs in, opens Movies or Shows through the sidebar and drives VodLibrary with remote keys
 * through browsing, sorting from the menu, details, playback, resuming, seasons, episodes and the
 * next episode starting by itself. orderingRules and continuePoint instead set the activity's
 * items, categories and prefs directly and call the library's methods, checking sort, grouping,
 * the retained order and where a show opens. playing counts playback only once the Media3 player
 * reports it is ready.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the Movies and Shows libraries, from the program's start with the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VodLibraryTest {
  /** Signs in to the stand-in, then opens Movies or Shows from the TV guide's sidebar. */
  static VodLibrary open(String section) {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    // Three Lefts reach the sidebar, and one Down reaches Movies; Shows takes a second Down.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
    if (section.equals("Shows")) StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.library != null && !a.loading && a.section.equals(section), 20_000));
    // Lets 300 ms of main-thread time pass so delayed work runs before the test presses keys.
    StandIns.later(300);
    return a.library;
  }

  /**
   * A player that is still buffering or has ended does not count as playing.
   */
  static boolean playing(MainActivity a) { return a.playing && a.player != null && a.player.getPlaybackState() == Player.STATE_READY; }

  @Test public void moviesBrowseSortDetailsPlayAndResume() {
    VodLibrary library = open("Movies");
    MainActivity a = library.activity;
    // "Search" and "All movies" come before the provider's categories.
    assertEquals(List.of("Search", "All movies", "Drama", "Comedy", "Family"), library.categoryNames);
    assertEquals(List.of("The Quiet Harbour", "Northern Lights", "Second Helpings", "Late Checkout", "Paper Planes"), StandIns.names(library.entries, "name"));
    StandIns.press(a, KeyEvent.KEYCODE_MENU);
    // Menu item 1 sorts by name, A to Z.
    shadowOf(StandIns.dialog()).clickOnItem(1);
    StandIns.idle();
    assertEquals(List.of("Late Checkout", "Northern Lights", "Paper Planes", "Second Helpings", "The Quiet Harbour"), StandIns.names(library.entries, "name"));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    // The keys narrow the list to a category with two movies, then open the selected movie's
    // details.
    assertEquals(List.of("Northern Lights", "The Quiet Harbour"), StandIns.names(library.entries, "name"));
    assertTrue(StandIns.waitFor(() -> library.info() != null, 10_000));
    assertEquals(1, library.mode);
    assertEquals("Two sisters drive north to scatter their father's ashes.", library.info().optString("plot"));
    assertEquals(List.of("Play", "Trailer", "Add to My list"), library.actions());
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> playing(a), 10_000));
    assertEquals("Northern Lights", a.playingItem.optString("name"));
    StandIns.later(90_000);
    StandIns.press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
    assertEquals(library, a.library);
    // 90 s of playback passed, so the first action offers a resume at 90000 ms, shown as 1:30.
    assertEquals("Resume from 1:30", library.actions().get(0));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> playing(a), 10_000));
    assertTrue(a.player.getCurrentPosition() >= 90_000);
  }

  @Test public void showsOpenSeasonsEpisodesAndTheNextEpisodeFollows() {
    VodLibrary library = open("Shows");
    MainActivity a = library.activity;
    assertEquals(List.of("Harbour Town", "Kitchens of the World", "Night Shift"), StandIns.names(library.entries, "name"));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> !library.seasons.isEmpty(), 10_000));
    assertEquals(2, library.mode);
    assertEquals(List.of("1", "2"), library.seasons);
    // Details open in mode 2 with season 1's episodes listed.
    assertEquals(List.of("Arrival", "Low Tide", "Nets"), StandIns.names(library.episodeList, "title"));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> playing(a), 10_000));
    // The keys choose the first episode of season 2, whose stream is 50121.
    assertEquals("50121", a.playingItem.optString("stream_id"));
    a.player.seekTo(a.player.getDuration() - 1_000);
    StandIns.later(2_000);
    // Playback ended 1 s after the seek; the library has scheduled the next episode and already
    // moved its index to it.
    assertTrue(!a.playing && library.nextAt > 0);
    assertEquals("Storm Warning", library.episodeList.get(library.episodeIndex).optString("title"));
    StandIns.later(10_000);
    assertTrue(StandIns.waitFor(() -> playing(a), 10_000));
    // About 10 s later the next episode, stream 50122, starts without a key press.
    assertEquals("50122", a.playingItem.optString("stream_id"));
  }

  /** Sort orders 0–4, grouping by category, and the order kept per items array until discarded. */
  @Test public void orderingRules() throws Exception {
    MainActivity a = StandIns.launch();
    // Clearing appAccess skips the activation check, so render builds the library directly.
    a.appAccess = null;
    a.section = "Shows";
    a.categories = new JSONArray("[{category_id:'1',category_name:'One'},{category_id:'2',category_name:'Two'}]");
    a.items = new JSONArray("[{series_id:1,name:'b',category_id:'2',last_modified:'100',rating:'5',added:'9'},"
        + "{series_id:2,name:'C',category_id:'1',last_modified:'300',rating:'9',added:'1'},"
        + "{series_id:3,name:'a',category_id:'2',last_modified:'',rating:'7',added:'5'}]");
    a.render();
    VodLibrary library = a.library;
    // Worked from the three series: 0 newest last_modified first (300, 100, blank); 1 names
    // ignoring case (a, b, C); 2 array order; 3 highest rating first (9, 7, 5); 4 highest added
    // first (9, 5, 1).
    String[] expected = {"2,1,3", "3,1,2", "1,2,3", "2,3,1", "1,3,2"};
    for (int sort = 0; sort < 5; sort++) {
      a.prefs.edit().putInt("showsSort", sort).apply();
      library.filter();
      assertEquals(expected[sort], String.join(",", StandIns.names(library.entries, "series_id")));
    }
    a.prefs.edit().putBoolean("groupShows", true).apply();
    library.filter();
    // Grouping puts category One (series 2) before Two; within Two the last sort, 4, orders added
    // 9 then 5, giving 1 then 3.
    assertEquals("2,1,3", String.join(",", StandIns.names(library.entries, "series_id")));
    List<JSONObject> order = library.ordered();
    // ordered() returns the same list object until the order kept for this items array is
    // discarded.
    assertTrue(order == library.ordered());
    a.retainedVodOrder.discard(a.items);
    assertTrue(order != library.ordered());
    // Index 3 counts past "Search", the all-shows entry and "One", selecting category "Two" with
    // series 1 and 3.
    library.categoryIndex = 3;
    library.filter();
    assertEquals("1,3", String.join(",", StandIns.names(library.entries, "series_id")));
  }

  /** A show opens on its last started episode, on the next one once that was watched, else where it was last browsed. */
  @Test public void continuePoint() {
    VodLibrary library = open("Shows");
    MainActivity a = library.activity;
    String show = a.key(library.entries.get(0)), scope = a.providerCache.scope();
    a.prefs.edit().putString("season:" + show, "1").putString("episode:" + show, "50112").apply();
    // Each pair is the expected season index and episode index; step 0 is the last browsed episode
    // 50112, step 1 the continue point 50121 at season 2's start, step 2 the episode after it once
    // 50121 is watched, step 3 stays there with 50122 watched.
    int[][] expected = {{0, 1}, {1, 0}, {1, 1}, {1, 1}};
    for (int step = 0; step < 4; step++) {
      if (step == 1) a.prefs.edit().putString("continueSeason:" + show, "2").putString("continueEpisode:" + show, "50121").apply();
      if (step == 2) a.prefs.edit().putBoolean("watched:" + scope + ":series:50121", true).apply();
      if (step == 3) a.prefs.edit().putString("continueEpisode:" + show, "50122").putBoolean("watched:" + scope + ":series:50122", true).apply();
      // Going back and reopening entry 0 makes each step work out the opening point again from the
      // prefs just written.
      library.back();
      library.index = 0;
      library.openDetails();
      assertTrue(StandIns.waitFor(() -> !library.episodeList.isEmpty(), 10_000));
      assertEquals("step " + step, expected[step][0] + "," + expected[step][1], library.seasonIndex + "," + library.episodeIndex);
    }
  }
}
