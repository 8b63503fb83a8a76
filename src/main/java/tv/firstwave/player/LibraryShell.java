/*
 * Draws a browse screen on a fixed 1280x720 canvas that is scaled to the view size, with a sidebar
 * rail of section labels and a content pane. When saved is true, the pane lists the items from
 * activity.items whose name contains query, ignoring case; otherwise it shows the notice and a
 * Retry or Settings button. Zone 0 means the sidebar has focus and zone 1 the content; nav indexes
 * the labels and row indexes the matches. Each onDraw rebuilds matches and clamps row, and
 * onKeyDown works on the list from the last draw, so the two must stay in step.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class LibraryShell extends View {
  final MainActivity activity;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Index into labels, matching the SidebarLayout section constants chosen in the constructor.
   */
  int nav;
  int row = 0;
  int zone = 0;
  String notice = "";
  String query = "";
  final ArrayList<JSONObject> matches = new ArrayList<>();
  /**
   * Switches the pane between the saved-items list and the status view, and makes savePosition
   * write.
   */
  boolean saved = false;
  /**
   * Covers the whole virtual canvas; onDraw clips the snapshot at x=220, so only the part beside
   * the rail shows.
   */
  final RectF snapshotBounds = new RectF(0, 0, 1280, 720);
  /**
   * Supplies the animated rail width and content left edge that onDraw reads after each update
   * call.
   */
  final NavigationMotion motion = new NavigationMotion(this, 260, 90, 24);
  final String[] labels = SidebarLayout.LABELS;
  final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  LibraryShell(MainActivity activity) {
    super(activity);
    this.activity = activity;
    activity.refreshSidebarBranding();
    // Section names without their own case, such as "TV", select SidebarLayout.TV.
    nav = activity.section.equals("Home") ? SidebarLayout.HOME : activity.section.equals("Movies") ? SidebarLayout.MOVIES : activity.section.equals("Shows") ? SidebarLayout.SHOWS
        : activity.section.equals("Favorites") ? SidebarLayout.MY_LIST : SidebarLayout.TV;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * Gives "browse:demo:saved" in demo mode, otherwise "browse:<host>:<username>:saved", so each
   * account keeps its own row.
   */
  String positionKey() {
    return "browse:" + (activity.demo ? "demo" : activity.host + ":" + activity.username) +
        ":" + "saved";
  }

  boolean sectionDisabled() {
    return !XtreamOptions.enabled(activity, activity.section);
  }

  void dispose() {
    savePosition();
  }

  void savePosition() {
    if (saved) activity.prefs.edit().putInt(positionKey(), row).apply();
  }

  /**
   * The stored row may exceed the current matches; the next onDraw clamps it.
   */
  void restorePosition() {
    row = activity.prefs.getInt(positionKey(), 0);
  }

  void icon(Canvas c, int i, float x, float y, int color) {
    SidebarLayout.icon(c, i, x, y, color, iconPaint);
  }

  void text(Canvas c, String s, float x, float y, int size, int color) {
    paint.setColor(color);
    paint.setTextSize(size);
    c.drawText(s, x, y, paint);
  }

  void box(Canvas c, float x, float y, float w, float h, int color) {
    paint.setColor(color);
    c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint);
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    // The CHANNELS layout is used only while the saved list holds focus.
    motion.update(saved && zone == 1 ? NavigationMotion.CHANNELS : NavigationMotion.BROWSE);
    // An empty query keeps every named item, because contains("") is always true.
    matches.clear();
    for (int i = 0; i < activity.items.length(); i++) {
      JSONObject o = activity.items.optJSONObject(i);
      if (o != null && o.optString("name").toLowerCase(Locale.ROOT)
          .contains(query.toLowerCase(Locale.ROOT))) matches.add(o);
    }
    // With no matches, min(row, -1) is -1 and max gives 0, so row stays 0 on an empty list.
    row = Math.max(0, Math.min(row, matches.size() - 1));
    c.save();
    // A 1920x1080 view gives a factor of 1.5 on both axes; all later coordinates are in 1280x720
    // units.
    c.scale(getWidth() / 1280f, getHeight() / 720f);
    c.drawColor(activity.bg);
    // The snapshot is dimmed by a translucent black box drawn over the same clipped area.
    if (!saved && activity.sectionSnapshot != null) {
      c.save();
      c.clipRect(220, 0, 1280, 720);
      c.drawBitmap(activity.sectionSnapshot, null, snapshotBounds, paint);
      box(c, 220, 0, 1060, 720, 0x99000000);
      c.restore();
    }
    box(c, 0, 0, motion.rail, 720, activity.surface);
    activity.sidebarBranding.draw(c, motion.rail);
    for (int i = 0; i < labels.length; i++) {
      // y is the text baseline; the highlight box runs from y-32 to y+16 around it.
      float y = SidebarLayout.centerY(i) + 7;
      if (i == nav)
        box(c, 9, y - 32, motion.rail - 18, 48,
            zone == 0 ? 0xFFE8EDED : activity.theme.row(0xFF424C4B));
      icon(c, i, 35, y - 7, i == nav && zone == 0 ? 0xFF10171B : 0xFFA9B3B2);
      // While the rail is 140 units or narrower, only icons are drawn.
      if (motion.rail > 140)
        text(c, labels[i], 65, y, 21, i == nav && zone == 0 ? 0xFF171F1D : 0xFFE8EDED);
    }
    text(c, saved ? "My list"
        : activity.section.equals("TV") ? "Live TV" : activity.section, motion.left + 5, 68, 32,
        0xFFE8EDED);
    if (saved) {
      if (matches.isEmpty())
        text(c, query.isEmpty() ? "Your list is empty" : "No matching items", motion.left + 5, 170, 27,
            0xFFE8EDED);
      if (matches.isEmpty())
        text(c, "Add channels, movies or shows to find them here.", motion.left + 5, 215, 21, 0xFFA9B3B2);

      // Shows up to 8 rows and keeps the selected row at most 6 slots down. With row 10 and 20
      // matches, start is 4, end is 12, and row 10 sits in slot 6.
      int start = Math.max(0, row - 6), end = Math.min(start + 8, matches.size());
      for (int i = start; i < end; i++) {
        JSONObject o = matches.get(i);
        float y = 145 + (i - start) * 65;
        box(c, motion.left, y - 30, 1230 - motion.left, 55,
            i == row && zone == 1 ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
        c.save();
        // Clipping stops long names from running past the row box.
        c.clipRect(motion.left + 15, y - 28, 1210, y + 22);
        text(c, o.optString("name"), motion.left + 20, y + 7, 22,
            i == row && zone == 1 ? 0xFF171F1D : 0xFFE8EDED);
        c.restore();
      }
    } else {
      text(c, notice, motion.left + 5, 165, 23, 0xFFA9B3B2);
      // The button is hidden while loading, and Enter ignores it then as well.
      if (!activity.loading) {
        box(c, motion.left + 5, 205, 180, 52, zone == 1 ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
        text(c, sectionDisabled() ? "Settings" : "Retry", 25 + motion.left, 240, 22,
            zone == 1 ? 0xFF171F1D : 0xFFE8EDED);
      }
    }
    c.restore();
  }

  @Override
  public boolean onKeyDown(int k, KeyEvent e) {
    if (k == KeyEvent.KEYCODE_BACK) {
      // Back from the content pane returns focus to the sidebar and resets the filter; from the
      // sidebar it goes to the default handling.
      if (zone == 1) {
        query = "";
        row = 0;
        zone = 0;
        invalidate();
        return true;
      }
      return super.onKeyDown(k, e);
    }
    if (k == KeyEvent.KEYCODE_DPAD_LEFT) {
      query = "";
      row = 0;
      zone = 0;
    } else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) zone = 1;
    else if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
      int step = k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
      if (zone == 0) nav = Math.max(0, Math.min(labels.length - 1, nav + step));
      else row = Math.max(0, Math.min(matches.size() - 1, row + step));
    } else if (k == KeyEvent.KEYCODE_MENU && saved && matches.size() > 0) {
      activity.options(matches.get(row));
    } else if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
      if (zone == 0) {
        if (nav == SidebarLayout.SEARCH) new GlobalSearch(activity).show();
        else if (nav == SidebarLayout.SETTINGS) activity.settings();
        else if (nav == SidebarLayout.RECORDINGS) activity.recordings();
        else {
          String section = SidebarLayout.section(nav);
          // Picking the section already shown in saved mode moves focus into the list instead of
          // reloading.
          if (section.equals(activity.section) && saved) zone = 1;
          else activity.switchSection(section);
        }
      } else if (saved && matches.size() > 0) activity.details(matches.get(row));
      else if (!saved && !activity.loading) {
        if (!sectionDisabled()) activity.loadSection();
        else activity.settings();
      }
    } else
      return super.onKeyDown(k, e);
    // Every key handled above redraws and is consumed.
    invalidate();
    return true;
  }
}
