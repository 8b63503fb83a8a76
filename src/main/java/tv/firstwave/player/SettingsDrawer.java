/*
 * Right-hand settings dialog whose pages are built in code into one scrolling body. Each page
 * method calls title, which cancels the previous page's helpers and empties the body, then adds
 * rows through helpers that style a focusable tile and write to activity.prefs; many take a
 * rebuild callback that calls the page method again so the shown value refreshes. Each page ends
 * with focus, which puts focus back on the row remembered for that page title. Navigation state is
 * the current page title plus an optional parentPage, both read by onBackPressed. show slides the
 * panel in and builds the first page; dismiss cancels pending page work and slides out once.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slide-in settings panel. A page starts with title(), which empties the body, then adds its rows
 * with note, action, setting, section and toggles; the helper screens (profiles, recordings, Xtream
 * Codes parameters, app updates, app access, library preparation) write their pages the same way.
 * Back runs parentPage when a page set one, otherwise returns to the root page, and closes from
 * the first page.
 */
final class SettingsDrawer extends Dialog {
    /**
     * ARGB colours: ROW is an idle tile, TEXT its text, INK the text on a focused tile filled with
     * tint, MUTED for notes.
     */
    static final int ROW = 0xFF1B2526, TEXT = 0xFFE8EDED, INK = 0xFF10171B, MUTED = 0xFFA9B3B2;
    static final String ROOT = "Settings";
    /**
     * Options offered by choice: HOURS for refresh intervals, PAST_DAYS for how long past
     * programmes stay (0 is allowed).
     */
    static final int[] HOURS = {1, 6, 12, 24}, PAST_DAYS = {0, 1, 3, 7, 14};
    final MainActivity activity;
    /**
     * When true the drawer opens on Recordings and back from a page without parentPage closes it
     * instead of going to the root page.
     */
    final boolean recordingsOnly;
    final LinearLayout panel, body;
    final TextView heading;
    /**
     * Title of the page on show; it is also the key into focusedRows.
     */
    String page = "";
    /**
     * Cleared by title on every page, so only a subpage that sets it after title gets a custom
     * back target.
     */
    Runnable parentPage;
    /**
     * closing makes dismiss run once; restoringFocus keeps focus() from overwriting the remembered
     * row.
     */
    boolean closing, restoringFocus;
    /** The last focused row's key per page, so a rebuilt page puts focus back where it was. */
    final Map<String, String> focusedRows = new HashMap<>();
    /**
     * Row view to key for the current page only; cleared with the body in title.
     */
    final Map<View, String> rowKeys = new HashMap<>();
    /**
     * Copy of the activity accent used for focused tiles; applyAppearance refreshes it.
     */
    int tint;
    /**
     * Helpers owned by the current page; title and dismiss close or cancel them so their work
     * stops with the page.
     */
    RecordingScreen recordingScreen;
    String recordingFocusId;
    XtreamParameters parameters;

    SettingsDrawer(MainActivity activity) { this(activity, false); }

