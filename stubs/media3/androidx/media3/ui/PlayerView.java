// Stand-in for androidx.media3 (no registry here serves it): PlayerView, whose XML children are its controller.
package androidx.media3.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds a SurfaceView (nothing is drawn on it) and an overlay frame, inside exo_content_frame when the layout has
 * one. Every other XML child is the controller: shown and hidden as a whole.
 */
public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final SurfaceView surface;
    private final FrameLayout overlay;
    private final List<View> controller = new ArrayList<>();
    private final Runnable hide = this::hideController;
    private final Player.Listener timeBarUpdate = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) { View bar = findViewById(R.id.exo_progress); if (bar != null) bar.invalidate(); }
    };
    private Player player;
    private ControllerVisibilityListener visibilityListener;
    private boolean useController = true, controllerVisible;
    private int showTimeoutMs = 5_000, resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        overlay = new FrameLayout(context);
        addView(surface, new LayoutParams(-1, -1));
        addView(overlay, new LayoutParams(-1, -1));
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ViewGroup content = findViewById(R.id.exo_content_frame);
        // Children from index 2 on are the XML children, because the constructor added the surface
        // and overlay first. Media3 inflates its own layout with a PlayerControlView instead.
        for (int i = 2; i < getChildCount(); i++) if (getChildAt(i) != content) controller.add(getChildAt(i));
        if (content != null) {
            removeView(surface); removeView(overlay);
            content.addView(surface, 0, new LayoutParams(-1, -1));
            content.addView(overlay, new LayoutParams(-1, -1));
        }
        // The controller starts hidden and only shows on a key or a showController call, because
        // auto-show is ignored here.
        for (View view : controller) view.setVisibility(GONE);
        click(R.id.exo_play_pause, () -> {
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            if (player.isPlaying() || player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING) player.pause(); else player.play();
        });
        click(R.id.exo_rew, () -> player.seekBack());
        click(R.id.exo_ffwd, () -> player.seekForward());
        click(R.id.exo_audio_track, () -> chooseTrack(C.TRACK_TYPE_AUDIO));
        click(R.id.exo_subtitle, () -> chooseTrack(C.TRACK_TYPE_TEXT));
    }

    private void click(int id, Runnable action) {
        View button = findViewById(id);
        if (button != null) button.setOnClickListener(v -> { if (player != null) action.run(); });
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(timeBarUpdate);
        this.player = player;
        if (player != null) player.addListener(timeBarUpdate);
        // The time bar gets the player itself, and onEvents above only invalidates it so that it
        // redraws from the player's position.
        if (findViewById(R.id.exo_progress) instanceof DefaultTimeBar bar) { bar.player = player; bar.invalidate(); }
    }

    /** A plain chooser of the current tracks of the type ("Off" first for text); the choice becomes the override. */
    private void chooseTrack(int type) {
        List<String> names = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        TrackSelectionParameters parameters = player.getTrackSelectionParameters();
        boolean text = type == C.TRACK_TYPE_TEXT, disabled = parameters.disabledTrackTypes.contains(type);
        if (text) { names.add("Off"); overrides.add(null); }
        int checked = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int i = 0; group.getType() == type && i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (group.isTrackSelected(i) && !disabled) checked = names.size();
                // Names come only from the label, the language or a running number. Media3 builds
                // richer names from bitrate, channels and role.
                names.add(format.label != null ? format.label : format.language != null ? Locale.forLanguageTag(format.language).getDisplayLanguage() : "Track " + (text ? names.size() : names.size() + 1));
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext()).setTitle(text ? "Subtitles" : "Audio");
        if (names.isEmpty()) dialog.setMessage("No audio tracks");
        else dialog.setSingleChoiceItems(names.toArray(new String[0]), checked, (d, which) -> {
            TrackSelectionOverride override = overrides.get(which);
            TrackSelectionParameters.Builder changes = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, override == null);
            if (override != null) changes.addOverride(override);
            player.setTrackSelectionParameters(changes.build());
            d.dismiss();
        });
        dialog.show();
    }

    public void showController() {
        if (!useController) return;
        for (View view : controller) view.setVisibility(VISIBLE);
        removeCallbacks(hide);
        if (showTimeoutMs > 0) postDelayed(hide, showTimeoutMs);
        if (!controllerVisible) { controllerVisible = true; if (visibilityListener != null) visibilityListener.onVisibilityChanged(VISIBLE); }
    }

    public void hideController() {
        removeCallbacks(hide);
        for (View view : controller) view.setVisibility(GONE);
        if (controllerVisible) { controllerVisible = false; if (visibilityListener != null) visibilityListener.onVisibilityChanged(GONE); }
    }

    public boolean isControllerFullyVisible() { return controllerVisible; }
    public boolean getUseController() { return useController; }
    public void setUseController(boolean use) { if (!use) hideController(); useController = use; }
    public void setControllerVisibilityListener(ControllerVisibilityListener listener) { visibilityListener = listener; }
    /** 0 keeps the controller until it is hidden. */
    public void setControllerShowTimeoutMs(int timeoutMs) { showTimeoutMs = timeoutMs; if (controllerVisible) showController(); }
    /** The stand-in never shows the controller by itself. */
    public void setControllerAutoShow(boolean autoShow) {}
    public void setShowSubtitleButton(boolean show) { View button = findViewById(R.id.exo_subtitle); if (button != null) button.setVisibility(show ? VISIBLE : GONE); }
    /** No frame is ever drawn, so the shutter always covers the surface. */
    public void setShutterBackgroundColor(int color) { surface.setBackgroundColor(color); }
    /**
     * The mode is only stored. Media3 applies it to the content frame to size the video.
     */
    public void setResizeMode(int mode) { resizeMode = mode; }
    public int getResizeMode() { return resizeMode; }
    public View getVideoSurfaceView() { return surface; }
    public FrameLayout getOverlayFrameLayout() { return overlay; }

    /** Media keys act on the player; a D-pad key first shows a hidden controller; any key keeps it shown. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN, dpad = key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (player != null && useController && dpad && !controllerVisible) { if (down) showController(); return true; }
        boolean media = player != null && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND);
        if (media && down) {
            if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) player.seekForward();
            else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) player.seekBack();
            else if (event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !player.getPlayWhenReady()) {
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    player.play();
                } else player.pause();
            }
        }
        boolean handled = media || super.dispatchKeyEvent(event);
        if (player != null && useController && (handled || dpad)) showController();
        return handled;
    }
}
