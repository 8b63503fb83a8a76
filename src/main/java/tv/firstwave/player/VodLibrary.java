/*
 * A remote-controlled browse screen for movies or shows, chosen by the activity's section when it
 * is built. The constructor builds the category column, restores the saved position and calls
 * filter(). filter() fills `entries` either from the locally ordered items or, under prepared
 * browse, page by page through page() and added(). Choosing a title runs openDetails, which
 * fetches details once into a per-section cache; for a show, opened() then moves to its continue
 * point. onKeyDown routes keys by `zone` and `mode`, and onDraw paints the matching screen, the
 * autoplay countdown and the sidebar; `request` and `disposed` make late async results drop out.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Movies and Shows libraries: a category column and a poster grid beside the sidebar (mode 0),
 * movie details (mode 1) and an open show with its seasons and episodes (mode 2). Titles come from
 * `activity.items` in the chosen sort order, or page in from prepared browse.
 */
final class VodLibrary extends View {
  /**
   * Computed title orders, kept per items array (by identity) and per sort and group choice, so a
   * section opened again reuses its order. The catalog loader discards an array it replaces.
   */
  static final class OrderCache {
    /**
     * Keyed by the array instance itself, so a replaced items array never matches an old entry;
     * the inner map is keyed "sort:group", as built in ordered().
     */
    final Map<JSONArray, Map<String, List<JSONObject>>> orders = new IdentityHashMap<>();
    void clear() { orders.clear(); }
    /**
     * Drops every sort and group order computed for that array at once.
     */
    void discard(JSONArray items) { orders.remove(items); }
  }

  static final int WHITE = 0xFFE8EDED, MUTED = 0xFFA9B3B2, DARK = 0xFF171F1D;
  final MainActivity activity;
  final boolean shows;
  /**
   * Passed to the profile checks as the content kind: "series" for shows, "vod" for movies.
   */
  final String kind;
  /** `zone` 0 is the sidebar; in the grid 1 is the categories and 2 the titles; in a show 1 is the seasons and 2 the episodes. */
  int zone, mode, categoryIndex = 1, index, first, seasonIndex, episodeIndex, nav, action, total, request;
  /**
   * Matched as a case-insensitive substring of the title name; the empty string matches every
   * title.
   */
  String query = "";
  /**
   * `prepared` switches to paged loading, `pageLoading` stops a second page request while one is
   * running, `disposed` stops callbacks after dispose(), and `failed` selects the error text.
   */
  boolean prepared, pageLoading, disposed, failed;
  /**
   * Uptime in milliseconds at which the next episode autoplays; 0 means no countdown.
   */
  long nextAt;
  /**
   * The titles currently in the grid, after filtering or paging; `index` and `first` point into
   * this list.
   */
  final List<JSONObject> entries = new ArrayList<>();
  final List<String> seasons = new ArrayList<>();
  final List<JSONObject> episodeList = new ArrayList<>();
  /**
   * Parallel lists: index 0 is Search and 1 is All, both with an empty id, then each provider
   * category the profile allows.
   */
  final List<String> categoryIds = new ArrayList<>(), categoryNames = new ArrayList<>();
  final ArtworkCache art;
  final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Supplies `rail` (the sidebar width) and `left` (the content offset), which every draw method
   * reads.
   */
  final NavigationMotion motion = new NavigationMotion(this, 260, 90, 24);
  /**
   * Smooth scroll positions: one follows the first visible category, the other the first visible
   * grid row.
   */
  final CategoryMotion categoryScroll = new CategoryMotion(this), gridScroll = new CategoryMotion(this);
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Kept in a field so that removeCallbacks in cancelNextEpisode matches the same Runnable that
   * was posted; a fresh method reference would not match.
   */
  final Runnable countdown = this::countdown;

  VodLibrary(MainActivity activity) {
    super(activity);
    this.activity = activity;
    art = new ArtworkCache(activity);
    shows = activity.section.equals("Shows");
    kind = shows ? "series" : "vod";
    nav = shows ? SidebarLayout.SHOWS : SidebarLayout.MOVIES;
    activity.refreshSidebarBranding();
    setFocusable(true);
    setFocusableInTouchMode(true);
    // The two fixed entries have empty ids, so category() returns "" for them and filter() then
    // applies no category restriction.
    categoryIds.add(""); categoryNames.add("Search");
    categoryIds.add(""); categoryNames.add(shows ? "All shows" : "All movies");
    for (int i = 0; i < activity.categories.length(); i++) {
      JSONObject c = activity.categories.optJSONObject(i);
      // A category the active profile forbids is left out of the column entirely.
      if (c != null && (activity.profiles == null || activity.profiles.groupAllowed(kind, c.optString("category_id")))) {
        categoryIds.add(c.optString("category_id"));
        categoryNames.add(c.optString("category_name"));
      }
    }
    // Paging is used only when prepared browse is active and was prepared for this same section.
    prepared = activity.prepared != null && activity.prepared.active() && activity.preparedSection.equals(activity.section);
    // The saved browse position (category, search and title) is restored per account and section.
    JSONObject saved;
    // Missing or malformed saved JSON falls back to an empty object, so every field reads as "".
    try { saved = new JSONObject(activity.prefs.getString(positionKey(), "{}")); } catch (JSONException ignored) { saved = new JSONObject(); }
    query = saved.optString("query");
    // An unknown saved category gives -1, and a saved "" gives 1 (the last empty id, All); neither
    // is above 1, so Search is chosen when a query was saved and All otherwise.
    int category = categoryIds.lastIndexOf(saved.optString("category"));
    categoryIndex = category > 1 ? category : query.isEmpty() ? 1 : 0;
    filter();
    // The last match wins; without one, index stays 0. Under paging only the first page is loaded
    // here, so a title further on is not found.
    for (int i = 0; i < entries.size(); i++) if (id(entries.get(i)).equals(saved.optString("title"))) index = i;
    // Clamps the index, sets the visible rows and, under paging, may ask for more titles.
    selectionChanged();
  }

