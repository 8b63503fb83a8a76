/*
 * Runs the dialogs that add, edit, rename, remove and pick saved Xtream Codes or M3U playlists,
 * and checks a connection before the account is saved and activated. Each connect path first
 * checks for managed-only mode and the app-access gate, then does network work in activity.async
 * and applies the result through activity.ui. Both paths share the request counter and checking
 * flag: a new check cannot start while checking is set, and a finished check whose ticket no
 * longer equals request is dropped, which is how cancel() abandons one in flight. Saved data goes
 * through PlaylistStore, and activation is handed to MainActivity.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaylistManager {
    final MainActivity activity;
    final PlaylistStore store;
    /**
     * Incremented by each new check and by cancel(); background results compare their captured
     * ticket with it and are ignored once it has moved.
     */
    int request;
    /**
     * True while a connection check is pending; connect, connectM3u, edit and editM3u return early
     * while it is set.
     */
    boolean checking;
    PlaylistManager(MainActivity activity) {
        // Default wiring uses the private "playlist_accounts" preferences with device
        // cryptography; the second constructor accepts any store.
        this(activity, new PlaylistStore(activity.getSharedPreferences("playlist_accounts", Context.MODE_PRIVATE),
                new CredentialStore.DeviceCryptography()));
    }

    PlaylistManager(MainActivity activity, PlaylistStore store) {
        this.activity = activity;
        this.store = store;
    }

    /**
     * Returns true once a connection attempt to the startup playlist has begun, even though that
     * attempt may still fail later; returns false in managed-only mode, when the store picks no
     * startup account, or when the vault cannot be read.
     */
    boolean restore() {
        if (activity.managedOnly()) return false;
        try {
            JSONObject startup = store.startup();
            if (startup == null) return false;
            connect(startup, null);
            return true;
        } catch (Exception e) {
            toast("Saved playlists could not be opened. Please add your provider again.");
            return false;
        }
    }

    /**
     * Bumping request makes every outstanding ticket stale, and clearing checking lets a new check
     * start at once.
     */
    void cancel() { request++; checking = false; }

    void managed() {
        // Leaves the activity with no active playlist and no credentials, then shows login; when
        // an access gate exists, login runs again after access is granted.
        cancel(); activity.prepareAccountSwitch(); activity.activePlaylistId = ""; activity.host = "";
        activity.username = ""; activity.password = ""; activity.demo = false; activity.login();
        if (activity.appAccess != null) activity.appAccess.ensure(activity::login);
    }

    void chooseSaved() {
        // Without app access, the same method is queued to run again once access is granted.
        if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(this::chooseSaved); return; }
        try {
            JSONArray savedAccounts = store.accounts();
            if (savedAccounts.length() == 0) { toast("No saved playlists. Choose Add your provider to get started."); return; }
            String[] labels = new String[savedAccounts.length()];
            // Labels share their index with savedAccounts, so the tapped index maps straight back
            // to its account.
            for (int i = 0; i < savedAccounts.length(); i++) labels[i] = savedAccounts.getJSONObject(i).optString("name");
            new AlertDialog.Builder(activity).setTitle("Choose playlist").setItems(labels, (d, index) -> {
                // cancel() runs first so a pending check does not make connect return early on
                // checking.
                try { cancel(); connect(savedAccounts.getJSONObject(index), null); }
                catch (Exception e) { toast("Playlist could not be opened"); }
            }).show();
        } catch (Exception e) { toast("Saved playlists could not be opened"); }
    }

    void add() {
        if (blocked()) return;
        if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(this::add); return; }
        new AlertDialog.Builder(activity).setTitle("Add playlist")
                .setItems(new String[]{"Xtream Codes", "M3U URL"}, (d, choice) -> {
                    // Choice 0 opens the Xtream editor; any other choice opens the M3U editor.
                    if (choice == 0) edit(null); else editM3u(null);
                }).show();
    }

    void edit(JSONObject existing) {
        if (blocked()) return;
        // A null existing means a new account; saved M3U entries are sent to their own editor.
        if (existing != null && existing.optString("type").equals("m3u")) { editM3u(existing); return; }
        if (checking) return;
        LinearLayout fields = activity.column(); fields.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText name = field(fields, "Playlist name", false), host = field(fields, "Provider DNS (http:// or https://)", false),
                user = field(fields, "Username", false), pass = field(fields, "Password", true);
        if (existing != null) {
            name.setText(existing.optString("name")); host.setText(existing.optString("host"));
            user.setText(existing.optString("user")); pass.setHint("Leave blank to keep saved password");
            fields.addView(activity.text("Changing the server or username opens that account’s separate favorites and viewing history.", 14, activity.muted));
        }
        ScrollView scroller = new ScrollView(activity); scroller.addView(fields);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(existing == null ? "Add your provider" : "Edit provider connection")
                .setView(scroller).setNegativeButton("Cancel", null).setPositiveButton(existing == null ? "Connect" : "Save and switch", null).create();
        // The click handler is set after the dialog is shown rather than through the builder, so a
        // tap does not close the dialog automatically; it stays open for validation errors and
        // during the check.
        d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String hostValue = host.getText().toString().trim();
                while (hostValue.endsWith("/")) hostValue = hostValue.substring(0, hostValue.length() - 1);
                String nameValue = name.getText().toString().trim();
                String userValue = user.getText().toString().trim();
                String passValue = pass.getText().toString();
                // When editing, a blank password keeps the saved one.
                if (passValue.isEmpty() && existing != null) passValue = existing.optString("password");
                // Accepted ranges: name 1–80 characters, host up to 2048, username and password
                // 1–512 each.
                if (!ProviderMigration.validAddress(hostValue) || nameValue.isEmpty()
                        || nameValue.length() > 80 || userValue.isEmpty() || passValue.isEmpty()
                        || hostValue.length() > 2048 || userValue.length() > 512 || passValue.length() > 512) {
                    toast("Enter a name, valid server address, username and password"); return;
                }
                JSONObject account = new JSONObject().put("name", nameValue).put("host", hostValue)
                        .put("user", userValue).put("password", passValue);
                // Carrying the existing id makes saveAndActivate replace that entry instead of
                // adding one.
                if (existing != null) account.put("id", existing.getString("id"));
                connect(account, d);
            } catch (Exception e) { toast("Check the playlist details"); }
        }));
        // Closing the dialog while a check is pending cancels it, so its result cannot activate
        // the account.
        d.setOnDismissListener(dialog -> { if (checking) cancel(); });
        d.show();
    }

    EditText field(LinearLayout parent, String label, boolean protectedValue) {
        parent.addView(activity.text(label, 14, activity.muted));
        EditText field = new EditText(activity);
        // Disabling saved state keeps typed values, including passwords, out of the view's saved
        // instance state.
        field.setSingleLine(); field.setSaveEnabled(false); field.setTextColor(Color.WHITE); field.setHint(label);
        field.setInputType(protectedValue ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        parent.addView(field); return field;
    }

    void connect(JSONObject account, AlertDialog d) {
        if (blocked()) { if (d != null) d.dismiss(); return; }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            if (d != null) d.dismiss(); activity.appAccess.ensure(() -> connect(account, null));
            return;
        }
        if (account.optString("type").equals("m3u")) { connectM3u(account, d); return; }
        if (checking) return;
        // ticket and the activity generation are captured for the result handler; disabling the
        // positive button blocks repeat taps.
        checking = true; int ticket = ++request, generation = activity.generation; if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        activity.hint("Checking playlist…"); toast("Connecting to playlist…");
        activity.async(() -> {
            try {
                // Username and password are encoded with activity.enc before being placed in the
                // query string.
                String api = account.getString("host") + "/player_api.php?username=" + activity.enc(account.getString("user")) + "&password=" + activity.enc(account.getString("password"));
                JSONObject result = new JSONObject(activity.get(api));
                JSONObject info = result.optJSONObject("user_info");
                // Needs auth == 1 and a status of "Active" in any case; a missing status defaults
                // to "Active" and passes.
                boolean authenticated = info != null && info.optInt("auth") == 1
                        && "Active".equalsIgnoreCase(info.optString("status", "Active"));
                activity.ui(() -> {
                    if (ticket != request) return; checking = false;
                    // Managed-only mode may have been turned on while the request ran.
                    if (activity.managedOnly()) { if (d != null) d.dismiss(); return; }
                    // A changed activity generation means the result is not applied, but the
                    // button is re-enabled so the user can try again.
                    if (generation != activity.generation) { if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); return; }
                    if (!authenticated) {
                        failed(d, "Sign-in failed. Check this playlist’s account details."); return;
                    }
                    try {
                        // Saving happens before activation, so if it throws, nothing is activated
                        // and the current account stays as it was.
                        String accountId = store.saveAndActivate(account);
                        if (d != null) d.dismiss(); if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
                        activity.activatePlaylist(account, accountId);
                        activity.xtreamAccountInfo = XtreamParameters.sanitizeInfo(info);
                        // A missing max_connections gives 0.
                        activity.providerConnectionLimit = info.optInt("max_connections", 0);
                        activity.archiveTimezone = CatchupTv.timezone(result);
                    } catch (Exception e) {
                        failed(d, "The playlist could not be saved securely. Your current account is unchanged.");
                    }
                });
            } catch (Exception e) { activity.ui(() -> {
                // Failures are dropped when stale too, so a cancelled check shows no error.
                if (ticket != request) return;
                checking = false; failed(d, "Could not connect. Check the server address and try again."); }); }
        });
    }

    void editM3u(JSONObject existing) {
        if (blocked() || checking) return;
        LinearLayout fields = activity.column(); fields.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText name = field(fields, "Playlist name", false), url = field(fields, "M3U address (http:// or https://)", false),
                guide = field(fields, "XMLTV guide address (optional)", false);
        if (existing != null) {
            name.setText(existing.optString("name")); url.setText(existing.optString("url"));
            // The stored guide address is keyed "m3u:<id>:playlist"; if reading it fails, the
            // field is left blank.
            try { guide.setText(activity.guideSources.get("m3u:" + existing.getString("id") + ":playlist")); } catch (Exception ignored) {}
        }
        CheckBox autoGuide = new CheckBox(activity); autoGuide.setText(R.string.ui_use_guide_from_playlist_when_address_is_blank);
        // Auto-guide starts checked only for new playlists.
        autoGuide.setTextColor(Color.WHITE); autoGuide.setChecked(existing == null); fields.addView(autoGuide);
        fields.addView(activity.text("A guide address you enter takes priority. You can choose another detected guide later under EPG sources.", 14, activity.muted));
        ScrollView scroller = new ScrollView(activity); scroller.addView(fields);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(existing == null ? "Add M3U playlist" : "Edit M3U playlist")
                .setView(scroller).setNegativeButton("Cancel", null).setPositiveButton("Connect", null).create();
        d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String nameValue = name.getText().toString().trim(), playlistUrl = url.getText().toString().trim(), guideUrl = guide.getText().toString().trim();
                if (nameValue.isEmpty() || nameValue.length() > 80 || !GuideSourceStore.valid(playlistUrl)
                        || (!guideUrl.isEmpty() && !GuideSourceStore.valid(guideUrl))) {
                    toast("Enter a playlist name and valid HTTP or HTTPS addresses"); return;
                }
                // "_guide" and "_autoGuide" are only for the guide import; saveAndActivate copies
                // just name, url and type into the vault.
                JSONObject account = new JSONObject().put("name", nameValue).put("type", "m3u")
                        .put("url", playlistUrl).put("_guide", guideUrl).put("_autoGuide", autoGuide.isChecked());
                if (existing != null) account.put("id", existing.getString("id"));
                connectM3u(account, d);
            } catch (Exception e) { toast("Check the playlist details"); }
        }));
        d.setOnDismissListener(dialog -> { if (checking) cancel(); }); d.show();
    }

    /**
     * Downloading the playlist serves as the check; M3U accounts have no sign-in step.
     */
    void connectM3u(JSONObject account, AlertDialog d) {
        if (blocked()) { if (d != null) d.dismiss(); return; }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            if (d != null) d.dismiss(); activity.appAccess.ensure(() -> connectM3u(account, null)); return;
        }
        if (checking) return;
        checking = true; int ticket = ++request, generation = activity.generation;
        if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); toast("Checking playlist…");
        activity.async(() -> {
            try {
                M3uPlaylist downloaded = activity.downloadM3u(account.getString("url"));
                activity.ui(() -> {
                    if (ticket != request) return; checking = false;
                    if (activity.managedOnly()) { if (d != null) d.dismiss(); return; }
                    if (generation != activity.generation) { if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); return; }
                    try {
                        String accountId = store.saveAndActivate(account);
                        // Only accounts built by editM3u have "_guide"; entries read from the
                        // store lack it, so reconnecting a saved playlist leaves its guide source
                        // alone.
                        if (account.has("_guide")) {
                            try {
                                activity.guideSources.set("m3u:" + accountId + ":playlist", guideForImport(account, downloaded));
                            } catch (Exception guideFailure) {
                                // A guide failure does not undo the saved playlist; activation
                                // still goes ahead.
                                toast("Playlist saved. Guide address could not be saved; add it under EPG sources.");
                            }
                        }
                        if (d != null) d.dismiss(); if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
                        activity.activateM3u(account, accountId, downloaded);
                    } catch (Exception e) { failed(d, "Could not save this playlist securely."); }
                });
            } catch (Exception e) { activity.ui(() -> {
                if (ticket != request) return;
                checking = false; failed(d, "Could not load a channel playlist. Check the M3U URL; individual HLS stream links are not playlists."); }); }
        });
    }

    /**
     * A typed guide address wins; if it is blank and auto-guide is on, the playlist's first
     * advertised guide is used; otherwise the result is blank. Example: _guide "", _autoGuide
     * true, guides [A, B] gives A; _guide "X" gives X.
     */
    static String guideForImport(JSONObject account, M3uPlaylist downloaded) {
        String configured = account.optString("_guide");
        return configured.isEmpty() && account.optBoolean("_autoGuide") && !downloaded.guides.isEmpty()
                ? downloaded.guides.get(0) : configured;
    }

    /**
     * Re-enables the dialog's button for a retry and shows the message both as the activity hint
     * and as a toast.
     */
    void failed(AlertDialog d, String message) {
        if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        activity.hint(message); toast(message);
    }

    void remove(JSONObject account, Runnable afterRemoval) {
        new AlertDialog.Builder(activity).setTitle("Remove playlist?")
                .setMessage("Removes its saved login from this device. Your provider subscription is unchanged.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, which) -> {
                    try {
                        String accountId = account.getString("id");
                        // Recordings owned by this playlist, keyed by the hash of "playlist:<id>",
                        // are forgotten before the account is deleted.
                        new RecordingSchedule(activity).forgetOwner(M3uPlaylist.hash("playlist:" + accountId));
                        store.remove(accountId);
                        // Removing the active playlist drops the app to the no-playlist state;
                        // otherwise the caller refreshes via afterRemoval.
                        if (accountId.equals(activity.activePlaylistId)) {
                            if (activity.settingsDialog != null) activity.settingsDialog.dismiss(); managed();
                        } else afterRemoval.run();
                    } catch (Exception e) { toast("Could not remove playlist"); }
                }).show();
    }

    void rename(JSONObject account, Runnable afterRename) {
        EditText field = new EditText(activity); field.setSingleLine(); field.setText(account.optString("name"));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Rename playlist").setView(field)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // The store trims and checks the name; the in-memory account is updated only after
                // the store accepts it, and any rejection shows the length message.
                store.rename(account.getString("id"), field.getText().toString());
                account.put("name", field.getText().toString().trim());
                dialog.dismiss(); afterRename.run();
            } catch (Exception e) { toast("Enter a name from 1 to 80 characters"); }
        }));
        dialog.show();
    }

    /**
     * "last", or an id that no longer matches a saved account, reads "Last used"; "managed" reads
     * "Choose a playlist"; a vault read failure reads "Unavailable".
     */
    String startupLabel() {
        try {
            String choice = store.startupChoice();
            if (choice.equals("last")) return "Last used";
            if (choice.equals("managed")) return "Choose a playlist";
            JSONObject account = store.find(choice);
            return account == null ? "Last used" : account.optString("name");
        } catch (Exception e) { return "Unavailable"; }
    }

    void chooseStartup(Runnable afterSave) {
        if (blocked()) return;
        try {
            JSONArray savedAccounts = store.accounts();
            // Row 0 is the "last" choice; rows 1..n are saved accounts in store order, with ids
            // kept in a parallel array.
            String[] labels = new String[savedAccounts.length() + 1], ids = new String[savedAccounts.length() + 1];
            labels[0] = "Last used playlist"; ids[0] = "last";
            String current = store.startupChoice();
            int selected = 0;
            for (int i = 0; i < savedAccounts.length(); i++) {
                labels[i + 1] = savedAccounts.getJSONObject(i).optString("name");
                ids[i + 1] = savedAccounts.getJSONObject(i).getString("id");
            }
            // Preselects the row matching the stored choice; "managed" has no row, so it and any
            // unknown value leave row 0 selected.
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(current)) selected = i;
            new AlertDialog.Builder(activity).setTitle("Playlist on app start")
                    .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                        try { store.startupChoice(ids[which]); dialog.dismiss(); afterSave.run(); toast("Startup playlist saved"); }
                        catch (Exception e) { toast("Could not save startup playlist"); }
                    }).setNegativeButton("Cancel", null).show();
        } catch (Exception e) { toast("Saved playlists could not be opened"); }
    }

    /**
     * In managed-only mode, shows the administrator notice and returns true so the caller stops.
     */
    boolean blocked() { if (!activity.managedOnly()) return false; toast("This app uses the DNS supplied by your administrator."); return true; }

    void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
