/*
 * Builds and reads the JSON backup of per-profile SharedPreferences. On export, export copies one
 * preferences store and passes it through prepare, so only recognized keys for the given account
 * survive. exportDevice then wraps one such object per viewer profile, together with that
 * profile's allowed-category rules and the active profile, under the FORMAT tag. On import, read
 * loads the stream, and prepareDevice validates the whole file into a DevicePlan of ProfilePlan
 * rows without writing anything. DevicePlan.apply then writes the profile list, the rules and each
 * profile's values. A file without the FORMAT tag is restored as one flat store into the active
 * profile only.
 */
package tv.firstwave.player;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one validated set of entries for a single preferences store. values keeps
 * the source key order, and ignored counts keys that matched no rule in prepare.
 */
final class BackupRestore {
    static final String FORMAT = "sidekick-player-v2";
    /**
     * Keys in BOOL must hold JSON booleans. Keys in STR must be short single-line strings, as
     * checked in prepare.
     */
    static final Set<String> BOOL = new HashSet<>(Arrays.asList(
        "startOnHome", "startLastChannel", "confirmExit", "autoNextEpisode", "liveCaptionsEnabled", "liveTs",
        "playlistEnabled", "playlistOnStart", "epgDescriptions", "epgOnStart", "epgOnPlaylist", "xmltvEnabled",
        "groupShows", "groupMovies", "search:Movies", "search:Shows", "search:Programs", "search:TV"
    ));
    static final Set<String> STR = new HashSet<>(Arrays.asList("userAgent", "playlistUserAgent", "playlistName"));
    final Map<String, Object> values = new LinkedHashMap<>();
    int ignored;

