// Stand-in for androidx.media3 (no registry here serves it): MimeTypes.
package androidx.media3.common;

public final class MimeTypes {
    public static boolean isVideo(String mimeType) { return mimeType != null && mimeType.startsWith("video/"); }

    private MimeTypes() {}
}
