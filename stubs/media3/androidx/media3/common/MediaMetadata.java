// Stand-in for androidx.media3 (no registry here serves it): MediaMetadata.
package androidx.media3.common;

/** The stand-in shows no metadata, so nothing is kept. */
public final class MediaMetadata {
    public static final class Builder {
        public Builder setTitle(CharSequence title) { return this; }
        public MediaMetadata build() { return new MediaMetadata(); }
    }
}
