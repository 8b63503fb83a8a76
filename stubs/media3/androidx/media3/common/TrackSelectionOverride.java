// Stand-in for androidx.media3 (no registry here serves it): TrackSelectionOverride.
package androidx.media3.common;

import java.util.List;

/**
 * Compared by identity here; media3's overrides equals on group and indices.
 */
public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup; trackIndices = List.of(trackIndex);
    }

    public int getType() { return mediaTrackGroup.type; }
}
