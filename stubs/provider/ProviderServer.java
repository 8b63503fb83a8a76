// Stand-in for an Xtream Codes style IPTV provider (player_api.php, streams, M3U, XMLTV) on 127.0.0.1.
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves stubs/provider/catalog.json as an Xtream Codes provider: one account, live channels with a
 * programme schedule repeating from the data, movies and shows. Started once per JVM; the address
 * is kept in a system property because test sandboxes may load this class more than once.
 */
public final class ProviderServer {
  static final String PROPERTY = "provider.address";
  static final long DAY = 86_400_000L;
  static JSONObject data;
  static String base;
  static TimeZone zone;

  public static synchronized String start() {
    String running = System.getProperty(PROPERTY);
    if (running != null) return running;
    try {
      data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/provider/catalog.json")), StandardCharsets.UTF_8));
      zone = TimeZone.getTimeZone(data.getJSONObject("server").getString("timezone"));
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setExecutor(Executors.newFixedThreadPool(16, task -> { Thread thread = new Thread(task, "provider stand-in"); thread.setDaemon(true); return thread; }));
      server.createContext("/", ProviderServer::handle);
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      System.setProperty(PROPERTY, base);
      return base;
    } catch (Exception e) { throw new IllegalStateException("Provider stand-in could not start", e); }
  }

