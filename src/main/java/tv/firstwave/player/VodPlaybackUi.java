/*
 * Drives the on-screen controller of a media3 PlayerView during on-demand playback and keeps its
 * labels in step with the player. The constructor wires the option buttons to dialogs, registers
 * for player events and starts a one-second tick. Both the tick and player events call refresh(),
 * which rewrites the clock, time-left, track and option labels. dispatch() sends remote keys
 * between the transport row and an options drawer. Opening the drawer builds a paged row of
 * episode cards when the playing item belongs to the series selected in activity.library. close()
 * stops the tick and removes the listeners, and the closed flag then stops any remaining callbacks
 * from reaching the player or views.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** On-screen controls for on-demand playback: movies, series episodes, recordings and catch-up. */
final class VodPlaybackUi implements Player.Listener {
    /**
     * Idle timeout in ms: interacted() reposts hideWhenIdle with it, so the controls hide 10 s
     * after the last key, click or show.
     */
    static final int CONTROLS_IDLE_MS = 10_000;
    /**
     * Page size of the episode row: episode index i is on page i / 8, so index 17 is on page 2,
     * which covers indexes 16–23.
     */
    static final int EPISODES_PER_PAGE = 8;
    /**
     * Option buttons in the drawer. styleOptions needs each button's parent to hold its text label
     * as child 1. rememberEpisode and buildEpisodes point the up-focus of all of them either at an
     * episode card or at play/pause.
     */
    static final int[] OPTION_IDS = {
    R.id.vod_library, R.id.vod_external, androidx.media3.ui.R.id.exo_audio_track,
    androidx.media3.ui.R.id.exo_subtitle, R.id.vod_size,
    R.id.vod_speed, R.id.vod_restart, R.id.vod_sleep, R.id.vod_details,
    R.id.vod_video, R.id.vod_sync, R.id.vod_pip, androidx.media3.ui.R.id.exo_settings
    };

    final MainActivity activity;
    final ExoPlayer player;
    final PlayerView view;
    final VodRenderersFactory renderers;
    final View options;
    final View expand;
    /**
     * Main-looper handler that carries both the tick and the idle hide; close() removes everything
     * posted to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key code of a press that has already been acted on. dispatch consumes its repeats and its up
     * event, then resets to -1, which matches no key code.
     */
    int wakeKey = -1;
    /**
     * Whether the options drawer is open; only layoutExpanded writes it.
     */
    boolean expanded;
    /**
     * Set by close(). The key paths, runnables and dialog callbacks check it so that nothing
     * reaches the player or views after teardown.
     */
    boolean closed;
    /**
     * Page of episode cards on show; buildEpisodes clamps it to the pages that exist.
     */
    int episodePage;
    /**
     * Card that last took focus, which focusEpisode restores; each rebuild clears it.
     */
    View rememberedEpisode;
    /**
     * The drawer's "Choose season" button; null until a row of episodes has been built.
     */
    View seasonButton;
    /**
     * Cards of the current page keyed by their index in library.episodeList, in left-to-right
     * order, so the first value is always the leftmost card.
     */
    final LinkedHashMap<Integer, View> episodeCards = new LinkedHashMap<>();
    /**
     * Held as one instance so that removeCallbacks can cancel an earlier posting of it.
     */
    final Runnable hideWhenIdle = this::hideIfIdle;
    /**
     * Restarts the idle timer when the window regains focus and cancels a pending hide while it
     * lacks focus, for example while a dialog is in front.
     */
    final ViewTreeObserver.OnWindowFocusChangeListener windowFocus = focused -> {
        if (focused) interacted();
        else handler.removeCallbacks(hideWhenIdle);
    };