  /**
   * Includes the provider scope, so each account keeps its own browse position per section.
   */
  String positionKey() { return "browse:" + activity.providerCache.scope() + ":" + (shows ? "shows" : "movies"); }
  /**
   * Clamped to 0..4; the defaults are 0 for shows and 2 for movies.
   */
  int sort() { return Math.max(0, Math.min(4, activity.prefs.getInt(shows ? "showsSort" : "moviesSort", shows ? 0 : 2))); }
  boolean group() { return activity.prefs.getBoolean(shows ? "groupShows" : "groupMovies", false); }
  String id(JSONObject item) { return item.optString(shows ? "series_id" : "stream_id"); }
  /**
   * Fixed at six; both the grid layout and the arrow-key arithmetic depend on it.
   */
  int columns() { return 6; }
  /**
   * Returns null for an empty list, since index 0 is then out of range.
   */
  JSONObject selected() { return index >= 0 && index < entries.size() ? entries.get(index) : null; }
  /** The chosen category's id; empty for Search and All. */
  String category() { return categoryIndex > 1 && categoryIndex < categoryIds.size() ? categoryIds.get(categoryIndex) : ""; }

  /**
   * All titles in the chosen order. Grouping keeps the sort inside each category and puts the
   * categories in the provider's order, titles of unknown categories last.
   */
  List<JSONObject> ordered() {
    // Cached per items array, so the sort runs once per array and choice until the loader discards
    // that array.
    Map<String, List<JSONObject>> known = activity.retainedVodOrder.orders.computeIfAbsent(activity.items, items -> new HashMap<>());
    String key = sort() + ":" + group();
    List<JSONObject> order = known.get(key);
    if (order != null) return order;
    order = new ArrayList<>();
    // Elements that are not JSON objects are skipped.
    for (int i = 0; i < activity.items.length(); i++) if (activity.items.optJSONObject(i) != null) order.add(activity.items.optJSONObject(i));
    ShowOrder.apply(order, sort());
    if (group()) {
      Map<String, Integer> rank = new HashMap<>();
      // putIfAbsent keeps the first position of a category id that appears twice.
      for (int i = 0; i < activity.categories.length(); i++) if (activity.categories.optJSONObject(i) != null) rank.putIfAbsent(activity.categories.optJSONObject(i).optString("category_id"), i);
      // List.sort is stable, so titles keep the chosen sort inside each category; an unknown
      // category ranks Integer.MAX_VALUE and sorts last.
      order.sort(Comparator.comparingInt(o -> rank.getOrDefault(o.optString("category_id"), Integer.MAX_VALUE)));
    }
    // The cached list itself is returned, and filter() only reads it.
    known.put(key, order);
    return order;
  }

  void filter() {
    // Bumping the token makes any page response still in flight fail the token check in page() and
    // get dropped.
    request++;
    entries.clear();
    failed = false;
    // pageLoading is reset because the older request's result will be dropped, and total is
    // unknown until the first page answers.
    if (prepared) { total = Integer.MAX_VALUE; pageLoading = false; page(); return; }
    String category = category();
    String words = query.toLowerCase(Locale.ROOT);
    for (JSONObject o : ordered())
      if ((category.isEmpty() || category.equals(o.optString("category_id")))
          && o.optString("name").toLowerCase(Locale.ROOT).contains(words)
          && (activity.profiles == null || activity.profiles.allowed(kind, o))) entries.add(o);
    invalidate();
  }

  /** Asks prepared browse for the next page of the current category, search and order. */
  void page() {
    // Stops when a request is already running, when the known total is reached, or after dispose.
    if (pageLoading || entries.size() >= total || disposed) return;
    JSONObject q = new JSONObject();
    try {
      // The offset is the number of titles already loaded, and pages hold 140 titles.
      q.put("offset", entries.size()).put("limit", 140).put("sort", sort()).put("query", query).put("group", group())
          .put("category", category());
    } catch (JSONException ignored) { }
    // A page prepared browse already holds is added at once, without a background request.
    JSONObject cached = activity.prepared.peekLibraryPage(activity.section, q);
    if (cached != null) { added(cached); return; }
    pageLoading = true;
    // The token and section are captured now so the callback can tell whether the view moved on.
    int token = request; String section = activity.section;
    activity.async(() -> {
      JSONObject result = null;
      // Any failure leaves the result null, which marks the grid as failed.
      try { result = activity.prepared.libraryPage(section, q); } catch (Exception ignored) { }
      JSONObject page = result;
      activity.ui(() -> {
        // A response from before the last filter(), or after dispose, is ignored.
        if (token != request || disposed) return;
        pageLoading = false;
        if (page == null) { failed = true; invalidate(); } else added(page);
      });
    });
  }

