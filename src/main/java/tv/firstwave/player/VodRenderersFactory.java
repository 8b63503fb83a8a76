/*
 * Gives ExoPlayer a video renderer whose playback clock is shifted by a user-set audio delay,
 * moving video relative to audio for lip sync. Only video renderer construction is overridden; the
 * default factory still builds the other renderers.
 */
package tv.firstwave.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;

final class VodRenderersFactory extends DefaultRenderersFactory {
    volatile int audioDelayMs;

    VodRenderersFactory(Context context) { super(context); }

    /**
     * Clamped to plus or minus 1000 ms. Example: 250 ms makes videoPositionUs return the audio
     * position plus 250000 µs, so frames are judged against a later clock and video leads audio;
     * negative values make video lag.
     */
    void setAudioDelayMs(int milliseconds) { audioDelayMs = Math.max(-1000, Math.min(1000, milliseconds)); }
    long videoPositionUs(long audioPositionUs) { return audioPositionUs + audioDelayMs * 1000L; }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
            VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out) {
        // The final 50 is the dropped-frame count at which the renderer reports dropped frames to
        // the event listener.
        MediaCodecVideoRenderer video = new MediaCodecVideoRenderer(context, getCodecAdapterFactory(),
                mediaCodecSelector, allowedVideoJoiningTimeMs, enableDecoderFallback, eventHandler,
                eventListener, 50) {
            @Override
            protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                    MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags,
                    int sampleCount, long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer,
                    boolean isLastBuffer, Format format) throws ExoPlaybackException {
                // Only the position is altered; every other argument passes through unchanged.
                return super.processOutputBuffer(VodRenderersFactory.this.videoPositionUs(positionUs),
                        elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount,
                        bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
            }
        };
        out.add(video);
    }
}
