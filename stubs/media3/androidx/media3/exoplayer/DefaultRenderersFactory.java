// Stand-in for androidx.media3 (no registry here serves it): DefaultRenderersFactory (video renderer only).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5_000;
    private final Context context;
    private final MediaCodecAdapter.Factory codecAdapterFactory = new MediaCodecAdapter.Factory() {};
    private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
    private boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { enableDecoderFallback = enable; return this; }
    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) { mediaCodecSelector = selector; return this; }

    protected MediaCodecAdapter.Factory getCodecAdapterFactory() { return codecAdapterFactory; }

    /** Called by ExoPlayer.Builder.build(). */
    public Renderer[] createRenderers(Handler eventHandler) {
        // Only a video renderer is built, with a listener that ignores its events; media3 also
        // builds audio, text, metadata and camera-motion renderers and takes their listeners as
        // arguments.
        ArrayList<Renderer> renderers = new ArrayList<>();
        buildVideoRenderers(context, EXTENSION_RENDERER_MODE_OFF, mediaCodecSelector, enableDecoderFallback, eventHandler,
                new VideoRendererEventListener() {}, DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        out.add(new MediaCodecVideoRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, allowedVideoJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, 50));
    }
}
