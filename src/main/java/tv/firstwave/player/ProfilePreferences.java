/*
 * Splits one SharedPreferences view across two stores: keys picked by personal(key) go to the
 * per-profile store and every other key goes to the device store. Reads, contains checks and edits
 * each route a single key through source or Change.target, while getAll merges both stores and
 * keeps only the keys each store owns. Listeners registered here are wrapped in relays attached to
 * both stores, and the wrapper map lets the same listener be unregistered later. Both stores may
 * be one object, and the editor and listener paths then act only once.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

final class ProfilePreferences implements SharedPreferences {
    static final Set<String> PERSONAL = new HashSet<>(Arrays.asList(
            "backgroundTheme", "highlightColor", "favorites", "preferredAudioLanguage",
            "preferredSubtitleLanguage", "pictureMode", "livePictureMode", "liveCaptionsEnabled",
            "preferredLiveAudioLanguage", "preferredLiveSubtitleLanguage", "autoNextEpisode",
            "startOnHome", "startLastChannel", "confirmExit", "showsSort", "moviesSort", "groupShows", "groupMovies"));

    final SharedPreferences device;
    final SharedPreferences personal;
    /**
     * Maps each caller's listener to its relay by identity, so unregistering needs the same
     * listener instance and two equal but distinct listeners each get their own relay.
     */
    final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners =
            new IdentityHashMap<>();

    ProfilePreferences(SharedPreferences device, SharedPreferences personal) {
        this.device = device;
        this.personal = personal;
    }

    // Keys stored per profile; everything else is shared by the device.
    static boolean personal(String key) {
        if (PERSONAL.contains(key)) return true;
        // Channel keys are per profile except lock settings: for example "channels:x" goes to the
        // profile store, while "channels:x:locked" and "channels:x:lockedGroups" stay on the
        // device.
        if (key.startsWith("channels:")) {
            return !key.endsWith(":locked") && !key.endsWith(":lockedGroups");
        }
        // A key starting with any of these prefixes, such as "resume:42", is personal; a key that
        // matches none of the rules falls through to the device store.
        for (String prefix : new String[]{
                "favorite_item:", "resume:", "duration:", "lastPlayed:", "watched:",
                "browse:", "recent:", "lastChannel:", "mylist:", "seriesActive:",
                "continueSeason:", "continueEpisode:", "season:", "episode:", "search:"}) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    SharedPreferences source(String key) {
        return personal(key) ? personal : device;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : device.getAll().entrySet()) {
            // Only non-personal keys are taken from the device store and only personal keys from
            // the personal store, so a key left in the wrong store is hidden rather than shadowing
            // the routed value, and the two key sets never collide in the map.
            if (!personal(entry.getKey())) values.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, ?> entry : personal.getAll().entrySet()) {
            if (personal(entry.getKey())) values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    @Override public String getString(String key, String defValue) { return source(key).getString(key, defValue); }

    @Override public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> value = source(key).getStringSet(key, defValues);
        // Returns a fresh HashSet so the caller can change it without altering the set held by the
        // backing store.
        return value == null ? null : new HashSet<>(value);
    }

    @Override public int getInt(String key, int defValue) { return source(key).getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return source(key).getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return source(key).getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return source(key).getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return source(key).contains(key); }

    @Override
    public Editor edit() {
        return new Change();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (listeners.containsKey(listener)) return;
        OnSharedPreferenceChangeListener relay = (preferences, key) -> {
            // A null key is forwarded from either store; otherwise the change is forwarded only
            // when it came from the store that owns the key, and the listener always receives this
            // wrapper rather than the underlying store.
            if (key == null || source(key) == preferences) listener.onSharedPreferenceChanged(this, key);
        };
        listeners.put(listener, relay);
        device.registerOnSharedPreferenceChangeListener(relay);
        // When both stores are the same object the relay is registered once, so each change is
        // reported once.
        if (personal != device) personal.registerOnSharedPreferenceChangeListener(relay);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener relay = listeners.remove(listener);
        if (relay == null) return;
        device.unregisterOnSharedPreferenceChangeListener(relay);
        personal.unregisterOnSharedPreferenceChangeListener(relay);
    }

    final class Change implements Editor {
        final Editor global = device.edit();
        /**
         * Shares a single editor when both stores are one object, so commit and apply run on it
         * only once.
         */
        final Editor local = personal == device ? global : personal.edit();

        Editor target(String key) {
            return personal(key) ? local : global;
        }

        @Override public Editor putString(String key, String value) { target(key).putString(key, value); return this; }
        /**
         * Copies the incoming set so later changes by the caller do not reach the pending edit.
         */
        @Override public Editor putStringSet(String key, Set<String> values) { target(key).putStringSet(key, values == null ? null : new HashSet<>(values)); return this; }
        @Override public Editor putInt(String key, int value) { target(key).putInt(key, value); return this; }
        @Override public Editor putLong(String key, long value) { target(key).putLong(key, value); return this; }
        @Override public Editor putFloat(String key, float value) { target(key).putFloat(key, value); return this; }
        @Override public Editor putBoolean(String key, boolean value) { target(key).putBoolean(key, value); return this; }
        @Override public Editor remove(String key) { target(key).remove(key); return this; }

        @Override
        public Editor clear() {
            // Removes every key that getAll currently reports, which reflects the values already
            // stored in both stores, not puts still pending in this editor.
            for (String key : getAll().keySet()) remove(key);
            return this;
        }

        @Override
        public boolean commit() {
            boolean committed = global.commit();
            // local.commit() sits before the && so both editors always commit; the result is true
            // only when both succeed.
            return local == global ? committed : local.commit() && committed;
        }

        @Override
        public void apply() {
            global.apply();
            if (local != global) local.apply();
        }
    }
}
