package tv.firstwave.player;

import org.json.JSONArray;

final class NavigationWarmup {
  final MainActivity activity;

  NavigationWarmup(MainActivity activity) { this.activity = activity; }

  void warm(String section) {}
  void catalogReady(String section, JSONArray[] value) {}
  void close() {}
}
