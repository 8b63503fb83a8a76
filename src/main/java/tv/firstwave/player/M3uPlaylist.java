/*
 * Turns an extended M3U playlist into JSON category and channel arrays plus a list of guide
 * addresses. download fetches the text, follows redirects itself, and passes the body to parse
 * with the final address as base. parse reads the lines once and pairs each #EXTINF with the next
 * non-comment line, which is taken as that channel's stream address. Guide, stream and logo
 * addresses all pass through resolve, so relative ones become absolute and invalid ones are
 * dropped.
 */
package tv.firstwave.player;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class M3uPlaylist { final JSONArray categories = new JSONArray(), channels = new JSONArray(); final List<String> guides = new ArrayList<>();
  static List<String> guideAddresses(String header, String base) { Map<String,String> attrs = attributes(header); Set<String> values = new LinkedHashSet<>();
    for (String key : new String[]{"url-tvg", "x-tvg-url", "tvg-url"}) for (String raw : attrs.getOrDefault(key, "").split("\\s+|\\s*,\\s*(?=(?:https?://|/))")) { String resolved = resolve(base, raw); if (!resolved.isEmpty()) values.add(resolved); if (values.size() >= 20) return new ArrayList<>(values); }
    return new ArrayList<>(values); }
  // EXTINF attributes may be quoted or unquoted, so the comma needed to separate
  // attributes from channel names must be located outside quotation marks.
  static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))");
  /**
   * Keys are lowercased, and a repeated key keeps its last value; quoted values lose their quotes.
   */
  static Map<String,String> attributes(String line) { Map<String,String> values = new HashMap<>();
    Matcher m=ATTRIBUTE.matcher(line); while (m.find()) { String value=m.group(2)!=null?m.group(2):m.group(3)!=null?m.group(3):m.group(4); values.put(m.group(1).toLowerCase(Locale.ROOT), value); } return values; }
  static String hash(String value) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder text = new StringBuilder(); for (byte item : digest) text.append(String.format("%02x", item)); return text.toString(); }
  /**
   * Returns an empty string for blank input, an address that cannot be resolved, or one
   * GuideSourceStore.valid rejects.
   */
  static String resolve(String base, String value) { if (value.trim().isEmpty()) return ""; try { String resolved=new URI(base).resolve(value.trim()).toString(); return GuideSourceStore.valid(resolved)?resolved:""; } catch (Exception ignored) { return ""; } }

  /**
   * A quote closes only on the character that opened it. For tvg-name="A, B",News the quoted comma
   * is skipped and the one before News is returned; -1 means there is none.
   */
  static int comma(String line) { char quote=0; for(int i=0;i<line.length();i++){ char c=line.charAt(i); if(c=='"'||c=='\'') quote=quote==0?c:(quote==c?0:quote); else if(c==','&&quote==0) return i; } return -1; }
  static M3uPlaylist parse(String text, String base) throws Exception { if (text.length() > 24_000_000) throw new IOException("Playlist too large");
    BufferedReader reader = new BufferedReader(new StringReader(text.replaceFirst("^\\uFEFF", "")));
    String header = reader.readLine(); if (header == null || !header.trim().matches("#EXTM3U(?:\\s.*)?")) throw new IOException("Not an extended M3U playlist");
    M3uPlaylist result = new M3uPlaylist(); result.guides.addAll(guideAddresses(header, base)); Map<String,String> globalAttributes=attributes(header); Set<String> seen = new HashSet<>();
    Map<String,String> categoryIds = new LinkedHashMap<>();
    String line, group=""; Map<String,String> pendingAttributes=null; String pendingTitle="";
    while ((line = reader.readLine()) != null) { line = line.trim(); if (line.isEmpty()) continue;
      if (line.startsWith("#EXT-X-")) throw new IOException("Use a channel playlist, not an HLS stream manifest");
      // Each #EXTINF starts a new pending entry and resets the group to its group-title; with no
      // comma the title is empty.
      if (line.startsWith("#EXTINF:")) { int comma=comma(line); pendingAttributes=attributes(comma<0?line:line.substring(0,comma)); pendingTitle=comma<0?"":line.substring(comma+1).trim(); group=pendingAttributes.getOrDefault("group-title", ""); }
      else if (line.startsWith("#EXTGRP:")) group = line.substring(8).trim();
      else if (!line.startsWith("#") && pendingAttributes != null) { String url = resolve(base, line); if (url.isEmpty() || !seen.add(url)) { pendingAttributes=null; continue; }
        // Only an address line that follows #EXTINF, is valid and was not seen before reaches this
        // point. The name falls back from the title to tvg-name to a count, e.g. Channel 4 for the
        // fourth kept channel.
        String name = pendingTitle.isEmpty() ? pendingAttributes.getOrDefault("tvg-name", "") : pendingTitle; if (name.isEmpty()) name = "Channel " + (result.channels.length() + 1);
        if (group.isEmpty()) group = "Other channels"; String categoryId = categoryIds.get(group);
        // Category ids are hashes of the group name, created once per group in playlist order.
        if (categoryId == null) { categoryId = hash(group); categoryIds.put(group, categoryId); result.categories.put(new JSONObject().put("category_id", categoryId).put("category_name", group)); }
        // stream_id hashes the resolved address, so a stream keeps its id across reloads.
        JSONObject channel = new JSONObject().put("name", name).put("stream_id", hash(url)).put("category_id", categoryId)
            .put("epg_channel_id", pendingAttributes.getOrDefault("tvg-id", "")).put("stream_icon", resolve(base, pendingAttributes.getOrDefault("tvg-logo", "")))
            .put("direct_url", url).put("_kind", "live");
        M3uCatchup.copy(pendingAttributes, globalAttributes, channel);
        // Clearing the pending entry means a second address line without a new #EXTINF is ignored.
        result.channels.put(channel); if (result.channels.length() > 100_000) throw new IOException("Too many channels"); pendingAttributes=null; }
    }
    if (result.channels.length() == 0) throw new IOException("No supported HTTP channels"); return result; }

  /**
   * Redirects are followed by hand, at most five, so every hop is checked by
   * GuideSourceStore.valid.
   */
  static M3uPlaylist download(String url, String userAgent) throws Exception {
    for (int redirect=0; redirect<6; redirect++) { if (!GuideSourceStore.valid(url)) throw new IOException("Invalid playlist URL");
      HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection(); connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
      connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", userAgent); connection.setRequestProperty("Accept-Encoding", "gzip");
      // A relative Location is resolved against the current address; the finally block still
      // closes the connection on continue.
      try { int status=connection.getResponseCode(); if (status==301||status==302||status==303||status==307||status==308) { String next=connection.getHeaderField("Location"); if(next==null) throw new IOException(); url=new URI(url).resolve(next).toString(); continue; }
        if(status!=HttpURLConnection.HTTP_OK) throw new IOException("Playlist unavailable");
        try(InputStream raw=connection.getInputStream(); InputStream source="gzip".equalsIgnoreCase(connection.getContentEncoding())?new GZIPInputStream(raw):raw; ByteArrayOutputStream output=new ByteArrayOutputStream()) {
          // Counts decompressed bytes and checks before each write, so the buffer never goes past
          // 24,000,000.
          byte[] buffer=new byte[8192]; int read; while((read=source.read(buffer))!=-1){ if(output.size()+read>24_000_000) throw new IOException("Playlist too large"); output.write(buffer,0,read); }
          return parse(output.toString("UTF-8"), url); } } finally{connection.disconnect();}
    } throw new IOException("Too many redirects"); } }
