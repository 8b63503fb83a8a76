package tv.firstwave.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LiveGuide extends FrameLayout {
  static final int WHITE = 0xFFFFFFFF, MUTED = 0xFFA8B3B2, BLUE = 0xFF4DA3FF;
  final MainActivity a, activity;
  final Handler handler = new Handler(Looper.getMainLooper());
  boolean disposed, full, overlay, triedTransportStream, selectHeld;
  int zone, row, top, catIndex;
  String query = "", tuned = "", lastError = "";
  final List<String> catIds = new ArrayList<>(), catNames = new ArrayList<>();
  final List<JSONObject> channels = new ArrayList<>();
  final Map<String, Bitmap> logos = new HashMap<>();
  final Map<String, List<GuideProgram>> epg = new HashMap<>();
  View canvas;
  PlayerView video;
  LiveChannelFrame channelFrame;
  LivePlayerOverlay chrome;
  ExoPlayer preview;
  LivePlaybackUi liveUi;
  LivePlaybackRetry recovery;
  Multiview multiview;
  ChannelMenu channelMenu;

  LiveGuide(MainActivity a) { super(a); this.a = a; activity = a; }

  static boolean canTryTransportStream(PlaybackException error) { return false; }
  void filter() {}
  void refresh() {}
  void tune() {}
  void openChannel(String id, boolean fullScreen) {}
  void startLastChannel() {}
  void savePosition() {}
  void suspend() {}
  void dispose() { disposed = true; }
  boolean back() { return false; }
  void applyAppearance() {}
  void enterFullScreen() {}
  void showOverlay() {}
  void hideOverlay() {}
  void changeChannel(int offset) {}
  void openMultiview() {}
  void menu() {}
  void openCatchup(JSONObject channel) {}
  void openStream(String ext) {}
  String id(JSONObject item) { return item == null ? "" : item.optString("stream_id"); }
  JSONObject selected() { return null; }
  GuideProgram selectedProgram() { return null; }
  JSONObject playingChannel() { return null; }
  GuideProgram currentProgram(JSONObject channel) { return null; }
  GuideProgram nextProgram(JSONObject channel) { return null; }
  String clock(long time) { return ""; }
  long now() { return System.currentTimeMillis(); }
  void requestLogo(JSONObject item) {}
  void requestEpg(JSONObject item) {}
}
