package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved playlists are encrypted with the device keystore's key and found again by its alias. */
@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {
  @Test public void aSavedPlaylistIsEncryptedAndFoundAgain() throws Exception {
    MainActivity activity = StandIns.launch();
    activity.playlistManager.store.saveAndActivate(new JSONObject().put("name", "Home").put("host", "http://127.0.0.1:1")
        .put("user", "viewer").put("password", "secret-word"));
    SharedPreferences prefs = activity.getSharedPreferences("playlist_accounts", Context.MODE_PRIVATE);
    assertFalse(new String(Base64.decode(prefs.getString("vault", ""), Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains("secret-word"));
    PlaylistStore again = new PlaylistStore(prefs, new CredentialStore.DeviceCryptography());
    assertEquals("secret-word", again.active().getString("password"));
  }
}
