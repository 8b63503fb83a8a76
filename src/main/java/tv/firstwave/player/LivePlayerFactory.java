/*
 * Builds the ExoPlayer used for live TV, with hardware decoders tried first, a fixed 50-second
 * buffer, and an HTTP stack with set timeouts and the activity's user agent. Only the application
 * context is passed to Media3.
 */
package tv.firstwave.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class LivePlayerFactory {
    static ExoPlayer create(MainActivity activity) {
        Context app = activity.getApplicationContext();
        // Decoder fallback lets a failing decoder give way to the next one in the hardware-first
        // list.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(app).setEnableDecoderFallback(true).setMediaCodecSelector((mime, secure, tunneling) -> hardwareFirst(MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)));
        // Tunneling is off and the audio channel count is not capped, so multichannel tracks stay
        // selectable.
        DefaultTrackSelector selector = new DefaultTrackSelector(app); selector.setParameters(selector.buildUponParameters().setTunnelingEnabled(false).setMaxAudioChannelCount(Integer.MAX_VALUE));
        // Cross-protocol redirects allow hops between HTTP and HTTPS. Connecting fails after 15 s
        // and reading after 20 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setUserAgent(activity.userAgent()).setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        ExoPlayer player = new ExoPlayer.Builder(app, renderers).setTrackSelector(selector).setLoadControl(loadControl())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(app, http))).build();
        // Passing true lets the player manage audio focus, and the becoming-noisy handling pauses
        // playback when the audio output is unplugged.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true); return player;
    }
    // Buffer durations in ms: minimum, maximum, before playback starts, after a rebuffer.
    static DefaultLoadControl loadControl() { return new DefaultLoadControl.Builder().setBufferDurationsMs(50_000, 50_000, 2_500, 5_000).build(); }
    /**
     * Copies the list and sorts hardware decoders ahead of software ones. List.sort is stable, so
     * the order within each group is kept.
     */
    static List<MediaCodecInfo> hardwareFirst(List<MediaCodecInfo> decoders) { List<MediaCodecInfo> sorted = new ArrayList<>(decoders); sorted.sort(Comparator.comparingInt(decoder -> decoder.hardwareAccelerated ? 0 : 1)); return sorted; }
    private LivePlayerFactory() {}
}
