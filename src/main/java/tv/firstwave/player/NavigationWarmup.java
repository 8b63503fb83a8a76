package tv.firstwave.player;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Warms the sections next to the open one: their catalogs load in the background through the
 * catalog loader, then the first artwork of each goes into the retained artwork cache. Only 6
 * images per section are fetched (3 in constrained memory), so warming never crowds out the
 * screen's own artwork.
 */
final class NavigationWarmup {
  final MainActivity activity;
  final ArtworkCache art;

  NavigationWarmup(MainActivity activity) { this.activity = activity; art = new ArtworkCache(activity); }

  void warm(String section) { if (activity.catalogLoader != null) activity.catalogLoader.warm(section); }

  void catalogReady(String section, JSONArray[] value) {
    if (section.equals("TV")) return;
    int limit = activity.constrainedMemory() ? 3 : 6;
    LinkedHashSet<String> urls = new LinkedHashSet<>();
    for (int i = 0; i < value[1].length() && urls.size() < limit; i++) {
      JSONObject item = value[1].optJSONObject(i);
      String url = item == null ? "" : item.optString("stream_icon", item.optString("cover", ""));
      if (!url.isEmpty()) urls.add(url);
    }
    for (String url : urls) art.request(url, () -> {});
  }

  void close() { art.close(); }
}
