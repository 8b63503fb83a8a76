package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: add an Xtream Codes provider or an M3U playlist from the program's start; the library opens on its channels. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {
  @Test public void xtreamAccountOpensTheLibrary() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertEquals("TV", a.section);
    assertEquals(List.of("News", "Sports", "Kids", "Documentary"), StandIns.names(a.categories, "category_name"));
    assertTrue(StandIns.names(a.items, "name").containsAll(List.of("FW News 24", "Arena Sport", "Wild Earth")));
    assertEquals(2, a.providerConnectionLimit);
    assertEquals("Europe/Amsterdam", a.archiveTimezone.getID());
    assertEquals(StandIns.providerAddress, a.host);
  }

  @Test public void m3uPlaylistOpensTheLibraryWithItsGuideAndPlays() {
    MainActivity a = StandIns.launch();
    StandIns.signInM3u(a);
    assertTrue(a.isM3u());
    assertEquals(List.of("News", "Sports", "Kids", "Documentary"), StandIns.names(a.categories, "category_name"));
    assertEquals(7, a.items.length());
    assertEquals("fwnews.fw", a.items.optJSONObject(0).optString("epg_channel_id"));
    assertEquals(List.of(StandIns.providerAddress + "/xmltv.php?username=viewer&password=fw-2026"), a.m3uGuides);
    LiveGuide guide = a.guide;
    assertEquals(7, guide.channels.size());
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    // Each poll moves the clock on 30 seconds, so delayed guide work gets to run before the
    // selected channel's programme is checked.
    assertTrue("programmes from the playlist's guide", StandIns.waitFor(() -> { StandIns.later(30_000); return guide.currentProgram(guide.selected()) != null; }, 20_000));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    // The id is read from the first listed channel, and the preview must be playing that channel.
    LiveGuideTest.playing(guide, guide.id(guide.channels.get(0)));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(guide.full);
  }
}
