// Stand-in for androidx.media3 (no registry here serves it): ExoPlayer, which opens the media but decodes nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays by the clock: while READY and playing, the position advances with SystemClock.uptimeMillis()
 * times the speed. Listener callbacks are posted to the main looper, each round followed by onEvents.
 */
public final class ExoPlayer implements Player {
    /**
     * Callbacks and the end timer always run on the main looper here; media3 delivers callbacks on
     * the looper of the thread that built the player.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultTrackSelector trackSelector;
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final long seekBackIncrementMs, seekForwardIncrementMs;
    private final Runnable end = this::end;
    private MediaItem item;
    private int state = STATE_IDLE, generation;
    private boolean playWhenReady, loaded;
    private PlaybackException error;
    private long durationMs = C.TIME_UNSET, positionMs, clockMs;
    private float speed = 1f;
    private List<TrackGroup> groups = List.of();
    private Tracks tracks = Tracks.EMPTY;

    private ExoPlayer(Builder b) {
        trackSelector = b.trackSelector != null ? b.trackSelector : new DefaultTrackSelector(b.context);
        mediaSourceFactory = b.mediaSourceFactory != null ? b.mediaSourceFactory : new DefaultMediaSourceFactory(b.context);
        seekBackIncrementMs = b.seekBackIncrementMs; seekForwardIncrementMs = b.seekForwardIncrementMs;
        (b.renderersFactory != null ? b.renderersFactory : new DefaultRenderersFactory(b.context)).createRenderers(main);
    }

    public static final class Builder {
        private final Context context;
        private DefaultRenderersFactory renderersFactory;
        private DefaultTrackSelector trackSelector;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private long seekBackIncrementMs = 5_000, seekForwardIncrementMs = 15_000;

        public Builder(Context context) { this.context = context; }
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this(context); this.renderersFactory = renderersFactory; }

        public Builder setRenderersFactory(DefaultRenderersFactory factory) { renderersFactory = factory; return this; }
        public Builder setTrackSelector(DefaultTrackSelector selector) { trackSelector = selector; return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        /** Nothing is buffered, so the load control is accepted and not applied. */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public Builder setSeekBackIncrementMs(long ms) { seekBackIncrementMs = ms; return this; }
        public Builder setSeekForwardIncrementMs(long ms) { seekForwardIncrementMs = ms; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    @Override public void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    /** Posts one round of callbacks (event may be null) followed by onEvents; listeners removed meanwhile are skipped. */
    private void changed(Consumer<Listener> event) {
        main.post(() -> {
            Events events = new Events();
            for (Listener l : listeners) if (event != null && listeners.contains(l)) event.accept(l);
            for (Listener l : listeners) if (listeners.contains(l)) l.onEvents(this, events);
        });
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        changed(l -> l.onPlaybackStateChanged(newState));
    }

    /** Fixes the position at now before a change of the playing state, speed or position, and re-arms the end. */
    private void rebase(Runnable change) {
        positionMs = getCurrentPosition(); clockMs = SystemClock.uptimeMillis();
        change.run();
        main.removeCallbacks(end);
        if (isPlaying() && durationMs != C.TIME_UNSET) main.postDelayed(end, (long) Math.ceil(Math.max(0, durationMs - positionMs) / speed));
    }

    private void end() { rebase(() -> { positionMs = durationMs; setState(STATE_ENDED); }); }

    /** Replacing the item of a prepared player opens the new one at once. */
    public void setMediaItem(MediaItem mediaItem) {
        boolean prepared = state != STATE_IDLE;
        rebase(() -> { generation++; item = mediaItem; positionMs = 0; durationMs = C.TIME_UNSET; loaded = false; groups = List.of(); tracks = Tracks.EMPTY; state = STATE_IDLE; });
        if (prepared) prepare(); else changed(null);
    }

    /** Opens the item on a background thread: BUFFERING, then READY, or IDLE with the error. */
    public void prepare() {
        if (item == null || state != STATE_IDLE) return;
        int request = ++generation;
        MediaItem opening = item;
        error = null;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                DefaultMediaSourceFactory.Media media = mediaSourceFactory.open(opening);
                main.post(() -> { if (request == generation) ready(media); });
            } catch (ExoPlaybackException e) {
                main.post(() -> { if (request == generation) failed(e); });
            }
        }, "ExoPlayer stand-in loader").start();
    }

    private void ready(DefaultMediaSourceFactory.Media media) {
        rebase(() -> {
            loaded = true; durationMs = media.durationMs; groups = media.groups; tracks = trackSelector.select(groups);
            if (durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
            setState(STATE_READY);
        });
    }

    private void failed(PlaybackException e) {
        rebase(() -> {
            error = e; state = STATE_IDLE;
            changed(l -> { l.onPlayerError(e); l.onPlaybackStateChanged(STATE_IDLE); });
        });
    }

    public void stop() { rebase(() -> { generation++; setState(STATE_IDLE); }); }

    public void release() { stop(); listeners.clear(); main.removeCallbacks(end); }

    /**
     * Only onEvents is posted, with an empty Events; media3 also reports onPlayWhenReadyChanged
     * and onIsPlayingChanged and flags the change in Events.
     */
    @Override public void play() { if (!playWhenReady) { rebase(() -> playWhenReady = true); changed(null); } }
    @Override public void pause() { if (playWhenReady) { rebase(() -> playWhenReady = false); changed(null); } }

    /** Kept until the item is prepared; seeking an ended item back makes it READY again. */
    @Override public void seekTo(long ms) {
        rebase(() -> {
            positionMs = Math.max(0, durationMs == C.TIME_UNSET ? ms : Math.min(ms, durationMs));
            if (state == STATE_ENDED && positionMs < durationMs) setState(STATE_READY);
        });
        changed(null);
    }

    @Override public void seekBack() { seekTo(getCurrentPosition() - seekBackIncrementMs); }
    @Override public void seekForward() { seekTo(getCurrentPosition() + seekForwardIncrementMs); }
    public void seekToDefaultPosition() { seekTo(0); }

    /**
     * Any speed is taken here, zero or negative included; media3's PlaybackParameters rejects a
     * speed that is not above zero.
     */
    public void setPlaybackSpeed(float newSpeed) { rebase(() -> speed = newSpeed); changed(null); }
    public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    @Override public long getCurrentPosition() {
        long position = positionMs + (isPlaying() ? (long) ((SystemClock.uptimeMillis() - clockMs) * speed) : 0);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override public long getDuration() { return durationMs; }
    /**
     * Live here only means loaded with no known duration; media3 reads the live flag of the
     * current timeline window.
     */
    public boolean isCurrentMediaItemLive() { return loaded && durationMs == C.TIME_UNSET; }
    @Override public boolean isCommandAvailable(int command) {
        // Only these two commands can be available here; media3 answers for every command from the
        // player's state.
        return item != null && (command == COMMAND_SEEK_TO_DEFAULT_POSITION || command == COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM && durationMs != C.TIME_UNSET);
    }

    @Override public int getPlaybackState() { return state; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public PlaybackException getPlayerError() { return error; }

    @Override public Tracks getCurrentTracks() { return tracks; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelector.getParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelector.setParameters(parameters);
        // Tracks are reselected at once and only onEvents is posted; media3 also sends
        // onTrackSelectionParametersChanged and onTracksChanged.
        tracks = trackSelector.select(groups);
        changed(null);
    }

    public Format getVideoFormat() { return selectedFormat(C.TRACK_TYPE_VIDEO); }
    public Format getAudioFormat() { return selectedFormat(C.TRACK_TYPE_AUDIO); }

    private Format selectedFormat(int type) {
        for (Tracks.Group group : tracks.getGroups())
            for (int i = 0; i < group.length; i++) if (group.getType() == type && group.isTrackSelected(i)) return group.getTrackFormat(i);
        return null;
    }

    /** Nothing is heard: volume, audio attributes and becoming-noisy handling have nothing to act on. */
    public void setVolume(float volume) {}
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}
    public void setHandleAudioBecomingNoisy(boolean handle) {}
}
