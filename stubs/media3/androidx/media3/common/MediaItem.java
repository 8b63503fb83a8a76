// Stand-in for androidx.media3 (no registry here serves it): MediaItem.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) { localConfiguration = new LocalConfiguration(uri); }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(Uri.parse(uri)).build(); }

    public static final class LocalConfiguration {
        public final Uri uri;
        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        private Uri uri;
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        /** The stand-in shows no metadata, so it is not kept. */
        public Builder setMediaMetadata(MediaMetadata metadata) { return this; }
        public MediaItem build() { return new MediaItem(uri); }
    }
}
