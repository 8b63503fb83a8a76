/*
 * Builds a full-screen search dialog and runs its searches: a typed or spoken query is matched
 * against movies, shows, live channels and guide programs, and a chosen result is handed to the
 * main screen. Typing schedules a debounced performSearch. Each search builds a Query snapshot
 * that takes a ticket from the volatile request counter. Background work and publish drop their
 * output once a newer search, suspend, dispose, or a change of generation, account or profile
 * makes that ticket stale. Matching runs on activity.async, either against the prepared index or
 * against per-section catalogs, and publish fills three parallel result lists on the UI thread.
 * Opening a result suspends and hides the dialog; restoreAfterResult later reshows it only if
 * account, profile, access and section still match.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen search across movies, shows, live TV channels and the TV guide. */
final class GlobalSearch {
    /**
     * ARGB colors shared by every view here: background, panel fill, accent for focus and
     * selection, main text and muted text.
     */
    static final int BG = 0xFF101419;
    static final int PANEL = 0xFF1C232A;
    static final int ACCENT = 0xFFF0E175;
    static final int WHITE = 0xFFF5F4EF;
    static final int MUTED = 0xFFA5AFB8;

    final MainActivity activity;
    final ArtworkCache art;
    final String[] sections = {"Movies", "Shows", "TV"};
    final String[] filterNames = {"All", "Live TV", "Movies", "Shows"};
    /**
     * Maps a section name to a two-element array holding categories then items. publish fills it
     * while retainCatalogs is true, and suspend, severe memory pressure and dispose clear it.
     * openItem checks it before the activity's own catalogs.
     */
    final Map<String, JSONArray[]> catalogs = new HashMap<>();
    /**
     * Parallel lists indexed by row: the item, its section ("Movies", "Shows", "TV" or "Programs")
     * and the guide program or null. clearResults and publish always change all three together, so
     * they stay the same length.
     */
    final List<JSONObject> results = new ArrayList<>();
    final List<JSONObject> programs = new ArrayList<>();
    final List<String> resultSections = new ArrayList<>();
    final List<TextView> filterButtons = new ArrayList<>();
    /**
     * Main-thread handler that debounces typing; delayedSearch runs a non-submitted search 250 ms
     * after the latest edit.
     */
    final Handler typing = new Handler(Looper.getMainLooper());
    final Runnable delayedSearch = () -> performSearch(false);

    Dialog dialog;
    LinearLayout screen;
    EditText input;
    TextView status;
    TextView voiceButton;
    boolean voiceAvailable;
    SearchResultsView list;
    /**
     * Index into filterNames: 0 All, 1 Live TV, 2 Movies, 3 Shows.
     */
    int filter;
    boolean loading;
    boolean preparedResults;
    /**
     * Cleared after severe memory pressure, and nothing sets it back, so later publishes stop
     * caching catalogs.
     */
    boolean retainCatalogs = true;
    /**
     * Account and profile captured when the dialog opens; validScope compares them when returning
     * from a result.
     */
    String openedAccount = "";
    String openedProfile = "";
    String notice = "";
    String resultSection = "";
    /**
     * Search ticket counter. Each Query takes ++request, and any other increment makes running
     * searches stale. It is read by the worker thread through current.
     */
    volatile int request;
    /**
     * suspended means hidden while a result is open; closed means disposed. Either one makes
     * current() false and blocks new searches.
     */
    volatile boolean suspended;
    volatile boolean closed;
    /**
     * Set when Back moves focus from the list to the field, so the matching key-up is consumed
     * instead of closing the dialog.
     */
    boolean backToInput;
    boolean loadFailed;

    GlobalSearch(MainActivity activity) {
        this.activity = activity;
        this.art = new ArtworkCache(activity);
    }

    /**
     * Scope key for history and staleness checks: a fixed value in demo mode, otherwise host and
     * user name.
     */
    String account() { return activity.demo ? "demo" : activity.host + ":" + activity.username; }
    /**
     * Active profile name, or "main" when no profiles object exists.
     */
    String profile() { return activity.profiles == null ? "main" : activity.profiles.active; }

