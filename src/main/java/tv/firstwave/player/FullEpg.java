package tv.firstwave.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class FullEpg {
  final MainActivity activity;
  int revision;
  String status = "Not updated yet";

  FullEpg(MainActivity activity) { this.activity = activity; }

  void update(boolean force) {}
  void foreground() {}
  void background() {}
  void close() {}
  List<GuideProgram> read(String epgChannelId) { return new ArrayList<>(); }
  List<JSONObject> search(String text) { return new ArrayList<>(); }
}
