// Stand-in for androidx.media3 (no registry here serves it): MediaCodecDecoderException.
package androidx.media3.exoplayer.mediacodec;

public class MediaCodecDecoderException extends Exception {
    public MediaCodecDecoderException(String message, Throwable cause) { super(message, cause); }
}
