/*
 * Compares the two loading modes offered after an Xtream sign-in. Confirming "Prepare your
 * library?" runs LibraryPreparation until each of its labels shows Ready. After that, sections
 * come from the prepared store: paged and sorted library queries, and a global search that also
 * finds guide programmes. Normal loading stores the choice and fills the Movies and Shows catalogs
 * in memory, so switching sections needs no new load.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: library preparation through the service, and navigation warm-up. */
@RunWith(RobolectricTestRunner.class)
public class PreparedBrowseTest {
  /** As StandIns.signInXtream, but answers "Prepare your library?" with "Prepare library". */
  static MainActivity signInPreparing() {
    MainActivity a = StandIns.launch();
    StandIns.xtreamForm(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(StandIns.waitFor(() -> StandIns.shown("Prepare your library?"), 20_000));
    StandIns.confirm();
    return a;
  }

  @Test public void preparedLibraryPagesMoviesAndSearchFindsTitlesAndProgrammes() throws Exception {
    MainActivity a = signInPreparing();
    assertTrue(StandIns.waitFor(() -> StandIns.shown("Your library is ready"), 30_000));
    AlertDialog progress = StandIns.dialog();
    String states = StandIns.text(progress.getWindow().getDecorView());
    // Each label must appear followed by two spaces, a middle dot, two spaces and Ready, as the
    // progress dialog writes it.
    for (String label : LibraryPreparation.LABELS) assertTrue(states, states.contains(label + "  ·  Ready"));
    progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(StandIns.waitFor(() -> !a.loading && a.guide != null, 20_000));
    assertTrue(a.prepared.active());
    // Preparation keeps artwork as files in the store's folder.
    assertTrue(a.prepared.artworkStore.folder.list().length > 0);

    a.switchSection("Movies");
    assertEquals("Movies", a.preparedSection);
    assertTrue(a.library.prepared);
    assertTrue(StandIns.waitFor(() -> a.library.entries.size() == 5, 10_000));
    assertEquals(List.of("Drama", "Comedy", "Family"), StandIns.names(a.categories, "category_name"));
    // Offset 1 with limit 2 skips the first of the five movies in sort 1 and returns the next two,
    // while total still counts all five.
    JSONObject page = a.prepared.libraryPage("Movies", new JSONObject().put("offset", 1).put("limit", 2).put("sort", 1));
    assertEquals(5, page.getInt("total"));
    assertEquals(List.of("Northern Lights", "Paper Planes"), StandIns.names(page.getJSONArray("items"), "name"));
    // Category 11 holds the two comedies, and sort 3 returns them in the order checked.
    JSONObject comedy = a.prepared.libraryPage("Movies", new JSONObject().put("category", "11").put("sort", 3));
    assertEquals(List.of("Second Helpings", "Late Checkout"), StandIns.names(comedy.getJSONArray("items"), "name"));

    GlobalSearch search = new GlobalSearch(a);
    search.show();
    search.input.setText("night");
    search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(StandIns.waitFor(() -> !search.loading, 20_000));
    assertTrue(search.preparedResults);
    assertTrue(StandIns.names(search.results, "name").contains("Night Shift"));
    // The Programs section is found by its index, which also indexes search.programs.
    int programme = search.resultSections.indexOf("Programs");
    assertEquals("Night Hunters", search.programs.get(programme).getString("title"));
  }

  /** Normal loading, as StandIns.signInXtream answers: the choice is kept, nothing is prepared, and neighbouring sections open from memory. */
  @Test public void normalLoadingLoadsAsBeforeAndNeighbouringSectionsOpenFromMemory() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertFalse(a.prepared.active());
    // The stored choice must read false, and true is only the fallback when nothing has been
    // stored.
    assertFalse(a.prefs.getBoolean(a.preparation.choiceKey(), true));
    assertTrue(StandIns.waitFor(() -> a.catalogs.containsKey("Movies") && a.catalogs.containsKey("Shows"), 20_000));
    a.switchSection("Shows");
    assertFalse(a.loading);
    // An empty preparedSection means Shows was not served from the prepared store; with loading
    // already false, its three items came from the catalogs in memory.
    assertEquals("", a.preparedSection);
    assertEquals(3, a.items.length());
    assertNotNull(a.library);
  }
}
