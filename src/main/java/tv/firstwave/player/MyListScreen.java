package tv.firstwave.player;

import android.graphics.Canvas;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My List: LibraryShell's saved list over the channels, movies, shows and programmes in
 * activity.items, and a second tab with the reminders. Right and left in the list change tab.
 */
final class MyListScreen extends LibraryShell {
  static final String[] TABS = {"Saved", "My reminders"};
  final JSONArray reminders;
  int tab;

  MyListScreen(MainActivity activity) {
    super(activity);
    saved = true;
    reminders = new JSONArray(ProgramReminders.list(activity));
    // A reminder notification stores {"tab":1} here before the list opens.
    try { tab = new JSONObject(activity.prefs.getString(tabKey(), "{}")).optInt("tab") == 1 ? 1 : 0; } catch (Exception ignored) {}
    restorePosition();
  }

  String tabKey() { return "browse:" + activity.providerCache.scope() + ":mylist"; }

  @Override
  void savePosition() {
    super.savePosition();
    activity.prefs.edit().putString(tabKey(), "{\"tab\":" + tab + "}").apply();
  }

  /** Reminders and saved programmes changed: the section is built again, keeping tab, row and focus. */
  void reload() {
    int focus = zone;
    activity.loadSection();
    if (activity.libraryShell instanceof MyListScreen) activity.libraryShell.zone = focus;
  }

  void applyAppearance() { invalidate(); }

  @Override
  protected void onDraw(Canvas c) {
    // The shell draws and matches activity.items, so the reminders stand in for them while drawing.
    JSONArray items = activity.items;
    if (tab == 1) activity.items = reminders;
    super.onDraw(c);
    activity.items = items;
    c.save();
    c.scale(getWidth() / 1280f, getHeight() / 720f);
    for (int i = 0; i < TABS.length; i++) {
      float x = motion.left + 180 + i * 200;
      box(c, x, 36, 185, 44, i == tab ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, TABS[i], x + 18, 66, 21, i == tab ? 0xFF171F1D : 0xFFE8EDED);
    }
    if (tab == 1 && matches.isEmpty()) {
      box(c, motion.left, 130, 1100, 100, activity.bg);
      text(c, "No reminders yet", motion.left + 5, 170, 27, 0xFFE8EDED);
      text(c, "Set a reminder on an upcoming programme in the TV guide.", motion.left + 5, 215, 21, 0xFFA9B3B2);
    }
    // Reminder rows show when the programme airs, at the right of the rows the shell drew.
    int start = Math.max(0, row - 6);
    for (int i = start; tab == 1 && i < Math.min(start + 8, matches.size()); i++) {
      float y = 145 + (i - start) * 65;
      boolean focused = i == row && zone == 1;
      box(c, 860, y - 28, 360, 51, focused ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, SavedPrograms.when(matches.get(i)), 875, y + 5, 18, focused ? 0xFF171F1D : 0xFFA9B3B2);
    }
    c.restore();
  }

  @Override
  public boolean onKeyDown(int k, KeyEvent e) {
    if (zone == 1 && (k == KeyEvent.KEYCODE_DPAD_RIGHT && tab == 0 || k == KeyEvent.KEYCODE_DPAD_LEFT && tab == 1)) {
      tab = 1 - tab;
      row = 0;
      invalidate();
      return true;
    }
    return super.onKeyDown(k, e);
  }
}
