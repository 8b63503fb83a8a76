/*
 * Stores per-account channel preferences (hidden, locked, favorite order) in SharedPreferences and
 * guards actions behind a parental PIN. Keys built by scope separate each host:username, or demo,
 * while the PIN and its attempt counters are shared device-wide. gate runs an action once verify
 * accepts the PIN. manage and settings offer menus built on set, ensurePin, move and removePin.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelControls {
    final MainActivity activity; final SharedPreferences prefs;
    ChannelControls(MainActivity activity) { this.activity = activity; this.prefs = activity.prefs; }
    /**
     * Gives each account its own keys, e.g. "channels:host:user:hidden".
     */
    String scope(String name) {
        String account = activity.demo ? "demo" : activity.host + ":" + activity.username;
        return "channels:" + account + ":" + name;
    }
    /**
     * Copied into a new HashSet because the set returned by getStringSet must not be modified in
     * place.
     */
    Set<String> values(String name) {
        return new HashSet<>(prefs.getStringSet(scope(name), java.util.Collections.emptySet()));
    }
    void set(String name, String id, boolean on) {
        Set<String> values = values(name);
        if (on) values.add(id); else values.remove(id);
        prefs.edit().putStringSet(scope(name), values).apply();
    }
    boolean hidden(JSONObject s) {
        return values("hidden").contains(s.optString("stream_id"))
                || values("hiddenGroups").contains(s.optString("category_id"));
    }
    /**
     * Locks have no effect until a PIN exists. A channel is locked by its own id or by its
     * category.
     */
    boolean locked(JSONObject s) {
        return hasPin() && (values("locked").contains(s.optString("stream_id"))
                || values("lockedGroups").contains(s.optString("category_id")));
    }
    boolean hasPin() { return prefs.contains("parentPinHash"); }
    /**
     * PBKDF2 with HMAC-SHA256, 100,000 iterations and a 256-bit key, Base64 without line breaks.
     * The spec's password copy is cleared even when derivation fails.
     */
    static String hash(String pin, byte[] salt) throws Exception {
        javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                pin.toCharArray(), salt, 100_000, 256);
        try {
            return android.util.Base64.encodeToString(javax.crypto.SecretKeyFactory.getInstance(
                    "PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(),
                    android.util.Base64.NO_WRAP);
        } finally { spec.clearPassword(); }
    }
    /**
     * Uses a new random 16-byte salt for each PIN and resets any failure count or lockout. commit
     * writes synchronously, so the PIN exists as soon as this returns.
     */
    void storePin(String pin) throws Exception {
        byte[] salt = new byte[16]; new java.security.SecureRandom().nextBytes(salt);
        prefs.edit().putString("parentPinSalt", android.util.Base64.encodeToString(
                        salt, android.util.Base64.NO_WRAP))
                .putString("parentPinHash", hash(pin, salt))
                .remove("pinAttempts").remove("pinRetryAt").commit();
    }
    /**
     * During a lockout, every attempt is rejected without being counted. A missing salt or any
     * hashing error counts as a failed attempt.
     */
    boolean verify(String pin) {
        long now = System.currentTimeMillis();
        if (now < prefs.getLong("pinRetryAt", 0L)) return false;
        try {
            byte[] salt = android.util.Base64.decode(
                    prefs.getString("parentPinSalt", ""), android.util.Base64.NO_WRAP);
            String digest = hash(pin, salt);
            // The comparison takes the same time however many bytes match.
            if (MessageDigest.isEqual(digest.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    prefs.getString("parentPinHash", "").getBytes(
                            java.nio.charset.StandardCharsets.UTF_8))) {
                prefs.edit().remove("pinAttempts").remove("pinRetryAt").apply();
                return true;
            }
        } catch (Exception ignored) {}
        // Every fifth failure starts a 30 second lockout
        int attempts = prefs.getInt("pinAttempts", 0) + 1;
        // The fifth failure resets the counter to 0 and sets the retry time to now plus 30,000 ms.
        // Earlier failures clear any retry time.
        prefs.edit().putInt("pinAttempts", attempts >= 5 ? 0 : attempts)
                .putLong("pinRetryAt", attempts >= 5 ? System.currentTimeMillis() + 30_000 : 0).apply();
        return false;
    }
    EditText input() {
        EditText field = new EditText(activity); field.setSingleLine();
        field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint("4–8 digit PIN"); return field;
    }
    /**
     * Runs the action at once when no PIN is set.
     */
    void gate(Runnable action) {
        if (!hasPin()) { action.run(); return; }
        EditText pin = input();
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("Parental PIN").setView(pin).setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", null).create();
        // The Unlock listener is attached after the dialog is shown, replacing the default one, so
        // a wrong PIN keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener(d -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    if (verify(pin.getText().toString())) {
                        dialog.dismiss(); action.run();
                    } else {
                        // Shows the lockout message only while the retry time set by verify is
                        // still in the future.
                        pin.setError(System.currentTimeMillis() < prefs.getLong("pinRetryAt", 0)
                                ? "Wait 30 seconds, then try again" : "Incorrect PIN");
                        pin.setText("");
                    }
                }));
        dialog.show();
    }
    void setup(Runnable saved) {
        EditText first=input(), second=input(); second.setHint("Confirm PIN");
        LinearLayout box=activity.column(); box.addView(first); box.addView(second);
        android.app.AlertDialog dialog=new android.app.AlertDialog.Builder(activity)
                .setTitle("Set parental PIN").setView(box).setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(s -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
            String pin=first.getText().toString();
            // Requires 4 to 8 digits entered identically in both fields.
            if (!pin.matches("[0-9]{4,8}") || !pin.equals(second.getText().toString())) {
                second.setError("Enter matching 4–8 digit PINs"); return;
            }
            try { storePin(pin); dialog.dismiss(); saved.run(); }
            catch (Exception e) { second.setError("Unable to save PIN"); }
        }));
        dialog.show();
    }
    /**
     * An existing PIN must be entered first; otherwise the user creates one before the action
     * runs.
     */
    void ensurePin(Runnable saved) { if (hasPin()) gate(saved); else setup(saved); }
    /**
     * Returns the saved favorite id order. Corrupt JSON yields an empty or partial list instead of
     * an error.
     */
    java.util.List<String> order() {
        java.util.ArrayList<String> ids=new java.util.ArrayList<>();
        try {
            JSONArray saved=new JSONArray(prefs.getString(scope("order"), "[]"));
            for (int i=0; i<saved.length(); i++) ids.add(saved.getString(i));
        } catch (Exception ignored) {}
        return ids;
    }
    /**
     * Example: section [A,B,C] with B moved by -1 becomes [B,A,C]. With saved order [X,A,Y,B], the
     * result is [X,B,Y,A], and C, which had no saved slot, is appended.
     */
    void move(java.util.List<JSONObject> channels, JSONObject selected, int offset) {
        java.util.ArrayList<String> section=new java.util.ArrayList<>();
        for (JSONObject item : channels) section.add(item.optString("stream_id"));
        int current=section.indexOf(selected.optString("stream_id"));
        int destination=current+offset;
        // A selection outside the list, or a move past either end, changes nothing.
        if (current < 0 || destination < 0 || destination >= section.size()) return;
        java.util.Collections.swap(section, current, destination);
        java.util.List<String> saved=order();
        java.util.ArrayList<String> next=new java.util.ArrayList<>();
        int cursor=0;
        // Reordered ids take the saved slots of this section; other ids keep their place
        for (String id : saved) {
            if (!section.contains(id)) next.add(id);
            else if (cursor<section.size()) next.add(section.get(cursor++));
        }
        while (cursor<section.size()) next.add(section.get(cursor++));
        prefs.edit().putString(scope("order"), new JSONArray(next).toString()).apply();
    }
    /**
     * Refuses while child profiles exist. Otherwise clears the PIN, its counters, and the lock
     * sets of every account, while hidden sets stay. The commit result tells callers whether it
     * saved.
     */
    boolean removePin() {
        if (activity.profiles != null && activity.profiles.hasChildren()) {
            Toast.makeText(activity, "Delete child profiles before removing the parental PIN",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        android.content.SharedPreferences.Editor editor = prefs.edit()
                .remove("parentPinHash").remove("parentPinSalt")
                .remove("pinAttempts").remove("pinRetryAt");
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("channels:") && (key.endsWith(":locked")
                    || key.endsWith(":lockedGroups"))) editor.remove(key);
        return editor.commit();
    }
    /**
     * Only favorites can be reordered.
     */
    void arrangeFavorite(JSONObject selected, int offset) {
        String key=activity.key(selected);
        if (!activity.favorites.contains(key)) {
            Toast.makeText(activity, "Add this channel to Favorites first", Toast.LENGTH_LONG).show();
            return;
        }
        if (activity.guide != null) {
            // Clears the search and resets the category index before filtering, so move works on
            // the list shown in that state. A second filter applies the new order.
            activity.guide.query="";
            activity.guide.catIndex=0;
            activity.guide.filter();
            move(activity.guide.channels, selected, offset);
            activity.guide.filter();
            for (int i=0; i<activity.guide.channels.size(); i++) if (activity.guide
                    .id(activity.guide.channels.get(i)).equals(selected.optString("stream_id"))) {
                activity.guide.row=i;
                // Keeps the moved row on screen, with up to 7 rows above it.
                activity.guide.top=Math.max(0, activity.guide.row-7);
                activity.guide.zone=2; break;
            }
            activity.guide.refresh(); return;
        }
        // Without a guide, live items are sorted by the saved order first, so positions in move
        // match what is displayed.
        java.util.ArrayList<JSONObject> liveItems=new java.util.ArrayList<>();
        for (int i=0; i<activity.items.length(); i++) {
            JSONObject item=activity.items.optJSONObject(i);
            if (item != null && "live".equals(item.optString("_kind"))) liveItems.add(item);
        }
        sortFavorites(liveItems); move(liveItems, selected, offset); activity.loadSection();
    }
    /**
     * Live items in the saved order come first by saved index. Live items not in it come next, and
     * non-live items go last. List.sort is stable, so ties keep their existing order.
     */
    void sortFavorites(java.util.List<JSONObject> favorites) {
        java.util.List<String> saved=order();
        favorites.sort(java.util.Comparator.comparingInt(item -> {
            if (!"live".equals(item.optString("_kind", "live"))) return Integer.MAX_VALUE;
            int index=saved.indexOf(item.optString("stream_id"));
            return index < 0 ? Integer.MAX_VALUE - 1 : index;
        }));
    }
    void manage(JSONObject channel) {
        // The whole menu sits behind the PIN gate, which opens it directly when no PIN is set.
        gate(() -> new android.app.AlertDialog.Builder(activity).setTitle(channel.optString("name"))
                .setItems(new String[]{"Hide channel","Hide this category",
                        locked(channel) ? "Unlock channel / category" : "Lock channel",
                        "Lock this category","Move favorite up","Move favorite down"}, (d,i) -> {
            String id=channel.optString("stream_id"), category=channel.optString("category_id");
            // Redraws only when a guide is showing, suspending it before render.
            Runnable redraw=() -> { if (activity.guide != null) { activity.guide.suspend(); activity.render(); } };
            if (i==0) { set("hidden", id, true); redraw.run(); }
            if (i==1 && !category.isEmpty()) { set("hiddenGroups", category, true); redraw.run(); }
            if (i==2) {
                // Unlocking clears both the channel lock and its category lock, since either one
                // makes locked true.
                if (locked(channel)) { set("locked", id, false); set("lockedGroups", category, false); redraw.run(); }
                else ensurePin(() -> { set("locked", id, true); redraw.run(); });
            }
            if (i==3 && !category.isEmpty()) ensurePin(() -> { set("lockedGroups", category, true); redraw.run(); });
            if (i>=4) arrangeFavorite(channel, i==4 ? -1 : 1);
        }).setNegativeButton("Close", null).show());
    }
    /**
     * Calls complete when the PIN is already off, or after a confirmed removal that saved. Nothing
     * is changed while child profiles exist.
     */
    void disableParentalControls(Runnable complete) {
        if (activity.profiles.hasChildren()) {
            Toast.makeText(activity,
                    "Delete child profiles before turning off parental controls",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPin()) {
            Toast.makeText(activity, "Parental controls are already off", Toast.LENGTH_LONG).show();
            complete.run();
            return;
        }
        gate(() -> new android.app.AlertDialog.Builder(activity)
                .setTitle("Turn off parental controls?")
                .setMessage("Remove the PIN and all live-channel locks for every account on this Fire TV?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Turn off", (d, w) -> {
                    if (removePin()) {
                        complete.run();
                        Toast.makeText(activity, "Parental controls are off", Toast.LENGTH_LONG).show();
                    }
                })
                .show());
    }
    void settings() {
        gate(() -> new android.app.AlertDialog.Builder(activity).setTitle("Channels & parental controls")
                .setItems(new String[]{"Restore hidden channels","Restore hidden categories",
                        hasPin() ? "Change parental PIN" : "Set parental PIN",
                        "Remove all channel locks",
                        hasPin() ? "Remove parental PIN" : "Parental PIN is off"}, (d,i) -> {
            if (i==0 || i==1) {
                prefs.edit().remove(scope(i==0 ? "hidden" : "hiddenGroups")).apply();
                if (activity.guide != null) activity.render();
                Toast.makeText(activity, "Hidden items restored", Toast.LENGTH_SHORT).show();
            }
            // Removing the PIN needs its own confirmation and clears locks for every account.
            if (i==4 && hasPin()) new android.app.AlertDialog.Builder(activity)
                    .setTitle("Remove parental PIN?")
                    .setMessage("This removes the PIN from channel settings and clears live-TV "
                            + "locks for every account on this device.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove PIN", (dialog, which) -> {
                        if (removePin()) Toast.makeText(activity,
                                "Parental PIN removed", Toast.LENGTH_LONG).show();
                    }).show();
            if (i==2) setup(() -> Toast.makeText(activity, "PIN saved", Toast.LENGTH_SHORT).show());
            // Unlike removePin, this clears only the current account's locks and keeps the PIN.
            if (i==3) { prefs.edit().remove(scope("locked")).remove(scope("lockedGroups")).apply();
                Toast.makeText(activity, "Channel locks removed for this account", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("Close", null).show());
    }
}
