package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the on-demand player's options on a provider movie and a show's episodes, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class VodOptionsTest {
  static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  static void key(MainActivity a, int code) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    StandIns.idle();
  }

  static AlertDialog option(MainActivity a, int id) {
    a.playerView.findViewById(id).performClick();
    StandIns.idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  static String label(MainActivity a, int id) { return ((TextView) a.playerView.findViewById(id)).getText().toString(); }

  /** A player for VLC's package that takes on-demand addresses. */
  static void installVlc(MainActivity a, android.net.Uri address) {
    ResolveInfo vlc = new ResolveInfo();
    vlc.activityInfo = new ActivityInfo();
    vlc.activityInfo.packageName = "org.videolan.vlc";
    vlc.activityInfo.name = "org.videolan.vlc.StartActivity";
    vlc.activityInfo.exported = true;
    vlc.activityInfo.applicationInfo = new ApplicationInfo();
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(ExternalPlayback.request(address).setPackage("org.videolan.vlc"), vlc);
  }

  @Test public void movieOptionsChangeThePlayback() {
    MainActivity a = VodLibraryTest.open("Movies").a;
    VodLibraryTest.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.library.info() != null, 10_000));
    VodLibraryTest.keys(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a), 10_000));
    assertEquals("Northern Lights", a.playingItem.optString("name"));
    assertEquals("121 min left", label(a, R.id.vod_remaining));
    key(a, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(a.vodUi.expanded);

    shadowOf(option(a, R.id.vod_speed)).clickOnItem(4);
    later(100);
    assertEquals(1.5f, a.player.getPlaybackParameters().speed, 0f);
    assertEquals("1.5×", label(a, R.id.label_vod_speed));

    shadowOf(option(a, R.id.vod_size)).clickOnItem(2);
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.playerView.getResizeMode());
    assertEquals("Zoom", label(a, R.id.label_vod_size));

    AlertDialog sync = option(a, R.id.vod_sync);
    ((TextView) StandIns.find(sync.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("+ 50 ms"))).performClick();
    assertEquals(50, a.vodUi.renderers.audioDelayMs);
    assertEquals("50 ms", label(a, R.id.label_vod_sync));
    sync.dismiss();

    assertTrue(shadowOf(option(a, R.id.vod_video)).getMessage().toString().endsWith("No selectable video quality is available yet."));
    assertEquals("Audio", shadowOf(option(a, androidx.media3.ui.R.id.exo_audio_track)).getTitle());
    assertEquals("Off", shadowOf(option(a, androidx.media3.ui.R.id.exo_subtitle)).getItems()[0]);
    assertEquals("Off", label(a, R.id.label_exo_subtitle));
    assertEquals("Two sisters drive north to scatter their father's ashes.", shadowOf(option(a, R.id.vod_details)).getMessage());

    a.player.seekTo(60_000);
    option(a, R.id.vod_restart).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StandIns.idle();
    assertTrue(a.player.getCurrentPosition() < 5_000);

    shadowOf(option(a, R.id.vod_sleep)).clickOnItem(1);
    assertEquals("15 min", label(a, R.id.label_vod_sleep));
    later(15 * 60_000 + 1_000);
    assertFalse(a.player.getPlayWhenReady());
    assertEquals("Off", label(a, R.id.label_vod_sleep));

    assertEquals("This device does not support picture-in-picture.", shadowOf(option(a, R.id.vod_pip)).getMessage());
    shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    a.playerView.findViewById(R.id.vod_pip).performClick();
    assertTrue(a.isInPictureInPictureMode());
    assertFalse("no controls in the small window", a.playerView.getUseController());
    a.onPictureInPictureModeChanged(false, a.getResources().getConfiguration());
    assertTrue(a.playerView.isControllerFullyVisible());
    assertEquals("No external player found", shadowOf(option(a, R.id.vod_external)).getTitle());
    android.net.Uri address = ExternalPlayback.uri(a, a.playingItem, true);
    installVlc(a, address);
    AlertDialog players = option(a, R.id.vod_external);
    ((TextView) StandIns.find(players.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("VLC"))).performClick();
    StandIns.idle();
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals("org.videolan.vlc", sent.getComponent().getPackageName());
    assertEquals(address, sent.getData());
    assertFalse("in-app playback stops", a.playing);
  }

  @Test public void episodesDrawerSwitchesEpisode() {
    MainActivity a = VodLibraryTest.open("Shows").a;
    VodLibraryTest.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> !a.library.episodeList.isEmpty(), 10_000));
    VodLibraryTest.keys(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a), 10_000));
    assertEquals("Arrival", a.playingItem.optString("name"));
    assertEquals("Episodes", label(a, R.id.label_vod_library));
    key(a, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(a.vodUi.expanded);
    assertEquals(3, a.vodUi.episodeCards.size());
    assertTrue(((TextView) a.vodUi.episodeCards.get(0)).getText().toString().startsWith("NOW PLAYING"));
    a.vodUi.episodeCards.get(1).performClick();
    StandIns.idle();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StandIns.idle();
    assertTrue(StandIns.waitFor(() -> VodLibraryTest.playing(a) && a.playingItem.optString("name").equals("Low Tide"), 10_000));
  }
}
