/*
 * Saves an account's user and password together with its per-account provider options, and undoes
 * both if either write fails. `persist` first snapshots the format, TV and VOD entries under the
 * account key. It then picks where the credentials go: the active saved playlist, rewritten
 * through the playlist store's "vault" entry, or else the saved account entry when one exists.
 * Options are written before credentials. On any failure, the previous credential string and
 * option entries are restored, and an IOException is thrown whose message says whether that
 * restore committed.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class XtreamAccountUpdate {
    static void persist(MainActivity activity, String user, String password, XtreamOptions.State state) throws Exception {
        SharedPreferences options = XtreamOptions.store(activity);
        String key = XtreamOptions.key(activity.host, user);
        Map<String, Object> previous = new HashMap<>();
        // Missing entries are recorded as null, so rollback removes them rather than writing a
        // default.
        for (String suffix : new String[] {":format", ":tv", ":vod"}) previous.put(key+suffix, options.getAll().get(key+suffix));
        JSONObject vaultPlaylist = null;
        SharedPreferences target = null;
        String targetKey = null;
        if (!activity.activePlaylistId.isEmpty()) {
            JSONObject found = activity.playlistManager.store.find(activity.activePlaylistId);
            if (found == null) throw new IOException("Saved playlist no longer exists");
            // The playlist is rebuilt from its string form, so the stored object is not edited
            // before the save succeeds.
            vaultPlaylist = new JSONObject(found.toString()).put("user", user).put("password", password);
            target = activity.playlistManager.store.prefs; targetKey = "vault";
        } else if (activity.credentials.hasSaved()) {
            JSONObject saved = activity.credentials.load(activity.host);
            // Refuses to overwrite a saved entry that now belongs to a different user than the one
            // signed in.
            if (saved == null || !saved.optString("user").equals(activity.username)) throw new IOException("Saved account changed");
            target = activity.credentials.prefs; targetKey = "account";
        }
        // Read before any write, so rollback can put back the exact prior string, or remove the
        // key if it was absent.
        final String oldSecret = target == null ? null : target.getString(targetKey, null);
        try {
            XtreamOptions.save(activity, activity.host, user, state);
            if (vaultPlaylist != null) activity.playlistManager.store.saveAndActivate(vaultPlaylist);
            else if (target != null) activity.credentials.save(activity.host, user, password);
        } catch (Exception e) {
            // Roll back the stored account entry and the provider options to their previous values
            boolean targetRolledBack = true;
            if (target != null) {
                SharedPreferences.Editor rollback = target.edit();
                if (oldSecret == null) rollback.remove(targetKey); else rollback.putString(targetKey, oldSecret);
                targetRolledBack = rollback.commit();
            }
            SharedPreferences.Editor undo = options.edit();
            for (Map.Entry<String, Object> entry : previous.entrySet()) {
                // Only String (format) and Boolean (tv, vod) values are expected under these three
                // suffixes.
                if (entry.getValue() == null) undo.remove(entry.getKey());
                else if (entry.getValue() instanceof Boolean) undo.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                else undo.putString(entry.getKey(), (String) entry.getValue());
            }
            boolean restored = undo.commit();
            // The second message means at least one rollback commit returned false, so stored
            // state may be mixed.
            throw new IOException(restored && targetRolledBack ? "Account settings could not be saved" : "Account storage needs attention", e);
        }
    }
    private XtreamAccountUpdate() {}
}
