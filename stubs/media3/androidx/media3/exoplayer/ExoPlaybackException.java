// Stand-in for androidx.media3 (no registry here serves it): ExoPlaybackException.
package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    private ExoPlaybackException(String message, Throwable cause, int errorCode) { super(message, cause, errorCode); }

    /**
     * Accepts any Exception, where media3 requires an IOException.
     */
    public static ExoPlaybackException createForSource(Exception cause, int errorCode) { return new ExoPlaybackException("Source error", cause, errorCode); }
}
