// Stand-in for androidx.media3 (no registry here serves it): Renderer.
package androidx.media3.exoplayer;

public interface Renderer {}
