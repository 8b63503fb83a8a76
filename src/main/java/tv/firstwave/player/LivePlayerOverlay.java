/*
 * Draws the on-screen controls over live TV playback and routes remote keys through them. The view
 * has three states. The compact state is a bar showing the channel, the current program, a
 * progress bar, an up-next card and action buttons. The expanded state replaces the actions with a
 * deck of up to eight recent-channel cards and a row of tools. The guide state hides the bar and
 * fills the overlay with a LiveChannelGuide. The visibility, focus and teardown paths all check
 * the owning LiveGuide's full, overlay and disposed flags. A 15-second idle timer closes the
 * controls, and key, touch and generic motion events count as activity.
 */
package tv.firstwave.player;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Format;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Owned by one LiveGuide, which reads its fields and calls update, show, back and dispatch; picker
 * is non-null exactly while the full guide is on screen.
 */
final class LivePlayerOverlay extends FrameLayout {
    final LiveGuide liveGuide;
    final MainActivity activity;
    final LinearLayout bottom, metadata, actions, deck;
    final ProgressBar progress;
    final TextView mode, category, channel, title, meta, nextHeading, next, remaining, clock;
    final LinearLayout status;
    final LinearLayout nextCard;
    final View nextRule;
    Button guideButton, favorite;
    boolean expanded;
    LiveChannelGuide picker;
    View compactFocus;
    final List<ChannelCard> recentCards = new ArrayList<>();
    int recentFocusIndex, panelNavigationHeld;
    boolean guideBackHeld, revealSelectHeld;
    /**
     * Fires closeControls after 15 seconds without interaction, but only when
     * canCloseControlsForIdle allows it at that moment.
     */
    final MenuIdleTimeout controlsIdle = new MenuIdleTimeout(15_000L,
            this::canCloseControlsForIdle, this::closeControls);
    LinearLayout deckTools; Button channelOptionsButton;
    boolean restoreChannelOptionsWhenWindowReturns;

    /**
     * Idle closing is blocked while the app is in the background, the guide is disposed or not
     * full-screen, the overlay is off, the channel guide or channel menu is open, or the view is
     * not shown.
     */
    boolean canCloseControlsForIdle() {
        return this.activity.foreground && !this.liveGuide.disposed && this.liveGuide.full && this.liveGuide.overlay
                && this.picker == null && this.liveGuide.channelMenu == null && this.isShown();
    }

    /**
     * Does nothing while the channel guide is open. Otherwise it drops back to the compact hidden
     * state before LiveGuide hides its overlay.
     */
    void closeControls() {
        if (this.picker != null) return;
        this.reset();
        this.liveGuide.hideOverlay();
    }

