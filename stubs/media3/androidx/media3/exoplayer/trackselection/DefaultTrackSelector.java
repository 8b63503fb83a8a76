// Stand-in for androidx.media3 (no registry here serves it): DefaultTrackSelector.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;

public final class DefaultTrackSelector {
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();

    /**
     * The context is ignored here. Media3's selector uses it to build default parameters such as
     * the viewport size.
     */
    public DefaultTrackSelector(Context context) {}

    public ParametersBuilder buildUponParameters() { return new ParametersBuilder(parameters); }
    public TrackSelectionParameters getParameters() { return parameters; }
    public void setParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }
    public void setParameters(TrackSelectionParameters.Builder builder) { parameters = builder.build(); }

    /** Selects at most one track per type: an override of the type wins, else the best track the parameters allow. */
    public Tracks select(List<TrackGroup> groups) {
        List<boolean[]> selected = new ArrayList<>();
        for (TrackGroup group : groups) selected.add(new boolean[group.length]);
        for (int type : new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}) {
            if (parameters.disabledTrackTypes.contains(type)) continue;
            boolean overridden = false;
            for (TrackSelectionOverride override : parameters.overrides.values()) {
                int g = groups.indexOf(override.mediaTrackGroup);
                if (override.getType() != type || g < 0) continue;
                for (int track : override.trackIndices) selected.get(g)[track] = true;
                overridden = true;
            }
            int bestGroup = -1, bestTrack = -1;
            long best = -1;
            for (int g = 0; g < groups.size() && !overridden; g++) {
                if (groups.get(g).type != type) continue;
                for (int t = 0; t < groups.get(g).length; t++) {
                    long score = score(type, groups.get(g).getFormat(t));
                    if (score > best) { best = score; bestGroup = g; bestTrack = t; }
                }
            }
            if (bestGroup >= 0) selected.get(bestGroup)[bestTrack] = true;
        }
        List<Tracks.Group> result = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) result.add(new Tracks.Group(groups.get(g), selected.get(g)));
        return new Tracks(result);
    }

    /** Higher is better; below 0 is never selected. */
    private long score(int type, Format f) {
        if (type == C.TRACK_TYPE_VIDEO) {
            boolean fits = f.width <= parameters.maxVideoWidth && f.height <= parameters.maxVideoHeight && f.bitrate <= parameters.maxVideoBitrate;
            return fits ? (1L << 32) + f.bitrate : Integer.MAX_VALUE - f.bitrate;
        }
        if (type == C.TRACK_TYPE_AUDIO) return (f.channelCount <= parameters.maxAudioChannelCount ? 2 : 0) + (matches(f.language, parameters.preferredAudioLanguage) ? 1 : 0);
        if (matches(f.language, parameters.preferredTextLanguage)) return 1;
        return parameters.selectUndeterminedTextLanguage && (f.language == null || f.language.equals(C.LANGUAGE_UNDETERMINED)) ? 0 : -1;
    }

    private static boolean matches(String language, String preferred) {
        return language != null && preferred != null && language.split("-")[0].equalsIgnoreCase(preferred.split("-")[0]);
    }

    public static final class ParametersBuilder extends TrackSelectionParameters.Builder {
        ParametersBuilder(TrackSelectionParameters parameters) { super(parameters); }

        /** The stand-in renders nothing, so there is no tunneling to turn on. */
        public ParametersBuilder setTunnelingEnabled(boolean enabled) { return this; }
    }
}
