// Stand-in for androidx.media3 (no registry here serves it): VideoRendererEventListener.
package androidx.media3.exoplayer.video;

public interface VideoRendererEventListener {}
