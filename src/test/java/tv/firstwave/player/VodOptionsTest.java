/*
 * Plays a provider movie and a show's first episode through the app's own key navigation, then
 * works the expanded option panel and checks each effect on both the player and the label beside
 * the option. The movie test runs every option in one sequence on a single playback, so earlier
 * steps leave state that later ones read: the restart follows a seek, and picture-in-picture is
 * entered and left before the external-player step. Each bounded wait is wrapped in assertTrue.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the on-demand player's options on a provider movie and a show's episodes, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class VodOptionsTest {
  /**
   * Clicks the option by id, lets pending work run through StandIns.idle, then returns whatever
   * StandIns.dialog hands back; the restart step uses it only for the click and ignores the
   * result.
   */
  static AlertDialog option(MainActivity a, int id) {
    a.playerView.findViewById(id).performClick();
    StandIns.idle();
    return StandIns.dialog();
  }

  static String label(MainActivity a, int id) { return ((TextView) a.playerView.findViewById(id)).getText().toString(); }

  @Test public void movieOptionsChangeThePlayback() {
    MainActivity a = VodLibraryTest.open("Movies").activity;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.library.info() != null, 10_000));
    // A second CENTER starts playback only once library.info() is set, which the wait above
    // ensures.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a), 10_000));
    assertEquals("Northern Lights", a.playingItem.optString("name"));
    assertEquals("121 min left", label(a, R.id.vod_remaining));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(a.vodUi.expanded);

    // The test expects list index 4 to be 1.5×; the 100 ms wait lets the choice reach the player
    // before its speed is read.
    shadowOf(option(a, R.id.vod_speed)).clickOnItem(4);
    StandIns.later(100);
    assertEquals(1.5f, a.player.getPlaybackParameters().speed, 0f);
    assertEquals("1.5×", label(a, R.id.label_vod_speed));

    shadowOf(option(a, R.id.vod_size)).clickOnItem(2);
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.playerView.getResizeMode());
    assertEquals("Zoom", label(a, R.id.label_vod_size));

    AlertDialog sync = option(a, R.id.vod_sync);
    StandIns.click(sync.getWindow().getDecorView(), "+ 50 ms");
    // One press giving 50 shows that the delay starts at zero for a new item.
    assertEquals(50, a.vodUi.renderers.audioDelayMs);
    assertEquals("50 ms", label(a, R.id.label_vod_sync));
    sync.dismiss();

    assertTrue(shadowOf(option(a, R.id.vod_video)).getMessage().toString().endsWith("No selectable video quality is available yet."));
    assertEquals("Audio", shadowOf(option(a, androidx.media3.ui.R.id.exo_audio_track)).getTitle());
    assertEquals("Off", shadowOf(option(a, androidx.media3.ui.R.id.exo_subtitle)).getItems()[0]);
    assertEquals("Off", label(a, R.id.label_exo_subtitle));
    assertEquals("Two sisters drive north to scatter their father's ashes.", shadowOf(option(a, R.id.vod_details)).getMessage());

    a.player.seekTo(60_000);
    option(a, R.id.vod_restart);
    StandIns.confirm();
    // The bound is under 5 seconds rather than exactly 0 because playback keeps running after the
    // restart's seek.
    assertTrue(a.player.getCurrentPosition() < 5_000);

    shadowOf(option(a, R.id.vod_sleep)).clickOnItem(1);
    assertEquals("15 min", label(a, R.id.label_vod_sleep));
    // Fifteen minutes plus one second, so the sleep timer is past due when the pause and the reset
    // label are checked.
    StandIns.later(15 * 60_000 + 1_000);
    assertFalse(a.player.getPlayWhenReady());
    assertEquals("Off", label(a, R.id.label_vod_sleep));

    assertEquals("This device does not support picture-in-picture.", shadowOf(option(a, R.id.vod_pip)).getMessage());
    // Once the feature is declared, the same click enters picture-in-picture instead of showing
    // the message.
    shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    a.playerView.findViewById(R.id.vod_pip).performClick();
    assertTrue(a.isInPictureInPictureMode());
    assertFalse("no controls in the small window", a.playerView.getUseController());
    // The return from the small window is signalled by hand, after which the controls must be
    // fully shown again.
    a.onPictureInPictureModeChanged(false, a.getResources().getConfiguration());
    assertTrue(a.playerView.isControllerFullyVisible());
    assertEquals("No external player found", shadowOf(option(a, R.id.vod_external)).getTitle());
    android.net.Uri address = ExternalPlayback.uri(a, a.playingItem, true);
    // Registers an activity in the VLC package that answers the request intent, so the external
    // option can list VLC.
    StandIns.install(a, ExternalPlayback.request(address).setPackage("org.videolan.vlc"), "org.videolan.vlc", "org.videolan.vlc.StartActivity");
    StandIns.click(option(a, R.id.vod_external).getWindow().getDecorView(), "VLC");
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals("org.videolan.vlc", sent.getComponent().getPackageName());
    assertEquals(address, sent.getData());
    assertFalse("in-app playback stops", a.playing);
  }

  @Test public void episodesDrawerSwitchesEpisode() {
    MainActivity a = VodLibraryTest.open("Shows").activity;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    // One RIGHT and CENTER open the show; playing waits until its episode list is filled.
    assertTrue(StandIns.waitFor(() -> !a.library.episodeList.isEmpty(), 10_000));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a), 10_000));
    assertEquals("Arrival", a.playingItem.optString("name"));
    assertEquals("Episodes", label(a, R.id.label_vod_library));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(a.vodUi.expanded);
    assertEquals(3, a.vodUi.episodeCards.size());
    assertTrue(((TextView) a.vodUi.episodeCards.get(0)).getText().toString().startsWith("NOW PLAYING"));
    // The second card asks for confirmation before switching, and the wait checks that its episode
    // is now the one playing.
    a.vodUi.episodeCards.get(1).performClick();
    StandIns.idle();
    StandIns.confirm();
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a) && a.playingItem.optString("name").equals("Low Tide"), 10_000));
  }
}
