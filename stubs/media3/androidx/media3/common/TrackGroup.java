// Stand-in for androidx.media3 (no registry here serves it): TrackGroup.
package androidx.media3.common;

public final class TrackGroup {
    public final int length, type;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; length = formats.length; }

    public Format getFormat(int index) { return formats[index]; }
}
