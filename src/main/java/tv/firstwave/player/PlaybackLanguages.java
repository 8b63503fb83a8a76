/*
 * Maps language choices between display names and stored tags in SharedPreferences, and turns the
 * stored tags into media3 track-selection preferences. The dialog in choose writes a tag under one
 * of four keys: audio or subtitle, on-demand or live. apply reads the two on-demand keys and
 * applyLive reads the two live keys, so each choice only affects the parameters built from its
 * matching key. After a choice, the dialog calls back into the drawer to re-apply live languages
 * and refresh its language display.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;

import java.util.Locale;

final class PlaybackLanguages {
    /**
     * NAMES and TAGS are parallel arrays, with index i of one paired with index i of the other, so
     * both must keep the same length and order; index 0 pairs the empty tag with the default
     * entry.
     */
    static final String[] NAMES = {
        "Provider default", "English", "Spanish", "French", "Portuguese", "German",
        "Italian", "Arabic", "Hindi", "Japanese", "Korean", "Chinese"
    };
    static final String[] TAGS = {"", "en", "es", "fr", "pt", "de", "it", "ar", "hi", "ja", "ko", "zh"};

    /**
     * A stored tag found in TAGS returns its paired name; a missing key reads as "" and matches
     * index 0. Any other tag, such as "nl", is shown through Locale's display language in the
     * device's default locale.
     */
    static String label(SharedPreferences prefs, String key) {
        String tag = prefs.getString(key, "");
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) return NAMES[i];
        }
        return tag.isEmpty() ? NAMES[0] : Locale.forLanguageTag(tag).getDisplayLanguage();
    }

    static TrackSelectionParameters apply(SharedPreferences prefs, TrackSelectionParameters parameters) {
        String audio = prefs.getString("preferredAudioLanguage", "");
        String subtitle = prefs.getString("preferredSubtitleLanguage", "");
        // An empty stored tag becomes null, which clears the preferred language instead of asking
        // for a tag of "".
        return parameters.buildUpon()
            .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
            .setPreferredTextLanguage(subtitle.isEmpty() ? null : subtitle)
            .build();
    }

    /**
     * Accepts the empty tag, or a 2–3 letter code with an optional 2–4 letter suffix after one
     * hyphen: "pt-BR" and "zh-Hant" pass, while "en_US" and "eng-" fail; letter case is not
     * checked.
     */
    static boolean validTag(String value) {
        return value.isEmpty() || value.matches("[a-zA-Z]{2,3}(-[a-zA-Z]{2,4})?");
    }

    static TrackSelectionParameters applyLive(SharedPreferences prefs, TrackSelectionParameters parameters) {
        String audio = prefs.getString("preferredLiveAudioLanguage", "");
        String subtitle = prefs.getString("preferredLiveSubtitleLanguage", "");
        // Per-track overrides for audio and text are cleared first, so an earlier manual pick does
        // not outrank the language preferences. Audio is always re-enabled, while text stays
        // disabled unless liveCaptionsEnabled is true (default false). Subtitles with an
        // undetermined language may be selected, so untagged captions can still show.
        return parameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.getBoolean("liveCaptionsEnabled", false))
            .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
            .setPreferredTextLanguage(subtitle.isEmpty() ? null : subtitle)
            .setSelectUndeterminedTextLanguage(true)
            .build();
    }

    /**
     * The two-argument form targets the on-demand keys.
     */
    static void choose(SettingsDrawer drawer, boolean subtitle) {
        choose(drawer, subtitle, false);
    }

    static void choose(SettingsDrawer drawer, boolean subtitle, boolean live) {
        String key = live
            ? subtitle ? "preferredLiveSubtitleLanguage" : "preferredLiveAudioLanguage"
            : subtitle ? "preferredSubtitleLanguage" : "preferredAudioLanguage";
        int selected = 0;
        String current = drawer.activity.prefs.getString(key, "");
        // A stored tag not in TAGS leaves index 0 checked, so a custom tag opens with the default
        // entry selected.
        for (int i = 0; i < TAGS.length; i++) if (TAGS[i].equals(current)) selected = i;
        new AlertDialog.Builder(drawer.activity)
            .setTitle(subtitle ? "Preferred subtitle language" : "Preferred audio language")
            .setSingleChoiceItems(NAMES, selected, (dialog, choice) -> {
                // SharedPreferences.apply updates the in-memory values at once, so the drawer
                // calls below already see the new tag.
                drawer.activity.prefs.edit().putString(key, TAGS[choice]).apply();
                dialog.dismiss();
                if (live) drawer.applyLiveLanguages();
                drawer.playbackLanguages(live);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private PlaybackLanguages() {
    }
}
