package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: add an Xtream Codes provider or an M3U playlist from the program's start; the library opens on its channels. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {
  static List<String> names(JSONArray items, String key) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) names.add(items.optJSONObject(i).optString(key));
    return names;
  }

  @Test public void xtreamAccountOpensTheLibrary() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertEquals("TV", a.section);
    assertEquals(List.of("News", "Sports", "Kids", "Documentary"), names(a.categories, "category_name"));
    assertTrue(names(a.items, "name").containsAll(List.of("FW News 24", "Arena Sport", "Wild Earth")));
    assertEquals(2, a.providerConnectionLimit);
    assertEquals("Europe/Amsterdam", a.archiveTimezone.getID());
    assertEquals(StandIns.providerAddress, a.host);
  }

  @Test public void m3uPlaylistOpensTheLibraryWithItsGuide() {
    MainActivity a = StandIns.launch();
    StandIns.signInM3u(a);
    assertTrue(a.isM3u());
    assertEquals(List.of("News", "Sports", "Kids", "Documentary"), names(a.categories, "category_name"));
    assertEquals(7, a.items.length());
    assertEquals("fwnews.fw", a.items.optJSONObject(0).optString("epg_channel_id"));
    assertEquals(List.of(StandIns.providerAddress + "/xmltv.php?username=viewer&password=fw-2026"), a.m3uGuides);
  }
}
