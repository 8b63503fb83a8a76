// Stand-in for the service's library preparation (https://service.example/app/api/library), working from the provider stand-in.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * POST JSON {action, provider, username, password, refresh, ...}. The first request for a login starts a
 * pass that reads the provider's catalogs and XMLTV guide; until it ends the answer is 202
 * {"status":"preparing"}; refresh true re-reads the provider before answering. Then 200 for: page {section, offset, limit, sort 0-4, query, category,
 * group} -> {total, items, categories}; home {section} -> {categories, items
 * newest first}; guide {channel, from, to} -> {programs}; guide-search {query} -> {results of
 * {channel, program}} of programmes not yet over; artwork {url} -> the image bytes. A login the provider refuses gets 403.
 */
public final class LibraryService implements HttpHandler {
  static final String[] SECTIONS = {"TV", "Movies", "Shows"}, KINDS = {"live", "vod", "series"};

  static final class Library {
    volatile Map<String, JSONArray[]> sections;
    volatile List<JSONObject> programs;
    volatile boolean running, refused;
  }

  final Map<String, Library> libraries = new ConcurrentHashMap<>();

  @Override public void handle(HttpExchange exchange) throws IOException {
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String action = request.getString("action"), provider = request.getString("provider"), user = request.getString("username"), pass = request.getString("password");
      if (action.equals("artwork")) { ServiceServer.send(exchange, 200, null, fetch(request.getString("url"))); return; }
      String key = provider + '\n' + user + '\n' + pass;
      Library library = libraries.computeIfAbsent(key, ignored -> new Library());
      synchronized (library) {
        if (!library.running && library.sections == null) {
          library.running = true;
          new Thread(() -> prepare(library, provider, user, pass), "library preparation").start();
        } else if (!library.running && request.optBoolean("refresh")) prepare(library, provider, user, pass);
      }
      if (library.refused) { libraries.remove(key, library); send(exchange, 403, new JSONObject()); return; }
      if (library.sections == null) { send(exchange, 202, new JSONObject().put("status", "preparing")); return; }
      send(exchange, 200, action.equals("page") ? page(library, request) : action.equals("home") ? home(library, request)
          : action.equals("guide") ? guide(library, request) : search(library, request));
    } catch (Exception failure) {
      ServiceServer.send(exchange, 400, null, new byte[0]);
    }
  }

  void prepare(Library library, String provider, String user, String pass) {
    try {
      String api = provider + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass);
      JSONObject account = new JSONObject(new String(fetch(api), StandardCharsets.UTF_8)).optJSONObject("user_info");
      if (account == null || account.optInt("auth") != 1) { library.refused = true; return; }
      Map<String, JSONArray[]> sections = new HashMap<>();
      for (int i = 0; i < 3; i++) sections.put(SECTIONS[i], new JSONArray[]{
          new JSONArray(new String(fetch(api + "&action=get_" + KINDS[i] + "_categories"), StandardCharsets.UTF_8)),
          new JSONArray(new String(fetch(api + (i == 2 ? "&action=get_series" : "&action=get_" + KINDS[i] + "_streams")), StandardCharsets.UTF_8))});
      List<JSONObject> programs = new ArrayList<>();
      try (InputStream xml = new URL(provider + "/xmltv.php?username=" + enc(user) + "&password=" + enc(pass)).openStream()) {
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("programme");
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        for (int i = 0; i < rows.getLength(); i++) {
          Element row = (Element) rows.item(i);
          programs.add(new JSONObject().put("channel", row.getAttribute("channel")).put("title", text(row, "title"))
              .put("description", text(row, "desc")).put("start", time.parse(row.getAttribute("start")).getTime())
              .put("stop", time.parse(row.getAttribute("stop")).getTime()));
        }
      } catch (Exception noGuide) { }
      library.programs = programs;
      library.sections = sections;
    } catch (Exception failure) {
      if (library.sections == null) library.refused = true;
    } finally {
      library.running = false;
    }
  }

  JSONObject page(Library library, JSONObject request) throws Exception {
    JSONArray[] section = library.sections.get(request.getString("section"));
    String query = normalized(request.optString("query")), category = request.optString("category");
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; i < section[1].length(); i++) {
      JSONObject item = section[1].getJSONObject(i);
      if (normalized(item.optString("name")).contains(query) && (category.isEmpty() || category.equals(item.optString("category_id")))) items.add(item);
    }
    sort(items, request.optInt("sort", 2));
    List<String> order = new ArrayList<>();
    for (int i = 0; i < section[0].length(); i++) order.add(section[0].getJSONObject(i).optString("category_id"));
    // Grouped: titles follow the provider's category order, each category in the chosen order.
    if (request.optBoolean("group")) items.sort(Comparator.comparingInt(item -> order.indexOf(item.optString("category_id"))));
    int offset = Math.max(0, request.optInt("offset")), end = Math.min(items.size(), offset + Math.max(0, request.optInt("limit", 100)));
    return new JSONObject().put("total", items.size())
        .put("items", new JSONArray(offset < end ? items.subList(offset, end) : new ArrayList<>())).put("categories", section[0]);
  }

  JSONObject home(Library library, JSONObject request) throws Exception {
    JSONArray[] section = library.sections.get(request.getString("section"));
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; i < section[1].length(); i++) items.add(section[1].getJSONObject(i));
    items.sort((a, b) -> Long.compare(Math.max(b.optLong("added"), modified(b)), Math.max(a.optLong("added"), modified(a))));
    return new JSONObject().put("categories", section[0]).put("items", new JSONArray(items));
  }

  JSONObject guide(Library library, JSONObject request) throws Exception {
    String channel = request.optString("channel");
    JSONArray programs = new JSONArray();
    for (JSONObject program : library.programs)
      if ((channel.isEmpty() || channel.equals(program.getString("channel")))
          && program.getLong("stop") > request.optLong("from") && program.getLong("start") < request.optLong("to")) programs.put(program);
    return new JSONObject().put("programs", programs);
  }

  JSONObject search(Library library, JSONObject request) throws Exception {
    String query = normalized(request.getString("query"));
    Map<String, JSONObject> channels = new HashMap<>();
    JSONArray live = library.sections.get("TV")[1];
    for (int i = 0; i < live.length(); i++) channels.put(live.getJSONObject(i).optString("epg_channel_id"), live.getJSONObject(i));
    JSONArray results = new JSONArray();
    long now = System.currentTimeMillis();
    for (JSONObject program : library.programs) {
      JSONObject channel = channels.get(program.getString("channel"));
      if (channel != null && !query.isEmpty() && program.getLong("stop") > now && normalized(program.getString("title")).contains(query))
        results.put(new JSONObject().put("channel", channel).put("program", program));
    }
    return new JSONObject().put("results", results);
  }

  /** The orders of the player's ShowOrder: 0 last modified, 1 name, 2 playlist, 3 rating, 4 added. */
  static void sort(List<JSONObject> items, int order) {
    if (order == 0) items.sort((a, b) -> Long.compare(modified(b), modified(a)));
    else if (order == 1) items.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
    else if (order == 3) items.sort((a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0)));
    else if (order == 4) items.sort((a, b) -> Long.compare(b.optLong("added", 0), a.optLong("added", 0)));
  }

  static long modified(JSONObject item) {
    try {
      long value = Long.parseLong(item.optString("last_modified", "").trim());
      return value <= 0 ? 0 : value < 100000000000L ? value * 1000 : value;
    } catch (Exception none) { return 0; }
  }

  static String normalized(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
  }

  static String text(Element row, String tag) {
    NodeList nodes = row.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
  }

  static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

  static byte[] fetch(String address) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      if (connection.getResponseCode() != 200) throw new IOException();
      in.transferTo(out);
      return out.toByteArray();
    } finally { connection.disconnect(); }
  }

  static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
    ServiceServer.send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }
}
