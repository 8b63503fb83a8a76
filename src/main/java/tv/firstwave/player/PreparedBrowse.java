package tv.firstwave.player;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browses the library prepared by the player's service. Every request is a POST of JSON to
 * SERVICE carrying the action, the provider address and the login; the service answers 202 while its
 * first pass over the provider runs (Preparing), 200 with JSON (or image bytes for artwork), and
 * any other status on failure. Pages are kept in memory and on disk as ProviderCache
 * "prepared-page:" kinds; artwork on disk in PreparedArtworkStore.
 */
final class PreparedBrowse {
  /** The service is still preparing this account's library: wait and retry. */
  static final class Preparing extends Exception {}

  static final String SERVICE = "https://service.example/app/api/library";

  final MainActivity activity;
  final PreparedArtworkStore artworkStore;
  final LruCache<String, JSONObject> pages = new LruCache<>(40);
  volatile boolean enabled, broken, refresh;
  /** Pages saved before this time are stale (refreshPlaylists). */
  volatile long invalidated;
  /** Bumped by reset and invalidatePages so answers to older requests are not kept. */
  volatile int generation;

  PreparedBrowse(MainActivity activity) {
    this.activity = activity;
    artworkStore = new PreparedArtworkStore(activity.getCacheDir());
  }

  /** SHA-256 of the value in hex. */
  static String digest(String value) throws Exception { return M3uPlaylist.hash(value); }

  boolean available() { return activity.config.optBoolean("browsingAvailable", false); }
  void setEnabled(boolean enabled) { this.enabled = enabled; }
  boolean optedIn() { return enabled; }

  boolean active() {
    return enabled && !broken && !activity.demo && !activity.isM3u() && !activity.host.isEmpty() && available();
  }

  void failed() { broken = true; }

  void reset() {
    enabled = false;
    broken = false;
    refresh = false;
    generation++;
    pages.evictAll();
  }

  /** Drops the saved pages and asks the service to read the provider again on the next request. */
  void invalidatePages() {
    invalidated = System.currentTimeMillis();
    refresh = true;
    generation++;
    pages.evictAll();
  }

  /** The page request with every field set, so equal requests share one cache entry. */
  static JSONObject request(String section, JSONObject query) throws Exception {
    return new JSONObject().put("section", section).put("offset", query.optInt("offset", 0))
        .put("limit", query.optInt("limit", 100)).put("sort", Math.max(0, Math.min(4, query.optInt("sort", 2))))
        .put("query", query.optString("query", "")).put("category", query.optString("category", ""))
        .put("group", query.optBoolean("group", false));
  }

  JSONObject peekLibraryPage(String section, JSONObject query) {
    try {
      String scope = activity.host + ':' + activity.username, kind = "prepared-page:" + request(section, query);
      JSONObject page = pages.get(scope + '|' + kind);
      if (page != null) return page;
      ProviderCache.Entry saved = activity.providerCache.readEntry(scope, kind, activity.prefs.getInt("playlistHours", 24) * 3_600_000L);
      if (saved == null || saved.savedAt < invalidated) return null;
      pages.put(scope + '|' + kind, saved.value);
      return saved.value;
    } catch (Exception ignored) {
      return null;
    }
  }

  JSONObject libraryPage(String section, JSONObject query) throws Exception {
    JSONObject page = peekLibraryPage(section, query);
    return page != null ? page : freshPage(section, query);
  }

  /** Asks the service for the page and keeps it, unless the account or pages changed meanwhile. */
  JSONObject freshPage(String section, JSONObject query) throws Exception {
    int current = generation;
    String scope = activity.host + ':' + activity.username;
    JSONObject request = request(section, query), page = call("page", request);
    if (current == generation && scope.equals(activity.host + ':' + activity.username)) {
      pages.put(scope + "|prepared-page:" + request, page);
      activity.providerCache.write(scope, "prepared-page:" + request, page);
      activity.providerCache.trimPreparedPages();
    }
    return page;
  }

  JSONObject catalog(String section, JSONObject query) throws Exception { return call("page", request(section, query)); }

  JSONArray[] home(String section) throws Exception {
    JSONObject answer = call("home", new JSONObject().put("section", section));
    return new JSONArray[]{answer.getJSONArray("categories"), answer.getJSONArray("items")};
  }

  byte[] artwork(String url, int width, int height) throws Exception {
    String host = activity.host, user = activity.username, id = ArtworkCache.key(url, width, height);
    byte[] saved = artworkStore.read(host, id, user);
    if (saved != null) return saved;
    byte[] image = post("artwork", new JSONObject().put("url", url).put("width", width).put("height", height));
    artworkStore.write(host, id, user, image);
    return image;
  }

  boolean guideActive() { return active(); }

  /** Programmes ({channel, title, start, stop, description}) of one channel, or of all for "". */
  Collection<JSONObject> guide(String channel, long from, long to) throws Exception {
    JSONArray rows = call("guide", new JSONObject().put("channel", channel).put("from", from).put("to", to)).getJSONArray("programs");
    List<JSONObject> programs = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++) programs.add(rows.getJSONObject(i));
    return programs;
  }

  JSONObject call(String action, JSONObject request) throws Exception {
    return new JSONObject(new String(post(action, request), StandardCharsets.UTF_8));
  }

  byte[] post(String action, JSONObject request) throws Exception {
    boolean refreshing = refresh;
    JSONObject body = new JSONObject(request.toString()).put("action", action).put("provider", activity.host)
        .put("username", activity.username).put("password", activity.password).put("refresh", refreshing);
    HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(false);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("User-Agent", activity.userAgent());
    try {
      try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int code = connection.getResponseCode();
      // The service has taken the refresh once it answers at all.
      if (refreshing && (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED)) refresh = false;
      if (code == HttpURLConnection.HTTP_ACCEPTED) throw new Preparing();
      if (code != HttpURLConnection.HTTP_OK) throw new IOException("Service answered " + code);
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
          if (out.size() > 24_000_000) throw new IOException();
        }
        // A working answer ends an earlier fallback to normal loading.
        broken = false;
        return out.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }
}
