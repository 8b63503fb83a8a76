// Stand-in for androidx.media3 (no registry here serves it): MediaCodecDecoderException.
package androidx.media3.exoplayer.mediacodec;

public class MediaCodecDecoderException extends Exception {}
