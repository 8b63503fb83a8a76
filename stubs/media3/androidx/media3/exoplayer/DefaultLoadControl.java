// Stand-in for androidx.media3 (no registry here serves it): DefaultLoadControl.
package androidx.media3.exoplayer;

/** The stand-in buffers no media, so the buffer durations are accepted and not applied. */
public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
