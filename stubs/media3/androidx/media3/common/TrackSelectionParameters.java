// Stand-in for androidx.media3 (no registry here serves it): TrackSelectionParameters.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * No equals or hashCode here, so two parameter sets with the same values compare unequal, unlike
 * media3's.
 */
public class TrackSelectionParameters {
    /**
     * One language is kept exactly as passed, whereas media3 keeps preferredAudioLanguages and
     * preferredTextLanguages as lists of normalized codes.
     */
    public final String preferredAudioLanguage, preferredTextLanguage;
    public final boolean selectUndeterminedTextLanguage;
    public final int maxVideoWidth, maxVideoHeight, maxVideoBitrate, maxAudioChannelCount;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    protected TrackSelectionParameters(Builder b) {
        preferredAudioLanguage = b.audioLanguage; preferredTextLanguage = b.textLanguage;
        selectUndeterminedTextLanguage = b.undeterminedText;
        maxVideoWidth = b.maxWidth; maxVideoHeight = b.maxHeight; maxVideoBitrate = b.maxBitrate; maxAudioChannelCount = b.maxChannels;
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(b.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabled));
    }

    public Builder buildUpon() { return new Builder(this); }

    public static class Builder {
        String audioLanguage, textLanguage;
        boolean undeterminedText;
        int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE, maxBitrate = Integer.MAX_VALUE, maxChannels = Integer.MAX_VALUE;
        final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        final Set<Integer> disabled = new HashSet<>();

        public Builder() {}

        protected Builder(TrackSelectionParameters p) {
            audioLanguage = p.preferredAudioLanguage; textLanguage = p.preferredTextLanguage; undeterminedText = p.selectUndeterminedTextLanguage;
            maxWidth = p.maxVideoWidth; maxHeight = p.maxVideoHeight; maxBitrate = p.maxVideoBitrate; maxChannels = p.maxAudioChannelCount;
            overrides.putAll(p.overrides); disabled.addAll(p.disabledTrackTypes);
        }

        public Builder setPreferredAudioLanguage(String language) { audioLanguage = language; return this; }
        public Builder setPreferredTextLanguage(String language) { textLanguage = language; return this; }
        public Builder setSelectUndeterminedTextLanguage(boolean select) { undeterminedText = select; return this; }
        public Builder setMaxVideoSize(int width, int height) { maxWidth = width; maxHeight = height; return this; }
        public Builder setMaxVideoBitrate(int bitrate) { maxBitrate = bitrate; return this; }
        public Builder setMaxAudioChannelCount(int count) { maxChannels = count; return this; }
        public Builder addOverride(TrackSelectionOverride override) { overrides.put(override.mediaTrackGroup, override); return this; }
        public Builder clearOverridesOfType(int trackType) { overrides.values().removeIf(o -> o.getType() == trackType); return this; }
        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
