/*
 * Keeps every saved playlist account, the active account id and the startup choice in one JSON
 * document, encrypted by the given Cryptography and stored as Base64 under the "vault" preference.
 * Each operation reads and decrypts the whole document, changes it, then encrypts and writes it
 * all back. A missing vault reads as no accounts and no active id. Writes use commit(), and a
 * failed commit becomes an IOException, so callers see it as failure.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaylistStore {
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto;

    PlaylistStore(SharedPreferences prefs, CredentialStore.Cryptography crypto) {
        this.prefs = prefs;
        this.crypto = crypto;
    }

    JSONObject read() throws Exception {
        String encoded = prefs.getString("vault", null);
        // With nothing stored yet, returns an empty document instead of throwing; a vault that
        // fails to decrypt or parse does throw.
        if (encoded == null) return new JSONObject().put("accounts", new JSONArray()).put("active", "");
        return new JSONObject(new String(crypto.decrypt(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    void write(JSONObject data) throws Exception {
        String encoded = Base64.encodeToString(crypto.encrypt(data.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit() writes synchronously and reports success, so a failed save is not mistaken for
        // a stored one.
        if (!prefs.edit().putString("vault", encoded).commit()) throw new IOException("Could not save playlists");
    }

    JSONArray accounts() throws Exception { return read().getJSONArray("accounts"); }

    JSONObject active() throws Exception {
        JSONObject data = read(); String active = data.optString("active"); JSONArray array = data.getJSONArray("accounts");
        // An empty or unmatched active id gives null.
        for (int i = 0; i < array.length(); i++) if (active.equals(array.getJSONObject(i).optString("id"))) return array.getJSONObject(i);
        return null;
    }

    JSONObject find(String id) throws Exception {
        JSONArray array = accounts();
        for (int i = 0; i < array.length(); i++) if (id.equals(array.getJSONObject(i).optString("id"))) return array.getJSONObject(i);
        return null;
    }

    JSONObject startup() throws Exception {
        String choice = read().optString("startup", "last");
        // "managed" gives null so nothing connects on start; "last" follows the active id; any
        // other value is looked up by id and gives null if it was deleted.
        if (choice.equals("managed")) return null;
        if (choice.equals("last")) return active();
        return find(choice);
    }

    String startupChoice() throws Exception { return read().optString("startup", "last"); }

    void startupChoice(String value) throws Exception {
        // Only "last", "managed" or the id of a saved account is accepted.
        if (!value.equals("last") && !value.equals("managed") && find(value) == null) throw new IOException("Unknown playlist");
        JSONObject data = read(); data.put("startup", value); write(data);
    }

    void rename(String id, String name) throws Exception {
        String clean = name.trim();
        // The trimmed name must be 1–80 characters with no line breaks.
        if (clean.isEmpty() || clean.length() > 80 || clean.contains("\n") || clean.contains("\r")) throw new IOException("Invalid playlist name");
        JSONObject data = read(); JSONArray array = data.getJSONArray("accounts");
        for (int i = 0; i < array.length(); i++) if (id.equals(array.getJSONObject(i).optString("id"))) {
            array.getJSONObject(i).put("name", clean); write(data); return;
        }
        throw new IOException("Unknown playlist");
    }

    String saveAndActivate(JSONObject account) throws Exception {
        JSONObject data = read(); JSONArray array = data.getJSONArray("accounts"); String requestedId = account.optString("id");
        boolean m3u = account.optString("type").equals("m3u");
        int index = -1;
        for (int i = 0; i < array.length(); i++) {
            // A non-empty requested id must already exist, which is checked right after this loop.
            if (!requestedId.isEmpty() && requestedId.equals(array.getJSONObject(i).optString("id"))) index = i;
        }
        if (!requestedId.isEmpty() && index < 0) throw new IOException("Playlist no longer exists");
        // An entry for the same server account is reused; it may not belong to a different playlist
        for (int i = 0; i < array.length(); i++) {
            JSONObject current = array.getJSONObject(i);
            // Types default to "xtream"; M3U entries match on url, Xtream entries on host plus
            // user. Editing playlist "a" to a server and user already saved as "b" throws, while
            // adding that same login with no id reuses "b".
            if (current.optString("type", "xtream").equals(account.optString("type", "xtream"))
                    && (m3u ? current.optString("url").equals(account.optString("url"))
                    : current.optString("host").equals(account.getString("host"))
                    && current.optString("user").equals(account.getString("user")))) {
                if (!requestedId.isEmpty() && !requestedId.equals(current.getString("id")))
                    throw new IOException("That account is already saved in another playlist");
                requestedId = current.getString("id"); index = i;
                break;
            }
        }
        // The cap of 10 applies only to new entries; replacing an existing one is allowed even
        // when the list is full.
        if (index < 0 && array.length() >= 10) throw new IOException("Maximum of 10 additional playlists");
        String id = requestedId.isEmpty() ? UUID.randomUUID().toString() : requestedId;
        JSONObject stored = new JSONObject();
        // Only these keys are copied, so transient keys such as "_guide" never reach the vault.
        for (String key : m3u ? new String[]{"name", "url", "type"} : new String[]{"name", "host", "user", "password"}) {
            stored.put(key, account.getString(key));
        }
        stored.put("id", id);
        // A replacement keeps its position in the list.
        if (index < 0) array.put(stored); else array.put(index, stored);
        data.put("active", id); write(data); return id;
    }

    void managed() throws Exception { JSONObject data = read(); data.put("active", ""); write(data); }

    void remove(String id) throws Exception {
        JSONObject data = read(); JSONArray old = data.getJSONArray("accounts"), next = new JSONArray();
        for (int i = 0; i < old.length(); i++) if (!id.equals(old.getJSONObject(i).optString("id"))) next.put(old.getJSONObject(i));
        // Removing the active or startup account clears the active id and resets startup to
        // "last", so neither points at a missing entry.
        data.put("accounts", next); if (id.equals(data.optString("active"))) data.put("active", "");
        if (id.equals(data.optString("startup"))) data.put("startup", "last");
        write(data);
    }
}
