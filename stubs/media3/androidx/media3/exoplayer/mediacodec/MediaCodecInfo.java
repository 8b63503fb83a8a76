// Stand-in for androidx.media3 (no registry here serves it): MediaCodecInfo.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name, mimeType;
    public final boolean hardwareAccelerated, softwareOnly;

    MediaCodecInfo(String name, String mimeType, boolean hardwareAccelerated, boolean softwareOnly) {
        this.name = name; this.mimeType = mimeType; this.hardwareAccelerated = hardwareAccelerated; this.softwareOnly = softwareOnly;
    }
}
