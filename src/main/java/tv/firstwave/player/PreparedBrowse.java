package tv.firstwave.player;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreparedBrowse {
  static final class Preparing extends Exception {}

  final MainActivity activity;

  PreparedBrowse(MainActivity activity) { this.activity = activity; }

  static String digest(String value) { return Integer.toHexString(value.hashCode()); }
  boolean available() { return false; }
  void setEnabled(boolean enabled) {}
  boolean optedIn() { return false; }
  boolean active() { return false; }
  void failed() {}
  void reset() {}
  void invalidatePages() {}
  JSONObject peekLibraryPage(String section, JSONObject query) { return null; }
  JSONObject libraryPage(String section, JSONObject query) throws Exception { throw new Preparing(); }
  JSONObject freshPage(String section, JSONObject query) throws Exception { throw new Preparing(); }
  JSONObject catalog(String section, JSONObject query) throws Exception { throw new Preparing(); }
  JSONArray[] home(String section) throws Exception { throw new Preparing(); }
  byte[] artwork(String url, int width, int height) throws Exception { throw new Preparing(); }
  boolean guideActive() { return false; }
  Collection<JSONObject> guide(String channel, long from, long to) throws Exception { return new ArrayList<>(); }
  JSONObject call(String action, JSONObject request) throws Exception { throw new Preparing(); }
}
