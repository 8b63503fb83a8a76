// Stand-in for androidx.media3 (no registry here serves it): the Player interface.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;

    @interface State {}

    interface Listener {
        default void onPlaybackStateChanged(@State int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
        default void onEvents(Player player, Events events) {}
    }

    /** The changes one round of callbacks reported. */
    final class Events {
        /**
         * Takes no flags, so an Events here reports nothing, unlike media3, where Events wraps a
         * FlagSet that contains() checks.
         */
        public Events() {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    @State int getPlaybackState();
    boolean getPlayWhenReady();
    boolean isPlaying();
    PlaybackException getPlayerError();
    void play();
    void pause();
    void seekTo(long positionMs);
    void seekBack();
    void seekForward();
    long getCurrentPosition();
    long getDuration();
    boolean isCommandAvailable(int command);
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
}