  /** Adds a prepared page, then opens a title that Home or search asked for once it appears. */
  void added(JSONObject page) {
    JSONArray items = page.optJSONArray("items");
    int before = entries.size();
    if (items != null) for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null) entries.add(items.optJSONObject(i));
    // An empty page fixes total at the current count, which ends paging; otherwise the page's
    // total is used, or Integer.MAX_VALUE when it is absent. Example: 140 loaded and an empty page
    // gives total 140, so page() returns at once.
    total = entries.size() == before ? before : page.optInt("total", Integer.MAX_VALUE);
    String pending = shows ? activity.pendingSeriesId : activity.pendingMovieId;
    int found = -1;
    // Only the titles just added are searched; the last match wins.
    for (int i = before; i < entries.size() && !pending.isEmpty(); i++) if (id(entries.get(i)).equals(pending)) found = i;
    // The pending title is not here yet, so the next page is fetched and the request is kept until
    // the title appears or the list ends.
    if (!pending.isEmpty() && found < 0 && entries.size() < total) { page(); return; }
    // Cleared whether or not the title was found, so a missing id cannot keep paging forever.
    if (shows) activity.pendingSeriesId = ""; else activity.pendingMovieId = "";
    if (found >= 0) index = found;
    selectionChanged();
    if (found >= 0) { zone = 2; openDetails(); }
  }

  /** Keeps the selected title inside the two visible rows and pages in more when near the end. */
  void selectionChanged() {
    int columns = columns();
    // On an empty list Math.min gives -1 and Math.max then gives 0, so index is 0 even with
    // nothing selected.
    index = Math.max(0, Math.min(index, entries.size() - 1));
    if (index < first) first = index / columns * columns;
    // Example with six columns and first 0: index 13 is in row 2, so first becomes (2 - 1) * 6 = 6
    // and rows 1 and 2 are shown.
    if (index >= first + 2 * columns) first = (index / columns - 1) * columns;
    // Within the last two rows of what is loaded, the next page is requested.
    if (prepared && index >= entries.size() - 2 * columns) page();
    invalidate();
  }

  LinkedHashMap<String, JSONObject> details() {
    // Access order plus the size check keeps at most 40 detail responses per section and drops the
    // one used least recently.
    return activity.retainedDetails.computeIfAbsent(activity.section, section -> new LinkedHashMap<String, JSONObject>(16, 0.75f, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) { return size() > 40; }
    });
  }

  /**
   * Null until the selected title's details have been fetched.
   */
  JSONObject loaded() { JSONObject item = selected(); return item == null ? null : details().get(id(item)); }

  JSONObject info() { JSONObject d = loaded(); return d == null ? null : d.optJSONObject("info"); }

  void openDetails() {
    if (selected() == null) return;
    mode = shows ? 2 : 1;
    zone = 2;
    action = 0;
    // Refills the seasons from cached details, or clears them when none are cached, so the
    // previous show's seasons do not remain.
    if (shows) loadSeasons();
    loadSelected();
    invalidate();
  }

  /** Loads the selected title's `get_vod_info` or `get_series_info` once; an open show then goes to its continue point. */
  void loadSelected() {
    JSONObject item = selected();
    if (item == null) return;
    String id = id(item);
    // In demo mode an empty details object is stored, so no request is made and a show opens with
    // no seasons.
    if (activity.demo && !details().containsKey(id)) details().put(id, new JSONObject());
    if (details().containsKey(id)) { opened(); return; }
    failed = false;
    // For example, series id 7 produces the get_series_info address with "&series_id=7" appended.
    String address = activity.api(shows ? "get_series_info" : "get_vod_info") + (shows ? "&series_id=" : "&vod_id=") + activity.enc(id);
    activity.async(() -> {
      JSONObject result = null;
      try { result = new JSONObject(activity.get(address)); } catch (Exception ignored) { }
      JSONObject value = result;
      activity.ui(() -> {
        if (disposed) return;
        if (value == null) { failed = true; invalidate(); return; }
        // Stored even when the selection has moved, so choosing that title again later uses the
        // cache.
        details().put(id, value);
        JSONObject now = selected();
        // The continue point is applied only if the fetched title is still the selected one.
        if (now != null && id(now).equals(id)) opened(); else invalidate();
      });
    });
  }

  /**
   * A show opens on its continue point: the last episode started, or the one after it once
   * watched, else the season and episode last browsed, else the first episode.
   */
  void opened() {
    if (mode == 2) {
      loadSeasons();
      loadEpisodes();
      // continueEpisode takes priority; the episode last browsed, saved by savePosition, is the
      // fallback.
      String key = activity.key(selected()), continued = activity.prefs.getString("continueEpisode:" + key, "");
      String target = continued.isEmpty() ? activity.prefs.getString("episode:" + key, "") : continued;
      // loadEpisodes has reset episodeIndex to 0, so an id that is not in the season leaves the
      // first episode selected.
      for (int i = 0; i < episodeList.size(); i++) if (episodeList.get(i).optString("id").equals(target)) episodeIndex = i;
      // Steps past the continue episode only when it was found and is marked watched.
      if (!continued.isEmpty() && episodeIndex < episodeList.size() && episodeList.get(episodeIndex).optString("id").equals(continued)
          && activity.prefs.getBoolean("watched:" + episodeKey(episodeList.get(episodeIndex)), false)) following();
    }
    invalidate();
  }

  /** Moves to the episode after the current one, into the next season when needed; false at the last. */
  boolean following() {
    // Example: with five episodes and episodeIndex 4, the show moves to the next season's first
    // episode; in the last season it returns false.
    if (episodeIndex + 1 < episodeList.size()) { episodeIndex++; return true; }
    if (seasonIndex + 1 >= seasons.size()) return false;
    seasonIndex++;
    loadEpisodes();
    // seasonIndex stays advanced even when that season has no episodes.
    return !episodeList.isEmpty();
  }

  void loadSeasons() {
    seasons.clear();
    JSONObject show = loaded(), episodes = show == null ? null : show.optJSONObject("episodes");
    // The keys of the "episodes" object are the season names.
    if (episodes != null) for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) seasons.add(keys.next());
    // Numeric names sort by value, so "2" comes before "10"; names that are not numbers sort last,
    // in text order.
    seasons.sort(Comparator.comparingInt(VodLibrary::number).thenComparing(season -> season));
    JSONObject item = selected();
    String key = item == null ? "" : activity.key(item);
    // A saved season not in the list gives -1, which becomes the first season.
    seasonIndex = Math.max(0, seasons.indexOf(activity.prefs.getString("continueSeason:" + key, activity.prefs.getString("season:" + key, ""))));
    invalidate();
  }

  /**
   * Integer.MAX_VALUE for non-numeric text is what moves such seasons to the end.
   */
  static int number(String value) { try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return Integer.MAX_VALUE; } }

  void loadEpisodes() {
    episodeList.clear();
    // Every season change starts again at the first episode.
    episodeIndex = 0;
    JSONObject show = loaded(), episodes = show == null ? null : show.optJSONObject("episodes");
    // seasonIndex is clamped to the last season before reading that season's list.
    JSONArray list = episodes == null || seasons.isEmpty() ? null : episodes.optJSONArray(seasons.get(Math.min(seasonIndex, seasons.size() - 1)));
    if (list != null) for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i) != null) episodeList.add(list.optJSONObject(i));
    invalidate();
  }

  /**
   * This key is what progress() and drawShow read the resume, duration and watched entries under.
   */
  String episodeKey(JSONObject episode) { return activity.providerCache.scope() + ":series:" + episode.optString("id"); }

  JSONObject episodeItem(JSONObject episode) throws JSONException {
    JSONObject show = selected();
    // Builds a playable item; _season and _seriesKey let episodeEnded find this episode again when
    // playback ends.
    return new JSONObject().put("stream_id", episode.optString("id")).put("id", episode.optString("id"))
        .put("episode_num", episode.opt("episode_num")).put("name", episode.optString("title", "Episode " + episode.optString("episode_num")))
        .put("container_extension", episode.optString("container_extension", "mp4")).put("category_id", show.optString("category_id"))
        .put("info", episode.optJSONObject("info")).put("_season", seasons.isEmpty() ? episode.optString("season") : seasons.get(seasonIndex))
        .put("_seriesKey", activity.key(show)).put("_kind", "series");
  }

  String episodeArtwork(JSONObject episode) {
    JSONObject info = episode.optJSONObject("info");
    // Prefers movie_image, then cover_big, then falls back to the show's poster.
    String image = info == null ? "" : info.optString("movie_image", info.optString("cover_big"));
    return image.isEmpty() ? poster(selected()) : image;
  }

  String poster(JSONObject item) { return item == null ? "" : item.optString("stream_icon", item.optString("cover")); }

  void playEpisode() {
    if (episodeIndex < 0 || episodeIndex >= episodeList.size()) return;
    // The countdown is stopped first so it cannot start a second playback, and the position is
    // saved before the player opens.
    cancelNextEpisode();
    savePosition();
    try { activity.play(episodeItem(episodeList.get(episodeIndex)), true); } catch (JSONException ignored) { }
  }

  /** Selects the episode after the one that ended and, with autoplay on, plays it after a 10-second countdown. */
  void episodeEnded(JSONObject ended) {
    JSONObject show = selected();
    // An ended episode from another show, or one arriving after dispose, changes nothing.
    if (disposed || show == null || !activity.key(show).equals(ended.optString("_seriesKey"))) return;
    int season = seasons.indexOf(ended.optString("_season"));
    if (season < 0) return;
    seasonIndex = season;
    loadEpisodes();
    // If the ended id is not in the season, episodeIndex stays 0 and the next step selects the
    // second episode.
    for (int i = 0; i < episodeList.size(); i++) if (episodeList.get(i).optString("id").equals(ended.optString("id"))) episodeIndex = i;
    mode = 2; zone = 2;
    // The countdown starts only when a next episode exists; autoNextEpisode defaults to true, and
    // the first tick runs straight away.
    if (following() && activity.prefs.getBoolean("autoNextEpisode", true)) { nextAt = SystemClock.uptimeMillis() + 10_000; handler.post(countdown); }
    invalidate();
  }

  void countdown() {
    // A tick still queued after cancellation finds 0 and stops.
    if (nextAt == 0) return;
    if (SystemClock.uptimeMillis() >= nextAt) { nextAt = 0; playEpisode(); return; }
    invalidate();
    // Ticks once a second so the seconds shown in onDraw count down.
    handler.postDelayed(countdown, 1000);
  }

  void cancelNextEpisode() { nextAt = 0; handler.removeCallbacks(countdown); invalidate(); }

  /**
   * onDraw reads progress from preferences each time, so a redraw shows what playback just saved.
   */
  void returned() { invalidate(); }

  void savePosition() {
    JSONObject item = selected();
    try {
      // The constructor reads this JSON back: category id, search text and title id.
      SharedPreferences.Editor editor = activity.prefs.edit().putString(positionKey(), new JSONObject()
          .put("category", category())
          .put("query", query).put("title", item == null ? "" : id(item)).toString());
      // Season and episode are saved only on an open show, as the fallbacks loadSeasons and
      // opened() use.
      if (mode == 2 && item != null && !seasons.isEmpty()) {
        editor.putString("season:" + activity.key(item), seasons.get(seasonIndex));
        // episodeList can be empty, so the index is checked before reading it.
        if (episodeIndex < episodeList.size()) editor.putString("episode:" + activity.key(item), episodeList.get(episodeIndex).optString("id"));
      }
      editor.apply();
    } catch (JSONException ignored) { }
  }

  boolean back() {
    // Back cancels a countdown first, then closes details, then moves focus one zone left; false
    // lets the caller handle Back itself.
    if (nextAt > 0) cancelNextEpisode();
    else if (mode != 0) { savePosition(); mode = 0; zone = 2; }
    else if (zone > 0) zone--;
    else return false;
    invalidate();
    return true;
  }

  void applyAppearance() { invalidate(); }

  void dispose() {
    // A second call returns here, so the position is saved and the artwork closed only once.
    if (disposed) return;
    savePosition();
    cancelNextEpisode();
    disposed = true;
    art.close();
  }

  /** Play or resume, restart when there is progress, trailer, then My list. */
  List<String> actions() {
    JSONObject item = selected();
    long resume = activity.prefs.getLong("resume:" + activity.key(item), 0);
    List<String> labels = new ArrayList<>();
    // Example: resume 65000 ms gives "Resume from 1:05" and a Restart button, four actions in all;
    // without progress there are three.
    labels.add(resume > 0 ? "Resume from " + clock(resume) : "Play");
    if (resume > 0) labels.add("Restart");
    labels.add(VodActions.trailerLabel(item, info()));
    labels.add(activity.favorites.contains(activity.key(item)) ? "Remove from My list" : "Add to My list");
    return labels;
  }

  void runAction() {
    JSONObject item = selected();
    int count = actions().size();
    // Actions are mapped from both ends: 0 plays, the last toggles My list, the second-to-last is
    // the trailer, and any other (only Restart) replays from the start.
    if (action == 0) activity.play(item, true);
    else if (action == count - 1) favorite(item);
    else if (action == count - 2) VodActions.trailer(activity, item, info());
    else try { activity.play(new JSONObject(item.toString()).put("_restart", true), true); } catch (JSONException ignored) { }
    invalidate();
  }

  void favorite(JSONObject item) {
    // Removing from the set and writing a copy of it covers removal; adding is left to the
    // activity.
    if (activity.favorites.remove(activity.key(item))) activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites)).apply();
    else activity.favorite(item);
    invalidate();
  }

  void showOptions() {
    JSONObject item = selected();
    if (item == null) return;
    // Choice 0 toggles My list; choice 1 opens the trailer.
    String[] labels = {activity.favorites.contains(activity.key(item)) ? "Remove from My list" : "Add to My list", VodActions.trailerLabel(item, info())};
    new AlertDialog.Builder(activity).setTitle(item.optString("name")).setItems(labels, (dialog, choice) -> {
      if (choice == 0) favorite(item); else VodActions.trailer(activity, item, info());
    }).show();
  }

  void sortOptions() {
    // One extra slot at the end holds the group toggle.
    String[] labels = Arrays.copyOf(ShowOrder.LABELS, ShowOrder.LABELS.length + 1);
    labels[sort()] = "✓ " + labels[sort()];
    labels[labels.length - 1] = (group() ? "✓ " : "") + "Group by category";
    new AlertDialog.Builder(activity).setTitle("Sort & group").setItems(labels, (dialog, choice) -> {
      // Choices inside the sort labels set the sort; the last toggles grouping.
      if (choice < ShowOrder.LABELS.length) activity.prefs.edit().putInt(shows ? "showsSort" : "moviesSort", choice).apply();
      else activity.prefs.edit().putBoolean(shows ? "groupShows" : "groupMovies", !group()).apply();
      // The new sort or group changes the key ordered() looks up, so the list is rebuilt and the
      // grid returns to the top.
      index = 0; first = 0; filter(); selectionChanged();
    }).show();
  }

  void search() {
    EditText input = new EditText(activity);
    input.setSingleLine();
    input.setText(query);
    new AlertDialog.Builder(activity).setTitle(shows ? "Search shows" : "Search movies").setView(input)
        .setPositiveButton("Search", (dialog, choice) -> {
          // Search switches to the Search entry, whose empty id makes filter() search every
          // category.
          query = input.getText().toString().trim(); categoryIndex = 0; index = 0; first = 0;
          // With no results, focus stays on the category column.
          filter(); zone = entries.isEmpty() ? 1 : 2; selectionChanged();
        }).setNegativeButton("Cancel", null).show();
  }

  /**
   * Example: 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms is shown as "1:05".
   */
  static String clock(long millis) {
    long seconds = millis / 1000;
    return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }

  @Override
  public boolean onKeyDown(int k, KeyEvent e) {
    boolean center = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
    int columns = columns();
    // During a countdown OK plays the next episode at once, whatever is focused.
    if (center && nextAt > 0) { playEpisode(); return true; }
    if (zone == 0) {
      if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)
        nav = Math.max(0, Math.min(SidebarLayout.LABELS.length - 1, nav + (k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
      else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) zone = 1;
      else if (center) {
        // Search, Settings and Recordings open their own screens; choosing the current section
        // only moves focus into the categories.
        if (nav == SidebarLayout.SEARCH) new GlobalSearch(activity).show();
        else if (nav == SidebarLayout.SETTINGS) activity.settings();
        else if (nav == SidebarLayout.RECORDINGS) activity.recordings();
        else if (SidebarLayout.section(nav).equals(activity.section)) zone = 1;
        else activity.switchSection(SidebarLayout.section(nav));
      } else return super.onKeyDown(k, e);
    } else if (mode == 1) {
      // Left from the first action returns to the sidebar.
      if (k == KeyEvent.KEYCODE_DPAD_LEFT) { if (action == 0) zone = 0; else action--; }
      else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) action = Math.min(actions().size() - 1, action + 1);
      else if (center) runAction();
      else return super.onKeyDown(k, e);
    } else if (mode == 2) {
      if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
        int step = k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
        // A season change reloads that season's episodes and selects its first.
        if (zone == 1 && seasonIndex + step >= 0 && seasonIndex + step < seasons.size()) { seasonIndex += step; loadEpisodes(); }
        else if (zone == 2) episodeIndex = Math.max(0, Math.min(episodeList.size() - 1, episodeIndex + step));
      } else if (k == KeyEvent.KEYCODE_DPAD_LEFT) zone--;
      else if (k == KeyEvent.KEYCODE_DPAD_RIGHT || center && zone == 1) zone = 2;
      else if (center) playEpisode();
      else if (k == KeyEvent.KEYCODE_MENU) showOptions();
      else return super.onKeyDown(k, e);
    } else if (zone == 1) {
      if ((k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)) {
        int next = categoryIndex + (k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        // A category change resets the grid and filters again, which under paging restarts page
        // loading.
        if (next >= 0 && next < categoryIds.size()) { categoryIndex = next; index = 0; first = 0; filter(); selectionChanged(); }
      } else if (k == KeyEvent.KEYCODE_DPAD_LEFT) zone = 0;
      else if (center && categoryIndex == 0) search();
      else if ((k == KeyEvent.KEYCODE_DPAD_RIGHT || center) && !entries.isEmpty()) zone = 2;
      else if (k == KeyEvent.KEYCODE_MENU) sortOptions();
      else return super.onKeyDown(k, e);
    } else {
      // From the leftmost column, Left returns to the categories.
      if (k == KeyEvent.KEYCODE_DPAD_LEFT) { if (index % columns == 0) zone = 1; else index--; }
      else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) index = Math.min(entries.size() - 1, index + 1);
      else if (k == KeyEvent.KEYCODE_DPAD_UP) index = index >= columns ? index - columns : index;
      else if (k == KeyEvent.KEYCODE_DPAD_DOWN) index = index / columns < (entries.size() - 1) / columns ? Math.min(entries.size() - 1, index + columns) : index;
      else if (center) openDetails();
      else if (k == KeyEvent.KEYCODE_MENU) sortOptions();
      else return super.onKeyDown(k, e);
      // Recomputes the visible rows and may request the next page.
      selectionChanged();
    }
    invalidate();
    return true;
  }

  void text(Canvas c, String s, float x, float y, int size, int color, float width) {
    paint.setColor(color);
    paint.setTextSize(size);
    // Cut with an ellipsis to fit the width, which is held to at least 1 pixel.
    c.drawText(TextUtils.ellipsize(s, paint, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, paint);
  }

  void paragraph(Canvas c, String s, float x, float y, int size, float width, int lines) {
    paint.setColor(MUTED);
    paint.setTextSize(size);
    StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), paint, (int) width).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();
    c.save();
    // StaticLayout draws from its own origin, so the canvas is shifted to the text's position and
    // restored after.
    c.translate(x, y);
    layout.draw(c);
    c.restore();
  }

  void box(Canvas c, float x, float y, float w, float h, int color) {
    paint.setColor(color);
    c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint);
  }

  /** Artwork cropped to fill the box; a missing image is requested and the box stays plain. */
  void image(Canvas c, String url, float x, float y, float w, float h) {
    box(c, x, y, w, h, activity.theme.row(0xFF252D2D));
    Bitmap bitmap = url.isEmpty() ? null : art.get(url);
    // While the image is missing, the plain box stays and the cache is asked to redraw the view
    // once the image is ready.
    if (bitmap == null) { art.request(url, this::invalidate); return; }
    // Center crop: the larger scale makes the image cover the box. Example: a 1000x500 image in a
    // 200x290 box gives scale 0.58, so a middle slice about 345 pixels wide and the full 500
    // pixels high is drawn.
    float scale = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight()), sw = w / scale, sh = h / scale;
    int sx = (int) ((bitmap.getWidth() - sw) / 2), sy = (int) ((bitmap.getHeight() - sh) / 2);
    c.drawBitmap(bitmap, new Rect(sx, sy, sx + (int) sw, sy + (int) sh), new RectF(x, y, x + w, y + h), paint);
  }

  /** Watched share of a title or episode, as a bar along the bottom of its artwork. */
  void progress(Canvas c, String key, float x, float y, float w) {
    long resume = activity.prefs.getLong("resume:" + key, 0), duration = activity.prefs.getLong("duration:" + key, 0);
    // Watched with no resume point gives a full bar; otherwise the bar shows resume over duration,
    // capped at 1, e.g. 30 of 90 minutes gives a third.
    if (activity.prefs.getBoolean("watched:" + key, false) && resume == 0) box(c, x, y, w, 5, activity.accent);
    else if (resume > 0 && duration > 0) box(c, x, y, w * Math.min(1f, resume / (float) duration), 5, activity.accent);
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    // The motion target follows focus: one value for the sidebar, one for the grid, and 2 for the
    // detail screens.
    motion.update(zone == 0 ? NavigationMotion.BROWSE : mode == 0 ? NavigationMotion.CHANNELS : 2);
    c.save();
    // All drawing uses a 1280x720 layout scaled to the view's real size.
    c.scale(getWidth() / 1280f, getHeight() / 720f);
    c.drawColor(activity.bg);
    JSONObject item = selected();
    // A detail mode with no selected title falls back to the browse screen.
    if (mode == 1 && item != null) drawMovie(c, item);
    else if (mode == 2 && item != null) drawShow(c, item);
    else drawBrowse(c);
    if (nextAt > 0 && nextAt - SystemClock.uptimeMillis() >= 0 && episodeIndex < episodeList.size()) {
      box(c, 820, 590, 430, 100, 0xF0252D2D);
      text(c, "Up next · " + episodeList.get(episodeIndex).optString("title"), 840, 630, 21, WHITE, 390);
      // Seconds are rounded up, so 9001 ms left shows as 10.
      text(c, "Plays in " + (nextAt - SystemClock.uptimeMillis() + 999) / 1000 + " s · OK plays now · Back cancels", 840, 668, 17, MUTED, 390);
    }
    // The sidebar is drawn once it is at least 1 pixel wide; labels appear only past 140.
    if (motion.rail >= 1) {
      box(c, 0, 0, motion.rail, 720, activity.surface);
      activity.sidebarBranding.draw(c, motion.rail);
      for (int i = 0; i < SidebarLayout.LABELS.length; i++) {
        float y = SidebarLayout.centerY(i) + 7;
        if (i == nav) box(c, 9, y - 32, motion.rail - 18, 48, zone == 0 ? 0xFFE8EDED : activity.theme.row(0xFF424C4B));
        SidebarLayout.icon(c, i, 35, y - 7, i == nav && zone == 0 ? 0xFF10171B : MUTED, iconPaint);
        if (motion.rail > 140) text(c, SidebarLayout.LABELS[i], 65, y, 21, i == nav && zone == 0 ? DARK : WHITE, motion.rail - 75);
      }
    }
    c.restore();
  }

  void drawBrowse(Canvas c) {
    // Example with left 0: the grid starts at 250, each cell is 1010 / 6 ≈ 168.3 wide, posters ≈
    // 154.3 by 223.8, and rows are ≈ 267.8 apart.
    float left = motion.left, gx = left + 250, cell = (1260 - gx) / columns(), w = cell - 14, h = w * 1.45f, row = h + 44;
    text(c, shows ? "Shows" : "Movies", left + 5, 68, 32, WHITE, 240);
    // "+" marks that more pages remain under paging.
    text(c, entries.size() + (total > entries.size() && prepared ? "+" : "") + " titles · " + ShowOrder.LABELS[sort()] + (group() ? " · grouped" : "") + " · Menu to sort", gx, 68, 17, MUTED, 1260 - gx);
    // The category list starts scrolling once the selection passes the seventh entry.
    categoryScroll.update(Math.max(0, categoryIndex - 6));
    c.save();
    c.clipRect(left - 10, 95, gx - 10, 720);
    for (int i = 0; i < categoryNames.size(); i++) {
      float y = 110 + (i - categoryScroll.position) * 50;
      // Rows outside the visible band are skipped.
      if (y < 60 || y > 720) continue;
      boolean on = i == categoryIndex;
      if (on) box(c, left, y, 230, 42, zone == 1 ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, i == 0 && !query.isEmpty() ? "Search: " + query : categoryNames.get(i), left + 14, y + 28, 19, on && zone == 1 ? DARK : WHITE, 205);
    }
    c.restore();
    if (entries.isEmpty())
      text(c, pageLoading ? "Loading titles…" : failed ? "Titles could not load. Choose the category again to retry."
          : query.isEmpty() ? "No titles in this category" : "No titles match “" + query + "”", gx, 150, 22, MUTED, 1260 - gx);
    gridScroll.update(first / columns());
    c.save();
    c.clipRect(gx - 8, 95, 1280, 720);
    int top = (int) gridScroll.position;
    // Three rows are drawn from the current scroll row, so the row scrolling into view is painted
    // too.
    for (int i = top * columns(); i < Math.min(entries.size(), (top + 3) * columns()); i++) {
      JSONObject o = entries.get(i);
      // The fractional scroll position lets rows slide between whole positions.
      float x = gx + (i % columns()) * cell, y = 110 + (i / columns() - gridScroll.position) * row;
      boolean on = i == index && zone == 2;
      if (on) box(c, x - 5, y - 5, w + 10, h + 10, 0xFFE8EDED);
      image(c, poster(o), x, y, w, h);
      progress(c, activity.key(o), x, y + h - 5, w);
      text(c, o.optString("name"), x, y + h + 28, 17, on ? WHITE : MUTED, w);
    }
    c.restore();
  }

  void drawMovie(Canvas c, JSONObject item) {
    JSONObject info = info();
    float left = motion.left, x = left + 300;
    // Prefers the details' movie_image over the list poster.
    image(c, info != null && !info.optString("movie_image").isEmpty() ? info.optString("movie_image") : poster(item), left + 10, 110, 260, 390);
    text(c, item.optString("name"), x, 150, 36, WHITE, 1250 - x);
    List<String> facts = new ArrayList<>();
    if (info != null) {
      String released = info.optString("releasedate", info.optString("release_date"));
      // The year is the first four characters of the release date.
      if (released.length() >= 4) facts.add(released.substring(0, 4));
      for (String field : new String[]{"duration", "genre"}) if (!info.optString(field).isEmpty()) facts.add(info.optString(field));
    }
    String rating = info == null ? item.optString("rating") : info.optString("rating", item.optString("rating"));
    // A rating of "0" is treated as no rating.
    if (!rating.isEmpty() && !rating.equals("0")) facts.add("★ " + rating);
    text(c, TextUtils.join(" · ", facts), x, 192, 19, MUTED, 1250 - x);
    String plot = info == null ? "" : info.optString("plot", info.optString("description"));
    // Without details it shows loading or failure text; with details, the plot or a no-description
    // note.
    paragraph(c, info == null ? (failed ? "Details could not load." : "Loading details…") : plot.isEmpty() ? "No description available." : plot, x, 215, 20, 1250 - x, 6);
    if (info != null && !info.optString("cast").isEmpty()) text(c, "Cast: " + info.optString("cast"), x, 430, 18, MUTED, 1250 - x);
    float bx = x;
    List<String> labels = actions();
    for (int i = 0; i < labels.size(); i++) {
      paint.setTextSize(21);
      // Each button's width is its label plus 48 pixels of padding.
      float bw = paint.measureText(labels.get(i)) + 48;
      // The selected action is highlighted only while focus is off the sidebar.
      boolean on = i == action && zone != 0;
      box(c, bx, 465, bw, 54, on ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, labels.get(i), bx + 24, 500, 21, on ? DARK : WHITE, bw);
      bx += bw + 14;
    }
  }

  void drawShow(Canvas c, JSONObject show) {
    JSONObject info = info();
    float left = motion.left, x = left + 185, ex = left + 250;
    image(c, poster(show), left + 10, 36, 150, 220);
    text(c, show.optString("name"), x, 80, 34, WHITE, 1250 - x);
    String genre = info == null ? show.optString("genre") : info.optString("genre", show.optString("genre"));
    text(c, (seasons.size() == 1 ? "1 season" : seasons.size() + " seasons") + (genre.isEmpty() ? "" : " · " + genre) + " · Menu for My list and trailer", x, 115, 18, MUTED, 1250 - x);
    String plot = info == null ? show.optString("plot") : info.optString("plot", show.optString("plot"));
    paragraph(c, plot, x, 132, 18, 1250 - x, 4);
    if (seasons.isEmpty()) {
      text(c, loaded() == null ? (failed ? "Episodes could not load." : "Loading episodes…") : "No episodes available yet.", left + 10, 320, 22, MUTED, 1000);
      return;
    }
    // Shows at most eight seasons, scrolling so the selected one is the last of the window.
    int top = Math.max(0, seasonIndex - 7);
    for (int i = top; i < Math.min(seasons.size(), top + 8); i++) {
      float y = 290 + (i - top) * 52;
      boolean on = i == seasonIndex;
      if (on) box(c, left + 10, y, 220, 44, zone == 1 ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, "Season " + seasons.get(i), left + 26, y + 29, 19, on && zone == 1 ? DARK : WHITE, 190);
    }
    // Starts one above the selected episode and is pulled back near the end. Example: with 10
    // episodes and index 9, start is min(8, 6) = 6, so episodes 6 to 9 are drawn.
    int start = Math.max(0, Math.min(episodeIndex - 1, episodeList.size() - 4));
    for (int i = start; i < Math.min(episodeList.size(), start + 5); i++) {
      JSONObject episode = episodeList.get(i);
      float y = 290 + (i - start) * 92;
      boolean on = i == episodeIndex && zone == 2;
      box(c, ex, y, 1255 - ex, 82, on ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      image(c, episodeArtwork(episode), ex + 6, y + 6, 124, 70);
      String key = episodeKey(episode);
      progress(c, key, ex + 6, y + 71, 124);
      text(c, "E" + episode.optString("episode_num", String.valueOf(i + 1)) + " · " + episode.optString("title"), ex + 146, y + 34, 20, on ? DARK : WHITE, 1085 - ex);
      JSONObject detail = episode.optJSONObject("info");
      long resume = activity.prefs.getLong("resume:" + key, 0);
      // Watched with no resume point shows "Watched", a resume point shows its time, and otherwise
      // nothing is shown.
      String state = activity.prefs.getBoolean("watched:" + key, false) && resume == 0 ? "Watched" : resume > 0 ? "Resume from " + clock(resume) : "";
      String duration = detail == null ? "" : detail.optString("duration");
      text(c, duration + (duration.isEmpty() || state.isEmpty() ? "" : " · ") + state, ex + 146, y + 64, 17, on ? 0xFF424C4B : MUTED, 1085 - ex);
    }
  }
}
