package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home: lanes from HomeCatalog over the TV, Movies and Shows catalogs, drawn in a 1280x720 space
 * beside the sidebar. The stored preview is shown first, and each catalog replaces its part of it
 * as it arrives.
 */
final class HomeScreen extends View {
  final MainActivity activity;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  final NavigationMotion motion = new NavigationMotion(this, 260, 90, 24);
  final CategoryMotion scroll = new CategoryMotion(this);
  final ArtworkCache art;
  /** Section name to [categories, items], as HomeCatalog.build reads them. */
  final Map<String, JSONArray[]> sections = new HashMap<>();
  /** Sections whose catalog has not answered yet. */
  final Set<String> pending = new HashSet<>();
  /** Card position per lane title, so a rebuild keeps each lane where the user left it. */
  final Map<String, Integer> positions = new HashMap<>();
  final String account, profile;
  List<HomeCatalog.Lane> lanes = new ArrayList<>();
  int zone, nav = SidebarLayout.HOME, lane, builds, shown;
  boolean disposed, failed;
  Future<?> building;

  HomeScreen(MainActivity activity) {
    super(activity);
    this.activity = activity;
    art = new ArtworkCache(activity);
    // The same account string as favorites, history and progress keys.
    account = activity.providerCache.scope();
    profile = activity.profiles.active;
    activity.refreshSidebarBranding();
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  void load() {
    if ((account + "|" + profile).equals(activity.homePreviewScope)) sections.putAll(activity.homePreview);
    else activity.io.execute(() -> {
      JSONObject stored = activity.providerCache.read("home-preview:" + profile, Long.MAX_VALUE);
      // A catalog that answered first is newer than the preview and stays.
      if (stored != null) activity.ui(() -> { if (disposed) return; for (Map.Entry<String, JSONArray[]> entry : HomeCatalog.decode(stored).entrySet()) sections.putIfAbsent(entry.getKey(), entry.getValue()); rebuild(); });
    });
    for (String section : CatalogLoader.SECTIONS) {
      if (!XtreamOptions.enabled(activity, section)) continue;
      pending.add(section);
      // A prepared page that fails falls back to the normal catalog.
      if (activity.prepared.active()) activity.io.execute(() -> {
        try { JSONArray[] value = activity.prepared.home(section); activity.ui(() -> arrived(section, value)); }
        catch (Exception ignored) { activity.ui(() -> { if (!disposed) catalog(section); }); }
      });
      else catalog(section);
    }
    rebuild();
  }

  void catalog(String section) {
    // Demo and M3U content lives only in memory, as in loadSection.
    if (activity.demo || activity.isM3u() || activity.host.isEmpty()) { arrived(section, activity.catalogs.get(section)); return; }
    activity.catalogLoader.load(section, new CatalogLoader.Callback() {
      public void ready(JSONArray[] data) { arrived(section, data); }
      public void failed() { failed = true; arrived(section, null); }
    });
  }

  void arrived(String section, JSONArray[] data) {
    if (disposed) return;
    pending.remove(section);
    if (data != null) sections.put(section, data);
    rebuild();
  }

  /** Builds the lanes off the UI thread. Only the newest build is shown. */
  void rebuild() {
    if (building != null) building.cancel(true);
    int token = ++builds;
    Map<String, JSONArray[]> input = new HashMap<>(sections);
    building = activity.io.submit(() -> {
      List<HomeCatalog.Lane> next = HomeCatalog.build(account, input, activity.prefs, activity::allowed);
      activity.ui(() -> {
        if (disposed || token != builds) return;
        lanes = next; shown = token;
        lane = Math.min(lane, Math.max(0, lanes.size() - 1));
        invalidate();
      });
    });
  }

  /** Progress and recents are read again after playback. */
  void refresh() { if (!disposed) rebuild(); }

  boolean back() {
    if (zone == 0) return false;
    zone = 0;
    invalidate();
    return true;
  }

  void dispose() {
    disposed = true;
    if (building != null) building.cancel(true);
    art.close();
  }

  int position(HomeCatalog.Lane row) { return Math.min(positions.getOrDefault(row.title, 0), row.cards.size() - 1); }

  void box(Canvas c, float x, float y, float w, float h, int color) {
    paint.setColor(color);
    c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint);
  }

  void text(Canvas c, String s, float x, float y, int size, int color, float width) {
    label.setColor(color);
    label.setTextSize(size);
    c.drawText(TextUtils.ellipsize(s, label, width, TextUtils.TruncateAt.END).toString(), x, y, label);
  }

