/*
 * Keeps viewer profiles in a private preferences file: a built-in main profile plus stored
 * profiles kept as a JSON array, with the active id saved so it survives restarts. rows() rebuilds
 * the profile list from storage on every call, and lookups, edits and the settings pages all read
 * through it. For a child profile, allowed() and groupAllowed() filter catalog rows against
 * allowlists stored per profile, account and section, which are cached until refreshActive or a
 * save clears the cache. Switching profiles stops playback, rebinds the activity's preferences,
 * controls and favorites, and reloads the home section; most changes made from a child profile go
 * through the parental PIN gate.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewerProfiles {
    /**
     * Id of the built-in profile; it is never written into the stored "list" array, remove()
     * refuses it, and preferences() gives it the device-wide preferences directly.
     */
    static final String DEFAULT = "main";
    final MainActivity activity;
    final SharedPreferences store;
    final SharedPreferences device;
    /**
     * Id of the current profile, also written to the "active" key on each switch.
     */
    volatile String active;
    String activeName;
    volatile boolean activeChild;
    /**
     * Keyed by the full rule key, so entries for different profiles, accounts and sections never
     * collide; each value is a copy of the stored set.
     */
    final Map<String, Set<String>> allowedCache = new ConcurrentHashMap<>();

    ViewerProfiles(MainActivity activity, SharedPreferences device) {
        this.activity = activity;
        this.device = device;
        store = activity.getSharedPreferences("viewer_profiles", Context.MODE_PRIVATE);
        active = store.getString("active", DEFAULT);
        // A stored id whose profile was deleted or filtered out would leave nothing to read, so it
        // falls back to the main profile before the derived fields are computed.
        if (find(active) == null) active = DEFAULT;
        refreshActive();
    }

    /**
     * Main profile first, never a child, named from "mainName" or "Everyone". Only the first five
     * stored entries are examined, and an entry is kept only if its id fits the 36-character UUID
     * pattern, so a rejected entry still uses one of the five slots. The main row is added before
     * parsing, so it is returned even when the stored list fails to parse.
     */
    List<JSONObject> rows() {
        List<JSONObject> result = new ArrayList<>();
        try {
            result.add(new JSONObject().put("id", DEFAULT)
                    .put("name", store.getString("mainName", "Everyone")).put("child", false));
            JSONArray values = new JSONArray(store.getString("list", "[]"));
            for (int i = 0; i < Math.min(values.length(), 5); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null && value.optString("id").matches("[a-f0-9-]{36}")) result.add(value);
            }
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Linear scan over a fresh rows() list; an unknown id gives null.
     */
    JSONObject find(String id) {
        for (JSONObject row : rows()) if (row.optString("id").equals(id)) return row;
        return null;
    }

    /**
     * A missing row falls back to a non-child "Everyone". The cache is emptied because its keys
     * include the active profile id.
     */
    void refreshActive() {
        JSONObject row = find(active);
        activeChild = row != null && row.optBoolean("child");
        activeName = row == null ? "Everyone" : row.optString("name");
        allowedCache.clear();
    }
    boolean child() { return activeChild; }
    boolean hasChildren() {
        for (JSONObject row : rows()) if (row.optBoolean("child")) return true;
        return false;
    }
    String name() { return activeName; }

    /**
     * Separate allowlists per provider login for the same profile. A key that was never saved
     * gives an empty set, so nothing is allowed.
     */
    Set<String> allowedGroups(String section) {
        String key = ruleKey(active, account(), section);
        return allowedCache.computeIfAbsent(key, ignored ->
                new HashSet<>(store.getStringSet(key, Collections.emptySet())));
    }

    /**
     * For the main profile both arguments are the device preferences; any other profile pairs them
     * with its own "viewer_profile_<id>" file.
     */
    SharedPreferences preferences(String id) {
        return new ProfilePreferences(device, id.equals(DEFAULT) ? device
                : activity.getSharedPreferences("viewer_profile_" + id, Context.MODE_PRIVATE));
    }
    /**
     * Demo mode shares one fixed account key; otherwise the key is host and username joined by a
     * colon.
     */
    String account() { return activity.demo ? "demo" : activity.host + ":" + activity.username; }
    String ruleKey(String profileId, String accountKey, String section) {
        return "allowed:" + profileId + ":" + accountKey + ":" + section;
    }

    /**
     * Non-child profiles see everything. For a child, null rows, recordings and rows flagged adult
     * (boolean true or integer 1) are refused outright.
     */
    boolean allowed(String section, JSONObject row) {
        if (!child()) return true;
        if (row == null || row.optBoolean("_recording") || row.optBoolean("is_adult")
                || row.optInt("is_adult", 0) == 1) return false;
        String group = row.optString("category_id");
        // Locks apply only to live rows and only once a parent PIN hash exists: a channel is
        // hidden if its stream id or its category is in this account's locked sets.
        if (section.equals("live") && device.contains("parentPinHash") && (device.getStringSet(
                "channels:" + account() + ":locked", Collections.emptySet()).contains(row.optString("stream_id"))
                || device.getStringSet("channels:" + account() + ":lockedGroups", Collections.emptySet())
                        .contains(group))) return false;
        // Allow-by-exception: the row needs a non-empty category, one of the three known sections,
        // and that category on the allowlist, so a newly added category stays hidden.
        return !group.isEmpty() && Arrays.asList("live", "vod", "series").contains(section)
                && allowedGroups(section).contains(group);
    }

    /**
     * Category-only check with no row, so it skips the adult, recording, lock and section checks
     * that allowed() applies.
     */
    boolean groupAllowed(String section, String group) { return !child() || allowedGroups(section).contains(group); }

    void parent(Runnable task) {
        // With no PIN set, a child profile has no way to verify a parent, so the task is dropped
        // with a message instead of being gated.
        if (child() && !activity.channelControls.hasPin()) {
            Toast.makeText(activity, "A parent needs to restore the parental PIN", Toast.LENGTH_LONG).show();
            return;
        }
        activity.channelControls.gate(task);
    }

    /**
     * Requires a trimmed name of 1 to 30 characters, fewer than six rows (so at most five stored
     * profiles), and an existing PIN for a child profile; otherwise it throws
     * IllegalArgumentException. The new entry is appended to the raw stored array, and a failed
     * synchronous commit throws IllegalStateException.
     */
    String create(String name, boolean child) throws JSONException {
        String clean = name.trim();
        if (clean.isEmpty() || clean.length() > 30 || rows().size() >= 6
                || (child && !activity.channelControls.hasPin())) throw new IllegalArgumentException();
        JSONArray values = new JSONArray(store.getString("list", "[]"));
        String id = UUID.randomUUID().toString();
        values.put(new JSONObject().put("id", id).put("name", clean).put("child", child));
        if (!store.edit().putString("list", values.toString()).commit()) throw new IllegalStateException();
        return id;
    }

    /**
     * The main profile's name lives under its own key. Other names are changed by rebuilding the
     * array from rows() without the main row. apply() updates the in-memory preferences at once,
     * so refreshActive already sees the new name.
     */
    void rename(String id, String name) throws JSONException {
        String clean = name.trim();
        if (clean.isEmpty() || clean.length() > 30) throw new IllegalArgumentException();
        SharedPreferences.Editor editor;
        if (id.equals(DEFAULT)) editor = store.edit().putString("mainName", clean);
        else {
            JSONArray values = new JSONArray();
            for (JSONObject row : rows()) {
                if (row.optString("id").equals(DEFAULT)) continue;
                if (row.optString("id").equals(id)) row.put("name", clean);
                values.put(row);
            }
            editor = store.edit().putString("list", values.toString());
        }
        editor.apply();
        refreshActive();
    }

    void switchTo(String id) {
        // Unknown or already active ids are ignored. Leaving a child profile needs the parent PIN,
        // while switching from an adult profile runs at once.
        if (find(id) == null || active.equals(id)) return;
        Runnable task = () -> switchAuthorized(id);
        if (child()) parent(task); else task.run();
    }

    /**
     * Preparation, playback and open dialogs are shut down before the active id changes. The
     * activity is then rebound to the new profile, and pending channel, movie and series targets
     * are cleared so nothing from the old profile starts afterwards.
     */
    void switchAuthorized(String id) {
        if (find(id) == null) return;
        if (activity.preparation != null) activity.preparation.cancel();
        if (activity.playing) activity.stopPlayback();
        if (activity.activeSearch != null && activity.activeSearch.dialog != null) activity.activeSearch.dialog.dismiss();
        if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
        activity.shell();
        activity.generation++;
        active = id;
        refreshActive();
        store.edit().putString("active", id).commit();
        // Swapped first because the favorites load below reads activity.prefs, and the new
        // ChannelControls is built after it is swapped.
        activity.prefs = preferences(id);
        activity.initializePlayerPreferences();
        activity.channelControls = new ChannelControls(activity);
        activity.favorites = new HashSet<>(activity.prefs.getStringSet("favorites", Collections.emptySet()));
        activity.autoStartPending = false;
        activity.pendingChannelId = "";
        activity.pendingChannelFullscreen = false;
        activity.pendingMovieId = "";
        activity.pendingSeriesId = "";
        activity.lastPlaybackProblem = null;
        activity.vodSleep.cancel();
        activity.sectionSnapshot = null;
        activity.sectionSwitch = false;
        activity.section = "Home";
        activity.loadSection();
    }

    /**
     * Each profile's account data is copied first, and the first failure returns false before any
     * rule key is written. Allowlists are then copied only where the new key is still absent, so
     * rules already saved under the new account are kept. Because of the && in the return,
     * reminders are migrated only when the commit succeeds.
     */
    boolean migrate(String oldHost, String newHost, String username) {
        for (JSONObject row : rows()) {
            if (!ProviderMigration.copyAccount(preferences(row.optString("id")), oldHost, newHost, username)) return false;
        }
        String oldAccount = oldHost + ":" + username;
        String newAccount = newHost + ":" + username;
        SharedPreferences.Editor editor = store.edit();
        for (JSONObject row : rows()) {
            for (String section : new String[]{"live", "vod", "series"}) {
                String oldKey = ruleKey(row.optString("id"), oldAccount, section);
                String newKey = ruleKey(row.optString("id"), newAccount, section);
                if (store.contains(oldKey) && !store.contains(newKey))
                    editor.putStringSet(newKey, new HashSet<>(store.getStringSet(oldKey, Collections.emptySet())));
            }
        }
        return editor.commit() && new ProgramReminders(activity).migrate(oldAccount, newAccount);
    }

    /**
     * Tapping another profile switches to it (PIN-gated when leaving a child). Tapping the active
     * profile opens its editor behind the PIN, but only from an adult profile. Add and Manage are
     * hidden while a child profile is active.
     */
    void screen(SettingsDrawer drawer) {
        drawer.title("Profiles");
        drawer.note("Watching as " + name() + ". Favorites, viewing progress and languages stay separate "
                + "on this device. The provider login is shared.");
        for (JSONObject row : rows()) {
            String id = row.optString("id");
            drawer.action((active.equals(id) ? "✓  " : "") + row.optString("name")
                    + (row.optBoolean("child") ? " · Kids" : ""), () -> {
                if (active.equals(id)) {
                    if (!child()) parent(() -> editScreen(drawer, id));
                } else switchTo(id);
            });
        }
        if (!child()) {
            drawer.action("Add profile", () -> parent(() -> add(drawer)));
            drawer.action("Manage profiles", () -> parent(() -> manage(drawer)));
        }
        drawer.focus();
    }

    void add(SettingsDrawer drawer) {
        // Checked here so the dialog never opens at the limit; create() checks the limit again.
        if (rows().size() >= 6) {
            Toast.makeText(activity, "Up to six profiles can be saved", Toast.LENGTH_LONG).show();
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Profile name");
        CheckBox child = new CheckBox(activity);
        child.setText(R.string.ui_child_profile_only_categories_you_allow);
        LinearLayout layout = activity.column();
        layout.addView(input);
        layout.addView(child);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Add profile").setView(layout)
                .setPositiveButton("Create", null).setNegativeButton("Cancel", null).create();
        // The positive button's listener is replaced once the dialog is shown, so a validation
        // error keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty() || name.length() > 30) {
                input.setError("Use 1–30 characters");
                return;
            }
            Runnable afterPin = () -> {
                try {
                    String id = create(name, child.isChecked());
                    dialog.dismiss();
                    editScreen(drawer, id);
                } catch (Exception error) {
                    Toast.makeText(activity, "Profile could not be saved", Toast.LENGTH_LONG).show();
                }
            };
            // create() refuses a child profile without a PIN, so PIN setup runs first and creation
            // continues from its callback.
            if (child.isChecked() && !activity.channelControls.hasPin()) activity.channelControls.setup(afterPin);
            else afterPin.run();
        }));
        dialog.show();
    }

    void manage(SettingsDrawer drawer) {
        drawer.title("Manage profiles");
        // Back from this page returns to the profile list.
        drawer.parentPage = () -> screen(drawer);
        for (JSONObject row : rows()) {
            String id = row.optString("id");
            drawer.action(row.optString("name"), () -> editScreen(drawer, id));
        }
        drawer.focus();
    }

    void editScreen(SettingsDrawer drawer, String id) {
        JSONObject row = find(id);
        // The profile may have been deleted, so the page falls back to the profile list.
        if (row == null) { screen(drawer); return; }
        drawer.title(row.optString("name"));
        drawer.parentPage = () -> manage(drawer);
        drawer.action("Rename profile", () -> {
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setText(row.optString("name"));
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Profile name").setView(input)
                    .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                try {
                    rename(id, input.getText().toString());
                    dialog.dismiss();
                    editScreen(drawer, id);
                } catch (Exception ignored) { input.setError("Use 1–30 characters"); }
            }));
            dialog.show();
        });
        if (row.optBoolean("child")) {
            drawer.note("Only the categories you select are available. New categories stay hidden "
                    + "until you allow them. Choose categories you have checked for this child.");
            for (String section : CatalogLoader.SECTIONS) {
                drawer.action("Allowed " + section, () -> chooseCategories(drawer, id, section));
            }
        }
        // The main profile gets no delete action.
        if (!id.equals(DEFAULT)) {
            drawer.action("Delete profile", () -> new AlertDialog.Builder(activity)
                    .setTitle("Delete " + row.optString("name") + "?")
                    .setMessage("Delete this profile’s local favorites, progress and preferences. "
                            + "Other profiles and the provider account are kept.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Delete", (alert, which) -> {
                        // Deleting the active profile first switches to main, which reloads the
                        // home section, so the manage page is reopened only when another profile
                        // was deleted.
                        boolean change = active.equals(id);
                        if (change) switchAuthorized(DEFAULT);
                        remove(id);
                        if (!change) manage(drawer);
                    }).show());
        }
        drawer.focus();
    }

    void remove(String id) {
        // Removes the profile's reminders, its list entry, every "allowed:<id>:" rule across all
        // accounts and sections, and then clears its preferences file.
        if (id.equals(DEFAULT)) return;
        new ProgramReminders(activity).removeProfile(id);
        JSONArray values = new JSONArray();
        for (JSONObject row : rows()) {
            if (!row.optString("id").equals(DEFAULT) && !row.optString("id").equals(id)) values.put(row);
        }
        SharedPreferences.Editor editor = store.edit().putString("list", values.toString());
        for (String key : store.getAll().keySet()) {
            if (key.startsWith("allowed:" + id + ":")) editor.remove(key);
        }
        editor.commit();
        activity.getSharedPreferences("viewer_profile_" + id, Context.MODE_PRIVATE).edit().clear().commit();
    }

    void chooseCategories(SettingsDrawer drawer, String profileId, String section) {
        JSONArray[] loaded = activity.catalogs.get(section);
        // With no catalog yet, a load is started and the chooser reopens itself once on success if
        // the drawer is still showing. The flag stops a repeat open, and a failure after reopening
        // shows no toast.
        if (loaded == null) {
            Toast.makeText(activity, "Loading categories…", Toast.LENGTH_SHORT).show();
            boolean[] reopened = {false};
            activity.catalogLoader.load(section, new CatalogLoader.Callback() {
                @Override
                public void ready(JSONArray[] data) {
                    if (!reopened[0] && drawer.isShowing()) {
                        reopened[0] = true;
                        chooseCategories(drawer, profileId, section);
                    }
                }

                @Override
                public void failed() {
                    if (!reopened[0]) Toast.makeText(activity,
                            "Categories could not be loaded. Try again.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Display sections map to rule types: "TV" to live, "Movies" to vod, any other to series.
        String type = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series";
        String key = ruleKey(profileId, account(), type);
        // The account is captured now; Save writes only if it is unchanged, so a choice is never
        // stored under a different login's key.
        String allowedAccount = account();
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Categories come from the first array; rows with an empty id are skipped, so names and
        // ids stay aligned by index.
        for (int i = 0; i < loaded[0].length(); i++) {
            JSONObject row = loaded[0].optJSONObject(i);
            if (row == null || row.optString("category_id").isEmpty()) continue;
            ids.add(row.optString("category_id"));
            names.add(row.optString("category_name"));
        }
        if (ids.isEmpty()) {
            Toast.makeText(activity, "The provider has not supplied categories for " + section,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A working copy, so toggles change storage only on Save and Cancel discards them.
        Set<String> selected = new HashSet<>(store.getStringSet(key, Collections.emptySet()));
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < ids.size(); i++) checked[i] = selected.contains(ids.get(i));
        new AlertDialog.Builder(activity).setTitle("Allowed " + section)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (dialog, i, value) -> {
                    String id = ids.get(i);
                    if (value) selected.add(id); else selected.remove(id);
                }).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> {
                    if (allowedAccount.equals(account())) {
                        store.edit().putStringSet(key, selected).apply();
                        // The cache holds copies of the old set and must be cleared; if the edited
                        // profile is active, the section is reloaded so the new filter applies at
                        // once.
                        allowedCache.clear();
                        if (active.equals(profileId)) {
                            activity.shell();
                            activity.loadSection();
                        }
                    }
                    editScreen(drawer, profileId);
                }).show();
    }
}