  static void handle(HttpExchange x) {
    try {
      String[] path = x.getRequestURI().getRawPath().split("/");
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String first = path.length > 1 ? path[1] : "";
      if (first.equals("player_api.php")) api(x, q);
      else if (first.equals("get.php")) playlist(x, q);
      else if (first.equals("xmltv.php")) guide(x, q);
      else if (first.equals("images")) image(x, path);
      else if (first.matches("live|movie|series|timeshift")) media(x, path, q);
      else send(x, 404, "text/plain", "Not found");
    } catch (Exception e) {
      try { send(x, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) {}
    } finally { x.close(); }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); values.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1))); }
    return values;
  }

  static String dec(String value) { try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { return ""; } }
  static String enc(String value) { try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception e) { return ""; } }

  static boolean login(String user, String pass) throws Exception {
    JSONObject account = data.getJSONObject("account");
    return account.getString("username").equals(user) && account.getString("password").equals(pass);
  }

  static void send(HttpExchange x, int status, String type, String body) throws IOException { send(x, status, type, body.getBytes(StandardCharsets.UTF_8)); }
  static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  static String image(String color) { return base + "/images/" + color + ".png"; }
  static long seconds(long millis) { return millis / 1000; }
  static String text(long millis, String pattern) { SimpleDateFormat format = new SimpleDateFormat(pattern, java.util.Locale.US); format.setTimeZone(zone); return format.format(new Date(millis)); }
  static String b64(String value) { return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }

  static JSONObject pick(JSONObject from, String... keys) throws Exception {
    JSONObject out = new JSONObject();
    for (String key : keys) if (from.has(key)) out.put(key, from.get(key));
    return out;
  }

  static JSONObject find(String list, String key, String id) throws Exception {
    JSONArray items = data.getJSONArray(list);
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString(key).equals(id)) return items.getJSONObject(i);
    return null;
  }

  // --- player_api.php

  static void api(HttpExchange x, Map<String, String> q) throws Exception {
    if (!login(q.get("username"), q.get("password"))) { send(x, 200, "application/json", new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString()); return; }
    String action = q.getOrDefault("action", ""), category = q.get("category_id");
    long now = System.currentTimeMillis();
    Object out;
    switch (action) {
      case "": out = new JSONObject().put("user_info", userInfo(now)).put("server_info", new JSONObject().put("timezone", zone.getID())); break;
      case "get_live_categories": out = data.getJSONArray("live_categories"); break;
      case "get_vod_categories": out = data.getJSONArray("vod_categories"); break;
      case "get_series_categories": out = data.getJSONArray("series_categories"); break;
      case "get_live_streams": case "get_vod_streams": case "get_series": out = items(action, category, now); break;
      case "get_vod_info": out = vodInfo(find("vod", "stream_id", q.getOrDefault("vod_id", "")), now); break;
      case "get_series_info": out = seriesInfo(find("series", "series_id", q.getOrDefault("series_id", "")), now); break;
      case "get_short_epg": case "get_simple_data_table": out = listings(find("live", "stream_id", q.getOrDefault("stream_id", "")), action.equals("get_short_epg") ? q.getOrDefault("limit", "4") : "", now); break;
      default: out = new JSONArray();
    }
    if (out == null) send(x, 404, "application/json", "[]");
    else send(x, 200, "application/json", out.toString());
  }

  static JSONObject userInfo(long now) throws Exception {
    JSONObject account = data.getJSONObject("account");
    return pick(account, "status").put("auth", 1).put("exp_date", String.valueOf(seconds(now + account.getInt("valid_days") * DAY)))
      .put("max_connections", String.valueOf(account.getInt("max_connections"))).put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
  }

  static JSONArray items(String action, String category, long now) throws Exception {
    String list = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "vod" : "series";
    JSONArray all = data.getJSONArray(list), out = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.getJSONObject(i);
      if (category != null && !category.isEmpty() && !category.equals(item.getString("category_id"))) continue;
      out.put(list.equals("live") ? live(item, i + 1) : list.equals("vod") ? movie(item, now) : show(item, now));
    }
    return out;
  }

  static JSONObject live(JSONObject c, int num) throws Exception {
    return pick(c, "name", "stream_id", "epg_channel_id", "category_id", "tv_archive", "tv_archive_duration").put("num", num)
      .put("stream_icon", image(c.getString("color"))).put("added", "1700000000");
  }

  static JSONObject movie(JSONObject m, long now) throws Exception {
    return pick(m, "name", "stream_id", "category_id", "container_extension", "rating")
      .put("stream_icon", image(m.getString("color"))).put("added", String.valueOf(seconds(now - m.getInt("added_days") * DAY)));
  }

  static JSONObject show(JSONObject s, long now) throws Exception {
    return pick(s, "name", "series_id", "category_id", "plot", "cast", "genre", "rating").put("cover", image(s.getString("color")))
      .put("last_modified", String.valueOf(seconds(now - s.getInt("added_days") * DAY))).put("youtube_trailer", "");
  }

  static String clock(int secs) { return String.format(java.util.Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60); }

  static JSONObject vodInfo(JSONObject m, long now) throws Exception {
    if (m == null) return null;
    JSONObject info = pick(m, "plot", "genre", "releasedate", "cast", "rating", "youtube_trailer").put("name", m.getString("name"))
      .put("description", m.getString("plot")).put("movie_image", image(m.getString("color"))).put("duration", clock(m.getInt("duration")));
    return new JSONObject().put("info", info);
  }

  /** Episode ids are series id, season and episode number: 501, season 2, episode 1 gives 50121. */
  static JSONObject seriesInfo(JSONObject s, long now) throws Exception {
    if (s == null) return null;
    JSONArray list = s.getJSONArray("seasons");
    JSONObject episodes = new JSONObject();
    for (int season = 1; season <= list.length(); season++) {
      JSONArray entries = list.getJSONArray(season - 1), out = new JSONArray();
      for (int n = 1; n <= entries.length(); n++) {
        JSONArray e = entries.getJSONArray(n - 1);
        out.put(new JSONObject().put("id", episodeId(s, season, n)).put("episode_num", n).put("season", season)
          .put("title", e.getString(0)).put("container_extension", s.getString("container_extension")).put("added", String.valueOf(seconds(now - s.getInt("added_days") * DAY)))
          .put("info", new JSONObject().put("plot", e.getString(1)).put("duration", clock(e.getInt(2))).put("movie_image", image(s.getString("color")))));
      }
      episodes.put(String.valueOf(season), out);
    }
    return new JSONObject().put("info", show(s, now)).put("episodes", episodes);
  }

  static String episodeId(JSONObject s, int season, int n) throws Exception { return String.valueOf(s.getInt("series_id") * 100 + season * 10 + n); }

  /** The episode's [title, plot, seconds], found by the id get_series_info gives it. */
  static JSONArray episode(String id) throws Exception {
    JSONArray shows = data.getJSONArray("series");
    for (int i = 0; i < shows.length(); i++) {
      JSONArray seasons = shows.getJSONObject(i).getJSONArray("seasons");
      for (int season = 1; season <= seasons.length(); season++) for (int n = 1; n <= seasons.getJSONArray(season - 1).length(); n++)
        if (episodeId(shows.getJSONObject(i), season, n).equals(id)) return seasons.getJSONArray(season - 1).getJSONArray(n - 1);
    }
    return null;
  }

  // --- programmes: each channel's list repeats from the epoch, so every guide agrees

  /** Programmes of the channel overlapping [from, to): {start, end, title, description}. */
  static List<Object[]> schedule(JSONObject c, long from, long to) throws Exception {
    JSONArray list = c.getJSONArray("programmes");
    List<Object[]> out = new ArrayList<>();
    long cycle = 0;
    for (int i = 0; i < list.length(); i++) cycle += list.getJSONArray(i).getLong(2) * 60_000;
    if (cycle == 0) return out;
    for (long start = from / cycle * cycle; start < to;) for (int i = 0; i < list.length(); i++) {
      JSONArray p = list.getJSONArray(i);
      long end = start + p.getLong(2) * 60_000;
      if (end > from && start < to) out.add(new Object[]{start, end, p.getString(0), p.getString(1)});
      start = end;
    }
    return out;
  }

  static long from(JSONObject c, long now) throws Exception { return now - Math.max(1, c.getInt("tv_archive_duration")) * DAY; }

  /** get_short_epg lists `limit` programmes from the current one; get_simple_data_table the whole window. */
  static JSONObject listings(JSONObject c, String limit, long now) throws Exception {
    if (c == null) return null;
    JSONArray out = new JSONArray();
    int max = limit.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(limit);
    for (Object[] p : schedule(c, limit.isEmpty() ? from(c, now) : now, now + DAY)) {
      if (out.length() >= max) break;
      long start = (Long) p[0], end = (Long) p[1];
      out.put(new JSONObject().put("title", b64((String) p[2])).put("description", b64((String) p[3]))
        .put("start", text(start, "yyyy-MM-dd HH:mm:ss")).put("end", text(end, "yyyy-MM-dd HH:mm:ss"))
        .put("start_timestamp", String.valueOf(seconds(start))).put("stop_timestamp", String.valueOf(seconds(end))));
    }
    return new JSONObject().put("epg_listings", out);
  }

  // --- M3U playlist and XMLTV guide

  static void playlist(HttpExchange x, Map<String, String> q) throws Exception {
    String user = q.get("username"), pass = q.get("password");
    if (!login(user, pass)) { send(x, 401, "text/plain", "Unauthorized"); return; }
    String login = enc(user) + "/" + enc(pass), extension = "m3u8".equals(q.get("output")) ? "m3u8" : "ts";
    StringBuilder out = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + enc(user) + "&password=" + enc(pass) + "\"\n");
    JSONArray live = data.getJSONArray("live");
    for (int i = 0; i < live.length(); i++) {
      JSONObject c = live.getJSONObject(i);
      String id = String.valueOf(c.getInt("stream_id")), mode = c.optString("catchup");
      out.append("#EXTINF:-1 tvg-id=\"").append(c.getString("epg_channel_id")).append("\" tvg-name=\"").append(c.getString("name"))
        .append("\" tvg-logo=\"").append(image(c.getString("color"))).append("\" group-title=\"").append(find("live_categories", "category_id", c.getString("category_id")).getString("category_name")).append('"');
      if (c.getInt("tv_archive") == 1) out.append(" catchup=\"").append(mode).append("\" catchup-days=\"").append(c.getInt("tv_archive_duration")).append('"')
        .append(" catchup-source=\"").append(mode.equals("default") ? base + "/timeshift/" + login + "/{duration:60}/{utc}/" + id + ".ts" : "?utc={utc}&lutc={lutc}").append('"');
      out.append(',').append(c.getString("name")).append('\n').append(base).append("/live/").append(login).append('/').append(id).append('.').append(extension).append('\n');
    }
    send(x, 200, "audio/x-mpegurl", out.toString());
  }

  static String xml(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  static void guide(HttpExchange x, Map<String, String> q) throws Exception {
    if (!login(q.get("username"), q.get("password"))) { send(x, 401, "text/plain", "Unauthorized"); return; }
    long now = System.currentTimeMillis();
    JSONArray live = data.getJSONArray("live");
    StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
    for (int i = 0; i < live.length(); i++) {
      JSONObject c = live.getJSONObject(i);
      String id = xml(c.getString("epg_channel_id"));
      if (id.isEmpty()) continue;
      channels.append("  <channel id=\"").append(id).append("\"><display-name>").append(xml(c.getString("name"))).append("</display-name><icon src=\"")
        .append(xml(image(c.getString("color")))).append("\"/></channel>\n");
      for (Object[] p : schedule(c, from(c, now), now + DAY))
        programmes.append("  <programme start=\"").append(text((Long) p[0], "yyyyMMddHHmmss Z")).append("\" stop=\"").append(text((Long) p[1], "yyyyMMddHHmmss Z"))
          .append("\" channel=\"").append(id).append("\"><title lang=\"en\">").append(xml((String) p[2])).append("</title><desc lang=\"en\">").append(xml((String) p[3])).append("</desc></programme>\n");
    }
    send(x, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider stand-in\">\n" + channels + programmes + "</tv>\n");
  }

  static void image(HttpExchange x, String[] path) throws Exception {
    String name = path.length == 3 ? path[2] : "";
    if (!name.matches("[0-9a-f]{6}\\.png")) { send(x, 404, "text/plain", "Not found"); return; }
    // In this stub, artwork is drawn from the colour named in the path as a flat square with a
    // lighter disc, where a real provider links to stored logo and poster images.
    BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = picture.createGraphics();
    Color color = new Color(Integer.parseInt(name.substring(0, 6), 16));
    g.setColor(color); g.fillRect(0, 0, 240, 240);
    g.setColor(color.brighter()); g.fillOval(60, 60, 120, 120);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", out);
    send(x, 200, "image/png", out.toByteArray());
  }

  // --- streams

  /** MPEG-TS packets: sync byte 0x47, one PID, a running continuity counter, padding payload. */
  static byte[] packets(int count) {
    // Every packet after its four-byte header is 0xff filler, so in this stub no stream ever
    // carries decodable audio or video, unlike a real provider, whose streams hold encoded media.
    byte[] out = new byte[count * 188];
    java.util.Arrays.fill(out, (byte) 0xff);
    for (int i = 0; i < count; i++) { out[i * 188] = 0x47; out[i * 188 + 1] = 0x01; out[i * 188 + 2] = 0x00; out[i * 188 + 3] = (byte) (0x10 | (i & 15)); }
    return out;
  }

  /** Finite on-demand media: its length in seconds is told in X-Content-Duration. */
  static void finite(HttpExchange x, String extension, long seconds) throws Exception {
    x.getResponseHeaders().set("X-Content-Duration", String.valueOf(seconds));
    // In this stub the body is always 256 packets, 48,128 bytes, whatever duration is announced,
    // unlike a real provider, whose movie, episode or archive file length follows the media's
    // running time.
    send(x, 200, extension.equals("ts") ? "video/mp2t" : extension.equals("mkv") ? "video/x-matroska" : "video/mp4", packets(256));
  }

  static void media(HttpExchange x, String[] path, Map<String, String> q) throws Exception {
    String type = path[1];
    if (path.length < 5 || !login(dec(path[2]), dec(path[3]))) { send(x, 401, "text/plain", "Unauthorized"); return; }
    String file = dec(path[path.length - 1]);
    int dot = file.lastIndexOf('.');
    String extension = dot < 0 ? "" : file.substring(dot + 1);
    String[] parts = (dot < 0 ? file : file.substring(0, dot)).split("_");
    long now = System.currentTimeMillis();
    if (type.equals("movie")) {
      JSONObject m = find("vod", "stream_id", parts[0]);
      if (m == null || path.length != 5) send(x, 404, "text/plain", "Not found"); else finite(x, extension, m.getInt("duration"));
      return;
    }
    if (type.equals("series")) {
      JSONArray e = episode(parts[0]);
      if (e == null || path.length != 5) send(x, 404, "text/plain", "Not found"); else finite(x, extension, e.getInt(2));
      return;
    }
    JSONObject c = find("live", "stream_id", parts[0]);
    if (c == null) { send(x, 404, "text/plain", "Not found"); return; }
    if (type.equals("timeshift")) {
      // /timeshift/USER/PASS/MINUTES/START/ID.ts, START in the server's zone as yyyy-MM-dd:HH-mm (or epoch seconds).
      if (path.length != 7 || !path[4].matches("[1-9][0-9]{0,4}")) { send(x, 404, "text/plain", "Not found"); return; }
      archive(x, c, start(dec(path[5])), Long.parseLong(path[4]) * 60, now);
      return;
    }
    if (parts.length == 1 && extension.equals("ts") && q.containsKey("utc")) {
      long start = Long.parseLong(q.get("utc")) * 1000;
      archive(x, c, start, (now - start) / 1000, now);
    } else if (parts.length == 1 && extension.equals("ts")) endless(x);
    else if (parts.length == 1 && extension.equals("m3u8")) send(x, 200, "application/vnd.apple.mpegurl", master(c));
    else if (parts.length == 2 && extension.equals("m3u8") && rendition(c, parts[1])) send(x, 200, "application/vnd.apple.mpegurl", window(c, parts[1], now));
    else if (parts.length == 3 && rendition(c, parts[1])) {
      // In this stub every subtitle segment holds the same single cue, the channel name from 0 to
      // 6 seconds, whatever its sequence number, unlike real live subtitles, whose cues follow
      // what is being shown.
      if (parts[1].startsWith("s-")) send(x, 200, "text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:06.000\n" + c.getString("name") + "\n");
      else send(x, 200, "video/mp2t", packets(64));
    } else send(x, 404, "text/plain", "Not found");
  }

  static long start(String value) {
    if (value.matches("[0-9]+")) return Long.parseLong(value) * 1000;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US);
    format.setTimeZone(zone);
    try { return format.parse(value).getTime(); } catch (Exception e) { return -1; }
  }

  /** A past stretch of a channel with archive, inside its archive window, played as on-demand. */
  static void archive(HttpExchange x, JSONObject c, long start, long seconds, long now) throws Exception {
    if (c.getInt("tv_archive") != 1 || start < now - c.getInt("tv_archive_duration") * DAY || start >= now || seconds <= 0) send(x, 404, "text/plain", "Not found");
    else finite(x, "ts", seconds);
  }

  /** Endless live MPEG-TS, sent in small timed chunks until the client goes away. */
  static void endless(HttpExchange x) throws Exception {
    x.getResponseHeaders().set("Content-Type", "video/mp2t");
    x.sendResponseHeaders(200, 0);
    byte[] chunk = packets(32);
    try (OutputStream out = x.getResponseBody()) {
      while (true) { out.write(chunk); out.flush(); Thread.sleep(50); }
    } catch (IOException gone) { /* the client stopped reading */ }
  }

  // --- HLS: a master playlist with 720p and 360p variants, audio and subtitle renditions per language

  static boolean rendition(JSONObject c, String name) throws Exception {
    if (name.equals("720p") || name.equals("360p")) return true;
    JSONArray languages = c.getJSONArray(name.startsWith("a-") ? "audio" : "subtitles");
    for (int i = 0; i < languages.length(); i++) if (name.substring(2).equals(languages.getString(i)) && name.matches("[as]-.*")) return true;
    return false;
  }

  static String master(JSONObject c) throws Exception {
    int id = c.getInt("stream_id");
    StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
    for (String kind : new String[]{"audio", "subtitles"}) {
      JSONArray languages = c.getJSONArray(kind);
      for (int i = 0; i < languages.length(); i++) {
        String language = languages.getString(i);
        out.append("#EXT-X-MEDIA:TYPE=").append(kind.equals("audio") ? "AUDIO,GROUP-ID=\"aud\"" : "SUBTITLES,GROUP-ID=\"subs\"").append(",NAME=\"")
          .append(new java.util.Locale(language).getDisplayLanguage(java.util.Locale.ENGLISH)).append("\",LANGUAGE=\"").append(language).append("\",DEFAULT=")
          .append(i == 0 ? "YES" : "NO").append(kind.equals("audio") ? ",CHANNELS=\"2\"" : "").append(",AUTOSELECT=YES,URI=\"").append(id).append('_').append(kind.charAt(0)).append('-').append(language).append(".m3u8\"\n");
      }
    }
    String groups = ",AUDIO=\"aud\"" + (c.getJSONArray("subtitles").length() > 0 ? ",SUBTITLES=\"subs\"" : "");
    out.append("#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720,FRAME-RATE=25.000,CODECS=\"avc1.64001f,mp4a.40.2\"").append(groups).append('\n').append(id).append("_720p.m3u8\n");
    out.append("#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360,FRAME-RATE=25.000,CODECS=\"avc1.4d401e,mp4a.40.2\"").append(groups).append('\n').append(id).append("_360p.m3u8\n");
    return out.toString();
  }

  /** A live media playlist: the last three 6-second segments, numbered from the epoch. */
  static String window(JSONObject c, String name, long now) throws Exception {
    long sequence = now / 6000 - 3;
    StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
    for (long n = sequence; n < sequence + 3; n++)
      out.append("#EXTINF:6.0,\n").append(c.getInt("stream_id")).append('_').append(name).append('_').append(n).append(name.startsWith("s-") ? ".vtt\n" : ".ts\n");
    return out.toString();
  }
}