    /**
     * Rounded rectangle with the given fill; a stroke color of 0 means no border.
     */
    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(activity.dp(12));
        if (stroke != 0) shape.setStroke(activity.dp(1), stroke);
        return shape;
    }

    /**
     * Focusable pill button for remote navigation; while focused it switches to accent fill and
     * dark text.
     */
    TextView button(String value, String description) {
        TextView view = activity.text(value, 15, WHITE);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER);
        view.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        view.setFocusable(true);
        view.setClickable(true);
        view.setContentDescription(description);
        view.setBackground(shape(PANEL, 0));
        view.setOnFocusChangeListener((v, focused) -> {
            view.setBackground(shape(focused ? ACCENT : PANEL, focused ? ACCENT : 0));
            view.setTextColor(focused ? BG : WHITE);
        });
        return view;
    }

    /**
     * If another instance is suspended and can be restored, that one is reshown and this one is
     * dropped; otherwise the other is discarded so only one search is active. When the access gate
     * refuses, show is deferred until ensure calls it back.
     */
    void show() {
        GlobalSearch previous = activity.activeSearch;
        if (previous != null && previous != this) {
            if (previous.restoreAfterResult()) {
                discard();
                return;
            }
            previous.discard();
        }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            activity.appAccess.ensure(this::show);
            return;
        }
        // Snapshot taken here so restoreAfterResult can detect a later account or profile switch.
        openedAccount = account();
        openedProfile = profile();
        activity.activeSearch = this;
        screen = activity.column();
        screen.setPadding(activity.dp(26), activity.dp(14), activity.dp(26), activity.dp(10));
        screen.setBackgroundColor(BG);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text("Find something to watch", 27, WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        TextView close = button("Close", "Close search");
        close.setOnClickListener(v -> discard());
        header.addView(close, new LinearLayout.LayoutParams(activity.dp(76), activity.dp(38)));
        screen.addView(header);

        TextView hint = activity.text("Search your channels, movies, shows and TV guide.", 13, MUTED);
        hint.setPadding(0, 0, 0, activity.dp(8));
        screen.addView(hint);

        LinearLayout fieldRow = new LinearLayout(activity);
        fieldRow.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setTextColor(WHITE);
        input.setHintTextColor(MUTED);
        input.setHint("Search a title or channel");
        input.setContentDescription("Search your library");
        input.setPadding(activity.dp(17), 0, activity.dp(17), 0);
        input.setBackground(shape(PANEL, 0xFF39424A));
        input.setSelectAllOnFocus(false);
        input.setOnFocusChangeListener((v, focused) ->
                input.setBackground(shape(PANEL, focused ? ACCENT : 0xFF39424A)));
        fieldRow.addView(input, new LinearLayout.LayoutParams(0, activity.dp(48), 1));

        TextView clear = button("×", "Clear search");
        clear.setTextSize(25);
        clear.setOnClickListener(v -> { input.setText(""); input.requestFocus(); });
        LinearLayout.LayoutParams clearParams =
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48));
        clearParams.leftMargin = activity.dp(8);
        fieldRow.addView(clear, clearParams);

        // Checked once while building the screen. voice() checks again before launching, and
        // voiceUnavailable relabels the button if that later check fails.
        voiceAvailable = canRecognizeSpeech();
        voiceButton = button(fireTv() ? "Keyboard" : voiceAvailable ? "Speak" : "Voice help",
                fireTv() ? "Open Fire TV keyboard" : voiceAvailable
                        ? "Search by voice" : "Voice search availability");
        voiceButton.setOnClickListener(v -> voice());
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(
                activity.dp(fireTv() ? 136 : 106), activity.dp(48));
        voiceParams.leftMargin = activity.dp(8);
        fieldRow.addView(voiceButton, voiceParams);
        screen.addView(fieldRow);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(0, activity.dp(10), 0, activity.dp(6));
        // Filter tabs are 92 dp wide for indices 1 and 2 and 76 dp otherwise. Down moves into the
        // list only when it has rows, so focus never lands on an empty list.
        for (int i = 0; i < filterNames.length; i++) {
            TextView tab = button(filterNames[i], "Search " + filterNames[i]);
            // Replaces the focus listener set by button(), so the selected tab keeps its accent
            // while another tab has focus.
            tab.setOnFocusChangeListener((v, focused) -> paintFilters());
            int index = i;
            tab.setOnClickListener(v -> selectFilter(index));
            tab.setOnKeyListener((v, code, event) -> {
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN
                        && hasRows()) {
                    list.requestFocus();
                    return true;
                }
                return false;
            });
            filterButtons.add(tab);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    activity.dp(i == 1 || i == 2 ? 92 : 76), activity.dp(36));
            params.rightMargin = activity.dp(8);
            tabs.addView(tab, params);
        }
        View tabSpacer = new View(activity);
        tabs.addView(tabSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView options = button("Options", "Search options and recent history");
        options.setOnClickListener(v -> searchSettings());
        tabs.addView(options, new LinearLayout.LayoutParams(activity.dp(88), activity.dp(36)));
        screen.addView(tabs);
        paintFilters();

        status = activity.text("", 12, MUTED);
        status.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        // Clicking reruns a submitted search. setStatus makes the status inert, and only the retry
        // messages in publish and releaseMemory make it focusable again.
        status.setOnClickListener(v -> { input.requestFocus(); search(); });
        status.setOnFocusChangeListener((v, focused) -> {
            status.setTextColor(focused ? BG : MUTED);
            status.setBackground(focused ? shape(ACCENT, 0) : null);
        });
        screen.addView(status, new LinearLayout.LayoutParams(-1, activity.dp(24)));

        list = new SearchResultsView(this);
        screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // First draw shows the empty state; with a blank field that can be the recent history.
        list.changed();

        TextView footer = activity.text("↓ Browse   ·   OK Open   ·   Back Return to search field", 11, MUTED);
        screen.addView(footer);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            // Each edit bumps request so a running search goes stale, clears the rows, shows a
            // searching message for non-blank text and restarts the 250 ms debounce. The debounced
            // performSearch takes a fresh ticket, so only the text typed last produces results.
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                typing.removeCallbacks(delayedSearch);
                request++;
                clearResults();
                loading = !s.toString().trim().isEmpty();
                setStatus(loading ? "Searching your library…" : "");
                list.changed();
                typing.postDelayed(delayedSearch, 250);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Down from the field jumps to whichever filter tab is currently selected.
        input.setOnKeyListener((v, code, event) -> {
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                filterButtons.get(filter).requestFocus();
                return true;
            }
            return false;
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(screen);
        // The first Back pressed while the list has focus returns focus to the field and sets
        // backToInput; the following key-up is consumed and clears the flag. Any other Back falls
        // through and closes the dialog, and the dismiss listener then runs dispose.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (backToInput) {
                if (event.getAction() == KeyEvent.ACTION_UP) backToInput = false;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && list.hasFocus()) {
                backToInput = true;
                input.requestFocus();
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener(d -> dispose());
        dialog.show();
        // Window sizing and background are applied after show; the soft keyboard stays hidden
        // until the user asks for it.
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(BG));
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.requestFocus();
    }

    /**
     * The list has rows when there are results, or when the field is blank and history has entries
     * to show.
     */
    boolean hasRows() { return !results.isEmpty() || (input.getText().toString().trim().isEmpty() && !history().isEmpty()); }

    /**
     * The selected tab gets accent fill, a focused tab gets accent fill plus a white border, and
     * the rest get panel fill with muted text.
     */
    void paintFilters() {
        for (int i = 0; i < filterButtons.size(); i++) {
            TextView view = filterButtons.get(i);
            boolean selected = i == filter;
            boolean focused = view.hasFocus();
            view.setTextColor(selected || focused ? BG : MUTED);
            view.setBackground(shape(selected || focused ? ACCENT : PANEL,
                    focused ? WHITE : 0));
            view.setSelected(selected);
        }
    }

    /**
     * Out-of-range indices are ignored. A filter change cancels the pending debounce and reruns
     * the search at once, without adding the query to history.
     */
    void selectFilter(int index) {
        if (index < 0 || index >= filterNames.length) return;
        filter = index;
        paintFilters();
        typing.removeCallbacks(delayedSearch);
        performSearch(false);
    }

    /**
     * Every status change resets the status to non-interactive; callers that offer a retry make it
     * focusable again afterwards.
     */
    void setStatus(String text) {
        notice = text;
        status.setText(text);
        status.setFocusable(false);
        status.setClickable(false);
    }

    void clearResults() {
        results.clear();
        resultSections.clear();
        programs.clear();
    }

    /**
     * Free-form speech recognition request limited to a single result.
     */
    Intent voiceIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search your Sidekick library")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    /**
     * True only when both the manufacturer string and the system feature match.
     */
    boolean fireTv() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && activity.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Forces the soft keyboard visible. The 150 ms delayed restart and show bail out if the dialog
     * was closed or hidden in the meantime.
     */
    void remoteKeyboard() {
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.postDelayed(() -> {
            if (closed || suspended) return;
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.restartInput(input);
            manager.showSoftInput(input, 0);
        }, 150);
        setStatus("Type using the keyboard or your phone. The remote microphone may open Alexa instead of Sidekick.");
    }

    /**
     * True when some installed activity resolves the speech intent.
     */
    boolean canRecognizeSpeech() {
        return voiceIntent().resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * When fireTv() is true, the button opens the keyboard instead. Otherwise recognition is
     * launched, falling back to the help dialog if nothing resolves the intent or the launch
     * throws.
     */
    void voice() {
        if (closed || suspended) return;
        if (fireTv()) { remoteKeyboard(); return; }
        if (!canRecognizeSpeech()) {
            voiceUnavailable();
            return;
        }
        try {
            activity.startActivityForResult(voiceIntent(), 92);
        } catch (ActivityNotFoundException | SecurityException exception) {
            voiceUnavailable();
        }
    }

    /**
     * Marks voice as unavailable and relabels the button before explaining the keyboard route; the
     * positive button focuses the field and asks for the soft keyboard.
     */
    void voiceUnavailable() {
        voiceAvailable = false;
        if (voiceButton != null) voiceButton.setText("Voice help");
        new AlertDialog.Builder(activity)
                .setTitle("Voice search on this device")
                .setMessage("This device does not offer in-app speech recognition. Select the search field"
                        + " and use the on-screen keyboard. If that keyboard offers dictation, you can"
                        + " use it there.\n\nOn Fire TV, the remote microphone button is controlled by"
                        + " Alexa.")
                .setPositiveButton("Use keyboard", (d, w) -> {
                    input.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Ignores blank or missing text and results that arrive after the dialog closed or hid.
     * setText fires the text watcher, which posts a debounce, but search cancels it, so the query
     * runs once as a submitted search.
     */
    void voiceResult(String spoken) {
        if (closed || suspended || spoken == null || spoken.trim().isEmpty()) return;
        input.setText(spoken.trim());
        input.setSelection(input.length());
        search();
    }

    /**
     * Four toggles stored as search:<key> booleans that default to true. Movies, Shows and TV gate
     * sections, and Programs gates the guide search. Apply saves each toggle and reruns a
     * submitted search; the neutral button deletes this account's history.
     */
    void searchSettings() {
        String[] types = {"Movies", "Shows", "TV guide programs", "Live TV channels"};
        String[] keys = {"Movies", "Shows", "Programs", "TV"};
        boolean[] checked = new boolean[types.length];
        for (int i = 0; i < checked.length; i++)
            checked[i] = activity.prefs.getBoolean("search:" + keys[i], true);
        new AlertDialog.Builder(activity)
                .setTitle("Include in search")
                .setMultiChoiceItems(types, checked, (d, which, value) -> checked[which] = value)
                .setPositiveButton("Apply", (d, which) -> {
                    // One editor and one apply per key, each writing a single preference.
                    for (int i = 0; i < keys.length; i++)
                        activity.prefs.edit().putBoolean("search:" + keys[i], checked[i]).apply();
                    search();
                })
                .setNeutralButton("Clear recent searches", (d, which) -> {
                    activity.prefs.edit().remove(historyKey()).apply();
                    list.changed();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * One result row: the catalog item (the channel, for guide hits), its section, and the guide
     * program or null.
     */
    static final class Hit {
        final JSONObject item;
        final String section;
        final JSONObject program;
        Hit(JSONObject item, String section, JSONObject program) {
            this.item = item; this.section = section; this.program = program;
        }
    }

    /**
     * Ranks the items with no filter and no cancellation.
     */
    static List<JSONObject> matches(JSONArray items, String query) {
        return SearchRanking.matches(items, query, item -> true, () -> false);
    }

    /**
     * History is stored per account as a JSON array string.
     */
    String historyKey() { return "search:history:" + account(); }

    /** Up to ten recent searches, newest first. */
    List<String> history() {
        // Reads at most the first ten stored entries and drops blanks; malformed stored JSON
        // yields an empty list.
        List<String> recent = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(activity.prefs.getString(historyKey(), "[]"));
            for (int i = 0; i < Math.min(10, saved.length()); i++) {
                String entry = saved.optString(i).trim();
                if (!entry.isEmpty()) recent.add(entry);
            }
        } catch (Exception ignored) { }
        return recent;
    }

    /**
     * Moves the query to the front and removes case-insensitive duplicates, then trims the list to
     * ten before saving. For example, history [a, B] plus "b" becomes [b, a].
     */
    void remember(String query) {
        String trimmed = query.trim();
        if (trimmed.isEmpty()) return;
        List<String> recent = history();
        recent.removeIf(entry -> entry.equalsIgnoreCase(trimmed));
        recent.add(0, trimmed);
        while (recent.size() > 10) recent.remove(recent.size() - 1);
        activity.prefs.edit().putString(historyKey(), new JSONArray(recent).toString()).apply();
    }

    /**
     * Cancels the pending debounce so the same text is not searched again as a non-submitted
     * query.
     */
    void search() {
        typing.removeCallbacks(delayedSearch);
        performSearch(true);
    }

    /**
     * Fixed snapshot of one search: its text, tab and new ticket, scope values for staleness
     * checks, the enabled sections, and the channel-control and child-profile rules. These are all
     * read when the query is built, so the background filter works from those captured values.
     */
    final class Query {
        final String text;
        final boolean submitted;
        final int tab;
        final int ticket;
        final String account = account();
        final String profile = profile();
        final int generation = activity.generation;
        final Set<String> enabled = new HashSet<>();
        final Set<String> hidden = activity.channelControls.values("hidden");
        final Set<String> hiddenGroups = activity.channelControls.values("hiddenGroups");
        final Set<String> locked = activity.channelControls.values("locked");
        final Set<String> lockedGroups = activity.channelControls.values("lockedGroups");
        final Map<String, Set<String>> allowedGroups = new HashMap<>();
        final boolean child = activity.profiles != null && activity.profiles.child();
        final boolean hasPin = activity.channelControls.hasPin();

        Query(String text, boolean submitted) {
            this.text = text;
            this.submitted = submitted;
            this.tab = filter;
            // Taking a ticket here makes any earlier search that is still running stale.
            this.ticket = ++request;
            // A section is enabled when its provider option and its search preference are on, and
            // the tab is All or names that section, with TV named "Live TV". For example, tab 2
            // enables only Movies.
            for (String section : sections) {
                if (!XtreamOptions.enabled(activity, section)) continue;
                boolean wanted = activity.prefs.getBoolean("search:" + section, true)
                        && (tab == 0 || filterNames[tab].equals(section.equals("TV") ? "Live TV" : section));
                if (wanted) enabled.add(section);
            }
            // Guide programs are searched only on the All and Live TV tabs, and need both the TV
            // option and the Programs preference.
            if ((tab == 0 || tab == 1) && XtreamOptions.enabled(activity, "TV")
                    && activity.prefs.getBoolean("search:Programs", true)) enabled.add("Programs");
            // Child profiles get an allow-list of category ids for each of live, vod and series.
            if (child) {
                for (String kind : new String[]{"live", "vod", "series"})
                    allowedGroups.put(kind, new HashSet<>(activity.profiles.allowedGroups(kind)));
            }
        }

        /**
         * Delegates to the outer current with this query's ticket and captured scope.
         */
        boolean current() { return GlobalSearch.this.current(ticket, generation, account, profile); }
        /**
         * The TV catalog is loaded when channels or programs are wanted, because program hits need
         * the channel list; only sections in enabled produce item hits.
         */
        boolean wants(String section) {
            return enabled.contains(section) || (section.equals("TV") && enabled.contains("Programs"));
        }

        /**
         * Hidden channels and hidden groups are excluded for TV on every profile, and other
         * profiles then pass. Child profiles also reject recordings, adult items, items without a
         * category, PIN-locked channels or groups when a PIN is set, and any category not on the
         * allow-list for the kind.
         */
        boolean allows(String section, JSONObject item) {
            String kind = section.equals("TV") ? "live"
                    : section.equals("Movies") ? "vod" : "series";
            String group = item.optString("category_id");
            String stream = item.optString("stream_id");
            if (section.equals("TV") && (hidden.contains(stream) || hiddenGroups.contains(group)))
                return false;
            if (!child) return true;
            if (item.optBoolean("_recording") || item.optBoolean("is_adult")
                    || item.optInt("is_adult", 0) == 1 || group.isEmpty()) return false;
            if (kind.equals("live") && hasPin
                    && (locked.contains(stream) || lockedGroups.contains(group))) return false;
            return allowedGroups.get(kind).contains(group);
        }
    }

    /**
     * Runs on the UI thread. Blank input or a disabled playlist bumps request, clears the rows and
     * returns. Otherwise it saves submitted queries to history, takes a ticket through Query and
     * picks the prepared-index path or the catalog path.
     */
    void performSearch(boolean submitted) {
        if (closed || suspended) return;
        String query = input.getText().toString().trim();
        if (submitted) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        if (query.isEmpty()) {
            request++;
            loading = false;
            clearResults();
            list.changed();
            setStatus("");
            return;
        }
        if (!activity.prefs.getBoolean("playlistEnabled", true)) {
            request++;
            loading = false;
            clearResults();
            list.changed();
            setStatus("Enable your playlist in Settings to search.");
            return;
        }
        if (submitted) remember(query);
        Query searchQuery = new Query(query, submitted);
        loading = true;
        loadFailed = false;
        clearResults();
        list.changed();
        setStatus("Searching your library…");
        // The prepared index does its own matching; preparedResults stays set until a catalog
        // search publishes.
        if (activity.prepared != null && activity.prepared.active()) {
            searchPrepared(searchQuery);
            return;
        }
        preparedResults = false;
        String playlist = activity.m3uUrl;
        boolean demo = activity.demo;
        // Catalog sources in priority order: the activity's map, then this dialog's retained
        // catalogs, then the section on screen if it has items. The map is copied on the UI
        // thread, so the worker reads its own map.
        Map<String, JSONArray[]> known = new HashMap<>(activity.catalogs);
        known.putAll(catalogs);
        if (activity.items.length() > 0 && Arrays.asList(sections).contains(activity.section)) {
            known.put(activity.section, new JSONArray[]{activity.categories, activity.items});
        }
        // Endpoints by index: 0 vod, 1 series through get_series, 2 live. These line up with
        // sections Movies, Shows and TV.
        String[] itemApis = new String[3];
        String[] categoryApis = new String[3];
        for (int index = 0; index < 3; index++) {
            String kind = index == 0 ? "vod" : index == 1 ? "series" : "live";
            itemApis[index] = activity.api(index == 1 ? "get_series" : "get_" + kind + "_streams");
            categoryApis[index] = activity.api("get_" + kind + "_categories");
        }
        activity.async(() -> {
            Map<String, JSONArray[]> mapped = new HashMap<>();
            List<String> failed = new ArrayList<>();
            List<Hit> searchHits = new ArrayList<>();
            for (int index = 0; index < sections.length; index++) {
                // A stale query stops here without publishing anything.
                if (!searchQuery.current()) return;
                String section = sections[index];
                if (!searchQuery.wants(section)) continue;
                try {
                    // When the known map has no catalog, the provider cache is used if its entry
                    // is within the allowed age and holds both arrays. Failing that, the network
                    // is used: an M3U download for TV when a playlist URL is set (other sections
                    // get empty arrays), empty arrays in demo mode, otherwise the category and
                    // item APIs.
                    JSONArray[] catalog = known.get(section);
                    if (catalog == null) {
                        JSONObject cached = activity.providerCache.read("catalog-" + section,
                                activity.prefs.getInt("playlistHours", 24) * 3_600_000L);
                        if (cached != null && cached.optJSONArray("items") != null
                                && cached.optJSONArray("categories") != null) {
                            catalog = new JSONArray[]{cached.getJSONArray("categories"),
                                    cached.getJSONArray("items")};
                        }
                    }
                    if (catalog == null) {
                        if (!playlist.isEmpty()) {
                            if (section.equals("TV")) {
                                M3uPlaylist parsed = activity.downloadM3u(playlist);
                                catalog = new JSONArray[]{parsed.categories, parsed.channels};
                            } else catalog = new JSONArray[]{new JSONArray(), new JSONArray()};
                        }
                        else if (demo) catalog = new JSONArray[]{new JSONArray(), new JSONArray()};
                        else catalog = new JSONArray[]{activity.getCatalog(categoryApis[index]),
                                activity.getCatalog(itemApis[index])};
                    }
                    // Stored even when only programs need it, so the guide step and publish can
                    // use it.
                    mapped.put(section, catalog);
                    if (searchQuery.enabled.contains(section)) {
                        for (JSONObject item : SearchRanking.matches(catalog[1], searchQuery.text,
                                candidate -> searchQuery.allows(section, candidate),
                                () -> !searchQuery.current())) {
                            searchHits.add(new Hit(item, section, null));
                        }
                    }
                } catch (Exception exception) {
                    failed.add(section.equals("TV") ? "Live TV" : section);
                }
            }
            if (!searchQuery.current()) return;
            // Each allowed channel is indexed by its guide id, and guide matches are kept only
            // when their channel is in that index.
            if (searchQuery.enabled.contains("Programs") && mapped.containsKey("TV")) {
                try {
                    Map<String, JSONObject> live = new HashMap<>();
                    JSONArray channels = mapped.get("TV")[1];
                    for (int i = 0; i < channels.length(); i++) {
                        // Check for a newer search every 128 channels.
                        if ((i & 127) == 0 && !searchQuery.current()) return;
                        JSONObject channel = channels.optJSONObject(i);
                        if (channel != null && searchQuery.allows("TV", channel))
                            live.put(channel.optString("epg_channel_id"), channel);
                    }
                    List<JSONObject> matchedPrograms = new ArrayList<>(activity.fullEpg.search(searchQuery.text));
                    // Sorted ascending by title score, so a lower score ranks first. At most 100
                    // matches with a visible channel are kept.
                    matchedPrograms.sort(Comparator.comparingInt(program ->
                            SearchRanking.score(program.optString("title"), searchQuery.text)));
                    int shown = 0;
                    for (JSONObject program : matchedPrograms) {
                        JSONObject channel = live.get(program.optString("channel"));
                        if (channel == null) continue;
                        searchHits.add(new Hit(channel, "Programs", program));
                        if (++shown == 100) break;
                    }
                } catch (Exception exception) {
                    failed.add("TV guide");
                }
            }
            // Hands the hits to the UI thread, where publish checks the ticket again.
            activity.ui(() -> publish(searchQuery, mapped, searchHits, failed, false));
        });
    }

    /**
     * For each enabled section, asks the prepared index for up to 100 sorted items and ranks them
     * again locally with the same filter. If the guide is active, program rows are filtered,
     * sorted by title score and capped at 100. A failure outside the guide step marks the index
     * failed and reruns the same search, provided the query is still current.
     */
    void searchPrepared(Query searchQuery) {
        activity.async(() -> {
            List<Hit> searchHits = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            try {
                for (String section : sections) {
                    if (!searchQuery.current()) return;
                    if (!searchQuery.enabled.contains(section)) continue;
                    for (JSONObject item : SearchRanking.matches(activity.prepared.catalog(section,
                            new JSONObject().put("query", searchQuery.text).put("limit", 100)
                                    .put("sort", 1)).getJSONArray("items"), searchQuery.text,
                            candidate -> searchQuery.allows(section, candidate),
                            () -> !searchQuery.current())) searchHits.add(new Hit(item, section, null));
                }
                if (searchQuery.enabled.contains("Programs") && activity.prepared.guideActive()) {
                    try {
                        JSONArray rows = activity.prepared.call("guide-search",
                                new JSONObject().put("query", searchQuery.text)).getJSONArray("results");
                        List<Hit> prepared = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            if (!searchQuery.current()) return;
                            JSONObject row = rows.getJSONObject(i);
                            JSONObject channel = row.getJSONObject("channel");
                            if (!searchQuery.allows("TV", channel)) continue;
                            prepared.add(new Hit(channel, "Programs", row.getJSONObject("program")));
                        }
                        prepared.sort(Comparator.comparingInt(hit -> SearchRanking.score(
                                hit.program.optString("title"), searchQuery.text)));
                        searchHits.addAll(prepared.subList(0, Math.min(100, prepared.size())));
                    } catch (Exception exception) { failed.add("TV guide"); }
                }
                // The empty map means this path adds nothing to the retained catalogs.
                activity.ui(() ->
                        publish(searchQuery, Collections.emptyMap(), searchHits, failed, true));
            } catch (Exception exception) {
                activity.ui(() -> {
                    if (!searchQuery.current()) return;
                    activity.prepared.failed();
                    performSearch(searchQuery.submitted);
                });
            }
        });
    }

    /**
     * UI-thread end of every search. It drops stale queries, records failure and source, caches
     * catalogs and rebuilds the parallel lists in hit order: movies, shows and channels, then
     * programs. It then writes the status line.
     */
    void publish(Query searchQuery, Map<String, JSONArray[]> mapped,
                 List<Hit> matches, List<String> failed, boolean prepared) {
        if (!searchQuery.current()) return;
        loading = false;
        loadFailed = !failed.isEmpty();
        preparedResults = prepared;
        if (retainCatalogs) catalogs.putAll(mapped);
        clearResults();
        for (Hit match : matches) {
            results.add(match.item);
            resultSections.add(match.section);
            programs.add(match.program);
        }
        list.changed();
        // For example, one hit for news gives "1 result for “news”".
        String summary = results.size() + " result" + (results.size() == 1 ? "" : "s")
                + " for “" + searchQuery.text + "”";
        // Any type reaching 100 rows adds a hint to narrow the query; 100 is the program cap and
        // the item limit asked of the prepared index.
        boolean capped = false;
        for (String type : new String[]{"Movies", "Shows", "TV", "Programs"}) {
            if (Collections.frequency(resultSections, type) >= 100) capped = true;
        }
        if (capped) summary += " · Best matches shown; type more to narrow results";
        // On failure the message names each failed section and turns the status into a retry
        // target.
        setStatus(loadFailed ? results.size() + " results · Couldn't load "
                + String.join(", ", failed) + ". Select here to retry." : summary);
        status.setFocusable(loadFailed);
        status.setClickable(loadFailed);
        // Only submitted searches move focus into the list, so typing keeps focus in the field.
        if (searchQuery.submitted && !results.isEmpty()) list.requestFocus();
    }

    /**
     * Formats start and stop epoch milliseconds as a weekday, date and start time followed by the
     * end time.
     */
    String time(JSONObject program) {
        return DateFormat.format("EEE, MMM d, h:mm a", program.optLong("start"))
                + " – " + DateFormat.format("h:mm a", program.optLong("stop"));
    }

    void openChannel(int index) { openItem(index, true); }
    void open(int index) { openItem(index, false); }

    /**
     * Rechecks the index range, dialog state, provider option, activity permission and hidden
     * channels, because settings can change after results are shown. Program rows open a
     * saved-program sheet whose action reopens the row as a live channel. Other rows suspend the
     * dialog, then either use the catalog loader or load the catalog into the activity and select
     * the item.
     */
    void openItem(int index, boolean liveOnly) {
        if (index < 0 || index >= results.size() || closed || suspended) return;
        JSONObject selectedItem = results.get(index);
        String section = resultSections.get(index);
        // liveOnly forces the channel path for a program row.
        if (liveOnly) section = "TV";
        if (!XtreamOptions.enabled(activity, section.equals("Programs") ? "TV" : section)) return;
        if (!activity.allowed(section.equals("Movies") ? "vod"
                : section.equals("Shows") ? "series" : "live", selectedItem)) return;
        if ((section.equals("TV") || section.equals("Programs")) && hiddenChannel(selectedItem)) return;
        if (section.equals("Programs")) {
            JSONObject program = programs.get(index);
            try {
                SavedPrograms.show(activity, SavedPrograms.item(selectedItem, new GuideProgram(
                        program.optLong("start"), program.optLong("stop"),
                        program.optString("title"), program.optString("description"))),
                        () -> openChannel(index));
            } catch (Exception ignored) { }
            return;
        }
        JSONArray[] catalog = catalogs.get(section);
        if (catalog == null) catalog = activity.catalogs.get(section);
        // Opening a result counts as using the query, so the query enters history.
        remember(input.getText().toString());
        resultSection = section;
        suspend();
        // Prepared results have no local catalog, so they go through the activity's normal loader.
        if (preparedResults || catalog == null) {
            openThroughCatalogLoader(selectedItem, section);
            return;
        }
        // Switches the activity to the section; the generation increment makes any search still
        // running stale.
        activity.section = section;
        activity.shell();
        activity.generation++;
        activity.categories = catalog[0];
        activity.items = catalog[1];
        activity.render();
        // Clears the guide's query and category, finds the channel by id, scrolls so it sits up to
        // seven rows below the top, then tunes it. For example, row 20 gives top 13.
        if (section.equals("TV")) {
            LiveGuide guide = activity.guide;
            guide.query = "";
            guide.catIndex = guide.catIds.indexOf("");
            guide.filter();
            for (int i = 0; i < guide.channels.size(); i++) {
                if (guide.id(guide.channels.get(i)).equals(guide.id(selectedItem))) {
                    guide.row = i;
                    guide.top = Math.max(0, i - 7);
                    break;
                }
            }
            guide.zone = 2;
            guide.refresh();
            guide.tune();
        } else {
            VodLibrary library = activity.library;
            library.query = "";
            library.categoryIndex = 1;
            library.filter();
            for (int i = 0; i < library.entries.size(); i++) {
                if (library.id(library.entries.get(i)).equals(library.id(selectedItem))) {
                    library.index = i;
                    break;
                }
            }
            library.zone = 2;
            // Rounds down to the start of the item's grid row; for example, index 13 with 5
            // columns gives 10.
            library.first = library.index / library.columns() * library.columns();
            library.selectionChanged();
            library.openDetails();
        }
    }

    /**
     * Hidden either by channel control or through its category id.
     */
    boolean hiddenChannel(JSONObject item) {
        return activity.channelControls.hidden(item)
                || activity.channelControls.values("hiddenGroups").contains(item.optString("category_id"));
    }

    /**
     * Passes a copy of the item tagged with _kind, leaving the result row unchanged. If the
     * activity already shows this section and is not loading, the section is reloaded. Any
     * exception reopens the search.
     */
    void openThroughCatalogLoader(JSONObject selectedItem, String section) {
        try {
            boolean reload = section.equals(activity.section) && !activity.loading;
            activity.openHomeItem(new JSONObject(selectedItem.toString()).put("_kind",
                    section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series"),
                    false);
            if (reload) activity.loadSection();
        } catch (Exception exception) {
            restoreAfterResult();
        }
    }

    /**
     * Hides rather than dismisses, so the dialog can return. It bumps request and drops retained
     * catalogs, so no search completes and no catalogs stay retained while hidden.
     */
    void suspend() {
        suspended = true;
        request++;
        typing.removeCallbacksAndMessages(null);
        catalogs.clear();
        dialog.hide();
    }

    /**
     * Severe means running-low through running-critical, or background and above. Catalogs are
     * then dropped and no longer retained, searches are cancelled, and an in-flight search leaves
     * a retry status.
     */
    void releaseMemory(int level) {
        boolean severe = level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
        if (!closed && severe) {
            catalogs.clear();
            retainCatalogs = false;
            request++;
            typing.removeCallbacksAndMessages(null);
            if (loading) {
                loading = false;
                setStatus("Search paused to free memory. Select here to retry.");
                status.setFocusable(true);
                status.setClickable(true);
                list.invalidate();
            }
        }
    }

    /**
     * Only a suspended dialog that is still open can come back. If the scope changed or the
     * activity has left the result's section, the dialog is discarded instead. Returns true only
     * when it is reshown.
     */
    boolean restoreAfterResult() {
        if (!suspended || closed) return false;
        if (!validScope() || (!resultSection.isEmpty()
                && !resultSection.equals(activity.section))) {
            discard();
            return false;
        }
        suspended = false;
        dialog.show();
        list.requestFocus();
        return true;
    }

    /**
     * Scope holds while account, profile, playlist setting and app access all match how the dialog
     * was opened.
     */
    boolean validScope() {
        return openedAccount.equals(account()) && openedProfile.equals(profile())
                && activity.prefs.getBoolean("playlistEnabled", true)
                && (activity.appAccess == null || activity.appAccess.allowed());
    }

    /**
     * A result is usable only while the dialog is open and visible, its ticket is the newest, and
     * the activity generation, account and profile are unchanged.
     */
    boolean current(int ticket, int generation, String account, String profile) {
        return !closed && !suspended && ticket == request && generation == activity.generation
                && account.equals(account()) && profile.equals(profile());
    }

    /**
     * dismiss can also reach dispose through the listener; the closed check makes any second call
     * return early.
     */
    void discard() {
        if (dialog != null) dialog.dismiss();
        dispose();
    }

    /**
     * Final teardown: cancels searches and callbacks, closes the artwork cache, drops catalogs,
     * and clears the activity's reference only if it still points here.
     */
    void dispose() {
        if (closed) return;
        closed = true;
        suspended = false;
        request++;
        typing.removeCallbacksAndMessages(null);
        art.close();
        catalogs.clear();
        if (activity.activeSearch == this) activity.activeSearch = null;
    }

}
