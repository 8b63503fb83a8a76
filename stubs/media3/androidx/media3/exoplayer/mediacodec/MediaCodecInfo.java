// Stand-in for androidx.media3 (no registry here serves it): MediaCodecInfo.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final boolean hardwareAccelerated, softwareOnly;

    MediaCodecInfo(boolean hardwareAccelerated, boolean softwareOnly) {
        this.hardwareAccelerated = hardwareAccelerated; this.softwareOnly = softwareOnly;
    }
}
