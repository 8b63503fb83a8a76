// Stand-in for androidx.media3 (no registry here serves it): PlaybackException.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001, ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002,
            ERROR_CODE_IO_BAD_HTTP_STATUS = 2004, ERROR_CODE_IO_FILE_NOT_FOUND = 2005, ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002;
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) { super(message, cause); this.errorCode = errorCode; }
}
