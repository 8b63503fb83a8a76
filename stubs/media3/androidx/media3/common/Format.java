// Stand-in for androidx.media3 (no registry here serves it): a track's Format (-1 where unknown).
package androidx.media3.common;

public final class Format {
    public final String label, language, codecs;
    public final int bitrate, width, height, channelCount;
    public final float frameRate;

    public Format(String label, String language, String codecs, int bitrate, int width, int height, float frameRate, int channelCount) {
        this.label = label; this.language = language; this.codecs = codecs;
        this.bitrate = bitrate; this.width = width; this.height = height; this.frameRate = frameRate; this.channelCount = channelCount;
    }
}
