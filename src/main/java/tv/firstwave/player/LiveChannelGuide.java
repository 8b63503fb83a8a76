package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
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
  final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final List<JSONObject> items = new ArrayList<>();
  int catIndex, row, top;
  boolean onChannels = true, closed;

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
    if (closed) return;
    for (int i = top; i < Math.min(items.size(), top + ROWS); i++) { guide.requestLogo(items.get(i)); guide.requestEpg(items.get(i)); }
    invalidate();
  }

  void close() { closed = true; }

  void text(Canvas c, String value, float x, float y, int size, int color, float width) {
    paint.setColor(color); paint.setTextSize(size);
    c.drawText(TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END).toString(), x, y, paint);
  }

  void box(Canvas c, float x, float y, float w, float h, int color) { paint.setColor(color); c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint); }

  @Override protected void onDraw(Canvas c) {
    super.onDraw(c);
    c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f);
    c.drawColor(activity.theme.panel(0xF0101619));
    text(c, "TV guide", 40, 68, 30, LiveGuide.WHITE, 400);
    paint.setTextAlign(Paint.Align.RIGHT); text(c, guide.clock(guide.now()), 1240, 68, 22, LiveGuide.MUTED, 200); paint.setTextAlign(Paint.Align.LEFT);
    int catTop = Math.max(0, Math.min(catIndex - 5, guide.catIds.size() - 11));
    for (int i = catTop; i < Math.min(guide.catIds.size(), catTop + 11); i++) {
      float y = 100 + (i - catTop) * 52; boolean focus = i == catIndex && !onChannels;
      if (i == catIndex) box(c, 40, y, 230, 46, focus ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
      text(c, guide.catNames.get(i), 54, y + 30, 19, focus ? 0xFF171F1D : i == catIndex ? LiveGuide.WHITE : LiveGuide.MUTED, 206);
    }
    if (items.isEmpty()) text(c, "No channels in this category", 300, 140, 21, LiveGuide.MUTED, 900);
    for (int i = top; i < Math.min(items.size(), top + ROWS); i++) {
      JSONObject item = items.get(i); float y = 100 + (i - top) * 84; boolean focus = onChannels && i == row;
      int ink = focus ? 0xFF171F1D : LiveGuide.WHITE, soft = focus ? 0xFF3A4646 : LiveGuide.MUTED;
      box(c, 290, y, 950, 76, focus ? 0xFFE8EDED : activity.theme.row(0xFF1D2526));
      text(c, String.valueOf(overlay.number(item)), 304, y + 45, 18, soft, 50);
      Bitmap logo = guide.logos.get(guide.id(item));
      if (logo != null) {
        float ratio = Math.min(80f / logo.getWidth(), 52f / logo.getHeight()), w = logo.getWidth() * ratio, h = logo.getHeight() * ratio;
        c.drawBitmap(logo, null, new RectF(400 - w / 2, y + 38 - h / 2, 400 + w / 2, y + 38 + h / 2), paint);
      }
      text(c, item.optString("name"), 456, y + 32, 21, ink, 300);
      if (guide.id(item).equals(guide.tuned)) text(c, "● Playing", 456, y + 60, 15, focus ? ink : activity.accent, 300);
      GuideProgram now = guide.currentProgram(item), next = guide.nextProgram(item);
      text(c, now == null ? "No programme information" : now.title, 780, y + 32, 19, ink, 440);
      if (now != null) text(c, guide.clock(now.start) + "–" + guide.clock(now.end) + (next == null ? "" : "   Next  " + guide.clock(next.start) + "  " + next.title), 780, y + 60, 15, soft, 440);
    }
    c.restore();
  }
}
