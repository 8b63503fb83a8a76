// Stand-in for androidx.media3 (no registry here serves it): Tracks.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(List.of());
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public boolean isTypeSelected(int trackType) {
        for (Group group : groups) if (group.getType() == trackType && group.isSelected()) return true;
        return false;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] selected;

        public Group(TrackGroup mediaTrackGroup, boolean[] selected) { this.mediaTrackGroup = mediaTrackGroup; this.selected = selected; length = mediaTrackGroup.length; }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int index) { return mediaTrackGroup.getFormat(index); }
        /**
         * Every track counts as supported here; media3 reports whether a renderer can play the
         * track's format.
         */
        public boolean isTrackSupported(int index) { return true; }
        public boolean isTrackSelected(int index) { return selected[index]; }
        public boolean isSelected() { for (boolean s : selected) if (s) return true; return false; }
    }
}
