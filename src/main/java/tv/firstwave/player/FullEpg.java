/*
 * The full XMLTV guide of the active account. Its source is the account's custom XMLTV address
 * (GuideSourceStore), else the M3U playlist's own guide addresses. Updates download and parse the
 * guide on the io pool, keep what the guide options allow, cache it under the "epg-" kind of
 * ProviderCache and publish it on the UI thread unless `revision` changed meanwhile. Reads and
 * searches serve the published guide and ask for a new one when it is missing or stale.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class FullEpg {
  static final String KIND = "epg-xmltv";
  /** XMLTV time: yyyyMMddHHmm, optional seconds, optional offset such as +0100 or -05:00; no offset means UTC. */
  static final Pattern TIME = Pattern.compile("(\\d{12})(\\d{2})?\\s*([+-]\\d{2}:?\\d{2})?.*");
  static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
  final MainActivity activity;
  /** Bumped on every account or options change; work started under an older value drops its result. */
  volatile int revision;
  String status = "Not updated yet";
  /** The published guide, tagged with the revision it was made for. */
  volatile Guide guide;
  boolean busy;
  int attemptedRevision = -1;
  long attemptedAt;

  FullEpg(MainActivity activity) { this.activity = activity; }

  static final class Guide {
    final int revision; final long savedAt; final Map<String, List<GuideProgram>> channels;
    Guide(int revision, long savedAt, Map<String, List<GuideProgram>> channels) { this.revision = revision; this.savedAt = savedAt; this.channels = channels; }
  }

  /** Stale when never saved, saved before the last invalidation mark, or older than the refresh hours. */
  static boolean stale(long savedAt, long invalidated, int hours, long now) {
    return savedAt <= 0 || savedAt < invalidated || now - savedAt >= hours * 3_600_000L;
  }

  /** UI thread: starts an update when the guide is missing, belongs to an older revision or is stale; a failed try waits a minute. */
  void check() {
    Guide current = guide;
    if (!activity.foreground || busy || activity.demo || activity.username.isEmpty()) return;
    if (current != null && current.revision == revision && !stale(current.savedAt, activity.prefs.getLong("epgInvalidated", 0), activity.prefs.getInt("epgHours", 12), System.currentTimeMillis())) return;
    if (attemptedRevision == revision && System.currentTimeMillis() - attemptedAt < GuideRefreshPolicy.RETRY_MS) return;
    update(false);
  }

  /** UI thread. Without `force` a cached guide that is not stale is used instead of a download. */
  void update(boolean force) {
    int token = revision; long now = System.currentTimeMillis();
    attemptedRevision = token; attemptedAt = now;
    SharedPreferences prefs = activity.prefs;
    String account = activity.host + ":" + activity.username, custom;
    try { custom = activity.guideSources.get(account); } catch (Exception unreadable) { custom = ""; }
    List<String> sources = !custom.isEmpty() ? Collections.singletonList(custom) : activity.isM3u() ? new ArrayList<>(activity.m3uGuides) : Collections.emptyList();
    if (activity.demo || !prefs.getBoolean("xmltvEnabled", true) || sources.isEmpty()) {
      guide = new Guide(token, now, Collections.emptyMap());
      status = prefs.getBoolean("xmltvEnabled", true) ? "No XMLTV guide address" : "XMLTV guide is off";
      return;
    }
    boolean descriptions = prefs.getBoolean("epgDescriptions", true);
    int hours = prefs.getInt("epgHours", 12);
    long invalidated = prefs.getLong("epgInvalidated", 0), keepFrom = now - prefs.getInt("epgPastDays", 1) * 86_400_000L;
    String scope = GuideSourceStore.scope(account, custom);
    busy = true; status = "Updating…";
    activity.async(() -> {
      ProviderCache.Entry cached = activity.providerCache.readEntry(scope, KIND, Long.MAX_VALUE);
      Map<String, List<GuideProgram>> channels = new HashMap<>();
      long savedAt = System.currentTimeMillis();
      String failure = null;
      if (!force && cached != null && !stale(cached.savedAt, invalidated, hours, savedAt)) { restore(cached.value, keepFrom, descriptions, channels); savedAt = cached.savedAt; }
      else {
        for (String source : sources) {
          Map<String, List<GuideProgram>> read = new HashMap<>();
          try { download(source, keepFrom, descriptions, read); read.forEach((id, list) -> channels.computeIfAbsent(id, key -> new ArrayList<>()).addAll(list)); }
          catch (Exception error) { failure = "Guide update failed: " + GuideSourceStore.display(source) + " could not be read"; }
        }
        if (failure == null || !channels.isEmpty()) { failure = null; finish(channels, keepFrom); activity.providerCache.write(scope, KIND, store(channels)); }
        else if (cached != null) { restore(cached.value, keepFrom, descriptions, channels); savedAt = cached.savedAt; }
        else savedAt = 0;
      }
      Guide result = new Guide(token, savedAt, Collections.unmodifiableMap(channels));
      String message = failure;
      activity.ui(() -> {
        busy = false;
        if (token != revision) return;
        guide = result;
        int count = 0; for (List<GuideProgram> list : result.channels.values()) count += list.size();
        status = message != null ? message : "Updated " + DateFormat.format("MMM d, h:mm a", result.savedAt) + " · " + count + " programmes";
        if (activity.settingsDialog instanceof SettingsDrawer drawer && drawer.isShowing() && drawer.page.equals("EPG")) drawer.epg();
      });
    });
  }

  /** check() starts updates only while activity.foreground holds, so background has nothing to stop. */
  void foreground() { check(); }
  void background() { }
  void close() { revision++; guide = null; }

  /** The published guide of this revision, or null; any thread. Asks the UI thread to check it. */
  Guide current() {
    activity.ui(this::check);
    Guide current = guide;
    return current != null && current.revision == revision ? current : null;
  }

  /** That channel's programmes, past ones included, oldest first. */
  List<GuideProgram> read(String epgChannelId) {
    Guide current = current();
    List<GuideProgram> programs = current == null ? null : current.channels.get(epgChannelId);
    return programs == null ? Collections.emptyList() : programs;
  }

  /** Programmes not yet over whose title matches the text. */
  List<JSONObject> search(String text) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    Guide current = current();
    String query = SearchRanking.normalized(text); long now = System.currentTimeMillis();
    if (current != null) for (Map.Entry<String, List<GuideProgram>> channel : current.channels.entrySet())
      for (GuideProgram program : channel.getValue())
        if (program.end > now && SearchRanking.scoreNormalized(SearchRanking.normalized(program.title), query) >= 0)
          found.add(new JSONObject().put("title", program.title).put("channel", channel.getKey()).put("start", program.start).put("stop", program.end).put("description", program.description));
    return found;
  }

  /** Same timeouts, user agent, status and redirect rules as MainActivity.get, with its 24,000,000-byte cap on the transfer; gzip is found by its magic bytes. */
  void download(String address, long keepFrom, boolean descriptions, Map<String, List<GuideProgram>> into) throws Exception {
    URL url = new URL(address);
    if (!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) throw new IOException();
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(12000); conn.setReadTimeout(20000); conn.setInstanceFollowRedirects(false); conn.setRequestProperty("User-Agent", activity.userAgent());
    try {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
      try (InputStream input = new BufferedInputStream(new FilterInputStream(conn.getInputStream()) {
        long remaining = 24_000_000L;
        @Override public int read() throws IOException { int value = in.read(); if (value != -1 && --remaining < 0) throw new IOException("Guide too large"); return value; }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException { int count = in.read(bytes, offset, length); if (count > 0 && (remaining -= count) < 0) throw new IOException("Guide too large"); return count; }
      })) {
        input.mark(2);
        boolean gzip = input.read() == 0x1f && input.read() == 0x8b;
        input.reset();
        parse(gzip ? new GZIPInputStream(input) : input, keepFrom, descriptions, into);
      }
    } finally { conn.disconnect(); }
  }

  /** Epoch ms of an XMLTV time, 0 when unreadable. */
  static long time(String value) {
    Matcher m = TIME.matcher(value == null ? "" : value.trim());
    if (!m.matches()) return 0;
    try {
      return LocalDateTime.parse(m.group(1) + (m.group(2) == null ? "00" : m.group(2)), STAMP)
          .toInstant(m.group(3) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(3))).toEpochMilli();
    } catch (Exception invalid) { return 0; }
  }

  /**
   * Streams <programme channel start stop><title/><desc/></programme> into per-channel lists. A
   * programme without a readable start is skipped; one that stopped before `keepFrom` is dropped at
   * once; a missing stop stays 0 until finish.
   */
  static void parse(InputStream input, long keepFrom, boolean descriptions, Map<String, List<GuideProgram>> into) throws Exception {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(input, null);
    String channel = null, title = null, description = null; long start = 0, stop = 0;
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("programme")) {
          channel = parser.getAttributeValue(null, "channel"); title = null; description = null;
          start = time(parser.getAttributeValue(null, "start")); stop = time(parser.getAttributeValue(null, "stop"));
        } else if (channel != null && name.equals("title") && title == null) title = parser.nextText().trim();
        else if (channel != null && name.equals("desc") && description == null && descriptions) description = parser.nextText().trim();
      } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme") && channel != null) {
        if (start > 0 && (stop == 0 || stop >= keepFrom)) into.computeIfAbsent(channel, id -> new ArrayList<>()).add(new GuideProgram(start, stop,
            title == null || title.isEmpty() ? "Untitled program" : title, description == null ? "" : description));
        channel = null;
      }
    }
  }

  /** Sorts each channel, drops repeated starts, gives a missing stop the next start and drops what ended before `keepFrom`. */
  static void finish(Map<String, List<GuideProgram>> channels, long keepFrom) {
    for (Iterator<Map.Entry<String, List<GuideProgram>>> entries = channels.entrySet().iterator(); entries.hasNext();) {
      Map.Entry<String, List<GuideProgram>> entry = entries.next();
      List<GuideProgram> raw = entry.getValue(), kept = new ArrayList<>();
      raw.sort(Comparator.comparingLong(program -> program.start));
      for (int i = 0; i < raw.size(); i++) {
        GuideProgram program = raw.get(i);
        if (i > 0 && raw.get(i - 1).start == program.start) continue;
        long end = program.end;
        for (int next = i + 1; end == 0 && next < raw.size(); next++) if (raw.get(next).start > program.start) end = raw.get(next).start;
        if (end > program.start && end >= keepFrom) kept.add(end == program.end ? program : new GuideProgram(program.start, end, program.title, program.description));
      }
      if (kept.isEmpty()) entries.remove(); else entry.setValue(Collections.unmodifiableList(kept));
    }
  }

  /** Cache form: {channel: [[start, stop, title, description], …]}. */
  static JSONObject store(Map<String, List<GuideProgram>> channels) throws Exception {
    JSONObject out = new JSONObject();
    for (Map.Entry<String, List<GuideProgram>> entry : channels.entrySet()) {
      JSONArray list = new JSONArray();
      for (GuideProgram program : entry.getValue()) list.put(new JSONArray().put(program.start).put(program.end).put(program.title).put(program.description));
      out.put(entry.getKey(), list);
    }
    return out;
  }

  static void restore(JSONObject cached, long keepFrom, boolean descriptions, Map<String, List<GuideProgram>> into) {
    for (Iterator<String> ids = cached.keys(); ids.hasNext();) {
      String id = ids.next(); JSONArray list = cached.optJSONArray(id); List<GuideProgram> programs = new ArrayList<>();
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONArray row = list.optJSONArray(i);
        if (row != null) programs.add(new GuideProgram(row.optLong(0), row.optLong(1), row.optString(2), descriptions ? row.optString(3) : ""));
      }
      into.put(id, programs);
    }
    finish(into, keepFrom);
  }
}
