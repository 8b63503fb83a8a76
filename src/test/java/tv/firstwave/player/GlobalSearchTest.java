/*
 * Exercises GlobalSearch through the sidebar and SearchRanking directly. The first test searches
 * by typing and by a recognizer result, and opens a movie, a show and a channel from the results.
 * It checks that Back returns to the dialog, and that the options and history persist. The second
 * checks that a search left open behind a movie is closed and replaced once its playlist is
 * disabled. key sends a full press to the dialog, and found waits for loading to end, then labels
 * each result with its section. The last test pins down the ranking order, accent and case
 * folding, the 100-result cap and cancellation.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: global search from the sidebar, typed and by voice, with its options and history; a result opens its movie, show or channel. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
  /**
   * Down and up are both dispatched, because handlers may act on either; idle then runs the work
   * they posted.
   */
  static void key(GlobalSearch search, int code) {
    search.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    search.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    StandIns.idle();
  }

  static List<String> found(GlobalSearch search) {
    assertTrue(StandIns.waitFor(() -> !search.loading, 20_000));
    List<String> names = new ArrayList<>();
    // results and resultSections are parallel lists, so index i labels each result as "Section:
    // name".
    for (int i = 0; i < search.results.size(); i++) names.add(search.resultSections.get(i) + ": " + search.results.get(i).optString("name"));
    return names;
  }

  @Test public void typedAndSpokenSearchesOpenTheirResults() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    // Registers a handler for the speech intent so the Speak button has an activity to start.
    StandIns.install(a, new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.example.speech", "Recognizer");
    // This key path leads from the content to the sidebar's search entry; activeSearch is the
    // dialog it opens.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
    GlobalSearch search = a.activeSearch;
    assertTrue(search.dialog.isShowing());

    search.input.setText("harbour");
    search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // Movies are listed before Shows, and only those two sections match "harbour".
    assertEquals(List.of("Movies: The Quiet Harbour", "Shows: Harbour Town"), found(search));
    assertEquals("2 results for “harbour”", search.status.getText().toString());
    key(search, KeyEvent.KEYCODE_DPAD_CENTER);
    // Library mode 1 is the movie view opened by the first result; mode 2, with seasons loaded, is
    // the show below.
    assertTrue(StandIns.waitFor(() -> a.library != null && a.library.mode == 1, 10_000));
    assertEquals("The Quiet Harbour", a.library.selected().optString("name"));
    a.onBackPressed();
    StandIns.idle();
    assertTrue("Back returns to the results", search.dialog.isShowing());
    key(search, KeyEvent.KEYCODE_DPAD_DOWN);
    key(search, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.library != null && a.library.mode == 2 && !a.library.seasons.isEmpty(), 10_000));
    assertEquals("Harbour Town", a.library.selected().optString("name"));
    // A show needs two Back presses, one more than the movie, before the search dialog returns.
    a.onBackPressed(); a.onBackPressed();
    StandIns.idle();
    assertTrue(search.dialog.isShowing());

    StandIns.click(search.screen, "Speak");
    // Robolectric starts no recognizer, so the result is fed back by hand with the same request
    // code 92.
    assertEquals(92, shadowOf(a).getNextStartedActivityForResult().requestCode);
    a.onActivityResult(92, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("arena"))));
    assertEquals(List.of("TV: Arena Sport"), found(search));
    key(search, KeyEvent.KEYCODE_DPAD_CENTER);
    // The Arena Sport result tunes channel "201" in the live guide.
    assertTrue(StandIns.waitFor(() -> a.guide != null && a.guide.tuned.equals("201"), 10_000));
    a.onBackPressed();
    StandIns.idle();

    StandIns.click(search.screen, "Options");
    AlertDialog options = StandIns.dialog();
    // Item 3 toggles the TV section off; the search reruns with it excluded and finds nothing, and
    // the pref stays false.
    options.getListView().performItemClick(null, 3, 3);
    options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Live TV channels left out", List.of(), found(search));
    search.input.setText("");
    // Clearing the input shows the history, most recent query first.
    assertEquals(List.of("arena", "harbour"), search.history());
    StandIns.click(search.screen, "Options");
    // The neutral button clears history only; the TV option saved earlier stays off.
    StandIns.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    StandIns.idle();
    assertTrue(search.history().isEmpty());
    assertFalse(a.prefs.getBoolean("search:TV", true));
  }

  /** A search hidden behind its movie gives way to a new one when the playlist was turned off meanwhile. */
  @Test public void searchingAgainAfterThePlaylistIsTurnedOffOpensANewSearch() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
    GlobalSearch old = a.activeSearch;
    old.input.setText("harbour");
    old.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    found(old);
    key(old, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.library != null && a.library.mode == 1, 10_000));
    SettingsDrawer d = SettingsDrawerTest.open(a);
    SettingsDrawerTest.click(d, "Playlists", "Playlist enabled");
    d.dismiss();
    StandIns.idle();
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
    // The press count comes from SidebarLayout.SETTINGS, so this path follows the sidebar layout
    // if entries move.
    for (int i = 0; i < SidebarLayout.SETTINGS; i++) StandIns.press(a, KeyEvent.KEYCODE_DPAD_UP);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(old.closed);
    // Reopening closed the old dialog and created a fresh GlobalSearch rather than reusing it.
    assertTrue(a.activeSearch != old && a.activeSearch.dialog.isShowing());
  }

  /** Exact, prefix, word start, inside a word; accents and case ignored; at most 100; a cancelled search gives nothing. */
  @Test public void rankingRules() throws Exception {
    // org.json accepts single quotes and unquoted keys, so rows stay short.
    JSONArray rows = new JSONArray("[{name:'Fakenews'},{name:'BBC News'},{name:'News 24'},{name:'news'},{name:'Café Noir'}]");
    List<String> ranked = new ArrayList<>();
    // The padded upper-case query is trimmed and folded; exact match ranks first, then prefix,
    // then word start, then a match inside a word.
    for (JSONObject row : SearchRanking.matches(rows, "  NEWS ", row -> true, () -> false)) ranked.add(row.optString("name"));
    assertEquals(List.of("news", "News 24", "BBC News", "Fakenews"), ranked);
    // "cafe noir" matches "Café Noir", so accents are ignored on the row side.
    assertEquals(1, SearchRanking.matches(rows, "cafe noir", row -> true, () -> false).size());
    // When the cancel check returns true, the result is empty even though rows match.
    assertTrue(SearchRanking.matches(rows, "news", row -> true, () -> true).isEmpty());
    JSONArray many = new JSONArray();
    for (int i = 0; i < 150; i++) many.put(new JSONObject().put("name", "x" + i));
    // 150 rows all match "x", but the result is capped at 100.
    assertEquals(100, SearchRanking.matches(many, "x", row -> true, () -> false).size());
  }
}
