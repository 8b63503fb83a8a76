/*
 * Builds the dialogs behind the live TV player's settings menu: audio and caption track pickers,
 * picture size, return to live, and shortcuts to the guide and multiview. Every dialog goes
 * through show, so only one is open at a time, and dismissing it brings the guide overlay back.
 * Most actions first check available and read the player and tuned channel from the shared
 * LiveGuide. Track choices are applied to the ExoPlayer and saved in the activity's preferences.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.ui.AspectRatioFrameLayout;
import java.util.ArrayList;
import java.util.Locale;

final class LivePlaybackUi {
    final LiveGuide guide; final MainActivity activity; AlertDialog dialog; LinearLayout settingsPanel;
    LivePlaybackUi(LiveGuide guide) { this.guide = guide; activity = guide.activity; }
    /**
     * True only while the guide is not disposed, has a preview player and has a non-empty tuned
     * channel.
     */
    boolean available() { return !guide.disposed && guide.preview != null && !guide.tuned.isEmpty(); }
    /**
     * The dismiss listener clears the field only if the field still holds this dialog, so a
     * reference to a later dialog survives.
     */
    void show(AlertDialog next) { close(); dialog = next; dialog.setOnDismissListener(d -> { if (dialog == next) dialog = null; if (!guide.disposed) guide.showOverlay(); }); dialog.show(); }
    /**
     * The listener is removed before dismissing, so a close made in code does not reshow the
     * overlay.
     */
    void close() { if (dialog != null) { AlertDialog current = dialog; dialog = null; current.setOnDismissListener(null); current.dismiss(); } }

    void settings() {
        if (!available()) return;
        LinearLayout column = activity.column();
        settingsPanel = column;
        column.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(16));
        column.setBackgroundColor(activity.theme.panel(PlayerDesign.PANEL));
        column.addView(PlayerDesign.title(activity, "Live TV player", 27));
        column.addView(PlayerDesign.label(activity, "Choose a control for the channel you’re watching", 14, PlayerDesign.MUTED));
        String[] labels = {"Audio tracks", "Closed captions", "Picture size", "Return to live", "TV guide", "Multiview"};
        int[] icons = {R.drawable.vod_audio, R.drawable.player_captions, R.drawable.vod_size, R.drawable.player_recent,
                R.drawable.player_guide, R.drawable.player_multiview};
        AlertDialog built = new AlertDialog.Builder(activity).setView(column).create();
        Button first = null;
        // Three rows of two buttons: action = row * 2 + col indexes labels and icons, so row 1,
        // col 0 gives 2, Picture size.
        for (int row = 0; row < 3; row++) {
            LinearLayout pair = new LinearLayout(activity); column.addView(pair);
            for (int col = 0; col < 2; col++) {
                int action = row * 2 + col;
                // The menu is dismissed before the action runs, so a dialog opened by the action
                // does not replace an open menu.
                Button button = PlayerDesign.iconAction(activity, labels[action], icons[action], false, () -> { built.dismiss(); settingsAction(action); });
                // The button is restyled on every focus change so that the focused button stands
                // out.
                styleSettingsButton(button, false); button.setOnFocusChangeListener((view, focused) -> styleSettingsButton(button, focused));
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); button.setTextSize(16); button.setSingleLine(false); button.setMaxLines(2);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, activity.dp(64), 1f);
                parameters.setMargins(activity.dp(4), activity.dp(7), activity.dp(4), activity.dp(2)); pair.addView(button, parameters);
                if (first == null) first = button;
            }
        }
        Button close = PlayerDesign.action(activity, "Close", built::dismiss); styleSettingsButton(close, false);
        close.setOnFocusChangeListener((view, focused) -> styleSettingsButton(close, focused));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44));
        closeParams.setMargins(activity.dp(4), activity.dp(15), activity.dp(4), 0); column.addView(close, closeParams);
        // The window background and size are set after show. Width is 620 dp, capped at the screen
        // width minus 40 dp.
        show(built); built.getWindow().setBackgroundDrawable(PlayerDesign.surface(activity.theme.panel(PlayerDesign.PANEL), Color.TRANSPARENT));
        built.getWindow().setLayout(Math.min(activity.dp(620), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(40)), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Initial focus goes to Audio tracks, the first button created.
        if (first != null) first.requestFocus();
    }
    void styleSettingsButton(Button button, boolean focused) {
        int textColor = focused ? PlayerDesign.INK : PlayerDesign.WHITE;
        // A focused button uses the accent for both fill and border, with INK text. An unfocused
        // button uses the theme's row colour with a fixed border.
        button.setBackground(PlayerDesign.surface(focused ? activity.accent : activity.theme.row(0xFF263B40), focused ? activity.accent : 0xFF486165));
        button.setTextColor(textColor);
        // Icons are tinted to the text colour so they follow the focus state.
        for (Drawable icon : button.getCompoundDrawables()) if (icon != null) icon.setTint(textColor);
    }
    void settingsAction(int action) {
        if (!available()) return;
        // Indices match the order of labels built in settings.
        if (action == 0) tracks(false); else if (action == 1) tracks(true); else if (action == 2) pictureSize();
        else if (action == 3) returnToLive(); else if (action == 4) { if (!guide.full) guide.enterFullScreen(); guide.chrome.guide(); }
        else if (action == 5) guide.openMultiview();
    }

    void tracks(boolean captions) {
        if (!available()) return;
        ExoPlayer player = guide.preview; String channel = guide.tuned; int type = captions ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        // names and overrides stay parallel. Index 0 is a null override meaning captions Off or
        // the provider's default audio, and each supported track adds one entry.
        ArrayList<String> names = new ArrayList<>(); ArrayList<TrackSelectionOverride> overrides = new ArrayList<>();
        names.add(captions ? "Off" : "Provider default"); overrides.add(null); int checked = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue; Format format = group.getTrackFormat(i); String name = format.label;
                // Unlabelled tracks take the display name of their language. With no language or
                // "und" they are numbered by list position, so the first one becomes "Audio 1".
                if (name == null || name.isEmpty()) name = format.language == null || format.language.equals("und") ? (captions ? "Captions " : "Audio ") + overrides.size() : Locale.forLanguageTag(format.language).getDisplayLanguage();
                // A tag with no display name gives an empty string, which falls back to the
                // numbered form.
                if (name.isEmpty()) name = captions ? "Captions " + overrides.size() : "Audio " + overrides.size();
                // A selected track counts only while its type is not disabled, so Off stays
                // checked when captions are turned off.
                if (group.isTrackSelected(i) && !player.getTrackSelectionParameters().disabledTrackTypes.contains(type)) checked = overrides.size();
                names.add(name); overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // Audio with no supported tracks gets a message dialog instead of a picker.
        if (overrides.size() == 1 && !captions) { show(new AlertDialog.Builder(activity).setTitle(captions ? "Closed captions" : "Audio tracks").setMessage(captions ? "This channel has no available caption tracks yet." : "The provider has not supplied alternative audio tracks for this channel.").setPositiveButton("Close", null).create()); return; }
        show(new AlertDialog.Builder(activity).setTitle(captions ? "Live TV captions" : "Live TV audio").setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, selected) -> {
            // Player and channel are captured when the dialog opens, and a choice made after
            // either has changed is ignored.
            if (!available() || guide.preview != player || !channel.equals(guide.tuned)) return;
            // Existing overrides of this type are cleared first, and the text type is disabled
            // only when Off is picked.
            TrackSelectionParameters.Builder changes = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, captions && selected == 0);
            // Picking the provider default also clears the preferred audio language.
            TrackSelectionOverride override = overrides.get(selected); if (override != null) changes.addOverride(override); else if (!captions) changes.setPreferredAudioLanguage(null);
            player.setTrackSelectionParameters(changes.build());
            SharedPreferences.Editor editor = activity.prefs.edit(); if (captions) editor.putBoolean("liveCaptionsEnabled", selected != 0);
            // The language of the picked track is saved only when it is present, not "und", and
            // accepted by PlaybackLanguages.validTag. Picking the audio default stores an empty
            // string.
            if (override != null) { String language = override.mediaTrackGroup.getFormat(override.trackIndices.get(0)).language; if (language != null && !language.equals("und") && PlaybackLanguages.validTag(language)) editor.putString(captions ? "preferredLiveSubtitleLanguage" : "preferredLiveAudioLanguage", language); }
            else if (!captions) editor.putString("preferredLiveAudioLanguage", ""); editor.apply(); dialog.dismiss();
        }).setNegativeButton("Cancel", null).create());
    }

    void pictureSize() {
        // Maps the stored mode to a list index: FILL gives 1, ZOOM gives 2, and FIT or any other
        // value gives 0.
        int mode = activity.prefs.getInt("livePictureMode", AspectRatioFrameLayout.RESIZE_MODE_FIT); int checked = mode == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 1 : mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 2 : 0;
        // modes follows the same order as the list labels. The choice is saved and then applied
        // through the activity.
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM}; show(new AlertDialog.Builder(activity).setTitle("Live TV picture size").setSingleChoiceItems(new String[]{"Normal · show the whole picture", "Stretch · fill the screen", "Zoom · crop to fill"}, checked, (dialog, selected) -> { activity.prefs.edit().putInt("livePictureMode", modes[selected]).apply(); activity.applyPlaybackPreferences(); dialog.dismiss(); }).setNegativeButton("Cancel", null).create());
    }
    /**
     * A live item that allows the command jumps to its default position. Otherwise the backoff is
     * reset and the stream is reopened as ts if triedTransportStream is set, else as m3u8.
     * Playback resumes either way.
     */
    void returnToLive() { if (!available()) return; ExoPlayer player = guide.preview; if (player.isCurrentMediaItemLive() && player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) player.seekToDefaultPosition(); else { guide.recovery.reset(); guide.openStream(guide.triedTransportStream ? "ts" : "m3u8"); } player.play(); guide.showOverlay(); }
    /**
     * The overlay is refreshed only if it is already showing.
     */
    void unavailableSeek() { Toast.makeText(activity, "Rewind is not available for this live channel. Use Catch-up TV when your provider offers it.", Toast.LENGTH_SHORT).show(); if (guide.overlay) guide.showOverlay(); }
}