    /**
     * Refreshes every second so the clock, the time left and the sleep countdown move even when
     * the player sends no events; once closed it stops reposting itself.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads activity.playingItem to choose the library label and whether the external-player row
     * shows, so the item should be set before construction.
     */
    VodPlaybackUi(MainActivity activity, ExoPlayer player, PlayerView view, VodRenderersFactory renderers) {
        this.activity = activity;
        this.player = player;
        this.view = view;
        this.renderers = renderers;
        options = view.findViewById(R.id.vod_options);
        expand = view.findViewById(R.id.vod_expand);
        // A black background, shutter and content frame keep letterbox areas and the gap before
        // the first frame black.
        view.setShowSubtitleButton(true);
        view.setBackgroundColor(Color.BLACK);
        view.setShutterBackgroundColor(Color.BLACK);
        View contentFrame = view.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        if (contentFrame != null) contentFrame.setBackgroundColor(Color.BLACK);

        click(R.id.vod_speed, this::speed);
        click(R.id.vod_restart, this::restart);
        click(R.id.vod_details, this::details);
        styleOptions();
        // The external-player option's row is hidden when ExternalPlayback.uri gives no URI for
        // the playing item.
        click(R.id.vod_external, () -> ExternalPlayback.choose(activity, activity.playingItem, true));
        ((View) view.findViewById(R.id.vod_external).getParent()).setVisibility(
                ExternalPlayback.uri(activity, activity.playingItem, true) == null ? View.GONE : View.VISIBLE);
        for (int id : new int[] {
                androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_play_pause, androidx.media3.ui.R.id.exo_ffwd
        }) PlayerDesign.transportStyle(activity, view.findViewById(id));
        expand.setBackground(null);
        ((ImageView) expand).setImageTintList(ColorStateList.valueOf(PlayerDesign.WHITE));

        // The library button stops playback. Its label reads "Episodes" for items with a non-empty
        // _seriesKey and "Back" otherwise.
        click(R.id.vod_library, activity::stopPlayback);
        text(R.id.label_vod_library,
                activity.playingItem != null && !activity.playingItem.optString("_seriesKey").isEmpty()
                        ? "Episodes" : "Back");
        click(R.id.vod_pip, this::pictureInPicture);
        click(R.id.vod_video, this::videoOptions);
        click(R.id.vod_sync, this::audioDelay);
        click(R.id.vod_size, this::pictureSize);
        click(R.id.vod_sleep, this::sleep);
        click(androidx.media3.ui.R.id.exo_settings, this::settings);

        // With a zero timeout and auto-show off, PlayerView neither hides nor shows the controller
        // by itself; hideWhenIdle hides it and key handling shows it.
        view.setControllerShowTimeoutMs(0);
        view.setControllerAutoShow(false);
        // Showing the controller starts the idle timer. Hiding it cancels the timer and collapses
        // the drawer, so the next show starts on the transport row.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.VISIBLE) interacted();
            else {
                handler.removeCallbacks(hideWhenIdle);
                if (expanded) layoutExpanded(false);
            }
        });
        view.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocus);
        player.addListener(this);
        applyAppearance();
        refresh();
        // The first tick runs on the next loop pass, then reposts itself every second.
        handler.post(tick);
        // Schedules the idle hide only if the controller is already fully visible.
        interacted();
    }

    /** Re-applies the accent color to the progress bar and buttons. */
    void applyAppearance() {
        // Only a DefaultTimeBar takes the accent for its played part and scrubber; any other
        // progress view is left as it is.
        View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (progress instanceof DefaultTimeBar) {
            DefaultTimeBar bar = (DefaultTimeBar) progress;
            bar.setPlayedColor(activity.accent);
            bar.setScrubberColor(activity.accent);
        }
        ((ImageView) expand).setImageTintList(ColorStateList.valueOf(PlayerDesign.WHITE));
        Appearance.refreshButtons(view);
    }

    /**
     * Each option container gets the option background. On focus the container swaps to the
     * focused variant, and the icon and label switch from white to ink, then back when focus
     * leaves.
     */
    void styleOptions() {
        for (int id : OPTION_IDS) {
            ImageButton button = view.findViewById(id);
            ViewGroup parent = (ViewGroup) button.getParent();
            TextView label = (TextView) parent.getChildAt(1);
            label.setTextColor(PlayerDesign.WHITE);
            parent.setBackground(PlayerDesign.vodOption(activity, false));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnFocusChangeListener((v, focused) -> {
                parent.setBackground(PlayerDesign.vodOption(activity, focused));
                button.setColorFilter(focused ? PlayerDesign.INK : PlayerDesign.WHITE);
                label.setTextColor(focused ? PlayerDesign.INK : PlayerDesign.WHITE);
            });
        }
    }

    /**
     * Uses library.info() when the library's selected entry has the same key as the item's
     * _seriesKey (items without one compare their own key); otherwise it uses the item's own
     * "info" object.
     */
    void details() {
        JSONObject item = activity.playingItem;
        if (item == null) return;
        JSONObject info = item.optJSONObject("info");
        if (activity.library != null && activity.library.selected() != null
                && activity.key(activity.library.selected()).equals(
                item.optString("_seriesKey", activity.key(item)))) {
            info = activity.library.info();
        }
        // The plot falls back to "description" and then, if both are empty, to a fixed sentence.
        String plot = info == null ? item.optString("plot", item.optString("description", ""))
                : info.optString("plot", info.optString("description", ""));
        if (plot.isEmpty()) plot = "No description was supplied for this title.";
        new AlertDialog.Builder(activity)
                .setTitle(item.optString("name", "About this title"))
                .setMessage(plot)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Every click restarts the idle timer before the action runs, so a dialog opened from the
     * controls starts from a fresh timeout.
     */
    void click(int id, Runnable action) {
        view.findViewById(id).setOnClickListener(v -> {
            interacted();
            action.run();
        });
    }

    /**
     * Sets the text only when it changed, so the once-a-second refresh leaves unchanged labels
     * alone.
     */
    void text(int id, String value) {
        TextView label = view.findViewById(id);
        if (!value.contentEquals(label.getText())) label.setText(value);
    }

    /**
     * Rebuilds every label from the player and activity state. The tick, each player event and the
     * dialogs that change a setting call it.
     */
    void refresh() {
        text(R.id.vod_clock, new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()));
        JSONObject item = activity.playingItem;
        boolean series = item != null && !item.optString("_seriesKey").isEmpty();
        text(R.id.vod_mode, series ? "SIDEKICK / SERIES" : "SIDEKICK / CINEMA");
        // Series items show their season and episode_num (default 1); other items are catch-up,
        // then recording, then movie, in that order.
        text(R.id.vod_context, series
                ? "SEASON " + item.optString("_season") + "  ·  EPISODE " + item.optInt("episode_num", 1)
                : item != null && item.optBoolean("_catchup") ? "CATCH-UP TV"
                        : item != null && item.optBoolean("_recording") ? "RECORDING" : "MOVIE");

        long duration = player.getDuration();
        // Duration is unknown (negative) for some streams; then remaining is 0 and the time-left
        // and finish labels are blank.
        long remaining = duration > 0 ? Math.max(0, duration - player.getCurrentPosition()) : 0;
        float speed = player.getPlaybackParameters().speed;
        // Rounds up to whole minutes: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2 min
        // left.
        text(R.id.vod_remaining, duration > 0 ? (remaining + 59_999) / 60_000 + " min left" : "");
        // Media time is divided by speed to get wall-clock time: 30 minutes left at 1.5× ends
        // about 20 minutes from now. The 0.1 floor keeps the divisor away from zero.
        text(R.id.vod_finish, duration > 0
                ? "Ends about " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(
                        new Date(System.currentTimeMillis() + (long) (remaining / Math.max(0.1f, speed)))) : "");
        // Normal speed prints as "1×"; any other speed uses Float.toString, so 1.25 gives "1.25×".
        text(R.id.label_vod_speed, String.format(Locale.ROOT, "%s×",
                speed == 1f ? "1" : Float.toString(speed)));

        Format video = player.getVideoFormat();
        Format audio = player.getAudioFormat();
        text(R.id.vod_badges, badges(video, audio));
        text(R.id.label_vod_video, videoLabel(video));
        text(R.id.label_exo_audio_track, audioLabel(audio));
        text(R.id.label_vod_sync, activity.getString(R.string.ui_audio_delay, renderers.audioDelayMs));
        Tracks tracks = player.getCurrentTracks();
        // Captions count as on only when a text track is selected and the text type is not
        // disabled in the selection parameters.
        boolean captions = tracks.isTypeSelected(C.TRACK_TYPE_TEXT)
                && !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        text(R.id.label_exo_subtitle, captions ? "Captions on" : "Off");
        text(R.id.vod_track_summary, audioLanguage(audio) + "   ·   "
                + (captions ? "Captions on" : "Captions off")
                + "   ·   ↓ Playback options");
        // Any resize mode other than fill or zoom shows as Normal.
        int resize = view.getResizeMode();
        text(R.id.label_vod_size, resize == AspectRatioFrameLayout.RESIZE_MODE_FILL ? "Stretch"
                : resize == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "Zoom" : "Normal");
        long sleepLeft = activity.vodSleep.remainingMinutes();
        text(R.id.label_vod_sleep, sleepLeft > 0 ? sleepLeft + " min" : "Off");
        // Restart is enabled on the same condition that restart() checks.
        view.findViewById(R.id.vod_restart).setEnabled(player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
    }

    /**
     * Gives "1920 × 1080"; empty when there is no format or a dimension is unset (media3 uses -1
     * for unknown).
     */
    static String resolution(Format format) {
        return format != null && format.width > 0 && format.height > 0
                ? format.width + " × " + format.height : "";
    }

    /**
     * Rounds to whole frames, so 29.97 gives "30 FPS"; an unknown frame rate (-1) gives an empty
     * string.
     */
    static String fps(Format format) {
        return format != null && format.frameRate > 0f
                ? String.format(Locale.ROOT, "%.0f FPS", format.frameRate) : "";
    }

    /**
     * Two channels give "Stereo" and six give "5.1 surround"; an unknown count or a missing format
     * falls back to "Audio".
     */
    static String audioLabel(Format format) {
        if (format == null) return "Audio";
        String channels = channels(format.channelCount);
        return channels.isEmpty() ? "Audio" : channels + (format.channelCount > 2 ? " surround" : "");
    }

    /**
     * Non-positive counts, which media3 uses for unknown, give an empty string so callers can skip
     * the part.
     */
    static String channels(int count) {
        if (count == 1) return "Mono";
        if (count == 2) return "Stereo";
        if (count == 6) return "5.1";
        if (count == 8) return "7.1";
        return count > 0 ? count + " channels" : "";
    }

    /**
     * A bitrate of 4,500,000 adds a second line, "4.50 Mbps"; an unknown bitrate leaves just the
     * resolution.
     */
    static String videoLabel(Format format) {
        String res = resolution(format);
        if (res.isEmpty()) return "Video";
        return format.bitrate > 0 ? res + String.format(Locale.ROOT, "\n%.2f Mbps", format.bitrate / 1_000_000f) : res;
    }

    /**
     * Joins only the non-empty parts, e.g. "1280 × 720   ·   25 FPS   ·   Stereo"; with nothing
     * known the result is empty.
     */
    static String badges(Format video, Format audio) {
        ArrayList<String> values = new ArrayList<>();
        for (String value : new String[] { resolution(video), fps(video),
                audio == null ? "" : channels(audio.channelCount) }) if (!value.isEmpty()) values.add(value);
        return TextUtils.join("   ·   ", values);
    }

    /**
     * Language code "und", a null code or a tag without a display name in the device locale all
     * fall back to "Audio".
     */
    static String audioLanguage(Format format) {
        if (format == null || format.language == null || format.language.equals(C.LANGUAGE_UNDETERMINED)) {
            return "Audio";
        }
        // The name is in the device's display locale, so "de" shows as "German" on an English
        // device.
        String name = Locale.forLanguageTag(format.language).getDisplayLanguage();
        return name.isEmpty() ? "Audio" : name;
    }

    /**
     * Swaps the transport row for the options drawer or back. It does not show the controller or
     * move focus; setExpanded does that.
     */
    void layoutExpanded(boolean open) {
        if (closed) return;
        expanded = open;
        // Cancels a running fade so that closing during a fade-in is not undone when the fade
        // ends.
        options.animate().cancel();
        options.setVisibility(open ? View.VISIBLE : View.GONE);
        options.setAlpha(open ? 0f : 1f);
        // The fade only runs when system animations are enabled; otherwise the drawer appears
        // fully opaque at once.
        if (open && ValueAnimator.areAnimatorsEnabled()) {
            options.animate().alpha(1f).setDuration(180).start();
        } else {
            options.setAlpha(1f);
        }
        view.findViewById(R.id.vod_transport).setVisibility(open ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.media_title)).setTextSize(open ? 23 : 30);
        if (open) {
            // Opens on the page holding library.episodeIndex: index 10 gives page 1. Closing
            // leaves the cards in place.
            episodePage = activity.library == null ? 0
                    : activity.library.episodeIndex / EPISODES_PER_PAGE;
            buildEpisodes();
        }
        expand.setRotation(open ? 180f : 0f);
        expand.setContentDescription(open ? "Hide playback options" : "Show playback options");
    }

    /**
     * After laying out, shows the controller and restarts the idle timer. Opening focuses an
     * episode card if one takes focus and otherwise the library button; closing focuses
     * play/pause.
     */
    void setExpanded(boolean open) {
        if (closed) return;
        layoutExpanded(open);
        view.showController();
        interacted();
        if (open && focusEpisode()) return;
        view.findViewById(open ? R.id.vod_library : androidx.media3.ui.R.id.exo_play_pause).requestFocus();
    }

    /**
     * Does not hide while the window lacks focus, so the controls stay up under a dialog;
     * windowFocus restarts the timer when focus returns.
     */
    void hideIfIdle() {
        if (!closed && view.hasWindowFocus()) hideControls();
    }

    /**
     * Always cancels the pending hide first, so there is at most one. It reposts only while the
     * controller is enabled and fully visible, so a hidden controller has no pending hide.
     */
    void interacted() {
        handler.removeCallbacks(hideWhenIdle);
        if (closed || !view.getUseController() || !view.isControllerFullyVisible()) return;
        handler.postDelayed(hideWhenIdle, CONTROLS_IDLE_MS);
    }

    /**
     * Collapses the drawer before hiding, so the controller returns on its transport row.
     */
    void hideControls() {
        handler.removeCallbacks(hideWhenIdle);
        layoutExpanded(false);
        view.hideController();
    }

    /** Handles remote keys for the controls and the options drawer; returns true when a key is consumed. */
    boolean dispatch(KeyEvent event) {
        // When closed or while the controller is disabled (as in picture-in-picture), keys are
        // left for the default handling.
        if (closed || !view.getUseController()) return false;
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // Every key event, up events included, restarts the idle timer.
        interacted();

        if (key == wakeKey) {
            // Clearing it on release lets the next press of the same key be handled afresh.
            if (!down) wakeKey = -1;
            // The rest of a press that already woke or moved the controls is swallowed.
            return true;
        }

        // MENU toggles the drawer on its first down event only; repeats and the up event are still
        // consumed.
        if (key == KeyEvent.KEYCODE_MENU) {
            if (down && event.getRepeatCount() == 0) setExpanded(!expanded);
            return true;
        }

        // With the drawer closed, DOWN on the progress bar of visible controls moves to
        // play/pause. Otherwise, even with the controls hidden, it opens the drawer.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && !expanded) {
            if (down && event.getRepeatCount() == 0) {
                View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
                if (view.isControllerFullyVisible() && progress.hasFocus()) {
                    view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
                } else {
                    setExpanded(true);
                }
                wakeKey = key;
            }
            return true;
        }

        if (expanded) {
            View focused = view.findFocus();
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (down && event.getRepeatCount() == 0) {
                    // Each row has its own entrance: the controls from episodes, episodes from
                    // the season button, and the season button only back to playback.
                    if (episodeCards.containsValue(focused) && seasonButton != null) {
                        seasonButton.requestFocus();
                    } else if (focused == seasonButton) {
                        setExpanded(false);
                    } else if (!focusEpisode()) {
                        // Focus is outside the row here, for example on an option button. UP goes
                        // to an episode card, then to the season button, and closes the drawer
                        // when neither exists.
                        if (seasonButton != null) seasonButton.requestFocus();
                        else setExpanded(false);
                    }
                    wakeKey = key;
                }
                return true;
            }
            // DOWN from a card or from the season button goes to the library button. From the
            // season button it first tries an episode card.
            if (key == KeyEvent.KEYCODE_DPAD_DOWN
                    && (episodeCards.containsValue(focused) || focused != null && focused == seasonButton)) {
                if (down && event.getRepeatCount() == 0) {
                    if (focused != seasonButton || !focusEpisode()) {
                        view.findViewById(R.id.vod_library).requestFocus();
                    }
                    wakeKey = key;
                }
                return true;
            }
            // LEFT and RIGHT are taken here only when they cross a page edge. Inside a page
            // turnEpisodePage returns false, and focus moves in the usual way.
            if (down && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && turnEpisodePage(focused, key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)) {
                // Repeats of this key are swallowed until it is released.
                wakeKey = key;
                return true;
            }
        }

        // DOWN is not in this list. With the drawer closed it was handled above; with it open and
        // focus outside the row it falls through unconsumed.
        boolean navigation = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP;
        // The first navigation press on hidden controls only shows them and focuses play/pause, so
        // a center press does not also toggle playback.
        if (navigation && !view.isControllerFullyVisible()) {
            if (down) {
                view.showController();
                view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
                wakeKey = key;
            }
            return true;
        }
        // With the controls visible the key is returned unconsumed, so the view's own focus and
        // click handling acts on it.
        if (navigation && down) view.showController();
        return false;
    }

    /**
     * Back closes the drawer first, then hides the controls; only when both are already gone is it
     * left unhandled here.
     */
    boolean back() {
        if (expanded) {
            setExpanded(false);
            return true;
        }
        if (view.isControllerFullyVisible()) {
            hideControls();
            return true;
        }
        return false;
    }

    void restart() {
        if (!player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return;
        confirmRestart();
    }

    void confirmRestart() {
        new AlertDialog.Builder(activity)
                .setTitle("Start from the beginning?")
                .setMessage("Your current position will be reset for this title.")
                .setPositiveButton("Start over", (dialog, which) -> {
                    // The dialog can outlive close(), so the seek is skipped once the UI has been
                    // torn down.
                    if (!closed) {
                        player.seekTo(0);
                        player.play();
                    }
                })
                .setNegativeButton("Keep watching", null)
                .show();
    }

    /**
     * Checks for the system feature first, then asks for a fixed 16:9 window. Each path that does
     * not enter the mode shows the same unavailability message.
     */
    void pictureInPicture() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            VodActions.message(activity, "Picture-in-picture",
                    "This device does not support picture-in-picture.");
            return;
        }
        try {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .build();
            // On success the controller is hidden and disabled, so dispatch passes keys through
            // while in the small window.
            if (activity.enterPictureInPictureMode(params)) {
                view.hideController();
                view.setUseController(false);
            } else {
                VodActions.message(activity, "Picture-in-picture",
                        "Picture-in-picture is unavailable on this device.");
            }
        } catch (IllegalStateException | IllegalArgumentException | SecurityException unavailable) {
            VodActions.message(activity, "Picture-in-picture",
                    "Picture-in-picture is unavailable on this device.");
        }
    }

    /**
     * Disables the controller while picture-in-picture is active. On leaving, it re-enables and
     * shows the controller with play/pause focused.
     */
    void pipChanged(boolean active) {
        view.setUseController(!active);
        if (active) {
            view.hideController();
        } else {
            view.showController();
            view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
        }
    }

    void pictureSize() {
        String[] sizes = {"Normal · show the whole picture",
                "Stretch · fill the screen", "Zoom · crop to fill"};
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
        // Maps the current mode to the dialog's preselected row: fill is 1, zoom is 2, anything
        // else is 0.
        int current = view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 1
                : view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 2 : 0;
        new AlertDialog.Builder(activity)
                .setTitle("Picture size")
                .setSingleChoiceItems(sizes, current, (dialog, which) -> {
                    // The choice is saved under "pictureMode" and applied through
                    // activity.applyPlaybackPreferences rather than set on the view, then
                    // refresh() relabels the option.
                    activity.prefs.edit().putInt("pictureMode", modes[which]).apply();
                    activity.applyPlaybackPreferences();
                    refresh();
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds a dialog whose buttons step the delay by 50 ms or reset it, with each step applied to
     * renderers straight away.
     */
    void audioDelay() {
        LinearLayout layout = activity.column();
        layout.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(8));
        TextView value = activity.text(activity.getString(R.string.ui_audio_delay, renderers.audioDelayMs),
                23, 0xFFFFFFFF);
        layout.addView(value);
        layout.addView(activity.text("Positive values delay sound relative to the picture. Adjust until lips and voices match.",
                15, activity.muted));
        // Reads the value back from renderers.audioDelayMs, so the dialog and the option label
        // show what the renderers hold after each call.
        Runnable update = () -> {
            value.setText(activity.getString(R.string.ui_audio_delay, renderers.audioDelayMs));
            refresh();
        };
        layout.addView(activity.button("− 50 ms", () -> {
            renderers.setAudioDelayMs(renderers.audioDelayMs - 50);
            update.run();
        }));
        layout.addView(activity.button("+ 50 ms", () -> {
            renderers.setAudioDelayMs(renderers.audioDelayMs + 50);
            update.run();
        }));
        layout.addView(activity.button("Reset to 0 ms", () -> {
            renderers.setAudioDelayMs(0);
            update.run();
        }));
        new AlertDialog.Builder(activity)
                .setTitle("Audio delay")
                .setView(layout)
                .setPositiveButton("Done", null)
                .show();
    }

    void sleep() {
        String[] labels = {"Off", "15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes"};
        new AlertDialog.Builder(activity)
                .setTitle("Pause playback after")
                .setItems(labels, (dialog, which) -> {
                    // Indexed in step with labels: row 0 ("Off") passes 0 minutes.
                    int[] values = {0, 15, 30, 60, 90, 120};
                    activity.vodSleep.setMinutes(values[which]);
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void speed() {
        float[] values = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        CharSequence[] labels = {"0.5×", "0.75×", "Normal", "1.25×", "1.5×", "2×"};
        // Preselects Normal (index 2) when the current speed is not in the list, e.g. 1.1×; the
        // exact float match holds for speeds chosen from this same array.
        int current = 2;
        for (int i = 0; i < values.length; i++) {
            if (player.getPlaybackParameters().speed == values[i]) current = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Playback speed")
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    // No explicit refresh is needed: the speed change reaches onEvents, which
                    // relabels the option.
                    player.setPlaybackSpeed(values[which]);
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Rows 0–4 are fixed. Row 5, a trailer entry, exists only when the item's kind is "vod", so
     * its index reaches the final branch only then.
     */
    void settings() {
        ArrayList<String> options = new ArrayList<>(Arrays.asList(
                "Playback speed", "Audio tracks", "Subtitles", "Picture size", "Start from beginning"));
        boolean vod = activity.playingItem != null && activity.kind(activity.playingItem).equals("vod");
        if (vod) options.add(VodActions.trailerLabel(activity.playingItem, null));
        new AlertDialog.Builder(activity)
                .setTitle(activity.playingItem != null && activity.playingItem.optBoolean("_recording")
                        ? "Recording player" : activity.playingItem != null && activity.playingItem
                        .optBoolean("_catchup") ? "Catch-up player" : "Movies & Shows player")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    // Audio and subtitles click the PlayerView's own track buttons, which open
                    // media3's track dialogs.
                    if (which == 0) speed();
                    else if (which == 1) view.findViewById(androidx.media3.ui.R.id.exo_audio_track).performClick();
                    else if (which == 2) view.findViewById(androidx.media3.ui.R.id.exo_subtitle).performClick();
                    else if (which == 3) pictureSize();
                    else if (which == 4) restart();
                    else if (vod) VodActions.trailer(activity, activity.playingItem, null);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    void videoOptions() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<TrackSelectionOverride> selections = new ArrayList<>();
        // Row 0 pairs "Automatic quality" with a null override, which just clears video overrides.
        labels.add("Automatic quality");
        selections.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                // Unsupported tracks are skipped, so labels and selections stay index-aligned with
                // the dialog's rows.
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                String label = resolution(format);
                if (label.isEmpty()) label = "Video track " + (index + 1);
                String frameRate = fps(format);
                if (!frameRate.isEmpty()) label += " · " + frameRate;
                labels.add((group.isTrackSelected(index) ? "✓  " : "") + label);
                selections.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
            }
        }

        Format format = player.getVideoFormat();
        String detail = format == null ? "Video information will appear when playback starts."
                : videoLabel(format) + "\n" + fps(format)
                + (format.codecs == null ? "" : "\n" + format.codecs);
        // Two or fewer entries means automatic plus at most one track: a single 1080p stream gives
        // size 2 and the one-quality message.
        if (selections.size() <= 2) {
            VodActions.message(activity, "Video information", detail + "\n\n"
                    + (selections.size() == 2 ? "The provider supplies one video quality for this title."
                    : "No selectable video quality is available yet."));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Video quality")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // Clears earlier video overrides so that each choice replaces the last one.
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                    if (selections.get(which) != null) builder.addOverride(selections.get(which));
                    player.setTrackSelectionParameters(builder.build());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Also points every option button's up-focus at this card, so UP from the options returns to
     * it.
     */
    void rememberEpisode(View episode) {
        rememberedEpisode = episode;
        for (int id : OPTION_IDS) view.findViewById(id).setNextFocusUpId(episode.getId());
    }

    boolean focusEpisode() {
        // Prefer the last focused card on this page, then the playing episode, then the first card.
        View target = episodeCards.containsValue(rememberedEpisode) ? rememberedEpisode
                : view.findViewWithTag("episode-current");
        // The playing card is found only when it is on the current page; otherwise the leftmost
        // card is used. The result is false when no card exists or focus is refused.
        if (target == null && !episodeCards.isEmpty()) target = episodeCards.values().iterator().next();
        return target != null && target.requestFocus();
    }

    /** Moves to the neighbouring page of episodes when focus would leave the current one. */
    boolean turnEpisodePage(View focused, int direction) {
        // Returns false, leaving focus to move normally, when focus is not on a card, when the
        // step leaves the list or when it stays on the same page. RIGHT on index 7 gives 8, page
        // 1; LEFT on index 0 gives -1, so it is false.
        if (activity.library == null || episodeCards.isEmpty()) return false;
        int selected = -1;
        for (Map.Entry<Integer, View> entry : episodeCards.entrySet()) {
            if (entry.getValue() == focused) {
                selected = entry.getKey();
                break;
            }
        }
        if (selected < 0) return false;
        int target = selected + direction;
        if (target < 0 || target >= activity.library.episodeList.size()) return false;
        int newPage = target / EPISODES_PER_PAGE;
        if (newPage == episodePage) return false;
        episodePage = newPage;
        buildEpisodes();
        // The target card can be missing if its episodeItem threw and was skipped; then focus
        // falls back through focusEpisode.
        View card = episodeCards.get(target);
        if (card != null) card.requestFocus();
        else focusEpisode();
        return true;
    }

    /**
     * Rebuilds the drawer's contents from scratch on every call.
     */
    void buildEpisodes() {
        LinearLayout drawer = view.findViewById(R.id.vod_episodes);
        // State from the previous page is dropped, and the option buttons' up-focus goes back to
        // play/pause, so nothing points at removed cards if no row is built.
        episodeCards.clear();
        rememberedEpisode = null;
        seasonButton = null;
        drawer.removeAllViews();
        for (int id : OPTION_IDS) view.findViewById(id).setNextFocusUpId(androidx.media3.ui.R.id.exo_play_pause);

        JSONObject current = activity.playingItem;
        VodLibrary library = activity.library;
        if (current == null || current.optString("_seriesKey").isEmpty() || library == null
                || library.selected() == null || !current.optString("_seriesKey")
                .equals(activity.key(library.selected()))) {
            // Episodes are only listed for the series that is playing.
            return;
        }
        LinearLayout controls = new LinearLayout(activity);
        // The heading uses the library's season at seasonIndex, or the item's _season when the
        // library lists no seasons.
        controls.addView(PlayerDesign.label(activity, "SEASON "
                + (library.seasons.isEmpty() ? current.optString("_season") : library.seasons.get(library.seasonIndex))
                + " · EPISODES", 12, PlayerDesign.MUTED), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Picking a season reloads its episodes, returns to page 0 and rebuilds; focus goes to a
        // card, or to the season button if the season has none.
        seasonButton = PlayerDesign.action(activity, "Choose season", () -> new AlertDialog.Builder(activity)
                .setTitle("Seasons")
                .setItems(library.seasons.toArray(new String[0]), (dialog, season) -> {
                    if (closed) return;
                    library.seasonIndex = season;
                    library.loadEpisodes();
                    episodePage = 0;
                    buildEpisodes();
                    if (!focusEpisode() && seasonButton != null) seasonButton.requestFocus();
                })
                .setNegativeButton("Cancel", null)
                .show());
        View season = seasonButton;
        season.setTag("episode-season");
        // Focusable in touch mode so that requestFocus still succeeds when the device is in touch
        // mode.
        season.setFocusableInTouchMode(true);
        controls.addView(season, new LinearLayout.LayoutParams(activity.dp(132), activity.dp(36)));
        drawer.addView(controls);

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        scroller.addView(row);
        drawer.addView(scroller, new LinearLayout.LayoutParams(-1, activity.dp(111)));

        // Clamps the page to those that exist: 20 episodes give a last page of 19 / 8 = 2, so page
        // 5 becomes 2, and an empty list gives page 0.
        episodePage = Math.max(0, Math.min(episodePage,
                Math.max(0, (library.episodeList.size() - 1) / EPISODES_PER_PAGE)));
        int seasonIndex = library.seasonIndex;
        int firstEpisode = episodePage * EPISODES_PER_PAGE;
        View previousCard = null;
        for (int index = firstEpisode; index < Math.min(firstEpisode + EPISODES_PER_PAGE, library.episodeList.size());
                index++) {
            JSONObject episode = library.episodeList.get(index);
            JSONObject entry;
            try {
                // Episodes whose item cannot be built are skipped. The page keeps its index range,
                // so it can show fewer than eight cards.
                entry = library.episodeItem(episode);
            } catch (Exception ignored) {
                continue;
            }
            // The playing episode is recognised by a matching stream_id.
            boolean playing = entry.optString("stream_id").equals(current.optString("stream_id"));
            // The badge is NOW PLAYING, then ✓ WATCHED from the "watched:" + key preference, then
            // the episode number, which defaults to index + 1.
            String badge = playing ? "NOW PLAYING"
                    : activity.prefs.getBoolean("watched:" + activity.key(entry), false)
                            ? "✓ WATCHED" : "EPISODE " + episode.optInt("episode_num", index + 1);
            // Final copies for the lambdas below, taken as this card is built.
            int episodeIndex = index;
            Button card = PlayerDesign.action(activity, badge + "\n" + episode.optString("title",
                    "Episode " + (index + 1)), () -> {
                if (closed) return;
                // The playing episode's card only closes the drawer.
                if (playing) {
                    setExpanded(false);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(episode.optString("title", "Play episode"))
                        .setMessage("Switch to this episode? Your current progress will be saved.")
                        .setPositiveButton("Play", (dialog, which) -> {
                            // Stops the current playback first, then restores the season shown
                            // when this card was built, reloads its list, selects this index and
                            // starts it.
                            if (closed) return;
                            activity.stopPlayback();
                            library.seasonIndex = seasonIndex;
                            library.loadEpisodes();
                            library.episodeIndex = episodeIndex;
                            library.playEpisode();
                        })
                        .setNegativeButton("Keep watching", null)
                        .show();
            });
            card.setFocusableInTouchMode(true);
            // focusEpisode and the end of this method find the playing card by its
            // "episode-current" tag.
            card.setTag(playing ? "episode-current"
                    : index == firstEpisode ? "episode-first" : "episode-card");
            card.setMaxLines(2);
            card.setEllipsize(TextUtils.TruncateAt.END);
            // Episode artwork sits behind the card text and is loaded on demand.
            FrameLayout cardFrame = new FrameLayout(activity);
            ImageView cardArt = new ImageView(activity);
            cardArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cardFrame.addView(cardArt, new FrameLayout.LayoutParams(-1, -1));
            // Cached artwork is set at once; otherwise it is requested and applied later only if
            // the UI is still open and the image is still attached, since a page change detaches
            // old cards.
            String artUrl = library.episodeArtwork(episode);
            Bitmap cardBitmap = library.art.get(artUrl);
            if (cardBitmap != null) cardArt.setImageBitmap(cardBitmap);
            else library.art.request(artUrl, () -> {
                if (!closed && cardArt.isAttachedToWindow()) {
                    cardArt.setImageBitmap(library.art.get(artUrl));
                }
            });
            card.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            card.setTextSize(12);
            // The playing card and any focused card get the accent as their second surface
            // argument; others pass 0.
            int normalFill = 0xBC0A151B, focusFill = 0x800A151B;
            card.setBackground(PlayerDesign.surface(normalFill, playing ? activity.accent : 0));
            card.setOnFocusChangeListener((v, focused) -> {
                // A focused card is remembered for focusEpisode and becomes the target of UP from
                // the option buttons.
                if (focused) rememberEpisode(card);
                card.setTextColor(PlayerDesign.WHITE);
                card.setBackground(PlayerDesign.surface(focused ? focusFill : normalFill,
                        focused ? activity.accent : 0));
            });
            cardFrame.addView(card, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(activity.dp(186), activity.dp(100));
            cardParams.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            row.addView(cardFrame, cardParams);
            // Keyed by list index, which turnEpisodePage uses to find the neighbouring episode.
            episodeCards.put(index, card);
            // Every card sends UP to the season button and DOWN to the library button; the block
            // below chains LEFT and RIGHT between neighbours.
            card.setNextFocusUpId(season.getId());
            card.setNextFocusDownId(R.id.vod_library);
            if (previousCard != null) {
                previousCard.setNextFocusRightId(card.getId());
                card.setNextFocusLeftId(previousCard.getId());
            }
            previousCard = card;
        }
        // Wraps the row: LEFT on the first card and RIGHT on the last go to the season button,
        // whose LEFT returns to the last card and DOWN to the first. The playing card, or else the
        // first, becomes the remembered card.
        if (previousCard != null) {
            View firstCard = episodeCards.values().iterator().next();
            firstCard.setNextFocusLeftId(season.getId());
            previousCard.setNextFocusRightId(season.getId());
            season.setNextFocusLeftId(previousCard.getId());
            season.setNextFocusDownId(firstCard.getId());
            View currentCard = view.findViewWithTag("episode-current");
            rememberEpisode(currentCard != null ? currentCard : firstCard);
        } else {
            // With no cards, DOWN from the season button goes straight to the library button.
            season.setNextFocusDownId(R.id.vod_library);
        }
    }

    /**
     * Each batch of player events relabels the controls once, whatever the events are.
     */
    @Override public void onEvents(Player player, Player.Events events) {
        refresh();
    }

    /**
     * closed is set first so that callbacks still in flight return early. Then every handler
     * posting, the running fade and all three listeners are removed.
     */
    void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        options.animate().cancel();
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocus);
        player.removeListener(this);
    }
}
