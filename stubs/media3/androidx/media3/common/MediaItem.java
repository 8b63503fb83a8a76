// Stand-in for androidx.media3 (no registry here serves it): MediaItem.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(Uri uri, MediaMetadata metadata) { localConfiguration = new LocalConfiguration(uri); mediaMetadata = metadata; }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(Uri.parse(uri)).build(); }

    public static final class LocalConfiguration {
        public final Uri uri;
        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        private Uri uri;
        private MediaMetadata metadata = new MediaMetadata.Builder().build();
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMediaMetadata(MediaMetadata metadata) { this.metadata = metadata; return this; }
        public MediaItem build() { return new MediaItem(uri, metadata); }
    }
}
