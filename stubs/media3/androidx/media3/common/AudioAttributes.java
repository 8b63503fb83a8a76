// Stand-in for androidx.media3 (no registry here serves it): AudioAttributes; the stand-in plays no sound, so nothing is kept.
package androidx.media3.common;

public final class AudioAttributes {
    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
