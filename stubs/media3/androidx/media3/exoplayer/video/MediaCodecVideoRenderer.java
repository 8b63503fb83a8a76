// Stand-in for androidx.media3 (no registry here serves it): MediaCodecVideoRenderer (decodes nothing).
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;

public class MediaCodecVideoRenderer implements Renderer {
    /**
     * Every argument is dropped, and nothing is decoded or rendered, unlike media3's renderer,
     * which feeds a MediaCodec and reports to the listener.
     */
    public MediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector mediaCodecSelector,
            long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {}

    /** With no decoder behind it, every output buffer counts as processed. */
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec, ByteBuffer buffer,
            int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer,
            boolean isLastBuffer, Format format) throws ExoPlaybackException {
        return true;
    }
}
