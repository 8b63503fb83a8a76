/*
 * Shows up to four live channels at once, each in a pane with its own player, plus a right-side
 * drawer for choosing channels and per-screen actions. start plays the initial channel on screen
 * 0, and playAllowed fills a pane and appends its index to screenOrder. PaneGrid turns
 * screenOrder, enlarged and fullScreen into one rectangle per pane. Each pane's request counter
 * lets player listeners drop events from a released player. close releases every player, detaches
 * the layer and can hand one channel back to the guide for single-channel viewing.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Multiview layer. Up to four independent ExoPlayer instances share one buffer policy, while navigation
 * follows the visible position rather than insertion order. Back leaves the drawer or full screen first;
 * from the grid, releasing Back closes the layer.
 */
final class Multiview extends FrameLayout {
    /**
     * Number of panes built in the constructor; screen indices run from 0 to MAX_SCREENS - 1.
     */
    static final int MAX_SCREENS = 4;

    /**
     * Decoder order for the last screen: video decoders are reordered so software-only codecs come
     * first, and other MIME types keep the default list.
     */
    static final MediaCodecSelector SOFTWARE_FIRST = (mimeType, secure, tunnel) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunnel));
        if (MimeTypes.isVideo(mimeType)) {
            // Boolean.compare puts false before true, so software-only entries (key false) sort
            // ahead of hardware ones; List.sort is stable, so each group keeps its default order.
            decoders.sort((first, second) -> Boolean.compare(!first.softwareOnly, !second.softwareOnly));
        }
        return decoders;
    };

    /**
     * Which content the drawer is showing; renderDrawer switches views and drawer geometry on this
     * value.
     */
    enum DrawerPage { CATEGORIES, CHANNELS, OPTIONS }

    final LiveGuide guide;
    final MainActivity activity;
    final JSONObject initial;
    /**
     * Always holds MAX_SCREENS panes, and a pane's position in this list equals its screen index.
     */
    final ArrayList<Pane> panes = new ArrayList<>();
    /**
     * Screen indices in the order they were filled, with one entry per pane that holds a channel.
     * Grid placement, screen numbers and neighbour search follow this order, not the pane index.
     */
    final ArrayList<Integer> screenOrder = new ArrayList<>();
    final LinearLayout body;
    final PaneGrid grid;
    final TextView hint;
    final LinearLayout header;
    final TextView footer;
    final FrameLayout drawerLayer;
    final LinearLayout rightDrawer;
    final TextView drawerTitle;
    final TextView drawerSubtitle;
    final EditText drawerSearch;
    final Button categoriesAction;
    final TextView drawerHeading;
    final FrameLayout drawerLists;
    final ListView drawerCategories;
    final ArrayAdapter<String> categoryAdapter;
    final ListView drawerChannels;
    final ArrayAdapter<String> channelAdapter;
    final TextView drawerEmpty;
    final LinearLayout drawerOptions;
    final ScrollView optionsScroll;
    final Button doneAction;
    final TextView backHint;
    final ArrayList<String> drawerCategoryIds = new ArrayList<>();
    final ArrayList<JSONObject> drawerMatches = new ArrayList<>();
    /**
     * Screen index of the selected pane; the options drawer acts on it, and it is the candidate
     * for sound.
     */
    int active;
    /**
     * Screen whose player is unmuted, or -1 when the active pane has no player.
     */
    int audio = -1;
    /**
     * Screen shown large beside a side column, or -1 for the equal grid.
     */
    int enlarged = -1;
    /**
     * Screen filling the layer, or -1; while set, only that pane is visible and header, footer and
     * padding are hidden.
     */
    int fullScreen = -1;
    /**
     * Set once by close; most entry points and player callbacks check it and return early
     * afterwards.
     */
    boolean closed;
    /**
     * True when the drawer fills an empty screen, false when it replaces the channel of
     * drawerTarget.
     */
    boolean adding;
    /**
     * Back key state: backHeld marks a DOWN already handled, and backClosesLayer records whether
     * that DOWN already acted, so the matching UP does not close the layer.
     */
    boolean backHeld;
    boolean backClosesLayer;
    boolean rightShowing;
    /**
     * Screen that a channel picked in the drawer is played on.
     */
    int drawerTarget;
    /**
     * Category filter for the channel list; an empty string means every eligible channel.
     */
    String drawerCategory = "";
    /**
     * Set while setSearch changes the field from code, so the text watcher does not treat it as
     * user typing.
     */
    boolean updatingSearch;
    DrawerPage drawerPage = DrawerPage.OPTIONS;

    Multiview(LiveGuide guide, JSONObject initial) {
        super(guide.activity);
        this.guide = guide; activity = guide.activity; this.initial = initial;
        setBackgroundColor(activity.theme.background(0xff091310));
        setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(10));
        setKeepScreenOn(true);
        // The whole grid UI lives in body so backgroundInteractive can block focus for it as one
        // subtree while the drawer is open.
        body = activity.column(); addView(body, new FrameLayout.LayoutParams(-1, -1));
        header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(10)); body.addView(header);
        TextView title = PlayerDesign.title(activity, "Sidekick / Multiview", 18); title.setTextColor(activity.accent); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        hint = PlayerDesign.label(activity, "", 12, PlayerDesign.MUTED); header.addView(hint);

        grid = new PaneGrid(); body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = PlayerDesign.label(activity, "", 12, PlayerDesign.MUTED); footer.setPadding(activity.dp(6), activity.dp(10), activity.dp(6), 0); body.addView(footer);
        // All panes are created up front and start hidden; arrange makes a pane visible only once
        // its index is in screenOrder.
        for (int i = 0; i < MAX_SCREENS; i++) { Pane pane = new Pane(i); panes.add(pane); grid.addView(pane, new FrameLayout.LayoutParams(-1, -1)); }

        // The drawer layer is clickable so touches on the dimmed area outside the drawer stop
        // there and never reach the panes.
        drawerLayer = new FrameLayout(activity); drawerLayer.setBackgroundColor(0x44000000); drawerLayer.setClickable(true); drawerLayer.setVisibility(GONE); addView(drawerLayer, new FrameLayout.LayoutParams(-1, -1));
        rightDrawer = activity.column(); rightDrawer.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(12)); rightDrawer.setBackground(PlayerDesign.surface(activity.theme.panel(0xf2162820), 0xff365348)); rightDrawer.setElevation(activity.dp(12)); rightDrawer.setClickable(true); drawerLayer.addView(rightDrawer, new FrameLayout.LayoutParams(activity.dp(400), -1, Gravity.RIGHT));
        drawerTitle = PlayerDesign.title(activity, "", 21); rightDrawer.addView(drawerTitle);
        drawerSubtitle = PlayerDesign.label(activity, "", 12, PlayerDesign.MUTED); drawerSubtitle.setMaxLines(2); drawerSubtitle.setEllipsize(TextUtils.TruncateAt.END); drawerSubtitle.setPadding(0, activity.dp(4), 0, activity.dp(8)); rightDrawer.addView(drawerSubtitle);
        drawerSearch = new EditText(activity); drawerSearch.setId(View.generateViewId()); drawerSearch.setSingleLine(); drawerSearch.setTextSize(16); drawerSearch.setTextColor(PlayerDesign.WHITE); drawerSearch.setHintTextColor(PlayerDesign.MUTED); drawerSearch.setHint("Search all channels"); drawerSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH); rightDrawer.addView(drawerSearch, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        categoriesAction = drawerButton("‹  All categories", this::showCategories); rightDrawer.addView(categoriesAction);
        drawerHeading = PlayerDesign.label(activity, "", 12, activity.accent); drawerHeading.setPadding(0, activity.dp(10), 0, activity.dp(6)); rightDrawer.addView(drawerHeading);
        drawerLists = new FrameLayout(activity); rightDrawer.addView(drawerLists, new LinearLayout.LayoutParams(-1, 0, 1));
        drawerCategories = browserList(); categoryAdapter = browserAdapter(false); drawerCategories.setAdapter(categoryAdapter); drawerLists.addView(drawerCategories, new FrameLayout.LayoutParams(-1, -1));
        drawerChannels = browserList(); channelAdapter = browserAdapter(true); drawerChannels.setAdapter(channelAdapter); drawerLists.addView(drawerChannels, new FrameLayout.LayoutParams(-1, -1));
        drawerEmpty = PlayerDesign.label(activity, "", 15, PlayerDesign.MUTED); drawerEmpty.setGravity(Gravity.CENTER); drawerLists.addView(drawerEmpty, new FrameLayout.LayoutParams(-1, -1));
        // The options page is a ScrollView inside drawerLists, stacked with both lists and the
        // empty label; renderDrawer shows one of them at a time.
        optionsScroll = new ScrollView(activity); optionsScroll.setFillViewport(false); optionsScroll.setFocusable(false); drawerOptions = activity.column(); optionsScroll.addView(drawerOptions); drawerLists.addView(optionsScroll, new FrameLayout.LayoutParams(-1, -2));
        doneAction = drawerButton("Done · return to Multiview", () -> closeRight(true)); rightDrawer.addView(doneAction);
        backHint = PlayerDesign.label(activity, "Back closes this panel", 11, PlayerDesign.MUTED); backHint.setPadding(0, activity.dp(8), 0, 0); rightDrawer.addView(backHint);

        drawerCategories.setOnItemClickListener((parent, view, position, id) -> {
            // drawerCategoryIds runs parallel to categoryAdapter, so the row position maps
            // straight to a category id.
            if (position >= 0 && position < drawerCategoryIds.size()) showChannels(drawerCategoryIds.get(position));
        });
        drawerChannels.setOnItemClickListener((parent, view, position, id) -> {
            // Rows for channels already on a screen are disabled, and the isEnabled check stops a
            // second copy from being started.
            if (position >= 0 && position < drawerMatches.size() && channelAdapter.isEnabled(position)) play(drawerTarget, drawerMatches.get(position));
        });
        drawerSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing always switches to the channel page, and the list is rebuilt from the new
                // search term on each change.
                if (updatingSearch) return;
                drawerIdle.interacted();
                drawerPage = DrawerPage.CHANNELS;
                refreshDrawerChannels();
                renderDrawer();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Pressing the keyboard's search action hides the keyboard and moves focus to the first
        // selectable channel.
        drawerSearch.setOnEditorActionListener((v, action, event) -> { hideKeyboard(); focusChannels(); return true; });
        refreshState();
    }

    /**
     * Closes the drawer after a period without input. Touch, generic motion and key dispatch reset
     * it, and canCloseDrawerForIdle must allow the close.
     */
    final MenuIdleTimeout drawerIdle = new MenuIdleTimeout(this::canCloseDrawerForIdle, () -> closeRight(true));

    boolean canCloseDrawerForIdle() {
        // Idle closing only applies while the layer is alive, the drawer is open, the activity is
        // in the foreground and this view is shown.
        return !closed && rightShowing && activity.foreground && isShown();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        drawerIdle.windowFocusChanged(hasFocus);
    }

    @Override protected void onDetachedFromWindow() { drawerIdle.stop(); super.onDetachedFromWindow(); }
    @Override public boolean dispatchTouchEvent(MotionEvent event) { drawerIdle.interacted(); return super.dispatchTouchEvent(event); }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { drawerIdle.interacted(); return super.dispatchGenericMotionEvent(event); }

    Button drawerButton(String text, Runnable action) {
        Button button = PlayerDesign.action(activity, text, action); button.setFocusableInTouchMode(true); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); button.setTextSize(14); button.setMinWidth(0); button.setMinimumWidth(0); button.setBackground(PlayerDesign.surface(Appearance.highlightFill(activity, 0x184ff4bd), 0));
        // Focus swaps the fill to the accent colour with dark text, and back to the muted fill
        // with white text when focus leaves.
        button.setOnFocusChangeListener((view, hasFocus) -> { button.setBackground(PlayerDesign.surface(hasFocus ? activity.accent : Appearance.highlightFill(activity, 0x184ff4bd), 0)); button.setTextColor(hasFocus ? PlayerDesign.INK : PlayerDesign.WHITE); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(40)); params.topMargin = activity.dp(4); button.setLayoutParams(params); return button;
    }

    void option(String text, boolean enabled, Runnable action) {
        // Disabled options are also made unfocusable, so D-pad focus skips them, and drawn at 40%
        // opacity.
        Button button = drawerButton(text, action); button.setEnabled(enabled); button.setFocusable(enabled); button.setAlpha(enabled ? 1f : 0.4f); drawerOptions.addView(button);
    }

    ListView browserList() {
        ListView list = new ListView(activity); list.setId(View.generateViewId()); list.setFocusableInTouchMode(true); list.setDivider(new ColorDrawable(0xff304539)); list.setDividerHeight(activity.dp(1)); list.setSelector(PlayerDesign.surface(activity.accent, 0)); return list;
    }

    ArrayAdapter<String> browserAdapter(boolean channels) {
        return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View old, ViewGroup parent) {
                if (channels) {
                    // Channel rows reuse a recycled ChannelRow when possible; drawerMatches is
                    // parallel to the adapter, so position indexes it directly.
                    ChannelRow row = old instanceof ChannelRow ? (ChannelRow) old : new ChannelRow();
                    row.bind(drawerMatches.get(position), isEnabled(position)); return row;
                }
                // Category rows use the platform text row, with a colour state list that switches
                // to dark ink while the row is selected.
                TextView row = (TextView) super.getView(position, old, parent); row.setTextSize(15); row.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{PlayerDesign.INK, PlayerDesign.WHITE})); row.setMinHeight(activity.dp(48)); row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10)); row.setMaxLines(2); row.setEllipsize(TextUtils.TruncateAt.END); return row;
            }
            // Returning false for channels makes ListView ask isEnabled for each row; category
            // rows are always enabled.
            @Override public boolean areAllItemsEnabled() { return !channels; }
            @Override public boolean isEnabled(int position) {
                // A channel row is enabled only when assignedPane finds no screen already showing
                // that channel.
                if (channels) return position >= 0 && position < drawerMatches.size() && assignedPane(drawerMatches.get(position)) < 0;
                return true;
            }
        };
    }

    /**
     * Rebinds only the rows on screen, so new logos, guide data or assignment changes appear
     * without rebuilding the adapter; it does nothing unless the channel page is visible.
     */
    void refreshBrowserMetadata() {
        if (closed || !rightShowing || drawerPage != DrawerPage.CHANNELS) return;
        for (int child = 0; child < drawerChannels.getChildCount(); child++) {
            View view = drawerChannels.getChildAt(child);
            // ListView children cover only the visible window, so the adapter position is the
            // first visible position plus the child index.
            int position = drawerChannels.getFirstVisiblePosition() + child;
            if (view instanceof ChannelRow && position < drawerMatches.size()) ((ChannelRow) view).bind(drawerMatches.get(position), channelAdapter.isEnabled(position));
        }
    }

    void arrange() {
        header.setVisibility(fullScreen < 0 ? VISIBLE : GONE); footer.setVisibility(fullScreen < 0 ? VISIBLE : GONE);
        setPadding(fullScreen < 0 ? activity.dp(14) : 0, fullScreen < 0 ? activity.dp(12) : 0, fullScreen < 0 ? activity.dp(14) : 0, fullScreen < 0 ? activity.dp(10) : 0);
        for (Pane pane : panes) {
            // A pane is shown when it holds a channel and either no screen is full screen or it is
            // the full-screen one.
            pane.setVisibility(screenOrder.contains(pane.index) && (fullScreen < 0 || fullScreen == pane.index) ? VISIBLE : GONE);
            pane.ribbon.setVisibility(fullScreen < 0 ? VISIBLE : GONE);
        }
        // Forces PaneGrid to measure again, so calculate places the new set of panes.
        grid.requestLayout();
    }

    /**
     * Lowest screen index without a channel, or -1. A pane that failed keeps its channel, so it
     * still counts as occupied.
     */
    int firstEmpty() { for (Pane pane : panes) if (pane.channel == null) return pane.index; return -1; }
    /**
     * 1-based position in screenOrder. A screen not yet in the order gets the number it would take
     * when added: with order [0, 2], screen 1 reports 3.
     */
    int screenNumber(int screen) { int index = screenOrder.indexOf(screen); return index < 0 ? screenOrder.size() + 1 : index + 1; }

    /**
     * Calls playAllowed directly, so the first channel skips the access and lock prompts that play
     * applies to later choices.
     */
    void start() { playAllowed(0, initial); panes.get(0).requestFocus(); }

    void select(int screen) {
        // Ignored while the drawer is open, so focus moving inside the drawer cannot change the
        // active screen.
        if (closed || !screenOrder.contains(screen) || rightShowing) return;
        active = screen; refreshState();
    }

    void refreshState() {
        if (closed) return;
        // Sound follows the active screen only when that pane has a player; every other player is
        // muted before the chosen one is set to full volume.
        audio = screenOrder.contains(active) && panes.get(active).player != null ? active : -1;
        for (Pane pane : panes) if (pane.player != null && pane.index != audio) pane.player.setVolume(0f);
        if (audio >= 0) panes.get(audio).player.setVolume(1f);
        for (Pane pane : panes) {
            pane.label.setText(activity.getString(R.string.ui_screen_channel, screenNumber(pane.index), pane.channel == null ? "" : pane.channel.optString("name")));
            pane.badge.setText(pane.index == audio ? "SOUND" : "");
            pane.style();
            pane.setContentDescription("Screen " + screenNumber(pane.index) + ". " + (pane.channel == null ? "" : pane.channel.optString("name")) + (pane.index == audio ? ". Sound on. " : ". ") + "Press OK for options.");
        }
        hint.setText(fullScreen >= 0 ? "Full screen" : screenOrder.size() + " / " + MAX_SCREENS + " screens");
        footer.setText(fullScreen >= 0 ? "OK  Options     ·     Back  Return to Multiview" : "↑ ↓ ← →  Choose screen     ·     OK  Options     ·     Back  Watch one channel" + (audio >= 0 ? "     ·     Sound: screen " + screenNumber(audio) : ""));
    }

    // Blocks focus and accessibility on the grid while the drawer is open.
    void backgroundInteractive(boolean interactive) {
        body.setDescendantFocusability(interactive ? FOCUS_BEFORE_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        body.setImportantForAccessibility(interactive ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Turning interaction back on restores focusable-in-touch-mode; refreshState runs
        // afterwards so pane borders and labels are redrawn.
        for (Pane pane : panes) { pane.setEnabled(interactive); pane.setClickable(interactive); if (interactive) pane.setFocusableInTouchMode(true); else pane.setFocusable(false); }
        refreshState();
    }

    /**
     * The idle timer is restarted even if the drawer is already open. The first open shows the
     * layer, blocks the grid and slides the drawer in from a 300 dp offset over 160 ms.
     */
    void prepareDrawer() { drawerIdle.start(hasWindowFocus()); if (rightShowing) return; rightShowing = true; drawerLayer.setVisibility(VISIBLE); backgroundInteractive(false); rightDrawer.animate().cancel(); rightDrawer.setTranslationX(activity.dp(300)); rightDrawer.animate().translationX(0).setDuration(160).start(); }
    /**
     * A new screen always takes the lowest free index; when all are taken the user gets a notice
     * and the drawer does not open.
     */
    void openAdd(boolean search) { if (closed) return; int empty = firstEmpty(); if (empty < 0) { notice("All four screens are in use. Change or remove a channel first."); return; } adding = true; drawerTarget = empty; openRight(search); }
    /**
     * Changing needs a channel on the active screen; an empty active pane leaves the drawer
     * closed.
     */
    void openChange() { if (!closed && panes.get(active).channel != null) { adding = false; drawerTarget = active; openRight(false); } }

    void openRight(boolean search) {
        if (closed) return;
        // Each open resets the category to all channels and clears the search, so the list starts
        // unfiltered.
        prepareDrawer(); drawerCategory = ""; setSearch(""); drawerPage = DrawerPage.CHANNELS; refreshDrawerChannels(); renderDrawer();
        if (search) drawerSearch.requestFocus(); else focusChannels();
    }

    void openOptions() {
        if (closed) return;
        // The option buttons are rebuilt on every open, so their labels and enabled states match
        // the current screen, layout and free slots.
        prepareDrawer(); drawerTarget = active; adding = false; drawerPage = DrawerPage.OPTIONS; drawerOptions.removeAllViews();
        Pane pane = panes.get(active); int empty = firstEmpty();
        option("Add screen", empty >= 0, () -> openAdd(false));
        option("Search and add", firstEmpty() >= 0, () -> openAdd(true));
        option("Change channel", pane.channel != null, this::openChange);
        // Toggles enlargement of the active screen and always leaves full screen; it needs at
        // least two screens to have any effect.
        option(enlarged == active ? "Equal screen sizes" : "Enlarge screen", screenOrder.size() > 1, () -> { enlarged = enlarged == active ? -1 : active; fullScreen = -1; arrange(); closeRight(true); });
        option(fullScreen >= 0 ? "Return to Multiview" : "Full screen", pane.channel != null, () -> { if (fullScreen >= 0) leaveFullScreen(); else showFullScreen(active); closeRight(true); });
        // Offered only when a channel is kept but its player is gone, which is what fail leaves
        // behind.
        if (pane.player == null && pane.channel != null) option("Retry channel", true, () -> play(active, pane.channel));
        option("Remove screen", screenOrder.size() > 1, () -> { removeChannel(active); closeRight(true); });
        // Focus goes to the first enabled option, since disabled ones are not focusable.
        renderDrawer(); for (int i = 0; i < drawerOptions.getChildCount(); i++) if (drawerOptions.getChildAt(i).isEnabled()) { drawerOptions.getChildAt(i).requestFocus(); break; }
    }

    /**
     * Full screen also makes the screen active, so sound and the options drawer follow the
     * enlarged pane.
     */
    void showFullScreen(int screen) { if (!screenOrder.contains(screen)) return; fullScreen = active = screen; arrange(); refreshState(); }
    void leaveFullScreen() { fullScreen = -1; arrange(); refreshState(); if (!rightShowing) panes.get(active).requestFocus(); }

    void removeChannel(int screen) {
        // The last remaining screen can never be removed.
        if (!screenOrder.contains(screen) || screenOrder.size() < 2) return;
        int order = screenOrder.indexOf(screen); Pane pane = panes.get(screen); pane.release(); pane.channel = null; pane.error = ""; screenOrder.remove(Integer.valueOf(screen));
        if (enlarged == screen) enlarged = -1; if (fullScreen == screen) fullScreen = -1;
        // The active screen moves to the one that took the removed one's position, or to the last
        // one. Removing 2 from [0, 2, 3] leaves [0, 3] and makes 3 active; removing 3 leaves [0,
        // 2] and makes 2 active.
        if (active == screen) active = screenOrder.get(Math.min(order, screenOrder.size() - 1));
        arrange(); refreshState(); if (!rightShowing) panes.get(active).requestFocus();
    }

    void applyAppearance() {
        setBackgroundColor(activity.theme.background(0xff091310)); if (rightDrawer != null) rightDrawer.setBackground(PlayerDesign.surface(activity.theme.panel(0xf2162820), 0xff365348));
        for (Pane pane : panes) { pane.ribbon.setBackgroundColor(activity.theme.background(0xc80b1913)); pane.style(); }
        Appearance.refreshButtons(rightDrawer); invalidate();
    }
    /**
     * The flag wraps only the setText call, so the watcher returns early for this change but still
     * reacts to later typing.
     */
    void setSearch(String text) { updatingSearch = true; drawerSearch.setText(text); updatingSearch = false; }

    void showCategories() {
        hideKeyboard(); setSearch(""); drawerPage = DrawerPage.CATEGORIES; categoryAdapter.clear(); drawerCategoryIds.clear();
        // The first entry is the empty id, which inCategory and categoryName treat as all
        // channels.
        drawerCategoryIds.add(""); categoryAdapter.add("All channels");
        // guide.catIds and guide.catNames are read as parallel lists; a repeated id is added only
        // once, with the name of its first occurrence.
        for (int i = 0; i < guide.catIds.size(); i++) { String id = guide.catIds.get(i); if (!drawerCategoryIds.contains(id)) { drawerCategoryIds.add(id); categoryAdapter.add(guide.catNames.get(i)); } }
        // Reselects the current category, or the first row when it is no longer listed (indexOf
        // gives -1, clamped to 0).
        renderDrawer(); drawerCategories.requestFocusFromTouch(); drawerCategories.setSelection(Math.max(0, drawerCategoryIds.indexOf(drawerCategory)));
    }

    void showChannels(String category) { drawerCategory = category; setSearch(""); drawerPage = DrawerPage.CHANNELS; refreshDrawerChannels(); renderDrawer(); focusChannels(); }

    /**
     * Selects the first enabled channel row; if every row is disabled or the list is empty, focus
     * falls back to the categories button.
     */
    void focusChannels() { for (int i = 0; i < drawerMatches.size(); i++) if (channelAdapter.isEnabled(i)) { drawerChannels.requestFocusFromTouch(); drawerChannels.setSelection(i); return; } categoriesAction.requestFocus(); }

    /**
     * Matches on guide.id, so the same channel is found on any pane regardless of object identity;
     * returns -1 when none holds it.
     */
    int assignedPane(JSONObject item) { for (Pane pane : panes) if (pane.channel != null && guide.id(pane.channel).equals(guide.id(item))) return pane.index; return -1; }

    void refreshDrawerChannels() {
        // Notifications are paused during the rebuild, so the adapter reports one change after the
        // loop rather than one per added row.
        String term = drawerSearch.getText().toString().trim().toLowerCase(Locale.ROOT); drawerMatches.clear(); channelAdapter.setNotifyOnChange(false); channelAdapter.clear();
        for (int i = 0; i < activity.items.length(); i++) {
            // With no search term the category filter applies; with a term the category is ignored
            // and every eligible channel whose name contains the term in any case matches.
            JSONObject item = activity.items.optJSONObject(i); if (!eligible(item) || (term.isEmpty() && !inCategory(item, drawerCategory)) || (!term.isEmpty() && !item.optString("name").toLowerCase(Locale.ROOT).contains(term))) continue;
            // The row text gets the screen number when the channel is already showing, and
            // drawerMatches grows with the adapter to keep positions aligned.
            drawerMatches.add(item); int assigned = assignedPane(item); channelAdapter.add(item.optString("name") + (assigned < 0 ? "" : " · Screen " + screenNumber(assigned)));
        }
        channelAdapter.notifyDataSetChanged();
    }

    void renderDrawer() {
        boolean categories = drawerPage == DrawerPage.CATEGORIES, channels = drawerPage == DrawerPage.CHANNELS, options = drawerPage == DrawerPage.OPTIONS;
        // The subtitle shows the current programme of the target screen's channel on the options
        // page.
        Pane pane = panes.get(drawerTarget); GuideProgram programme = guide.currentProgram(pane.channel);
        drawerTitle.setText(options ? "Screen " + screenNumber(active) + (pane.channel == null ? "" : " · " + pane.channel.optString("name")) : (adding ? "Add screen" : "Change channel"));
        drawerSubtitle.setText(options ? (programme == null ? "Choose an action for this screen" : programme.title) : (adding ? "Choose a channel for screen " : "Replace the channel on screen ") + screenNumber(drawerTarget));
        drawerSearch.setVisibility(options ? GONE : VISIBLE); categoriesAction.setVisibility(channels ? VISIBLE : GONE); drawerHeading.setVisibility(options ? GONE : VISIBLE);
        // The heading shows the category name, or the search label while a term is typed, followed
        // by the number of matches.
        drawerHeading.setText(categories ? "LIVE TV CATEGORIES" : (drawerSearch.getText().toString().trim().isEmpty() ? categoryName(drawerCategory) : "SEARCH ALL CHANNELS") + " · " + drawerMatches.size());
        drawerCategories.setVisibility(categories ? VISIBLE : GONE); drawerChannels.setVisibility(channels ? VISIBLE : GONE); optionsScroll.setVisibility(options ? VISIBLE : GONE); doneAction.setVisibility(options ? GONE : VISIBLE); backHint.setText(channels ? "Back to categories" : "Back closes this panel"); drawerEmpty.setVisibility(channels && drawerMatches.isEmpty() ? VISIBLE : GONE); drawerEmpty.setText(drawerSearch.length() > 0 ? "No channels found.\nTry another name or choose All categories." : "No channels in this category.\nChoose All categories to keep browsing.");
        // The options page uses a narrower 290 dp drawer that wraps its content and is centred
        // vertically; the list pages use 400 dp at full height, with the lists taking the
        // remaining space.
        FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(activity.dp(options ? 290 : 400), options ? -2 : -1, (options ? Gravity.CENTER_VERTICAL : Gravity.TOP) | Gravity.RIGHT); rightDrawer.setLayoutParams(panel); drawerLists.setLayoutParams(new LinearLayout.LayoutParams(-1, options ? -2 : 0, options ? 0 : 1)); optionsScroll.setLayoutParams(new FrameLayout.LayoutParams(-1, options ? -2 : -1));
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    void closeRight(boolean restoreFocus) {
        // The idle timer stops even when the drawer is already closed. Otherwise the drawer is
        // hidden at once: the slide animation is cancelled and the translation reset for the next
        // open.
        drawerIdle.stop(); if (!rightShowing) return; hideKeyboard(); rightShowing = false; rightDrawer.animate().cancel(); drawerLayer.setVisibility(GONE); rightDrawer.setTranslationX(0); backgroundInteractive(true);
        // Focus returns to the active pane only when asked and when that screen is still in the
        // order.
        if (restoreFocus && screenOrder.contains(active)) panes.get(active).requestFocus();
    }

    boolean inCategory(JSONObject item, String category) {
        // Two reserved ids select favourites and recently watched channels; any other id is
        // compared with the item's category_id.
        if (category.isEmpty()) return true; if (category.equals("@favorites")) return activity.favorites.contains(activity.key(item)); if (category.equals("@recent")) return activity.recentChannels().contains(guide.id(item)); return category.equals(item.optString("category_id"));
    }

    /**
     * Unknown ids, including the empty all-channels id, are labelled "All channels".
     */
    String categoryName(String category) { for (int i = 0; i < guide.catIds.size(); i++) if (guide.catIds.get(i).equals(category)) return guide.catNames.get(i); return "All channels"; }

    // The fourth screen prefers software decoders; the others keep the default order.
    DefaultRenderersFactory renderers(int index) {
        // Decoder fallback is on for every screen, so a decoder that fails to initialise can give
        // way to the next one in the list.
        DefaultRenderersFactory factory = new DefaultRenderersFactory(activity).setEnableDecoderFallback(true);
        if (index == MAX_SCREENS - 1) factory.setMediaCodecSelector(SOFTWARE_FIRST);
        return factory;
    }

    // Counts open streams on other screens, plus one for a running recording.
    int streamCountExcept(int ignoredScreen) {
        // The ignored screen is left out because its player is released before the new one opens.
        // With a limit of 2 and screens 0 and 1 playing, filling screen 2 counts 2 and is refused,
        // while replacing screen 1 counts 1 and proceeds.
        int count = RecordingService.running() ? 1 : 0;
        for (Pane pane : panes) if (pane.index != ignoredScreen && pane.player != null) count++;
        return count;
    }

    boolean eligible(JSONObject item) {
        // A channel needs a non-null item, live TV enabled for the account, permission to play it
        // and not being hidden in channel controls.
        return item != null && XtreamOptions.enabled(activity, "TV") && activity.allowed("live", item) && !activity.channelControls.hidden(item);
    }

    void play(int screen, JSONObject item) {
        // Checks screen range and eligibility before the access and parental prompts.
        if (closed || screen < 0 || screen >= MAX_SCREENS || !eligible(item)) return;
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // When app access is not granted, play runs again after ensure completes, unless the
            // layer has closed meanwhile.
            activity.appAccess.ensure(() -> { if (!closed) play(screen, item); });
            return;
        }
        // Locked channels go through the gate, and eligibility is checked again when the gate
        // calls back.
        if (activity.channelControls.locked(item)) { activity.channelControls.gate(() -> { if (!closed && eligible(item)) playAllowed(screen, item); }); return; }
        playAllowed(screen, item);
    }

    void playAllowed(int screen, JSONObject item) {
        if (closed || screen < 0 || screen >= MAX_SCREENS || !eligible(item)) return;
        // Only panes with a live player block a duplicate, so a channel whose pane failed can be
        // started on another screen.
        for (Pane pane : panes) if (pane.index != screen && pane.player != null && pane.channel != null && guide.id(pane.channel).equals(guide.id(item))) { notice("That channel is already on another screen."); return; }
        // A limit of zero or less means no connection limit is enforced.
        if (activity.providerConnectionLimit > 0 && streamCountExcept(screen) >= activity.providerConnectionLimit) {
            notice("Your provider connection allowance is in use. Remove a screen or stop a recording before adding another channel.");
            return;
        }
        // release increments the request counter, so listeners from the previous player ignore any
        // late events. The screen joins screenOrder only the first time it is filled.
        Pane pane = panes.get(screen); pane.release(); pane.channel = item; if (!screenOrder.contains(screen)) screenOrder.add(screen);
        pane.transport = XtreamOptions.preferTransportStream(activity); pane.error = "";
        pane.empty.setText(R.string.ui_connecting);
        pane.empty.setVisibility(VISIBLE);
        // Captured after release, so this player's listener matches the pane until the next
        // release.
        int request = pane.request;
        try {
            // The load control buffers 6 s minimum and 18 s maximum, and starts playing after 1.2
            // s of media, or 2.5 s after a rebuffer.
            pane.player = new ExoPlayer.Builder(activity)
                .setRenderersFactory(renderers(screen))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(6000, 18000, 1200, 2500).build())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(activity).setDataSourceFactory(new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true).setUserAgent(activity.userAgent())))
                .build();
            // New players start muted; refreshState later unmutes the active screen if it owns
            // sound.
            pane.video.setPlayer(pane.player); pane.player.setVolume(0f);
            pane.player.setTrackSelectionParameters(PlaybackLanguages.applyLive(activity.prefs, pane.player.getTrackSelectionParameters()).buildUpon()
                .setMaxVideoSize(1280, 720).setMaxVideoBitrate(5_000_000).build());
            listenToPlayback(pane, pane.player, request);
            open(pane);
        } catch (RuntimeException exception) {
            // Creation failures leave the channel and its screenOrder entry in place, so the pane
            // shows the message and offers Retry.
            fail(pane, "This device could not open another video. Remove a screen or choose Full screen.");
        }
        // Focus and full screen change only on success; a failed attempt keeps the current active
        // screen.
        if (pane.player != null) { active = screen; fullScreen = -1; }
        arrange(); refreshState();
        // The drawer closes only when it was choosing for this screen and the player started;
        // otherwise it stays open, and a closed drawer just sends focus to the active pane.
        if (rightShowing && drawerTarget == screen && pane.player != null) closeRight(true);
        else if (!rightShowing) panes.get(active).requestFocus();
    }

    void listenToPlayback(Pane p, ExoPlayer player, int request) {
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // The checks drop callbacks that arrive after close, after the pane moved to a
                // newer request, or from a player no longer attached to this pane.
                if (closed || request != p.request || p.player != player) return;
                if (state == Player.STATE_READY) {
                    p.empty.setVisibility(GONE);
                    // The channel is recorded as recently watched only when it first reaches
                    // READY, not when the request is made.
                    activity.recordChannel(guide.id(p.channel));
                    refreshState();
                } else if (state == Player.STATE_BUFFERING) {
                    // Buffering after at least one recovery attempt shows the reconnecting text
                    // instead of connecting.
                    p.empty.setText(p.recovery.attempts > 0 ? R.string.ui_reconnecting : R.string.ui_connecting);
                    p.empty.setVisibility(VISIBLE);
                } else if (state == Player.STATE_ENDED && activity.demo) fail(p, "The channel ended. Press OK to retry or change channel.");
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (closed || request != p.request || p.player != player) return;
                playbackError(p, player, request, error);
            }

            @Override public void onEvents(Player eventPlayer, Player.Events events) {
                if (closed || request != p.request || p.player != player) return;
                // Called after each batch of player events, so stalls can be detected without a
                // separate timer.
                watchPlayback(p, player, request);
            }
        });
    }

    boolean recoveryActive(Pane pane, ExoPlayer player, int request) {
        // Recovery continues only while the layer, guide and activity are live, access is still
        // granted, this layer is still the guide's multiview, and the pane still owns this request
        // and player.
        return !closed && !guide.disposed && activity.foreground && (activity.appAccess == null || activity.appAccess.allowed())
            && guide.multiview == this && pane.request == request && pane.player == player && pane.channel != null;
    }

    void watchPlayback(Pane pane, ExoPlayer player, int request) {
        // Recovery is cancelled when retries no longer apply, when playback is paused or in demo
        // mode.
        if (!recoveryActive(pane, player, request) || !player.getPlayWhenReady() || activity.demo) { pane.recovery.cancel(); return; }
        // A player error goes to playbackError, unless a reconnection is already pending.
        if (player.getPlayerError() != null) { if (pane.recovery.pending == null) playbackError(pane, player, request, player.getPlayerError()); return; }
        // The retry helper checks the player with the given condition and can schedule
        // reconnectPlayback.
        pane.recovery.observe(player, () -> recoveryActive(pane, player, request), () -> reconnectPlayback(pane, player, request));
        if (pane.recovery.pending != null) { pane.empty.setText(R.string.ui_connection_interrupted_reconnecting); pane.empty.setVisibility(VISIBLE); }
    }

    void playbackError(Pane pane, ExoPlayer player, int request, PlaybackException error) {
        if (!recoveryActive(pane, player, request) || !player.getPlayWhenReady()) { pane.recovery.cancel(); return; }
        // For URLs built from the account, one error of a kind LiveGuide accepts switches between
        // the .ts and .m3u8 forms once; alternateFormatTried resets only when the pane is
        // released.
        if (!activity.demo && !activity.isM3u() && pane.channel.optString("direct_url").isEmpty()
                && !pane.alternateFormatTried && LiveGuide.canTryTransportStream(error)) {
            pane.recovery.cancel(); pane.alternateFormatTried = true; pane.transport = !pane.transport; open(pane); return;
        }
        // When no format switch applies, a scheduled reconnection keeps the pane waiting; if none
        // is scheduled, or in demo mode, the pane fails with a short description of the error.
        if (!activity.demo && pane.recovery.schedule(error, () -> reconnectPlayback(pane, player, request))) {
            pane.empty.setText(R.string.ui_connection_interrupted_reconnecting); pane.empty.setVisibility(VISIBLE); return;
        }
        fail(pane, PlaybackHelp.describe(error).title + "\nPress OK for options.");
    }

    void reconnectPlayback(Pane pane, ExoPlayer player, int request) {
        if (!recoveryActive(pane, player, request) || !player.getPlayWhenReady()) return;
        // The same player is stopped and reopened with the current URL, so request and listener
        // stay valid.
        pane.empty.setText(R.string.ui_reconnecting); pane.empty.setVisibility(VISIBLE); player.stop(); open(pane);
    }

    void open(Pane pane) {
        if (closed || pane.player == null || !XtreamOptions.enabled(activity, "TV")) return;
        // A channel's direct_url wins; otherwise the URL is built from the account host, encoded
        // credentials and stream id, with the extension chosen by pane.transport.
        String url = pane.channel.optString("direct_url");
        if (url.isEmpty()) {
            if (activity.demo) url = "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";
            else url = activity.host + "/live/" + activity.enc(activity.username) + "/" + activity.enc(activity.password) + "/" + activity.enc(guide.id(pane.channel)) + (pane.transport ? ".ts" : ".m3u8");
        }
        // Media is replaced, prepared and started in one step; volume is set elsewhere by
        // refreshState.
        pane.player.setMediaItem(MediaItem.fromUri(url)); pane.player.prepare(); pane.player.play();
    }

    /**
     * The player is released but the channel kept, so firstEmpty treats the pane as occupied and
     * options offer Retry.
     */
    void fail(Pane pane, String message) { pane.release(); pane.error = message; pane.empty.setText(message); pane.empty.setVisibility(VISIBLE); refreshState(); }
    /**
     * While the drawer is open the message also replaces its subtitle, so it is visible next to
     * the choices.
     */
    void notice(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); if (rightShowing) drawerSubtitle.setText(text); }
    /**
     * Walks up the parent chain, so any nested descendant of the drawer counts as inside it.
     */
    boolean isInDrawer(View view) { for (View current = view; current != null; current = current.getParent() instanceof View ? (View)current.getParent() : null) if (current == rightDrawer) return true; return false; }
    /**
     * Any key other than left, right or up maps to FOCUS_DOWN; callers pass only directional keys.
     */
    View directionalNeighbor(View from, int key) { if (from == null) return null; int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : key == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN; return from.focusSearch(direction); }
    /**
     * Back first leaves the channel page for categories, then closes the drawer, then leaves full
     * screen, and only then closes the layer.
     */
    void back() { drawerIdle.interacted(); if (rightShowing) { if (drawerPage == DrawerPage.CHANNELS) showCategories(); else closeRight(true); } else if (fullScreen >= 0) leaveFullScreen(); else close(true); }

    int neighbor(int from, int key) {
        // In full screen only one pane is visible, so arrow keys stay on it.
        if (fullScreen >= 0) return active;
        // Bounds are recalculated from the grid's current size, so the search uses the layout now
        // on screen.
        grid.calculate(grid.getWidth(), grid.getHeight());
        Rect origin = grid.bounds[from]; int best = from; long score = Long.MAX_VALUE;
        for (int screen : screenOrder) {
            if (screen == from) continue;
            Rect target = grid.bounds[screen]; int dx = target.centerX() - origin.centerX(), dy = target.centerY() - origin.centerY();
            boolean horizontal = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && dx >= 0 || key == KeyEvent.KEYCODE_DPAD_RIGHT && dx <= 0 || key == KeyEvent.KEYCODE_DPAD_UP && dy >= 0 || key == KeyEvent.KEYCODE_DPAD_DOWN && dy <= 0) continue;
            // Distance off the key's axis weighs four times the distance along it. Pressing right
            // with one pane 100 px right and level (score 100) and another 50 px right and 60 px
            // lower (score 290) picks the first.
            long value = (horizontal ? Math.abs(dy) : Math.abs(dx)) * 4L + (horizontal ? Math.abs(dx) : Math.abs(dy));
            if (value < score) { score = value; best = screen; }
        }
        // Returns the starting screen when no pane lies in the pressed direction, so focus stays
        // put.
        return best;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        drawerIdle.interacted();
        // The idle timer is reset before the closed check, and every key is consumed once the
        // layer has closed.
        int key = event.getKeyCode(); boolean down = event.getAction() == KeyEvent.ACTION_DOWN; if (closed) return true;
        boolean directional = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        if (key == KeyEvent.KEYCODE_BACK) {
            // A duplicate first DOWN must not re-evaluate focus and accidentally close the layer.
            if (down && !backHeld) { backHeld = true; backClosesLayer = rightShowing || fullScreen >= 0; if (backClosesLayer) back(); }
            else if (event.getAction() == KeyEvent.ACTION_UP && backHeld) { backHeld = false; if (!backClosesLayer) close(true); }
            return true;
        }
        // Menu toggles the options drawer on the first press; repeats from a held key are ignored.
        if (key == KeyEvent.KEYCODE_MENU) { if (down && event.getRepeatCount() == 0) { if (rightShowing) closeRight(true); else openOptions(); } return true; }
        if (rightShowing) {
            // Normal focus handling goes first; when it does not take the key, focus moves only to
            // a neighbour inside the drawer, so it cannot move to the grid.
            if (directional) { if (!down) return true; if (super.dispatchKeyEvent(event)) return true; View next = directionalNeighbor(findFocus(), key); if (next != null && isInDrawer(next)) next.requestFocus(); return true; }
            return super.dispatchKeyEvent(event);
        }
        // On the grid, arrows move focus to the geometric neighbour, and the pane's focus listener
        // makes it active.
        if (directional) { if (down) panes.get(neighbor(active, key)).requestFocus(); return true; }
        // OK acts on key release, so the press that focused a pane does not also open its options.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) { if (event.getAction() == KeyEvent.ACTION_UP) openOptions(); return true; }
        return super.dispatchKeyEvent(event);
    }

    void close(boolean launchChannel) {
        if (closed) return;
        // The channel handed back is the active screen's, then the one with sound, then the first
        // in screen order.
        JSONObject item = panes.get(active).channel; if (item == null && audio >= 0) item = panes.get(audio).channel; if (item == null && !screenOrder.isEmpty()) item = panes.get(screenOrder.get(0)).channel;
        drawerIdle.stop();
        // closed is set before the players are released, so callbacks that run during teardown
        // return early.
        closed = true; guide.multiview = null; rightShowing = false; rightDrawer.animate().cancel(); drawerLayer.setVisibility(GONE);
        for (Pane pane : panes) pane.release();
        if (getParent() instanceof ViewGroup) ((ViewGroup)getParent()).removeView(this);
        // The guide gets focus back and opens the chosen channel only when asked, a channel was
        // found and the guide is not disposed.
        guide.requestFocus(); if (launchChannel && item != null && !guide.disposed) guide.openChannel(guide.id(item), true);
    }

    /** Lays the panes out as centred 16:9 boxes with a fixed gap between cells. */
    final class PaneGrid extends FrameLayout {
        /**
         * Indexed by screen index; screens not placed keep an empty rectangle.
         */
        final Rect[] bounds = new Rect[MAX_SCREENS];
        PaneGrid() { super(activity); for (int i = 0; i < MAX_SCREENS; i++) bounds[i] = new Rect(); }

        void fit(int screen, int left, int top, int cellWidth, int cellHeight) {
            // The box is as wide as the cell allows, but no wider than 16:9 of the cell height. A
            // 800x600 cell gives 800x450, placed 75 px down.
            int width = Math.max(0, Math.min(cellWidth, (int)(cellHeight * 16f / 9f)));
            int height = width * 9 / 16, x = left + (cellWidth - width) / 2, y = top + (cellHeight - height) / 2;
            bounds[screen].set(x, y, x + width, y + height);
        }

        void calculate(int width, int height) {
            for (Rect rect : bounds) rect.setEmpty();
            // The gap scales with density; with no screens all bounds stay empty.
            int count = screenOrder.size(), gap = activity.dp(8); if (count == 0) return;
            if (fullScreen >= 0) { fit(fullScreen, 0, 0, width, height); return; }
            if (count == 1) { fit(screenOrder.get(0), 0, 0, width, height); return; }
            if (enlarged >= 0 && screenOrder.contains(enlarged)) {
                // The enlarged screen takes two thirds of the width after the gap, and the others
                // stack in a side column of equal heights. With width 1208 and gap 8, the main
                // area is 800 and the side column 400.
                int mainWidth = (width - gap) * 2 / 3, sideWidth = width - mainWidth - gap, sideHeight = (height - gap * (count - 2)) / (count - 1), row = 0;
                fit(enlarged, 0, 0, mainWidth, height);
                for (int screen : screenOrder) if (screen != enlarged) fit(screen, mainWidth + gap, row++ * (sideHeight + gap), sideWidth, sideHeight);
                return;
            }
            // Two columns always; two or fewer screens use one full-height row, three or four use
            // two rows.
            int cellWidth = (width - gap) / 2, cellHeight = count <= 2 ? height : (height - gap) / 2;
            for (int i = 0; i < count; i++) {
                // A third screen is centred on the second row. With width 1000 and gap 8, cells
                // are 496 wide and it starts at 252.
                int left = count == 3 && i == 2 ? (width - cellWidth) / 2 : (i % 2) * (cellWidth + gap);
                int top = count <= 2 ? 0 : (i / 2) * (cellHeight + gap);
                fit(screenOrder.get(i), left, top, cellWidth, cellHeight);
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height); calculate(width, height);
            // Each visible pane is measured exactly to its rectangle, so its children fill the
            // 16:9 box.
            for (Pane pane : panes) { Rect bound = bounds[pane.index]; if (pane.getVisibility() != GONE) pane.measure(MeasureSpec.makeMeasureSpec(bound.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bound.height(), MeasureSpec.EXACTLY)); }
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Layout recalculates bounds, so the positions match the final size even if it differs
            // from the measured one.
            calculate(right - left, bottom - top);
            for (Pane pane : panes) if (pane.getVisibility() != GONE) { Rect bound = bounds[pane.index]; pane.layout(bound.left, bound.top, bound.right, bound.bottom); }
        }
    }

    /**
     * One screen slot: video surface, status text and a bottom ribbon with name and sound badge,
     * plus the player state for that screen.
     */
    final class Pane extends FrameLayout {
        final int index; final PlayerView video; final TextView empty, label, badge; final LinearLayout ribbon;
        final LivePlaybackRetry recovery = new LivePlaybackRetry(guide.handler);
        /**
         * request increases on each release and marks which player's callbacks are current.
         * transport chooses .ts over .m3u8, and error holds the last failure message.
         */
        JSONObject channel; ExoPlayer player; int request; boolean transport, alternateFormatTried; String error = "";

        Pane(int index) {
            super(activity); this.index = index; setId(generateViewId()); setFocusableInTouchMode(true); setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
            video = (PlayerView)activity.getLayoutInflater().inflate(R.layout.multiview_video, this, false); video.setFocusable(false); video.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); video.setKeepScreenOn(true); addView(video, new LayoutParams(-1, -1));
            empty = PlayerDesign.label(activity, "Connecting…", 17, PlayerDesign.MUTED); empty.setGravity(Gravity.CENTER); empty.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(32)); addView(empty, new LayoutParams(-1, -1));
            ribbon = new LinearLayout(activity); ribbon.setGravity(Gravity.CENTER_VERTICAL); ribbon.setPadding(activity.dp(10), 0, activity.dp(10), 0); ribbon.setBackgroundColor(activity.theme.background(0xc80b1913));
            label = PlayerDesign.label(activity, "", 12, PlayerDesign.WHITE); label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END); ribbon.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            badge = PlayerDesign.label(activity, "", 10, activity.accent); badge.setPadding(activity.dp(8), 0, 0, 0); ribbon.addView(badge, new LinearLayout.LayoutParams(-2, -2)); addView(ribbon, new LayoutParams(-1, activity.dp(28), Gravity.BOTTOM));
            // Gaining focus makes this screen active; losing focus only restyles, because the
            // newly focused pane calls select.
            setOnFocusChangeListener((view, focused) -> { if (focused) select(index); else style(); });
            // A click acts like OK: it selects the pane and opens its options, unless the drawer
            // is open.
            setOnClickListener(view -> { if (!rightShowing) { select(index); openOptions(); } }); setClipToOutline(true); setVisibility(GONE); style();
        }

        /**
         * The active screen gets an accent border; the others get a muted one.
         */
        void style() { setBackground(PlayerDesign.surface(0xff080e11, index == active ? activity.accent : 0xff243a30)); }
        /**
         * The counter increments first, so listeners of the old player are already out of date
         * when it is released; the player is detached from the view before release.
         */
        void release() { request++; recovery.reset(); alternateFormatTried = false; if (player != null) { video.setPlayer(null); player.release(); player = null; } }
    }

    /**
     * Channel list row with logo or fallback text, name, current programme and a status showing a
     * free slot or the screen number.
     */
    final class ChannelRow extends LinearLayout {
        final ImageView logo; final TextView fallback, name, program, status;
        ChannelRow() {
            super(activity); setGravity(Gravity.CENTER_VERTICAL); setPadding(activity.dp(8), activity.dp(7), activity.dp(8), activity.dp(7)); setMinimumHeight(activity.dp(64));
            FrameLayout logoFrame = new FrameLayout(activity); addView(logoFrame, new LayoutParams(activity.dp(48), activity.dp(38)));
            logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logoFrame.addView(logo, new LayoutParams(-1, -1));
            fallback = PlayerDesign.label(activity, "", 13, activity.accent); fallback.setGravity(Gravity.CENTER); logoFrame.addView(fallback, new LayoutParams(-1, -1));
            LinearLayout text = activity.column(); text.setPadding(activity.dp(10), 0, activity.dp(6), 0); addView(text, new LayoutParams(0, -2, 1));
            name = PlayerDesign.label(activity, "", 14, PlayerDesign.WHITE); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
            program = PlayerDesign.label(activity, "", 12, PlayerDesign.MUTED); program.setSingleLine(); program.setEllipsize(TextUtils.TruncateAt.END); text.addView(program);
            status = PlayerDesign.label(activity, "", 11, PlayerDesign.MUTED); addView(status); setFocusable(false); setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

        @Override public void setSelected(boolean value) {
            // name is null only before the constructor has built the child views, and selection
            // colours are skipped then.
            super.setSelected(value); if (name == null) return;
            name.setTextColor(value ? PlayerDesign.INK : PlayerDesign.WHITE); program.setTextColor(value ? 0xff173a2c : PlayerDesign.MUTED); status.setTextColor(value ? PlayerDesign.INK : PlayerDesign.MUTED); fallback.setTextColor(value ? PlayerDesign.INK : activity.accent);
        }

        void bind(JSONObject item, boolean enabled) {
            // The cached logo is shown when present; otherwise a text fallback fills the logo
            // frame.
            Bitmap bitmap = guide.logos.get(guide.id(item)); logo.setImageBitmap(bitmap); logo.setVisibility(bitmap == null ? GONE : VISIBLE); fallback.setVisibility(bitmap == null ? VISIBLE : GONE); fallback.setText(R.string.ui_tv); name.setText(item.optString("name"));
            // Disabled rows, meaning channels already on a screen, are dimmed to 48%.
            GuideProgram now = guide.currentProgram(item); program.setText(now == null ? "Program information unavailable" : now.title); int assigned = assignedPane(item); status.setText(assigned < 0 ? "＋" : "Screen " + screenNumber(assigned)); setAlpha(enabled ? 1f : 0.48f);
            setContentDescription(item.optString("name") + ". " + program.getText() + (assigned < 0 ? "" : ". Already on screen " + screenNumber(assigned)));
            // Logos and guide data are requested only while the drawer is open;
            // refreshBrowserMetadata rebinds the visible rows later.
            if (rightShowing) { guide.requestLogo(item); guide.requestEpg(item); }
        }
    }
}
