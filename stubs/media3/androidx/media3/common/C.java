// Stand-in for androidx.media3 (no registry here serves it): constants of C.
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
    public static final int USAGE_MEDIA = 1, AUDIO_CONTENT_TYPE_MOVIE = 3;
    public static final String LANGUAGE_UNDETERMINED = "und";

    private C() {}
}
