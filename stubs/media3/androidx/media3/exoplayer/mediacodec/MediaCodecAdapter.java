// Stand-in for androidx.media3 (no registry here serves it): MediaCodecAdapter.
package androidx.media3.exoplayer.mediacodec;

public interface MediaCodecAdapter {
    interface Factory {}
}