    static JSONObject read(final InputStream input) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The check runs before each write, so the buffer never passes 2,097,152 bytes. For
            // example, 2,090,000 bytes buffered plus a full 8192-byte read gives 2,098,192 and
            // fails.
            if (out.size() + count > 2_097_152) throw new IOException("Backup exceeds 2 MB");
            out.write(buffer, 0, count);
        }
        // The whole payload is decoded as UTF-8 and must be one JSON object, otherwise JSONObject
        // throws.
        return new JSONObject(out.toString(java.nio.charset.StandardCharsets.UTF_8.name()));
    }

    static JSONObject export(final android.content.SharedPreferences source, final String account) throws Exception {
        final JSONObject all = new JSONObject();
        for (Map.Entry<String, ?> e : source.getAll().entrySet()) {
            // String sets become JSONArrays so that prepare sees them in the same shape as a
            // parsed file. The hidden lists and favorites branches accept only JSONArray.
            all.put(e.getKey(), e.getValue() instanceof Set<?>
                ? new JSONArray((Set<?>) e.getValue()) : e.getValue());
        }
        // Passing the store through prepare means export emits only keys an import would accept,
        // and an invalid stored value makes export throw. The source is also prepare's current
        // store, so its favorites, from every account, are merged in. That is why they are
        // filtered to this account again below.
        final BackupRestore plan = prepare(all, account, source);
        final JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : plan.values.entrySet()) {
            Object value = e.getValue();
            if (e.getKey().equals("favorites")) {
                Set<String> filtered = new HashSet<>();
                for (String id : (Set<String>) value) if (id.startsWith(account + ":")) filtered.add(id);
                value = filtered;
            }
            out.put(e.getKey(), value instanceof Set<?> ? new JSONArray((Set<?>) value) : value);
        }
        // The indented form is measured in UTF-8 bytes against the same limit that read enforces.
        if (out.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_097_152) {
            throw new IOException("Backup exceeds 2 MB");
        }
        return out;
    }

    /**
     * One profile to restore: its identity, child flag, validated preference data, and allowed
     * category ids per kind ("live", "vod", "series").
     */
    static final class ProfilePlan {
        String id, name, account;
        boolean child;
        BackupRestore data;
        final Map<String, Set<String>> allowed = new HashMap<>();
    }

    /**
     * Holds the rows in file order. legacy marks a single row built from a flat backup without the
     * FORMAT tag.
     */
    static final class DevicePlan {
        final java.util.ArrayList<ProfilePlan> rows = new java.util.ArrayList<>();
        String active = "main";
        boolean legacy;

        boolean apply(final ViewerProfiles profiles) {
            // In the legacy case, only preference values are written, into the currently active
            // profile. The profile list, the active id and the rules stay untouched. prepareDevice
            // always adds exactly one row when legacy is set.
            if (legacy) return rows.get(0).data.apply(profiles.preferences(profiles.active));
            try {
                final JSONArray list = new JSONArray();
                android.content.SharedPreferences.Editor editor = profiles.store.edit();
                // The "allowed:" keys of profiles that are not restored are cleared under every
                // account, so no rules are left over from them. Restored profiles keep other
                // accounts' rules; this account's are rewritten below.
                final Set<String> restored = new HashSet<>();
                for (ProfilePlan row : rows) restored.add(row.id);
                for (String key : profiles.store.getAll().keySet()) {
                    // The text after the 8-character "allowed:" prefix, up to the next colon, is
                    // taken as the profile id; for example "allowed:main:x" gives "main".
                    if (key.startsWith("allowed:") && !restored.contains(key.substring(8).split(":")[0])) editor.remove(key);
                }
                for (ProfilePlan row : rows) {
                    // The main profile keeps only its name, under mainName. The other profiles
                    // form the new list, which replaces the stored one, so profiles absent from
                    // the backup drop out of it.
                    if (row.id.equals("main")) editor.putString("mainName", row.name);
                    else list.put(new JSONObject().put("id", row.id).put("name", row.name)
                        .put("child", row.child));
                    for (String kind : new String[]{"live", "vod", "series"}) {
                        // All three kinds are written for this account, empty sets included, so
                        // this account's earlier rules are replaced.
                        editor.putStringSet(profiles.ruleKey(row.id, row.account, kind), row.allowed.get(kind));
                    }
                }
                // The list, rules and active id are committed together before any profile data. If
                // that commit fails, nothing more is written.
                if (!editor.putString("list", list.toString()).putString("active", active).commit()) return false;
                boolean ok = true;
                for (ProfilePlan row : rows) {
                    // Using &= keeps applying the remaining profiles after one commit fails, while
                    // the result still reports the failure.
                    ok &= row.data.apply(profiles.preferences(row.id));
                }
                return ok;
            } catch (JSONException e) {
                return false;
            }
        }

        int values() {
            // values() and ignored() total accepted and skipped entries across all rows, for
            // reporting.
            int n = 0;
            for (ProfilePlan row : rows) n += row.data.values.size();
            return n;
        }

        int ignored() {
            int n = 0;
            for (ProfilePlan row : rows) n += row.data.ignored;
            return n;
        }
    }

    static JSONObject exportDevice(final ViewerProfiles profiles, final String account) throws Exception {
        // created is epoch milliseconds, and prepareDevice does not read it.
        final JSONObject root = new JSONObject().put("format", FORMAT)
            .put("created", System.currentTimeMillis()).put("active", profiles.active);
        final JSONArray array = new JSONArray();
        for (JSONObject row : profiles.rows()) {
            final String id = row.optString("id");
            final JSONObject out = new JSONObject().put("id", id).put("name", row.optString("name"))
                .put("child", row.optBoolean("child"))
                .put("data", export(profiles.preferences(id), account));
            final JSONObject rules = new JSONObject();
            for (String kind : new String[]{"live", "vod", "series"}) {
                // Rules for this account are read from the shared profile store. Missing sets are
                // exported as empty arrays.
                rules.put(kind, new JSONArray(profiles.store.getStringSet(
                    profiles.ruleKey(id, account, kind), java.util.Collections.emptySet())));
            }
            array.put(out.put("allowed", rules));
        }
        root.put("profiles", array);
        // Each profile's data was already size-checked inside export. This check covers the
        // combined file.
        if (root.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_097_152) {
            throw new IOException("Backup exceeds 2 MB");
        }
        return root;
    }

    static DevicePlan prepareDevice(final JSONObject root, final ViewerProfiles profiles,
                                    final String account) throws Exception {
        // Every check throws an IOException on the first problem, so a bad file yields no plan and
        // nothing gets written.
        final DevicePlan plan = new DevicePlan();
        if (!FORMAT.equals(root.optString("format"))) {
            final ProfilePlan row = new ProfilePlan();
            row.id = profiles.active;
            row.name = profiles.name();
            row.account = account;
            row.data = prepare(root, account, profiles.preferences(row.id));
            // Empty rule sets keep the row's shape the same as in the full format. The legacy path
            // of apply never writes them.
            for (String kind : new String[]{"live", "vod", "series"}) row.allowed.put(kind, new HashSet<>());
            plan.rows.add(row);
            plan.legacy = true;
            return plan;
        }
        final JSONArray list = root.optJSONArray("profiles");
        // A full-format file must hold between 1 and 6 profiles.
        if (list == null || list.length() < 1 || list.length() > 6) {
            throw new IOException("Invalid profile backup");
        }
        final Set<String> ids = new HashSet<>();
        boolean main = false;
        for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            if (item == null) throw new IOException("Invalid profile backup");
            final ProfilePlan row = new ProfilePlan();
            row.id = item.optString("id");
            row.name = item.optString("name").trim();
            row.child = item.optBoolean("child");
            row.account = account;
            // An id is "main" or 36 characters of lowercase hex and hyphens. ids.add rejects
            // duplicates, and names must be 1 to 30 characters after trimming.
            if ((!row.id.equals("main") && !row.id.matches("[a-f0-9-]{36}"))
                    || !ids.add(row.id) || row.name.isEmpty() || row.name.length() > 30) {
                throw new IOException("Invalid profile backup");
            }
            if (row.id.equals("main")) {
                // The main profile is never restored as a child, whatever the file says.
                row.child = false;
                main = true;
            }
            if (row.child && !profiles.activity.channelControls.hasPin()) {
                throw new IOException("Set a parental PIN before restoring child profiles");
            }
            final JSONObject data = item.optJSONObject("data");
            if (data == null) throw new IOException("Invalid profile data");
            // Validation runs against the target profile's current store, which the favorites
            // merge reads.
            row.data = prepare(data, account, profiles.preferences(row.id));
            final JSONObject categories = item.optJSONObject("allowed");
            for (String kind : new String[]{"live", "vod", "series"}) {
                final JSONArray rules = categories == null ? null : categories.optJSONArray(kind);
                final Set<String> selected = new HashSet<>();
                if (rules != null) {
                    // Each kind allows up to 5,000 strings of at most 512 characters. A missing
                    // "allowed" object or kind gives an empty set, which apply writes and so
                    // clears that kind.
                    if (rules.length() > 5_000) throw new IOException("Too many allowed categories");
                    for (int j = 0; j < rules.length(); j++) {
                        final Object value = rules.get(j);
                        if (!(value instanceof String) || ((String) value).length() > 512) {
                            throw new IOException("Invalid category rule");
                        }
                        selected.add((String) value);
                    }
                }
                row.allowed.put(kind, selected);
            }
            plan.rows.add(row);
        }
        if (!main) throw new IOException("The main profile is missing");
        // The active profile falls back to "main" when the key is absent or names a profile not in
        // the file.
        plan.active = ids.contains(root.optString("active", "main"))
            ? root.optString("active", "main") : "main";
        return plan;
    }

    /**
     * The value is JSON array text. Each entry is rebuilt from known fields only, with "_kind" set
     * to "program", and the array is returned as text again.
     */
    static String programs(final Object value) throws Exception {
        if (!(value instanceof String)) throw new IOException("Invalid saved programs");
        final JSONArray source = new JSONArray((String) value), out = new JSONArray();
        if (source.length() > 500) throw new IOException("Too many saved programs");
        final Set<String> ids = new HashSet<>();
        for (int j = 0; j < source.length(); j++) {
            final JSONObject item = source.getJSONObject(j);
            final JSONObject row = new JSONObject().put("_kind", "program");
            for (String key : new String[]{"stream_id", "name", "channel", "description"}) {
                final Object text = item.opt(key);
                if (!(text instanceof String) || ((String) text).length()
                        > (key.equals("description") ? 16_000 : 512)) {
                    throw new IOException("Invalid program text");
                }
                row.put(key, text);
            }
            // category_id is optional, but when present it must be a string of at most 512
            // characters.
            if (item.has("category_id")) {
                final Object category = item.get("category_id");
                if (!(category instanceof String) || ((String) category).length() > 512) {
                    throw new IOException("Invalid program category");
                }
                row.put("category_id", category);
            }
            for (String key : new String[]{"start", "end"}) {
                final Object time = item.opt(key);
                // Times must be non-negative whole numbers, so 1.5 fails because its double value
                // differs from its long value, 1.
                if (!(time instanceof Number) || ((Number) time).longValue() < 0
                        || ((Number) time).doubleValue() != ((Number) time).longValue()) {
                    throw new IOException("Invalid program time");
                }
                row.put(key, ((Number) time).longValue());
            }
            if (row.getLong("end") <= row.getLong("start") || row.getString("stream_id").isEmpty()) {
                throw new IOException("Invalid program listing");
            }
            // programId joins stream_id and start; stream "42" starting at 1000 gives "42:1000".
            // Later entries with the same id are dropped and the first is kept.
            final String id = row.getString("stream_id") + ":" + row.getLong("start");
            row.put("programId", id);
            if (ids.add(id)) out.put(row);
        }
        return out.toString();
    }

    static BackupRestore prepare(final JSONObject source, final String account,
                                 final android.content.SharedPreferences current) throws Exception {
        // Each key is matched against the branches below in order. The first match validates and
        // normalizes the value, an invalid value throws, and an unmatched key only increments
        // ignored. Account-scoped keys must carry account + ":", so other accounts' entries fall
        // through to ignored.
        final BackupRestore out = new BackupRestore();
        // The backup is capped at 20,000 keys per store.
        if (source.length() > 20_000) throw new IOException("Too many backup entries");
        final String prefix = account + ":";
        for (final Iterator<String> it = source.keys(); it.hasNext(); ) {
            final String key = it.next();
            final Object value = source.get(key);
            final boolean settingBool = BOOL.contains(key);
            final boolean settingString = STR.contains(key);
            final boolean profileBool = key.startsWith("watched:" + prefix)
                || key.startsWith("seriesActive:" + prefix);
            final boolean progress = key.startsWith("resume:" + prefix)
                || key.startsWith("duration:" + prefix) || key.startsWith("lastPlayed:" + prefix);
            final boolean text = key.startsWith("season:" + prefix)
                || key.startsWith("episode:" + prefix) || key.startsWith("continueSeason:" + prefix)
                || key.startsWith("continueEpisode:" + prefix);
            final boolean hidden = key.equals("channels:" + account + ":hidden")
                || key.equals("channels:" + account + ":hiddenGroups");
            final boolean order = key.equals("channels:" + account + ":order")
                || key.equals("recent:" + account);
            if (key.equals("channels:" + account + ":programs")) {
                out.values.put(key, programs(value));
            } else if (key.equals("showsSort") || key.equals("moviesSort")) {
                // A sort order must be a whole number from 0 to 4: 2.0 is stored as int 2, while
                // 2.5 is rejected.
                if (!(value instanceof Number)
                        || ((Number) value).doubleValue() != ((Number) value).intValue()
                        || ((Number) value).intValue() < 0 || ((Number) value).intValue() > 4) {
                    throw new IOException("Invalid sort order");
                }
                out.values.put(key, ((Number) value).intValue());
            } else if (key.equals("preferredAudioLanguage") || key.equals("preferredSubtitleLanguage")
                    || key.equals("preferredLiveAudioLanguage") || key.equals("preferredLiveSubtitleLanguage")) {
                if (!(value instanceof String) || !PlaybackLanguages.validTag((String) value)) {
                    throw new IOException("Unsupported language");
                }
                out.values.put(key, value);
            } else if (key.equals("highlightColor")) {
                if (!(value instanceof String) || !Appearance.validHighlight((String) value)) {
                    throw new IOException("Unsupported highlight color");
                }
                out.values.put(key, value);
            } else if (key.equals("backgroundTheme")) {
                if (!(value instanceof String) || !Appearance.valid((String) value)) {
                    throw new IOException("Unsupported background color");
                }
                out.values.put(key, value);
            } else if (settingBool || profileBool) {
                if (!(value instanceof Boolean)) throw new IOException("Invalid setting type");
                out.values.put(key, value);
            } else if (progress) {
                // Progress values are stored as long, so apply writes them with putLong.
                if (!(value instanceof Number)
                        || ((Number) value).longValue() < 0
                        || ((Number) value).doubleValue() != ((Number) value).longValue()) {
                    throw new IOException("Invalid progress value");
                }
                out.values.put(key, ((Number) value).longValue());
            } else if (settingString || text) {
                // Text is limited to 256 characters, with no carriage return or line feed.
                if (!(value instanceof String) || ((String) value).length() > 256
                        || ((String) value).contains("\r") || ((String) value).contains("\n")) {
                    throw new IOException("Invalid text setting");
                }
                out.values.put(key, value);
            } else if (key.equals("pictureMode") || key.equals("livePictureMode")
                    || key.equals("playlistHours") || key.equals("epgHours") || key.equals("epgPastDays")) {
                if (!(value instanceof Number)) throw new IOException("Invalid setting type");
                int n = ((Number) value).intValue();
                // Picture modes allow the FIT, FILL and ZOOM constants, epgPastDays allows 0, 1,
                // 3, 7 or 14 days, and the hour keys allow 1, 6, 12 or 24.
                int[] options = key.equals("pictureMode") || key.equals("livePictureMode")
                    ? new int[]{AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM}
                    : key.equals("epgPastDays") ? new int[]{0, 1, 3, 7, 14} : new int[]{1, 6, 12, 24};
                boolean okay = false;
                for (int option : options) {
                    // Both the int and double forms must match an option. For epgHours, 6.0
                    // passes, but 6.5 fails because its int value is 6 and its double value is
                    // not.
                    okay |= option == n && ((Number) value).doubleValue() == n;
                }
                if (!okay) throw new IOException("Unsupported setting value");
                out.values.put(key, n);
            } else if (hidden || order) {
                // Hidden lists arrive as JSON arrays and are stored back as a set. Order and
                // recent arrive as JSON text and stay JSON text. The LinkedHashSet drops
                // duplicates and keeps first-seen order.
                final JSONArray list = hidden ? (value instanceof JSONArray ? (JSONArray) value : null)
                    : (value instanceof String ? new JSONArray((String) value) : null);
                if (list == null || list.length() > 20_000) throw new IOException("Invalid channel list");
                Set<String> ids = new LinkedHashSet<>();
                for (int i = 0; i < list.length(); i++) {
                    final Object id = list.get(i);
                    if (!(id instanceof String) || ((String) id).length() > 256) {
                        throw new IOException("Invalid channel ID");
                    }
                    ids.add((String) id);
                }
                out.values.put(key, hidden ? ids : new JSONArray(ids).toString());
            } else if (key.equals("favorites")) {
                if (!(value instanceof JSONArray)) throw new IOException("Invalid favorites");
                // The restore only adds favorites. Stored favorites are kept, and only ids with
                // this account's prefix are added from the file, though a non-string id from any
                // account still fails.
                Set<String> merged = new HashSet<>(current.getStringSet("favorites",
                    java.util.Collections.emptySet()));
                final JSONArray list = (JSONArray) value;
                for (int i = 0; i < list.length(); i++) {
                    final Object id = list.get(i);
                    if (!(id instanceof String)) throw new IOException("Invalid favorite ID");
                    if (((String) id).startsWith(prefix)) merged.add((String) id);
                }
                out.values.put(key, merged);
            } else if (key.startsWith("favorite_item:" + prefix)) {
                if (!(value instanceof String)) throw new IOException("Invalid favorite");
                // Only the listed fields are copied, each turned to text by optString and capped
                // at 512 characters. All other fields are dropped.
                final JSONObject item = new JSONObject((String) value), filtered = new JSONObject();
                for (String part : new String[]{"stream_id", "series_id", "name",
                        "category_id", "_kind", "container_extension"}) {
                    if (item.has(part)) {
                        final String partText = item.optString(part);
                        if (partText.length() > 512) {
                            throw new IOException("Invalid favorite metadata");
                        }
                        filtered.put(part, partText);
                    }
                }
                out.values.put(key, filtered.toString());
            } else out.ignored++;
        }
        return out;
    }

    boolean apply(final android.content.SharedPreferences store) {
        // Keys not present in values are left as they are in the store. Integer and Long are
        // written differently, matching the int and long types prepare chose. commit returns
        // whether the write succeeded.
        final android.content.SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            final String key = e.getKey();
            final Object value = e.getValue();
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Set<?>) editor.putStringSet(key, (Set<String>) value);
            else editor.putString(key, (String) value);
        }
        return editor.commit();
    }
}