  /** Posters fill and crop, channel logos fit whole. A missing image is requested and redraws on arrival. */
  void artwork(Canvas c, HomeCatalog.Card card, float x, float y, float w, float h) {
    box(c, x, y, w, h, activity.theme.row(0xFF252D2D));
    String url = card.item.optString("stream_icon", card.item.optString("cover", ""));
    Bitmap bitmap = art.get(url);
    if (bitmap == null) { art.request(url, this::invalidate); return; }
    boolean poster = !card.item.optString("_kind").equals("live");
    float scale = poster ? Math.max(w / bitmap.getWidth(), h / bitmap.getHeight()) : Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
    float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
    c.save();
    c.clipRect(x, y, x + w, y + h);
    c.drawBitmap(bitmap, null, new RectF(x + (w - bw) / 2, y + (h - bh) / 2, x + (w + bw) / 2, y + (h + bh) / 2), paint);
    c.restore();
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    motion.update(zone == 1 ? NavigationMotion.CHANNELS : NavigationMotion.BROWSE);
    scroll.update(lane);
    c.save();
    c.scale(getWidth() / 1280f, getHeight() / 720f);
    c.drawColor(activity.bg);
    box(c, 0, 0, motion.rail, 720, activity.surface);
    activity.sidebarBranding.draw(c, motion.rail);
    for (int i = 0; i < SidebarLayout.LABELS.length; i++) {
      float y = SidebarLayout.centerY(i) + 7;
      if (i == nav) box(c, 9, y - 32, motion.rail - 18, 48, zone == 0 ? 0xFFE8EDED : activity.theme.row(0xFF424C4B));
      SidebarLayout.icon(c, i, 35, y - 7, i == nav && zone == 0 ? 0xFF10171B : 0xFFA9B3B2, paint);
      if (motion.rail > 140) text(c, SidebarLayout.LABELS[i], 65, y, 21, i == nav && zone == 0 ? 0xFF171F1D : 0xFFE8EDED, 150);
    }
    text(c, "Home", motion.left + 5, 68, 32, 0xFFE8EDED, 600);
    if (lanes.isEmpty())
      text(c, !pending.isEmpty() || shown != builds ? "Loading Home…" : failed ? "Home could not load. Check your connection, then choose Home again."
          : "Watch or add favorites to fill Home.", motion.left + 5, 165, 23, 0xFFA9B3B2, 1200 - motion.left);
    // The focused lane's title sits at y = 130 and lanes are 300 apart; the clip keeps the lane
    // above it from covering the heading.
    c.clipRect(motion.left - 10, 104, 1280, 720);
    for (int i = 0; i < lanes.size(); i++) {
      float y = 130 + (i - scroll.position) * 300;
      if (y < -200 || y > 720) continue;
      HomeCatalog.Lane row = lanes.get(i);
      text(c, row.title, motion.left + 5, y, 24, i == lane ? 0xFFE8EDED : 0xFFA9B3B2, 900);
      // Up to seven cards, keeping the focused card no further right than the fifth slot.
      int position = position(row), first = Math.max(0, position - 4);
      for (int j = first; j < Math.min(first + 7, row.cards.size()); j++) {
        HomeCatalog.Card card = row.cards.get(j);
        float x = motion.left + 5 + (j - first) * 180;
        boolean focused = zone == 1 && i == lane && j == position;
        if (focused) box(c, x - 5, y + 13, 170, 272, 0xFFE8EDED);
        artwork(c, card, x, y + 18, 160, 230);
        // Started movies show how far they were watched.
        if (card.resume > 0 && card.duration > 0) {
          box(c, x + 8, y + 236, 144, 5, 0x99000000);
          box(c, x + 8, y + 236, 144 * Math.min(1f, card.resume / (float) card.duration), 5, activity.accent);
        }
        text(c, card.item.optString("name"), x + 4, y + 272, 18, focused ? 0xFF171F1D : 0xFFE8EDED, 152);
      }
    }
    c.restore();
  }

  @Override
  public boolean onKeyDown(int k, KeyEvent e) {
    boolean ok = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
    int step = k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : k == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
    if (zone == 0) {
      if (step != 0) nav = Math.max(0, Math.min(SidebarLayout.LABELS.length - 1, nav + step));
      else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) zone = 1;
      else if (!ok) return super.onKeyDown(k, e);
      else if (nav == SidebarLayout.SEARCH) new GlobalSearch(activity).show();
      else if (nav == SidebarLayout.SETTINGS) activity.settings();
      else if (nav == SidebarLayout.RECORDINGS) activity.recordings();
      else if (nav == SidebarLayout.HOME) zone = 1;
      else { activity.switchSection(SidebarLayout.section(nav)); return true; }
    } else if (lanes.isEmpty()) {
      if (k == KeyEvent.KEYCODE_DPAD_LEFT) zone = 0;
      else return super.onKeyDown(k, e);
    } else {
      HomeCatalog.Lane row = lanes.get(lane);
      int position = position(row);
      if (step != 0) lane = Math.max(0, Math.min(lanes.size() - 1, lane + step));
      else if (k == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) zone = 0;
      else if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)
        positions.put(row.title, Math.max(0, Math.min(row.cards.size() - 1, position + (k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1))));
      else if (ok || k == KeyEvent.KEYCODE_MEDIA_PLAY) {
        // A started movie plays on; other cards open in their section, unless Play was pressed.
        HomeCatalog.Card card = row.cards.get(position);
        activity.openHomeItem(card.item, card.resume > 0 || k == KeyEvent.KEYCODE_MEDIA_PLAY);
        return true;
      } else return super.onKeyDown(k, e);
    }
    invalidate();
    return true;
  }
}
