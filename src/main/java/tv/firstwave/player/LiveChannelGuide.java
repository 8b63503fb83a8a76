package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The full-screen player's TV guide: the guide's categories on the left, their channels on the
 * right with logo, number, name and the programme now and next. Drawn in a 1280x720 design space;
 * LivePlayerOverlay hands it every key but Back. Choosing a channel plays it full screen.
 */
final class LiveChannelGuide extends FrameLayout {
  static final int ROWS = 7;
  final LivePlayerOverlay overlay;
  final LiveGuide guide;
  final MainActivity activity;
  final List<JSONObject> items = new ArrayList<>();
  int catIndex, row, top;
  boolean onChannels = true;

  LiveChannelGuide(LivePlayerOverlay overlay) {
    super(overlay.getContext()); this.overlay = overlay; guide = overlay.liveGuide; activity = overlay.activity;
    setWillNotDraw(false);
  }

  /** Starts on the guide's category, at the playing channel. */
  void open() {
    catIndex = guide.catIndex; load();
    for (int i = 0; i < items.size(); i++) if (guide.id(items.get(i)).equals(guide.tuned)) row = i;
    reveal(); refreshVisible();
  }

  void load() { items.clear(); items.addAll(guide.channelsIn(guide.catIds.get(catIndex))); row = 0; top = 0; }

  void reveal() { top = Math.max(0, Math.min(top, row)); if (row >= top + ROWS) top = row - ROWS + 1; }

  /** D-pad and Select presses act on the down event; both halves are consumed. */
  boolean dispatch(KeyEvent event) {
    int key = event.getKeyCode();
    boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN;
    boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
    if (!vertical && !select && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
    if (vertical) {
      int step = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : key == KeyEvent.KEYCODE_CHANNEL_DOWN ? ROWS : -ROWS;
      if (onChannels) { row = Math.max(0, Math.min(items.size() - 1, row + step)); reveal(); }
      else { int next = Math.max(0, Math.min(guide.catIds.size() - 1, catIndex + Integer.signum(step))); if (next != catIndex) { catIndex = next; load(); } }
    } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) onChannels = false;
    else if (key == KeyEvent.KEYCODE_DPAD_RIGHT || !onChannels) onChannels = !items.isEmpty();
    else if (row < items.size()) {
      // The guide takes this category, so channel up and down then step through it.
      String id = guide.id(items.get(row));
      guide.catIndex = catIndex; guide.query = ""; guide.filter(); guide.openChannel(id, true);
      overlay.closeGuide(); guide.showOverlay(); return true;
    }
    refreshVisible(); return true;
  }

  void back() { overlay.closeGuide(); guide.showOverlay(); }

  /** Asks for the visible rows' logos and programmes and redraws. */
  void refreshVisible() {
    for (int i = top; i < Math.min(items.size(), top + ROWS); i++) { guide.requestLogo(items.get(i)); guide.requestEpg(items.get(i)); }
    invalidate();
  }

  /** The overlay calls this as it removes the guide; the guide runs no work of its own to stop. */
  void close() {}

  @Override protected void onDraw(Canvas c) {
    super.onDraw(c);
    c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f);
    c.drawColor(activity.theme.panel(0xF0101619));
    guide.text(c, "TV guide", 40, 68, 30, LiveGuide.WHITE, 400);
    guide.drawClock(c, 1240);
    int catTop = Math.max(0, Math.min(catIndex - 5, guide.catIds.size() - 11));
    for (int i = catTop; i < Math.min(guide.catIds.size(), catTop + 11); i++) {
      float y = 100 + (i - catTop) * 52; boolean focus = i == catIndex && !onChannels;
      if (i == catIndex) guide.box(c, 40, y, 230, 46, focus ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      guide.text(c, guide.catNames.get(i), 54, y + 30, 19, focus ? 0xFF171F1D : i == catIndex ? LiveGuide.WHITE : LiveGuide.MUTED, 206);
    }
    if (items.isEmpty()) guide.text(c, "No channels in this category", 300, 140, 21, LiveGuide.MUTED, 900);
    for (int i = top; i < Math.min(items.size(), top + ROWS); i++) {
      JSONObject item = items.get(i); float y = 100 + (i - top) * 84; boolean focus = onChannels && i == row;
      int ink = focus ? 0xFF171F1D : LiveGuide.WHITE, soft = focus ? 0xFF3A4646 : LiveGuide.MUTED;
      guide.box(c, 290, y, 950, 76, focus ? 0xFFE8EDED : activity.theme.row(0xFF1D2526));
      guide.text(c, String.valueOf(overlay.number(item)), 304, y + 45, 18, soft, 50);
      Bitmap logo = guide.logos.get(guide.id(item)); if (logo != null) guide.logo(c, logo, 360, y + 12, 80, 52);
      guide.text(c, item.optString("name"), 456, y + 32, 21, ink, 300);
      if (guide.id(item).equals(guide.tuned)) guide.text(c, "● Playing", 456, y + 60, 15, focus ? ink : activity.accent, 300);
      GuideProgram now = guide.currentProgram(item), next = guide.nextProgram(item);
      guide.text(c, now == null ? "No programme information" : now.title, 780, y + 32, 19, ink, 440);
      if (now != null) guide.text(c, guide.clock(now.start) + "–" + guide.clock(now.end) + (next == null ? "" : "   Next  " + guide.clock(next.start) + "  " + next.title), 780, y + 60, 15, soft, 440);
    }
    c.restore();
  }
}
