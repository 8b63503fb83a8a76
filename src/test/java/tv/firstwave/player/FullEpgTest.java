/*
 * Covers the full XMLTV guide in FullEpg from two sides. The end-to-end test signs in with an M3U
 * playlist and waits for its guide. It then serves that guide through a local HttpServer that can
 * cut it short, checking that a failed update keeps the last complete guide and reports the
 * failure on the EPG page. Finally, global search finds a programme from the guide. The remaining
 * tests call the static FullEpg.parse, finish and stale directly, with times measured from the
 * fixed instant T.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: the full XMLTV guide. */
@RunWith(RobolectricTestRunner.class)
public class FullEpgTest {
  /**
   * Parsing and staleness times are written as offsets from T, so the expected values need no
   * clock.
   */
  static final long T = 1_767_268_800_000L; // 2026-01-01 12:00 UTC

  /** Job 18 from the start: the M3U header names the stand-in's XMLTV; TV and catch-up read its programmes, search finds them. */
  @Test public void m3uPlaylistGuideIsReadAndSearched() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInM3u(a);
    // Guide loading runs asynchronously after sign-in, so the test polls until this channel has
    // programmes.
    assertTrue(StandIns.waitFor(() -> !a.fullEpg.read("fwnews.fw").isEmpty(), 20_000));
    List<GuideProgram> news = a.fullEpg.read("fwnews.fw");
    long now = System.currentTimeMillis();
    // The first programme has ended and the last has not, so the guide read spans the current
    // time.
    assertTrue(news.get(0).end < now && news.get(news.size() - 1).end > now);
    assertTrue(a.fullEpg.status, a.fullEpg.status.startsWith("Updated "));
    // A guide that breaks off part-way leaves the complete one in place; the EPG page shows the failure.
    String full = a.m3uGuides.get(0), account = a.host + ":" + a.username;
    AtomicBoolean broken = new AtomicBoolean();
    // Port 0 lets the system choose a free port, which is read back when the URL is built.
    HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    source.createContext("/", x -> {
      // Each request fetches the complete guide again from the playlist's own URL and forwards it.
      byte[] guide; try (InputStream in = new URL(full).openStream()) { guide = in.readAllBytes(); }
      // When broken, half the bytes go out with a matching length header, so the HTTP exchange
      // completes but the XML stops mid-document.
      int length = broken.get() ? guide.length / 2 : guide.length;
      x.sendResponseHeaders(200, length); x.getResponseBody().write(guide, 0, length); x.close();
    });
    source.start();
    try {
      a.guideSources.set(account, "http://127.0.0.1:" + source.getAddress().getPort() + "/guide.xml");
      a.fullEpg.update(true);
      assertTrue(StandIns.waitFor(() -> !a.fullEpg.busy, 20_000) && a.fullEpg.status.startsWith("Updated "));
      // Recorded after a good update, so that the check after the failed one can compare channel
      // sets.
      Set<String> complete = a.fullEpg.guide.channels.keySet();
      broken.set(true);
      SettingsDrawer d = SettingsDrawerTest.open(a);
      // The second update goes through the drawer's EPG page, so the failure text can be checked
      // on that page.
      SettingsDrawerTest.click(d, "EPG", "Update now");
      assertTrue(StandIns.waitFor(() -> !a.fullEpg.busy, 20_000));
      assertTrue(a.fullEpg.status, a.fullEpg.status.startsWith("Guide update failed"));
      assertTrue(StandIns.text(d.body).contains("Guide update failed"));
      assertEquals(complete, a.fullEpg.guide.channels.keySet());
      // Cleared so the account no longer points at a server that is stopped in the finally block.
      a.guideSources.set(account, "");
      d.dismiss();
    } finally { source.stop(0); }
    GlobalSearch search = new GlobalSearch(a);
    search.show();
    search.input.setText("World Desk");
    search.performSearch(true);
    assertTrue(StandIns.waitFor(() -> !search.loading, 20_000));
    // "World Desk" is a programme title from the guide, so it appears under Programs with its
    // description.
    assertTrue(search.resultSections.contains("Programs"));
    JSONObject hit = search.programs.get(search.resultSections.indexOf("Programs"));
    assertEquals("World Desk", hit.optString("title"));
    assertEquals("Reports from our correspondents abroad.", hit.optString("description"));
  }

  /**
   * Runs the same two steps as a real read: parse fills the map from the bytes, then finish
   * applies the keepFrom cut and stop-time rules.
   */
  static Map<String, List<GuideProgram>> parse(String xml, long keepFrom, boolean descriptions) throws Exception {
    Map<String, List<GuideProgram>> channels = new HashMap<>();
    FullEpg.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), keepFrom, descriptions, channels);
    FullEpg.finish(channels, keepFrom);
    return channels;
  }

  @Test public void parsingRules() throws Exception {
    String xml = "<tv><channel id=\"a\"><display-name>A</display-name></channel>"
        + "<programme channel=\"a\" start=\"20260101130000 +0100\" stop=\"20260101073000 -05:00\"><title>Noon</title><desc>About noon</desc></programme>"
        + "<programme channel=\"a\" start=\"202601011230\"><title>No stop</title></programme>"
        + "<programme channel=\"a\" start=\"20260101130000 +0000\" stop=\"20260101140000 +0000\"><title>One</title></programme>"
        + "<programme channel=\"a\" start=\"20260101140000 +0000\"><title>Last without stop</title></programme>"
        + "<programme channel=\"b\" start=\"20251230100000 +0000\" stop=\"20251230110000 +0000\"><title>Old</title></programme></tv>";
    // keepFrom is one day before T, so channel b, whose programme ends about two days earlier,
    // falls outside it.
    Map<String, List<GuideProgram>> channels = parse(xml, T - 86_400_000L, true);
    List<GuideProgram> a = channels.get("a");
    // Offsets: 13:00 +0100 and 07:30 -05:00 are 12:00 and 12:30 UTC; no offset reads as UTC.
    assertEquals(T, a.get(0).start);
    assertEquals(T + 1_800_000L, a.get(0).end);
    assertEquals("About noon", a.get(0).description);
    // A missing stop becomes the next start; the last one without a stop is dropped.
    assertEquals(T + 1_800_000L, a.get(1).start);
    assertEquals(T + 3_600_000L, a.get(1).end);
    // Three remain: Noon, No stop and One; the final programme without a stop has no next start
    // and is dropped.
    assertEquals(3, a.size());
    assertEquals("One", a.get(2).title);
    // Older than the past-days window: dropped.
    assertFalse(channels.containsKey("b"));
    // Descriptions off.
    assertEquals("", parse(xml, 0, false).get("a").get(0).description);
  }

  @Test public void stalenessRule() {
    long hour = 3_600_000L;
    // Argument order is saved time, invalidation mark, epgHours, now: saved at T, 11 hours later
    // is still fresh.
    assertFalse(FullEpg.stale(T, T - hour, 12, T + 11 * hour));
    // At exactly 12 hours the guide is already stale, so the limit counts as reached.
    assertTrue(FullEpg.stale(T, T - hour, 12, T + 12 * hour));   // older than epgHours
    assertTrue(FullEpg.stale(T, T + 1, 12, T + 2));              // saved before the epgInvalidated mark
    assertTrue(FullEpg.stale(0, 0, 24, T));                      // never saved
  }
}
