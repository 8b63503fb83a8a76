package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issues 8 and 9: the TV section from the program's start with the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveGuideTest {
  static void playing(LiveGuide guide, String id) {
    // Polls for up to ten seconds, and all three conditions must hold at once, so a preview still
    // running on another channel does not count.
    assertTrue("plays " + id, StandIns.waitFor(() -> guide.preview != null && guide.preview.isPlaying() && guide.tuned.equals(id), 10_000));
  }

  /**
   * Maps each channel object to the id the guide derives from it, keeping the order, so lists can
   * be compared as plain id strings.
   */
  static List<String> ids(LiveGuide guide, List<JSONObject> channels) { List<String> ids = new ArrayList<>(); for (JSONObject item : channels) ids.add(guide.id(item)); return ids; }

  /** Signs in to the stand-in's Xtream account; TV opens; the keys move to the channel list and play its first channel full screen. */
  static LiveGuide watching(MainActivity a) {
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    // Right moves focus into the channel list and center starts the first channel in the preview;
    // the second center press below makes it full screen.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    playing(guide, "101");
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(guide.full && guide.overlay);
    return guide;
  }

  @Test public void xtreamAccountBrowsesPlaysAndReturns() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    assertEquals(7, guide.channels.size());
    // Down selects the second channel, 102, which the center press then plays.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue("programme now and next", StandIns.waitFor(() -> guide.currentProgram(guide.selected()) != null && guide.nextProgram(guide.selected()) != null, 10_000));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    playing(guide, "102");
    // Tuning puts the channel at the head of the activity's recent channels.
    assertEquals("102", a.recentChannels().get(0));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(guide.full && guide.overlay && guide.chrome.isShown());
    StandIns.press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
    playing(guide, "201");
    StandIns.press(a, KeyEvent.KEYCODE_BACK);
    assertFalse(guide.full);
    StandIns.press(a, KeyEvent.KEYCODE_MENU);
    assertTrue(guide.channelMenu.isShowing());
    // The menu closes asynchronously, so the clock is advanced 300 ms before checking that the
    // guide has dropped its reference.
    guide.channelMenu.onBackPressed(); StandIns.later(300);
    assertNull(guide.channelMenu);
    // Two Back presses return focus to zone 0.
    StandIns.press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
    assertEquals(0, guide.zone);
  }

  @Test public void fullScreenGuidePicksAnotherChannel() {
    MainActivity a = StandIns.launch();
    LiveGuide guide = watching(a);
    // In full screen, center opens the picker; down and center then choose the next channel, which
    // closes the picker while staying full screen.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertNotNull(guide.chrome.picker);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    playing(guide, "102");
    assertNull(guide.chrome.picker);
    assertTrue(guide.full);
  }

  @Test public void multiviewShowsChannelsWithinTheLimitAndMovesTheSound() {
    MainActivity a = StandIns.launch();
    LiveGuide guide = watching(a);
    StandIns.press(a, KeyEvent.KEYCODE_MENU);
    StandIns.click(guide.chrome, "Multiview");
    Multiview multiview = guide.multiview;
    // Opening multiview releases the single preview player.
    assertNull(guide.preview);
    for (String id : new String[]{"201", "301"}) {
      StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
      StandIns.click(multiview, "Add screen");
      // The channel's position is looked up in drawerMatches, so the click hits that channel
      // wherever the drawer lists it.
      int position = ids(guide, multiview.drawerMatches).indexOf(id);
      multiview.drawerChannels.performItemClick(null, position, position);
      StandIns.idle();
    }
    // Two adds were attempted, and the screen count must stay within the provider's allowance of
    // two connections.
    assertEquals("two screens within the allowance of two connections", 2, multiview.screenOrder.size());
    StandIns.press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
    // After backing out of the drawer the sound sits on screen index 1; a left press moves it to
    // screen 0.
    assertEquals(1, multiview.audio);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(0, multiview.audio);
    StandIns.press(a, KeyEvent.KEYCODE_BACK);
    // Closing multiview drops it, and the guide goes back to playing 101 in the preview.
    assertNull(guide.multiview);
    playing(guide, "101");
  }

  @Test public void catchupPlaysAPastProgrammeOnDemand() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.channelMenu(a, "Catch-up TV");
    // Two list dialogs follow one another, each answered with its first item, before a
    // confirmation starts playback.
    assertTrue("days", StandIns.waitFor(() -> StandIns.dialog().getListView() != null, 10_000));
    shadowOf(StandIns.dialog()).clickOnItem(0); StandIns.idle();
    shadowOf(StandIns.dialog()).clickOnItem(0); StandIns.idle();
    StandIns.confirm();
    assertTrue(a.playing && a.playingItem.optBoolean("_catchup"));
    // A catch-up item is marked with _catchup, and its direct URL goes through the provider's
    // /timeshift/ path.
    assertTrue(a.playingItem.optString("direct_url").contains("/timeshift/"));
  }

  @Test public void filteringLeavesOutHiddenChannelsAndKeepsFavouritesInOrder() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    a.channelControls.set("hidden", "102", true);
    // Favourites are added in channel-list order, so 101, 102 and 201 are favorited in that order,
    // and 102 is also hidden.
    for (int i = 0; i < guide.channels.size(); i++) if (guide.id(guide.channels.get(i)).matches("101|201|102")) a.favorite(guide.channels.get(i));
    guide.filter();
    assertFalse(ids(guide, guide.channels).contains("102"));
    // With catIndex 0 the list holds exactly the favourites in the order they were added, and
    // hidden 102 stays out.
    guide.catIndex = 0; guide.filter();
    assertEquals(List.of("101", "201"), ids(guide, guide.channels));
    // Moving the second favourite by -1 puts it ahead of the first, and the guide's list shows the
    // new order without another filter call.
    a.channelControls.arrangeFavorite(guide.channels.get(1), -1);
    assertEquals(List.of("201", "101"), ids(guide, guide.channels));
  }

  @Test public void aFormatProblemSwitchesOnceBetweenTsAndM3u8ThenRetries() throws Exception {
    // Only some errors allow the format switch: a 404 response under code 2004 does, a 429 under
    // the same code does not, and code 2001 with no cause does not either.
    assertTrue(LiveGuide.canTryTransportStream(new PlaybackException("", new HttpDataSource.InvalidResponseCodeException(404, null), 2004)));
    assertFalse(LiveGuide.canTryTransportStream(new PlaybackException("", new HttpDataSource.InvalidResponseCodeException(429, null), 2004)));
    assertFalse(LiveGuide.canTryTransportStream(new PlaybackException("", null, 2001)));
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    // A made-up stream 999 is added to the items so that opening it fails: the first failure sets
    // triedTransportStream, and a later one clears it and leaves a pending retry with an error
    // message.
    a.items.put(new JSONObject().put("stream_id", "999").put("name", "Gone"));
    guide.openChannel("999", false);
    assertTrue(guide.triedTransportStream);
    assertTrue("switched to m3u8, then a retry waits", StandIns.waitFor(() -> !guide.triedTransportStream && guide.recovery.pending != null, 10_000));
    assertFalse(guide.lastError.isEmpty());
  }

  @Test public void theLastChannelReopensAtTheNextStartWithThatOption() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    a.guide.openChannel("201", false);
    playing(a.guide, "201");
    // The option is stored before restore runs, so restoring the playlist reopens the last tuned
    // channel, 201, in full screen.
    a.prefs.edit().putBoolean("startLastChannel", true).apply();
    a.playlistManager.restore();
    assertTrue(StandIns.waitFor(() -> a.guide != null && a.guide.full && "201".equals(a.guide.tuned), 10_000));
  }
}