    /**
     * Stops the idle timer when the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() { this.controlsIdle.stop(); super.onDetachedFromWindow(); }

    /**
     * Reports interaction to the idle timer before normal touch handling.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        this.controlsIdle.interacted();
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        this.controlsIdle.interacted();
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Builds the whole view tree once. The top row holds the LIVE badge and the category, the
     * clock sits top-right, and a scrim column along the bottom holds the channel line, title,
     * metadata, up-next card, status row, progress and actions. The view starts GONE and
     * unfocusable, so only its buttons take focus.
     */
    LivePlayerOverlay(LiveGuide g) {
        super(g.activity);
        liveGuide = g; activity = g.activity;
        setVisibility(GONE); setFocusable(false);
        LinearLayout left = new LinearLayout(activity);
        left.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        lp.setMargins(activity.dp(32), activity.dp(26), 0, 0);
        addView(left, lp);
        mode = PlayerDesign.label(activity, "LIVE", 10, PlayerDesign.INK); mode.setLetterSpacing(0.09f); mode.setGravity(Gravity.CENTER);
        GradientDrawable md = PlayerDesign.surface(activity.accent, 0); md.setCornerRadius(activity.dp(4)); mode.setBackground(md);
        left.addView(mode, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(30)));
        category = PlayerDesign.label(activity, "Live TV", 13, PlayerDesign.WHITE); category.setPadding(activity.dp(11), 0, 0, 0); left.addView(category);
        clock = PlayerDesign.label(activity, "", 13, PlayerDesign.WHITE);
        LayoutParams cp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); cp.setMargins(0, activity.dp(32), activity.dp(32), 0);
        addView(clock, cp);
        bottom = activity.column(); bottom.setPadding(activity.dp(32), activity.dp(55), activity.dp(32), activity.dp(27));
        bottom.setBackground(PlayerDesign.scrim()); addView(bottom, new LayoutParams(-1, -2, Gravity.BOTTOM));
        channel = PlayerDesign.label(activity, "", 12, activity.accent); channel.setLetterSpacing(0.14f); bottom.addView(channel);
        LinearLayout main = new LinearLayout(activity); main.setGravity(Gravity.BOTTOM); bottom.addView(main);
        LinearLayout info = activity.column(); main.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        title = PlayerDesign.title(activity, "", 38); title.setPadding(0, activity.dp(8), 0, activity.dp(10)); info.addView(title);
        metadata = new LinearLayout(activity); metadata.setGravity(Gravity.CENTER_VERTICAL); info.addView(metadata);
        meta = PlayerDesign.label(activity, "", 13, PlayerDesign.MUTED); metadata.addView(meta);
        nextCard = activity.column(); nextCard.setBackground(PlayerDesign.surface(0xed152127, 0));
        nextCard.setPadding(activity.dp(15), activity.dp(12), activity.dp(12), activity.dp(12));
        FrameLayout nextContainer = new FrameLayout(activity);
        // The up-next card sits in its own FrameLayout so the 2dp accent rule can overlay its left
        // edge; update toggles this container, not the card.
        LinearLayout.LayoutParams nextLayout = new LinearLayout.LayoutParams(activity.dp(205), activity.dp(86)); nextLayout.leftMargin = activity.dp(26); main.addView(nextContainer, nextLayout);
        nextContainer.addView(nextCard, new FrameLayout.LayoutParams(-1, -1));
        nextRule = new View(activity); nextRule.setBackgroundColor(activity.accent);
        nextContainer.addView(nextRule, new FrameLayout.LayoutParams(activity.dp(2), -1));
        nextHeading = PlayerDesign.label(activity, "", 10, PlayerDesign.MUTED); nextHeading.setLetterSpacing(0.08f); nextCard.addView(nextHeading);
        next = PlayerDesign.label(activity, "", 16, PlayerDesign.WHITE); next.setMaxLines(2); next.setEllipsize(TextUtils.TruncateAt.END); next.setPadding(0, activity.dp(7), 0, 0); nextCard.addView(next);
        status = new LinearLayout(activity); status.setPadding(0, activity.dp(22), 0, 0); bottom.addView(status);
        TextView on = PlayerDesign.label(activity, "●  ON AIR", 11, activity.accent); on.setLetterSpacing(0.08f);
        status.addView(on, new LinearLayout.LayoutParams(0, -2, 1));
        remaining = PlayerDesign.label(activity, "", 11, PlayerDesign.MUTED); status.addView(remaining);
        // A maximum of 1000 lets update set progress as per-mille of the elapsed program.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(activity.accent)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff394b52));
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-1, activity.dp(3)); pb.setMargins(0, activity.dp(10), 0, activity.dp(19)); bottom.addView(progress, pb);
        actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(actions);
        guideButton = icon(actions, "TV guide", R.drawable.player_guide, false, this::channelPicker);
        icon(actions, "Recent", R.drawable.player_recent, false, () -> expand(true));
        favorite = icon(actions, "Favorite", R.drawable.player_favorite, false, this::favorite);
        icon(actions, "Audio & captions", R.drawable.player_captions, false, g.liveUi::settings);
        // A zero-width spacer with weight 1 pushes the More button to the right end of the row.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        icon(actions, "More", R.drawable.player_more, true, () -> expand(true));
        // The deck stays empty and hidden until expand(true) fills it.
        deck = activity.column(); bottom.addView(deck); deck.setVisibility(GONE);
    }

    Button icon(LinearLayout parent, String label, int resource, boolean vod, Runnable action) {
        Button button = PlayerDesign.iconAction(activity, label, resource, vod, action);
        PlayerDesign.liveStyle(activity, button); PlayerDesign.compactAction(parent, button, activity); return button;
    }

    Button button(LinearLayout parent, String text, Runnable action) {
        Button button = PlayerDesign.action(activity, text, action);
        PlayerDesign.liveStyle(activity, button); PlayerDesign.addAction(parent, button, activity); return button;
    }

    /**
     * Finds the category whose category_id matches the item's by a linear scan of
     * activity.categories; a null item, no match, or a matching category without a name all give
     * "Live TV".
     */
    String categoryName(JSONObject item) {
        if (item == null) return "Live TV";
        for (int i = 0; i < this.activity.categories.length(); i++) {
            JSONObject category = this.activity.categories.optJSONObject(i);
            if (category != null && category.optString("category_id").equals(item.optString("category_id")))
                return category.optString("category_name", "Live TV");
        }
        return "Live TV";
    }

    /**
     * Uses the item's "num" when it is positive, otherwise its 1-based position in activity.items
     * matched by liveGuide.id. For example, with no num and a match at index 2 it returns 3; with
     * no match it returns 0.
     */
    int number(JSONObject item) {
        if (item == null) return 0;
        if (item.optInt("num") > 0) return item.optInt("num");
        for (int i = 0; i < this.activity.items.length(); i++) if (this.liveGuide.id(item).equals(this.liveGuide.id(this.activity.items.optJSONObject(i)))) return i + 1;
        return 0;
    }

    /**
     * Appends an outlined uppercase badge after the meta text, which stays at child index 0; empty
     * text adds nothing.
     */
    void badge(String text) {
        if (text.isEmpty()) return;
        TextView tv = PlayerDesign.label(activity, text.toUpperCase(Locale.ROOT), 10, PlayerDesign.MUTED); tv.setGravity(Gravity.CENTER);
        tv.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6)); tv.setBackground(PlayerDesign.surface(0, 0xff64767d));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = activity.dp(9); metadata.addView(tv, params);
    }

    /**
     * Reapplies the accent colours after a theme change. Status child 0 is the "ON AIR" label
     * created in the constructor.
     */
    void applyAppearance() {
        channel.setTextColor(activity.accent); mode.setBackground(PlayerDesign.surface(activity.accent, 0));
        nextRule.setBackgroundColor(activity.accent); nextCard.setBackground(PlayerDesign.surface(activity.theme.panel(0xed152127), 0));
        if (status.getChildCount() > 0) ((TextView) status.getChildAt(0)).setTextColor(activity.accent);
        progress.setProgressTintList(ColorStateList.valueOf(activity.accent)); Appearance.refreshButtons(this);
    }

    /**
     * Refreshes everything shown from the playing channel, its current and next programs, and the
     * preview's formats. It is called repeatedly, so it avoids rebuilding views that have not
     * changed.
     */
    void update() {
        // When not full-screen or already disposed, the overlay is always hidden, whatever the
        // overlay flag says.
        if (!liveGuide.full || liveGuide.disposed) { setVisibility(GONE); return; }
        setVisibility(liveGuide.overlay ? VISIBLE : GONE);
        if (!liveGuide.overlay) return;
        if (expanded) {
            refreshLogos();
        }
        // While the guide is open, only the guide is refreshed; the bottom bar is hidden then.
        if (picker != null) { picker.refreshVisible(); return; }
        JSONObject item = liveGuide.playingChannel(); GuideProgram now = liveGuide.currentProgram(item), after = liveGuide.nextProgram(item);
        category.setText(categoryName(item)); channel.setText(item == null ? "" : number(item) + " / " + item.optString("name").toUpperCase(Locale.getDefault()));
        title.setText(now == null ? "Live TV" : now.title);
        meta.setText(now == null ? "Program information unavailable" : liveGuide.clock(now.start) + "–" + liveGuide.clock(now.end));
        Format video = liveGuide.preview == null ? null : liveGuide.preview.getVideoFormat(), audio = liveGuide.preview == null ? null : liveGuide.preview.getAudioFormat();
        // Quality comes from the video height. For example, 2160 gives UHD, 1080 gives FHD, 720
        // gives HD and 576 gives SD; a missing format or a non-positive height gives no badge.
        String quality = video == null || video.height <= 0 ? "" : video.height > 1080 ? "UHD" : video.height > 720 ? "FHD" : video.height >= 720 ? "HD" : "SD";
        String sound = audio == null ? "" : VodPlaybackUi.channels(audio.channelCount);
        // The combined quality/sound string is kept as the metadata tag, so badges are rebuilt
        // only when one of them changes.
        String current = quality + "/" + sound;
        if (!current.equals(metadata.getTag())) {
            while (metadata.getChildCount() > 1) metadata.removeViewAt(1);
            badge(quality); badge(sound); metadata.setTag(current);
        }
        clock.setText(liveGuide.clock(liveGuide.now()));
        ((View) nextCard.getParent()).setVisibility(after == null || expanded ? GONE : VISIBLE);
        // The heading and title are set only when there is a next program; otherwise the old text
        // stays in the hidden card.
        if (after != null) { nextHeading.setText(activity.getString(R.string.ui_up_next, liveGuide.clock(after.start))); next.setText(activity.getString(R.string.ui_next_title, after.title)); }
        status.setVisibility(expanded ? GONE : VISIBLE);
        // Minutes left are rounded up and clamped at zero. For example, 90,000 ms left gives
        // (90,000 + 59,999) / 60,000 = 2, and a program past its end gives 0.
        remaining.setText(now == null ? "" : activity.getResources().getQuantityString(R.plurals.ui_minutes_remaining, (int) Math.max(0L, (now.end - liveGuide.now() + 59_999L) / 60_000L), Math.max(0L, (now.end - liveGuide.now() + 59_999L) / 60_000L)));
        progress.setVisibility(expanded ? GONE : VISIBLE);
        // Elapsed time is scaled to 0–1000, and the divisor is at least 1 so a zero-length program
        // cannot divide by zero. For example, 15 minutes into a 60-minute program gives 900,000 ×
        // 1000 / 3,600,000 = 250.
        if (now != null) progress.setProgress((int) Math.max(0L, Math.min(1000L, (liveGuide.now() - now.start) * 1000L / Math.max(1L, now.end - now.start))));
        else progress.setProgress(0);
        // Favorite state is looked up by activity.key, the same key favorite() removes.
        boolean saved = item != null && activity.favorites.contains(activity.key(item));
        favorite.setText(saved ? "Saved" : "Favorite"); favorite.setContentDescription(saved ? "Remove from Favorites" : "Add to Favorites");
    }

    /**
     * Runs update first so visibility reflects LiveGuide's flags. It skips the idle timer and
     * focus while the guide is open.
     */
    void show() {
        update();
        if (picker != null) return;
        this.controlsIdle.start(this.hasWindowFocus());
        if (getVisibility() == VISIBLE && !expanded) {
            PlayerDesign.appear(this);
            // Focuses the TV guide button now, then again on the next message-loop pass if the
            // overlay still has no focus and is still open and compact.
            guideButton.requestFocus(); post(() -> {
                if (!liveGuide.disposed && liveGuide.full && liveGuide.overlay && !expanded && picker == null && !hasFocus()) guideButton.requestFocus();
            });
        }
    }
    /**
     * Ignored while the deck or the guide is open. Otherwise it returns focus to LiveGuide.
     */
    void hide() { if (expanded || picker != null) return; this.controlsIdle.stop(); setVisibility(GONE); liveGuide.requestFocus(); }
    /**
     * The guide takes Back first, then an open overlay. Returning false leaves Back to the caller.
     */
    boolean back() { if (picker != null) { picker.back(); return true; } if (liveGuide.overlay) { closeControls(); return true; } return false; }

    /**
     * Switches between the compact bar and the deck; a repeated value is a no-op. On opening, it
     * remembers the focused action so closing can restore it.
     */
    void expand(boolean value) {
        if (value == expanded) return;
        if (value) compactFocus = actions.findFocus();
        expanded = value; liveGuide.overlay = true;
        actions.setVisibility(value ? GONE : VISIBLE); deck.setVisibility(value ? VISIBLE : GONE);
        metadata.setVisibility(value ? GONE : VISIBLE); title.setTextSize(value ? 22 : 38);
        if (value) {
            // Cancels any running animation and forces full opacity, so a deck opened mid-fade is
            // visible.
            buildDeck(); deck.animate().cancel(); deck.setAlpha(1f);
            View first = deck.findViewWithTag("first");
            // Focuses the view tagged "first" (the first card, or the first tool when there are no
            // cards), with one posted retry if the deck still lacks focus.
            if (first != null) { first.requestFocus(); post(() -> { if (!liveGuide.disposed && liveGuide.full && expanded && picker == null && !deck.hasFocus()) first.requestFocus(); }); }
        } else {
            // Closing discards the cards and tools; the next expand rebuilds them from current
            // data.
            recentCards.clear(); deck.removeAllViews();
            liveGuide.showOverlay();
            // Focus returns only to an action that is still attached to a parent.
            if (compactFocus != null && compactFocus.getParent() != null) compactFocus.requestFocus();
        }
        update();
        // The timer restarts so the new state gets a full idle period.
        this.controlsIdle.start(this.hasWindowFocus());
    }

    /**
     * Rebuilds the deck from scratch: a heading, a horizontal rail of channel cards, a tools row
     * and a hint line.
     */
    void buildDeck() {
        recentCards.clear(); deck.removeAllViews();
        TextView label = PlayerDesign.label(activity, activity.recentChannels().isEmpty() ? "CHANNELS" : "YOUR RECENT CHANNELS", 11, PlayerDesign.MUTED);
        label.setPadding(activity.dp(4), activity.dp(10), 0, activity.dp(6)); deck.addView(label);
        HorizontalScrollView rail = new HorizontalScrollView(activity); rail.setHorizontalScrollBarEnabled(false);
        LinearLayout cards = new LinearLayout(activity); rail.addView(cards); deck.addView(rail, new LinearLayout.LayoutParams(-1, activity.dp(93)));
        List<JSONObject> channels = eligible(); List<String> recentIds = activity.recentChannels();
        // With history, only recently watched eligible channels remain, ordered by recency.
        // List.sort is stable, so items missing from history (index MAX_VALUE) keep their list
        // order. For example, history [B, A] and eligible [A, B, C] give [B, A]; empty history
        // keeps all eligible channels in list order.
        if (!recentIds.isEmpty()) channels.removeIf(item -> !recentIds.contains(liveGuide.id(item)));
        channels.sort(Comparator.comparingInt(item -> { int index = recentIds.indexOf(liveGuide.id(item)); return index < 0 ? Integer.MAX_VALUE : index; }));
        // At most eight cards are built, and each one asks LiveGuide for its logo and program
        // data.
        for (int i = 0; i < Math.min(8, channels.size()); i++) {
            JSONObject item = channels.get(i); ChannelCard card = new ChannelCard(item); recentCards.add(card); if (i == 0) card.setTag("first");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(168), activity.dp(82));
            params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4)); cards.addView(card, params);
            liveGuide.requestLogo(item); liveGuide.requestEpg(item);
        }
        // deckTools is kept so a DPAD down press from a card can pick the matching tool.
        LinearLayout tools = new LinearLayout(activity); deckTools = tools; deck.addView(tools);
        icon(tools, "TV guide", R.drawable.player_guide, false, this::channelPicker);
        icon(tools, "Multiview", R.drawable.player_multiview, false, liveGuide::openMultiview);
        icon(tools, "Audio", R.drawable.vod_audio, false, () -> liveGuide.liveUi.tracks(false));
        icon(tools, "Captions", R.drawable.player_captions, false, () -> liveGuide.liveUi.tracks(true));
        icon(tools, "Picture", R.drawable.vod_size, false, liveGuide.liveUi::pictureSize);
        // Kept so restoreChannelOptionsFocus can put focus back here.
        channelOptionsButton = icon(tools, "Channel options", R.drawable.vod_settings, false, liveGuide::menu);
        // Without cards, the first tool becomes the initial focus target.
        if (recentCards.isEmpty()) tools.getChildAt(0).setTag("first");
        TextView hint = PlayerDesign.label(activity, "↑  Program information     •     Back  Close options", 11, PlayerDesign.MUTED);
        hint.setPadding(activity.dp(4), activity.dp(8), 0, 0); deck.addView(hint);
    }

    /**
     * Called from update while expanded, so cards pick up logos and programs that arrived later.
     */
    void refreshLogos() { for (ChannelCard card : recentCards) card.refresh(); }

    /**
     * Reopens the overlay and marks focus to go back to Channel options. The focus request is made
     * now if the window has focus, or else by onWindowFocusChanged when focus returns.
     */
    void restoreChannelOptionsFocus() {
        if (!expanded || channelOptionsButton == null || channelOptionsButton.getParent() == null) return;
        liveGuide.overlay = true; setVisibility(VISIBLE);
        this.restoreChannelOptionsWhenWindowReturns = true;
        if (this.hasWindowFocus()) this.completeChannelOptionsFocusRestore();
    }

    /**
     * Clears the flag before posting, so the restore happens once; the posted request rechecks
     * that the deck is still open.
     */
    void completeChannelOptionsFocusRestore() {
        if (!this.restoreChannelOptionsWhenWindowReturns) return;
        this.restoreChannelOptionsWhenWindowReturns = false;
        post(() -> {
            if (!this.liveGuide.disposed && this.liveGuide.full && this.expanded && this.picker == null
                    && this.channelOptionsButton != null) {
                this.channelOptionsButton.requestFocus();
            }
        });
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.controlsIdle.windowFocusChanged(hasFocus);
        if (hasFocus) this.completeChannelOptionsFocusRestore();
    }

    /**
     * Keeps activity.items order, skipping null entries, items not allowed for "live" and channels
     * hidden by channel controls.
     */
    List<JSONObject> eligible() {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < activity.items.length(); i++) {
            JSONObject item = activity.items.optJSONObject(i);
            if (item != null && activity.allowed("live", item) && !activity.channelControls.hidden(item)) result.add(item);
        }
        return result;
    }

    /**
     * Toggles the playing channel's favorite state. Removal writes a copy of the set straight to
     * prefs, adding goes through activity.favorite, and update then relabels the button.
     */
    void favorite() {
        JSONObject item = liveGuide.playingChannel(); if (item == null) return;
        String id = activity.key(item);
        if (activity.favorites.remove(id)) activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites)).apply(); else activity.favorite(item);
        update();
    }
    void guide() { channelPicker(); }
    /**
     * Returns to the compact, hidden state. It closes and removes the guide, drops the deck,
     * clears held-key flags, and makes all chrome visible again for the next show.
     */
    void reset() {
        this.controlsIdle.stop();
        revealSelectHeld = false; panelNavigationHeld = 0; compactFocus = null;
        if (picker != null) { picker.close(); removeView(picker); picker = null; }
        expanded = false; this.restoreChannelOptionsWhenWindowReturns = false; channelOptionsButton = null; recentCards.clear(); deck.removeAllViews(); deck.setVisibility(GONE);
        actions.setVisibility(VISIBLE); metadata.setVisibility(VISIBLE); bottom.setVisibility(VISIBLE); ((View) mode.getParent()).setVisibility(VISIBLE);
        clock.setVisibility(VISIBLE); title.setTextSize(38); setVisibility(GONE);
    }
    /**
     * Opens the guide full-size on top. It stops the idle timer, cancels any fade, and hides the
     * bottom bar, the top row and the clock, which closeGuide restores.
     */
    void channelPicker() { if (picker != null) return; this.controlsIdle.stop(); liveGuide.overlay = true; setVisibility(VISIBLE); animate().cancel(); setAlpha(1f); bottom.setVisibility(GONE); ((View) mode.getParent()).setVisibility(GONE); clock.setVisibility(GONE); addView(picker = new LiveChannelGuide(this), new LayoutParams(-1, -1)); picker.open(); }
    /**
     * After removing the guide, expand(false) shows the overlay again and refreshes it.
     */
    void closeGuide() { if (picker == null) return; picker.close(); removeView(picker); picker = null; bottom.setVisibility(VISIBLE); ((View) mode.getParent()).setVisibility(VISIBLE); clock.setVisibility(VISIBLE); expand(false); }

    /**
     * Returns true when the key was consumed. Every key counts as interaction while full-screen.
     */
    boolean dispatch(KeyEvent event) {
        int key = event.getKeyCode();
        if (!liveGuide.full) return false;
        this.controlsIdle.interacted();
        // Swallow the rest of a key press that already moved between panels.
        if (key == panelNavigationHeld) {
            if (event.getAction() == KeyEvent.ACTION_UP) panelNavigationHeld = 0;
            return true;
        }
        // Swallows the rest of the select press that revealed the overlay, so its repeats and
        // release do not activate the newly focused button.
        boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        if (select && revealSelectHeld) { if (event.getAction() == KeyEvent.ACTION_UP) revealSelectHeld = false; return true; }
        // Back is handled once per press: only the first down goes to the guide. guideBackHeld
        // stays set until the release, so the release is swallowed even after that Back closed the
        // guide.
        if (key == KeyEvent.KEYCODE_BACK && (picker != null || guideBackHeld)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !guideBackHeld) { guideBackHeld = true; if (picker != null) picker.back(); }
            else if (event.getAction() == KeyEvent.ACTION_UP) guideBackHeld = false;
            return true;
        }
        if (picker != null) return picker.dispatch(event);
        // Menu toggles the deck on its first down event only.
        if (key == KeyEvent.KEYCODE_MENU) { if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) expand(!expanded); return true; }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Channel down steps +1 and channel up −1, after closing the controls.
                this.closeControls(); liveGuide.changeChannel(key == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
            }
            return true;
        }
        // With the overlay off, up and down zap channels and select reveals the overlay; other
        // keys pass through.
        if (!liveGuide.overlay) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) liveGuide.changeChannel(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1); return true; }
            if (select) { if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { revealSelectHeld = true; liveGuide.showOverlay(); } return true; }
            return false;
        }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && !expanded) {
            // Marks the key as panel navigation, so its repeats and release do not also move focus
            // inside the new deck.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { panelNavigationHeld = key; expand(true); }
            return true;
        }
        // In the deck, up from a card, from an empty rail, or from outside the deck collapses to
        // the compact bar. Up from a tool jumps to the card at recentFocusIndex. Down from a card
        // jumps to the tool at the same index, clamped; for example, index 7 with six tools picks
        // tool 5.
        if (liveGuide.overlay && expanded && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                panelNavigationHeld = key; View focus = findFocus();
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    if (focus instanceof ChannelCard || recentCards.isEmpty() || !deck.hasFocus()) expand(false);
                    else recentCards.get(Math.max(0, Math.min(recentCards.size() - 1, recentFocusIndex))).requestFocus();
                } else if (focus instanceof ChannelCard) {
                    LinearLayout tools = deckTools; if (tools != null) tools.getChildAt(Math.max(0, Math.min(tools.getChildCount() - 1, recentFocusIndex))).requestFocus();
                }
            }
            return true;
        }
        // Unhandled keys fall through to normal focus navigation.
        return false;
    }

    /**
     * One focusable tile per recent channel. Child focus is blocked so the tile itself takes focus
     * and clicks.
     */
    final class ChannelCard extends LinearLayout {
        final JSONObject item; final TextView name;
        final TextView program;
        final ImageView logo;
        Bitmap shown;
        ChannelCard(JSONObject item) {
            super(activity); this.item = item; setOrientation(VERTICAL); setGravity(Gravity.CENTER);
            setPadding(activity.dp(7), activity.dp(5), activity.dp(7), activity.dp(5));
            setFocusable(true); setFocusableInTouchMode(true); setClickable(true);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(logo, new LinearLayout.LayoutParams(activity.dp(100), activity.dp(28)));
            name = PlayerDesign.label(activity, item.optString("name"), 12, PlayerDesign.WHITE);
            name.setGravity(Gravity.CENTER); name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name, new LinearLayout.LayoutParams(-1, -2));
            program = PlayerDesign.label(activity, "", 11, PlayerDesign.MUTED); program.setGravity(Gravity.CENTER);
            program.setEllipsize(TextUtils.TruncateAt.END); addView(program, new LinearLayout.LayoutParams(-1, -2));
            // A click closes the deck before opening the chosen channel.
            setOnClickListener(v -> { expand(false); liveGuide.openChannel(liveGuide.id(item), true); });
            // The focused card's index is remembered for up and down moves between the rail and
            // the tools.
            setOnFocusChangeListener((v, focused) -> { paintFocus(focused); if (focused) recentFocusIndex = recentCards.indexOf(this); });
            paintFocus(false); refresh();
        }
        void paintFocus(boolean focused) {
            setBackground(PlayerDesign.liveControl(activity, focused));
            name.setTextColor(focused ? PlayerDesign.INK : PlayerDesign.WHITE); program.setTextColor(focused ? PlayerDesign.INK : PlayerDesign.WHITE);
        }
        /**
         * Reads the cached logo by channel id and resets the bitmap only when a different one
         * arrives. Without a logo, the name and program each get two lines instead of one.
         */
        void refresh() {
            Bitmap value = liveGuide.logos.get(liveGuide.id(item));
            if (value != shown) { shown = value; logo.setImageBitmap(value); }
            logo.setVisibility(value == null ? GONE : VISIBLE);
            name.setMaxLines(value == null ? 2 : 1); this.program.setMaxLines(value == null ? 2 : 1);
            GuideProgram current = liveGuide.currentProgram(item);
            String text = current == null ? "Watch live" : current.title;
            // Sets the program text only when it has changed.
            if (!text.contentEquals(program.getText())) program.setText(text);
            setContentDescription(item.optString("name") + ". " + text);
        }
    }
}
