package tv.firstwave.player;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodLibrary extends View {
  static final class OrderCache {
    void clear() {}
    void discard(JSONArray items) {}
  }

  final MainActivity a;
  int zone, mode, categoryIndex, index, first, seasonIndex, episodeIndex;
  String query = "";
  boolean prepared, pageLoading;
  final List<JSONObject> entries = new ArrayList<>();
  final List<String> seasons = new ArrayList<>();
  final List<JSONObject> episodeList = new ArrayList<>();

  final ArtworkCache art;

  VodLibrary(MainActivity a) { super(a); this.a = a; art = new ArtworkCache(a); }

  void filter() {}
  String id(JSONObject item) { return item.optString("stream_id"); }
  int columns() { return 6; }
  void selectionChanged() {}
  void openDetails() {}
  void loadSeasons() {}
  void loadSelected() {}
  void loadEpisodes() {}
  JSONObject episodeItem(JSONObject episode) { return episode; }
  String episodeArtwork(JSONObject episode) { return ""; }
  void playEpisode() {}
  JSONObject selected() { return null; }
  JSONObject info() { return null; }
  void episodeEnded(JSONObject item) {}
  void cancelNextEpisode() {}
  void returned() {}
  void savePosition() {}
  boolean back() { return false; }
  void applyAppearance() {}
  void dispose() {}
}
