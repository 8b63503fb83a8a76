package tv.firstwave.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17, App updates: the service's published release, checking again, and the verified download. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  static boolean refused() { return StandIns.shown("Update could not be verified"); }

  @Test public void offersTheReleaseChecksAgainAndRefusesAnUnverifiedDownload() throws Exception {
    SettingsDrawer d = SettingsDrawerTest.signedIn();
    MainActivity a = d.activity;
    a.config.remove("release");
    SettingsDrawerTest.click(d, "App updates");
    assertTrue(StandIns.text(d.body).contains("No newer app update"));
    SettingsDrawerTest.click(d, "Check for updates");
    assertTrue(StandIns.waitFor(() -> StandIns.text(d.body).contains("Available · 1.0.42"), 10000));

    // The published file matches its hash; Robolectric's package manager cannot read it as an
    // archive, so the signing-certificate step refuses it and nothing is kept for installing.
    SettingsDrawerTest.click(d, "Download update");
    assertTrue(StandIns.waitFor(AppUpdatesTest::refused, 10000));
    File verified = new File(a.getCacheDir(), "verified-update.apk");
    assertFalse(verified.exists() || new File(a.getCacheDir(), "update-download.tmp").exists());

    // A file whose hash differs from the release's is refused the same way.
    StandIns.dialog().dismiss();
    AppUpdates.download(d, new org.json.JSONObject(a.config.getJSONObject("release").toString()).put("sha256", "0".repeat(64)));
    assertTrue(StandIns.waitFor(AppUpdatesTest::refused, 10000));
    assertFalse(verified.exists());
  }
}
