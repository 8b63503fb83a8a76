package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: an added Xtream provider is saved encrypted (device keystore) and found again under Saved playlists. */
@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {
  @Test public void anAddedProviderIsSavedEncryptedAndFoundUnderSavedPlaylists() {
    MainActivity activity = StandIns.launch();
    StandIns.signInXtream(activity);
    String vault = activity.getSharedPreferences("playlist_accounts", Context.MODE_PRIVATE).getString("vault", "");
    // ISO-8859-1 maps each byte to one char, so any byte sequence decodes and a readable substring
    // would still be found.
    String stored = new String(Base64.decode(vault, Base64.NO_WRAP), StandardCharsets.ISO_8859_1);
    assertFalse(vault.isEmpty() || stored.contains(StandIns.PASSWORD) || stored.contains(StandIns.providerAddress));

    StandIns.loginScreen(activity);
    StandIns.click(activity.getWindow().getDecorView(), "Saved playlists");
    AlertDialog saved = StandIns.dialog();
    assertEquals("Stand-in provider", shadowOf(saved).getItems()[0].toString());
    shadowOf(saved).clickOnItem(0);
    // Loading counts as finished once it has stopped and either the guide or the library exists,
    // since which one appears depends on the section that opens.
    assertTrue(StandIns.waitFor(() -> !activity.loading && (activity.guide != null || activity.library != null), 20000));
    assertEquals(StandIns.providerAddress, activity.host);
  }
}
