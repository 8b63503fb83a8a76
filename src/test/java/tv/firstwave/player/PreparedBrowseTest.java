package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 19: library preparation through the service, and navigation warm-up. */
@RunWith(RobolectricTestRunner.class)
public class PreparedBrowseTest {
  /** As StandIns.signInXtream, but answers "Prepare your library?" with "Prepare library". */
  static MainActivity signInPreparing() {
    MainActivity a = StandIns.launch();
    StandIns.waitFor(() -> StandIns.screen(a).contains("activation is required"), 20_000);
    a.appAccess = null;
    a.login();
    StandIns.idle();
    ((Button) StandIns.find(a.getWindow().getDecorView(), view -> view instanceof Button && ((Button) view).getText().toString().equals("Add your own provider"))).performClick();
    StandIns.idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    StandIns.idle();
    AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    String[][] fields = {{"Playlist name", "Stand-in provider"}, {"Provider DNS (http:// or https://)", StandIns.providerAddress},
        {"Username", StandIns.USERNAME}, {"Password", StandIns.PASSWORD}};
    for (String[] field : fields) ((EditText) StandIns.find(form.getWindow().getDecorView(), view -> view instanceof EditText && field[0].contentEquals(((EditText) view).getHint()))).setText(field[1]);
    form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(StandIns.waitFor(() -> "Prepare your library?".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 20_000));
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return a;
  }

  @Test public void preparedLibraryPagesMoviesAndSearchFindsTitlesAndProgrammes() throws Exception {
    MainActivity a = signInPreparing();
    assertTrue(StandIns.waitFor(() -> "Your library is ready".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 30_000));
    AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    String states = StandIns.text(progress.getWindow().getDecorView());
    for (String label : LibraryPreparation.LABELS) assertTrue(states, states.contains(label + "  ·  Ready"));
    progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(StandIns.waitFor(() -> !a.loading && a.guide != null, 20_000));
    assertTrue(a.prepared.active());
    assertTrue(a.prepared.artworkStore.folder.list().length > 0);

    a.switchSection("Movies");
    assertEquals("Movies", a.preparedSection);
    assertTrue(a.library.prepared);
    assertTrue(StandIns.waitFor(() -> a.library.entries.size() == 5, 10_000));
    assertEquals("[Drama, Comedy, Family]", names(a.categories, "category_name"));
    JSONObject page = a.prepared.libraryPage("Movies", new JSONObject().put("offset", 1).put("limit", 2).put("sort", 1));
    assertEquals(5, page.getInt("total"));
    assertEquals("[Northern Lights, Paper Planes]", names(page.getJSONArray("items"), "name"));
    JSONObject comedy = a.prepared.libraryPage("Movies", new JSONObject().put("category", "11").put("sort", 3));
    assertEquals("[Second Helpings, Late Checkout]", names(comedy.getJSONArray("items"), "name"));

    GlobalSearch search = new GlobalSearch(a);
    search.show();
    search.input.setText("night");
    search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(StandIns.waitFor(() -> !search.loading, 20_000));
    assertTrue(search.preparedResults);
    assertTrue(names(new JSONArray(search.results), "name").contains("Night Shift"));
    int programme = search.resultSections.indexOf("Programs");
    assertEquals("Night Hunters", search.programs.get(programme).getString("title"));
  }

  @Test public void normalLoadingLoadsAsBefore() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertFalse(a.prepared.active());
    assertFalse(a.prefs.getBoolean(a.preparation.choiceKey(), true));
    assertEquals("TV", a.section);
    assertEquals(7, a.items.length());
    a.switchSection("Movies");
    assertTrue(StandIns.waitFor(() -> !a.loading, 20_000));
    assertEquals("", a.preparedSection);
    assertEquals(5, a.items.length());
  }

  @Test public void neighbouringSectionsOpenFromMemory() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertTrue(StandIns.waitFor(() -> a.catalogs.containsKey("Movies") && a.catalogs.containsKey("Shows"), 20_000));
    a.switchSection("Shows");
    assertFalse(a.loading);
    assertEquals(3, a.items.length());
    assertNotNull(a.library);
  }

  static String names(JSONArray items, String key) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) names.add(items.optJSONObject(i).optString(key));
    return names.toString();
  }
}