    SettingsDrawer(MainActivity activity, boolean recordings) {
        super(activity);
        this.activity = activity;
        recordingsOnly = recordings;
        tint = activity.accent;
        panel = activity.column();
        panel.setPadding(scale(24), scale(26), scale(24), scale(16));
        heading = new TextView(activity);
        textStyle(heading, 30, TEXT);
        heading.setPadding(0, 0, 0, scale(14));
        body = activity.column();
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body);
        panel.addView(heading);
        // Width match-parent, height 0 with weight 1, so the scroll view takes all height left
        // under the heading.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** Sizes are given for a 720-pixel-tall layout and scaled to the real screen height. */
    int scale(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().heightPixels / 720f); }

    float width() { return activity.getResources().getDisplayMetrics().widthPixels * .4f; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The no-title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(panel);
        applyAppearance();
        Window win = getWindow();
        // A transparent window background leaves only the panel's own colour visible over the
        // dimmed screen.
        win.setBackgroundDrawableResource(android.R.color.transparent);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setDimAmount(.32f);
        win.setGravity(Gravity.RIGHT);
        // 40% of the screen width at full height, anchored right; show() and dismiss() slide it.
        win.setLayout(Math.round(width()), WindowManager.LayoutParams.MATCH_PARENT);
        // Window animations are off because show and dismiss animate the panel's translation
        // instead.
        win.setWindowAnimations(0);
    }

    /** The first page is built once the window shows, so pages that check isShowing() start working. */
    @Override public void show() {
        super.show();
        // The panel starts shifted right by its full width and slides to 0 over 200 ms.
        panel.setTranslationX(width());
        panel.animate().translationX(0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        if (recordingsOnly) recordings(); else root();
    }

    @Override public void onBackPressed() {
        // A custom back target wins; otherwise the root page or a recordings-only drawer closes,
        // and any other page returns to root.
        if (parentPage != null) parentPage.run();
        else if (page.equals(ROOT) || recordingsOnly) dismiss();
        else root();
    }

    /** Runs once: stops the page's pending work, then slides out before the window goes. */
    @Override public void dismiss() {
        // closing is never reset, so a dismissed drawer ignores further dismiss calls.
        if (closing) return;
        closing = true;
        if (parameters != null) parameters.cancel();
        if (recordingScreen != null) recordingScreen.close();
        // A drawer that is not showing is dismissed at once, with no slide.
        if (!isShowing()) { super.dismiss(); return; }
        // The window is removed only when the 180 ms slide ends, through the base dismiss.
        panel.animate().translationX(width()).setDuration(180).withEndAction(super::dismiss).start();
    }

    /** Starts a page: leaving the Xtream Codes parameters cancels them, and the recordings poll stops. */
    void title(String text) {
        // The parameters helper survives only when the new page is its own page, whose title call
        // would otherwise cancel it.
        if (parameters != null && !text.equals(XtreamParameters.PAGE)) { parameters.cancel(); parameters = null; }
        // The recordings screen is always closed here; recordings and recording create a new one
        // after calling title.
        if (recordingScreen != null) { recordingScreen.close(); recordingScreen = null; }
        page = text;
        parentPage = null;
        heading.setText(text);
        body.removeAllViews();
        rowKeys.clear();
    }

    void textStyle(TextView view, float size, int color) {
        // Text size is set in pixels after scaling, so text follows screen height as the tiles do.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(size));
        view.setTextColor(color);
    }

    Drawable tile(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(scale(6));
        return d;
    }

    TextView note(String text) {
        TextView v = new TextView(activity);
        v.setText(text);
        textStyle(v, 16, MUTED);
        v.setPadding(scale(4), scale(4), scale(4), scale(12));
        body.addView(v);
        return v;
    }

    void section(String text) {
        // Built as a note and then restyled smaller with extra top padding, so it is also added to
        // the body.
        TextView v = note(text.toUpperCase(Locale.ROOT));
        textStyle(v, 14, MUTED);
        v.setPadding(scale(4), scale(20), 0, scale(8));
    }

    /** A focusable tile; focus fills it with the tint and records it as this page's row. */
    void row(TextView v, String key) {
        textStyle(v, 19, TEXT);
        v.setAllCaps(false);
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        v.setPadding(scale(16), scale(10), scale(14), scale(10));
        v.setMinHeight(scale(54));
        v.setBackground(tile(ROW));
        // Removing the state-list animator drops the button's pressed elevation effect, leaving
        // the tile colour as the only focus cue.
        v.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = scale(6);
        v.setLayoutParams(params);
        // The key is the label for actions and settings and the text for toggles, so the
        // remembered row survives a rebuild even when the shown value changes.
        rowKeys.put(v, key);
        v.setOnFocusChangeListener((view, focused) -> {
            v.setBackground(tile(focused ? tint : ROW));
            v.setTextColor(focused ? INK : TEXT);
            // Programmatic focus from focus() is not recorded, so falling back to the first row
            // does not replace the remembered one.
            if (focused && !restoringFocus) focusedRows.put(page, key);
        });
    }

    void styleToggle(Switch toggle) { row(toggle, toggle.getText().toString()); }

    Button action(String label, Runnable action) {
        Button v = new Button(activity);
        v.setText(label);
        row(v, label);
        v.setOnClickListener(view -> action.run());
        body.addView(v);
        return v;
    }

    /** A row with its current value in smaller text on a second line. */
    View setting(String label, String value, Runnable action) {
        SpannableString s = new SpannableString(label + "\n" + value);
        // Example: "Playlists\nEnabled" spans from index 10 to 17, so only "Enabled" is drawn at
        // 83% size.
        s.setSpan(new RelativeSizeSpan(.83f), label.length() + 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The button is keyed by the label alone; the two-line text is set afterwards.
        Button v = action(label, action);
        v.setText(s);
        return v;
    }

    void toggle(String label, String key, boolean fallback, Runnable changed) {
        Switch v = new Switch(activity);
        v.setText(label);
        // The switch starts from the stored value, or the fallback when the key is absent; each
        // change is written before changed runs, and a null changed only saves.
        v.setChecked(activity.prefs.getBoolean(key, fallback));
        styleToggle(v);
        v.setOnCheckedChangeListener((view, on) -> {
            activity.prefs.edit().putBoolean(key, on).apply();
            if (changed != null) changed.run();
        });
        body.addView(v);
    }

    /** Focuses the page's remembered row, or its first focusable row. */
    void focus() {
        String key = focusedRows.get(page);
        View target = null;
        // The first enabled, visible, focusable row is the fallback target; a row whose key
        // matches the remembered one replaces it, and with duplicate keys the first match wins.
        for (int i = 0; i < body.getChildCount(); i++) {
            View v = body.getChildAt(i);
            if (!v.isFocusable() || !v.isEnabled() || v.getVisibility() != View.VISIBLE) continue;
            if (target == null) target = v;
            if (key != null && key.equals(rowKeys.get(v))) { target = v; break; }
        }
        // The focus-change listener runs during requestFocus, while restoringFocus is true.
        restoringFocus = true;
        if (target != null) target.requestFocus();
        restoringFocus = false;
    }

    void pick(String title, String[] names, int selected, IntConsumer chosen) {
        // A tap saves at once and closes the list; Cancel closes it without calling chosen.
        new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(names, selected, (d, which) -> {
            d.dismiss();
            chosen.accept(which);
        }).setNegativeButton("Cancel", null).show();
    }

    void choice(String label, String key, int fallback, int[] values, String unit, Runnable rebuild) {
        // selected stays 0 when the stored value is not among values. Example: HOURS with 24
        // stored gives index 3 and label "24 hours", while 1 gives "1 hour".
        int current = activity.prefs.getInt(key, fallback), selected = 0;
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i] + " " + unit + (values[i] == 1 ? "" : "s");
            if (values[i] == current) selected = i;
        }
        // Effectively final copy for the lambda below.
        int shown = selected;
        setting(label, names[shown], () -> pick(label, names, shown, which -> {
            activity.prefs.edit().putInt(key, values[which]).apply();
            rebuild.run();
        }));
    }

    interface Entry { void save(String value) throws Exception; }

    /** A one-line text dialog; a value that save refuses by throwing keeps it open with the error. */
    void ask(String title, String current, String hint, String error, Entry save) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint(hint);
        input.setText(current);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        d.setOnShowListener(shown -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The value is trimmed before save; only a save that returns without throwing closes
            // the dialog.
            try { save.save(input.getText().toString().trim()); d.dismiss(); }
            catch (Exception refused) { input.setError(error); }
        }));
        d.show();
    }

    /** Text settings follow the backup's rule: one line of up to 256 characters; blank means the default. */
    void text(String label, String key, String shown, String hint, Runnable rebuild) {
        setting(label, shown, () -> ask(label, activity.prefs.getString(key, ""), hint, "Use one line of up to 256 characters", value -> {
            // A blank value is stored as "", which agent then shows as Default.
            if (value.length() > 256 || value.contains("\n") || value.contains("\r")) throw new IOException();
            activity.prefs.edit().putString(key, value).apply();
            rebuild.run();
        }));
    }

    String agent(String key) {
        String value = activity.prefs.getString(key, "").trim();
        // A stored value is shown in its PlayerUserAgent.normalize form, so the row can differ
        // from what was typed.
        return value.isEmpty() ? "Default" : PlayerUserAgent.normalize(value);
    }

    void root() {
        title(ROOT);
        // Rows that need a signed-in account (Playlists, EPG, Library preparation, Recordings,
        // Sign out) are added only when username is non-empty.
        boolean account = !activity.username.isEmpty();
        if (account) {
            setting("Playlists", activity.prefs.getBoolean("playlistEnabled", true) ? "Enabled" : "Disabled",
                    () -> activity.channelControls.gate(this::playlist));
            setting("EPG", activity.fullEpg.status, () -> activity.channelControls.gate(this::epg));
        }
        setting("Profiles", activity.profiles.name(), () -> activity.profiles.screen(this));
        setting("Appearance", activity.getString(Appearance.read(activity.prefs).label) + " · "
                + activity.getString(Appearance.highlight(activity.prefs).label), this::appearance);
        setting("Playback languages", PlaybackLanguages.label(activity.prefs, "preferredAudioLanguage"), () -> playbackLanguages(false));
        setting("Channels and parental controls", activity.channelControls.hasPin() ? "Parental PIN on" : "Parental PIN off", this::channels);
        // Library preparation needs an account, a prepared-browse object and the service reporting
        // browsing as available.
        if (account && activity.prepared != null && activity.prepared.available())
            setting("Library preparation", activity.prepared.optedIn() ? "Prepared" : "Normal loading",
                    () -> activity.channelControls.gate(() -> activity.preparation.settings(this)));
        if (account) action("Recordings", () -> activity.channelControls.gate(this::recordings));
        // Backup is also offered in demo mode, where no account is signed in.
        if (account || activity.demo) action("Backup", () -> activity.channelControls.gate(this::backup));
        action("App updates", () -> AppUpdates.settings(this));
        if (activity.appAccess != null) action("App access", () -> activity.appAccess.settings(this));
        action("Start and exit", this::startAndExit);
        // The drawer is dismissed before signOut, so sign-out does not rebuild or focus a page
        // that is going away.
        if (account) action("Sign out", () -> activity.channelControls.gate(() -> new AlertDialog.Builder(activity)
                .setTitle("Sign out?").setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (d, w) -> { dismiss(); activity.signOut(); }).show()));
        focus();
    }

    void playlist() {
        title("Playlists");
        PlaylistManager manager = activity.playlistManager;
        // Turning playlists on or off rebuilds the activity shell and reloads the current section.
        toggle("Playlist enabled", "playlistEnabled", true, () -> { activity.shell(); activity.loadSection(); });
        action("Refresh playlist now", () -> { dismiss(); activity.refreshPlaylists(); });
        toggle("Refresh playlist on app start", "playlistOnStart", true, null);
        choice("Refresh playlist every", "playlistHours", 24, HOURS, "hour", this::playlist);
        // M3U accounts get the MPEG-TS toggle; Xtream Codes accounts outside demo get the
        // parameters page, kept in a field so title and dismiss can cancel it.
        if (activity.isM3u()) toggle("Prefer MPEG-TS for live TV", "liveTs", false, null);
        else if (!activity.demo) action(XtreamParameters.PAGE, () -> { parameters = new XtreamParameters(this); parameters.show(); });
        section("User agent");
        text("User agent", "userAgent", agent("userAgent"), PlayerUserAgent.defaultValue(), this::playlist);
        text("Playlist user agent", "playlistUserAgent", agent("playlistUserAgent"), PlayerUserAgent.defaultValue(), this::playlist);
        note("In use · " + activity.userAgent());
        section("Saved playlists");
        // A read failure becomes a note and the rest of the page is still built.
        try {
            JSONArray saved = manager.store.accounts();
            for (int i = 0; i < saved.length(); i++) {
                JSONObject account = saved.getJSONObject(i);
                // The active playlist shows "Playing now"; any other shows its type, and any type
                // except "m3u" counts as Xtream Codes.
                setting(account.optString("name"), account.optString("id").equals(activity.activePlaylistId) ? "Playing now"
                        : account.optString("type").equals("m3u") ? "M3U playlist" : "Xtream Codes", () -> savedPlaylist(account));
            }
        } catch (Exception unreadable) { note("Saved playlists could not be read."); }
        setting("Playlist on app start", manager.startupLabel(), () -> manager.chooseStartup(this::playlist));
        action("Add playlist", manager::add);
        focus();
    }

    void savedPlaylist(JSONObject account) {
        title(account.optString("name"));
        // Back from a saved playlist returns to the Playlists page.
        parentPage = this::playlist;
        PlaylistManager manager = activity.playlistManager;
        // Switching is offered only for a playlist that is not the active one; pending playlist
        // work is cancelled before connecting.
        if (!account.optString("id").equals(activity.activePlaylistId))
            action("Switch to this playlist", () -> { manager.cancel(); manager.connect(account, null); });
        action("Edit playlist", () -> manager.edit(account));
        // After a rename this page is built again for the same account object.
        action("Rename playlist", () -> manager.rename(account, () -> savedPlaylist(account)));
        action("Remove playlist", () -> manager.remove(account, this::playlist));
        focus();
    }

    /** Guide sources are kept per account; "" means the playlist's own guides. */
    void epg() {
        title("EPG");
        // Sources are keyed by "host:username"; a read failure falls back to "", the playlist's
        // own guides.
        String account = activity.host + ":" + activity.username, custom;
        try { custom = activity.guideSources.get(account); } catch (Exception unreadable) { custom = ""; }
        String current = custom;
        note(activity.fullEpg.status);
        action("Update now", () -> { activity.fullEpg.update(true); epg(); });
        section("EPG sources");
        // The row shows the custom address when set, otherwise "From playlist" when the playlist
        // brought guide addresses, otherwise "Not set".
        setting("XMLTV guide address", !custom.isEmpty() ? GuideSourceStore.display(custom)
                : activity.m3uGuides.isEmpty() ? "Not set" : "From playlist", () -> ask("XMLTV guide address", current, "http:// or https://", "Enter an HTTP or HTTPS address", value -> {
                    // The address is saved here, so guide is then called with null to keep it and
                    // only start the download.
                    activity.guideSources.set(account, value);
                    guide(account, null);
                }));
        for (String address : activity.m3uGuides)
            action((address.equals(custom) ? "✓  " : "") + GuideSourceStore.display(address), () -> guide(account, address));
        if (!custom.isEmpty()) action("Clear guide address", () -> guide(account, ""));
        section("Options");
        // Changing this toggle also starts a fresh guide download.
        toggle("Full XMLTV guide", "xmltvEnabled", true, () -> guide(account, null));
        choice("Refresh guide every", "epgHours", 12, HOURS, "hour", this::epg);
        choice("Keep past programmes", "epgPastDays", 1, PAST_DAYS, "day", this::epg);
        toggle("Programme descriptions", "epgDescriptions", true, null);
        toggle("Refresh guide on app start", "epgOnStart", true, null);
        toggle("Refresh guide with playlist", "epgOnPlaylist", true, null);
        focus();
    }

    /** Saves a guide address (null keeps it) and starts a fresh guide download. */
    void guide(String account, String url) {
        try { if (url != null) activity.guideSources.set(account, url); }
        catch (Exception refused) { Toast.makeText(activity, "Guide address could not be saved", Toast.LENGTH_LONG).show(); return; }
        // The revision is raised before a forced update, then the page is rebuilt to show the new
        // status; a failed save returns before either.
        activity.fullEpg.revision++;
        activity.fullEpg.update(true);
        epg();
    }

    void appearance() {
        title("Appearance");
        Appearance.Theme theme = Appearance.read(activity.prefs);
        Appearance.Highlight highlight = Appearance.highlight(activity.prefs);
        String[] themes = new String[Appearance.THEMES.length], highlights = new String[Appearance.HIGHLIGHTS.length];
        int t = 0, h = 0;
        // t and h stay 0 when the stored theme or highlight is not found in the list.
        for (int i = 0; i < themes.length; i++) { themes[i] = activity.getString(Appearance.THEMES[i].label); if (Appearance.THEMES[i] == theme) t = i; }
        for (int i = 0; i < highlights.length; i++) { highlights[i] = activity.getString(Appearance.HIGHLIGHTS[i].label); if (Appearance.HIGHLIGHTS[i] == highlight) h = i; }
        // Effectively final copies for the pick lambdas.
        int background = t, colour = h;
        setting("Background", themes[t], () -> pick("Background", themes, background,
                which -> appearance(Appearance.THEME_KEY, Appearance.THEMES[which].id)));
        setting("Highlight colour", highlights[h], () -> pick("Highlight colour", highlights, colour,
                which -> appearance(Appearance.ACCENT_KEY, Appearance.HIGHLIGHTS[which].id)));
        focus();
    }

    void appearance(String key, String id) {
        // The choice is written, applied to the whole activity, then this page is rebuilt so both
        // rows show their new labels.
        activity.prefs.edit().putString(key, id).apply();
        activity.applyAppearance();
        appearance();
    }

    /** Recolours the panel and its rows; the activity calls this from its own applyAppearance. */
    void applyAppearance() {
        // Called from the activity's applyAppearance, so later focus changes use the new accent.
        tint = activity.accent;
        panel.setBackgroundColor(activity.theme.panel);
        Appearance.refreshButtons(body);
    }

    void playbackLanguages(boolean live) {
        title(live ? "Live TV languages" : "Playback languages");
        // The live-TV subpage returns to the general languages page on back.
        if (live) parentPage = () -> playbackLanguages(false);
        // The prefix picks the keys, for example preferredAudioLanguage or
        // preferredLiveAudioLanguage.
        String prefix = live ? "preferredLive" : "preferred";
        setting("Audio language", PlaybackLanguages.label(activity.prefs, prefix + "AudioLanguage"), () -> PlaybackLanguages.choose(this, false, live));
        setting("Subtitle language", PlaybackLanguages.label(activity.prefs, prefix + "SubtitleLanguage"), () -> PlaybackLanguages.choose(this, true, live));
        if (!live) action("Live TV languages", () -> playbackLanguages(true));
        focus();
    }

    /** Gives the live preview the saved live languages at once. */
    void applyLiveLanguages() {
        // Nothing happens when no guide or preview player exists.
        ExoPlayer player = activity.guide == null ? null : activity.guide.preview;
        if (player != null) player.setTrackSelectionParameters(PlaybackLanguages.applyLive(activity.prefs, player.getTrackSelectionParameters()));
    }

    void channels() {
        title("Channels and parental controls");
        note(activity.channelControls.hasPin() ? "Parental PIN is on. Locked channels and profile changes ask for it."
                : "Set a parental PIN to lock channels and to add child profiles.");
        action("Hidden channels, locks and PIN", activity.channelControls::settings);
        // The off switch appears only while a PIN is set, and this page is rebuilt once parental
        // controls are turned off.
        if (activity.channelControls.hasPin())
            action("Turn off parental controls", () -> activity.channelControls.disableParentalControls(this::channels));
        focus();
    }

    void recordings() {
        title("Recordings");
        action("Scheduled recordings", () -> RecordingSchedule.screen(this));
        // An empty id asks RecordingScreen for the list of recordings; recording passes one item's
        // id instead.
        recordingScreen = new RecordingScreen(this, "");
        recordingScreen.show();
        focus();
    }

    void recording(JSONObject item) {
        title(item.optString("name"));
        // Back from one recording returns to the recordings list.
        parentPage = this::recordings;
        recordingScreen = new RecordingScreen(this, item.optString("id"));
        recordingScreen.show();
    }

    void backup() {
        title("Backup");
        note("Profiles, favorites, viewing progress and settings for this account. Login, server configuration and parental PIN are not included.");
        // Both run on the activity; the drawer stays open on this page.
        action("Export backup", activity::exportBackup);
        action("Import backup", activity::importBackup);
        focus();
    }

    void startAndExit() {
        title("Start and exit");
        // Each toggle writes its key at once and has no rebuild callback.
        toggle("Start on Home", "startOnHome", false, null);
        toggle("Start with the last channel", "startLastChannel", false, null);
        toggle("Play next episode automatically", "autoNextEpisode", true, null);
        toggle("Confirm before exit", "confirmExit", true, null);
        focus();
    }
}
