/*
 * Keeps the sidebar's brand name and two logo bitmaps, refreshed from a JSON payload by update and
 * painted every frame by draw. update compares each incoming data-URL string with the last one
 * seen, so a logo is decoded only when its source changes, and tells the caller whether anything
 * visible changed. draw cross-fades between a compact square mark and a wide logo as the sidebar
 * widens. When a bitmap is missing, draw falls back to a text label. fitted and label share the
 * two paint objects, so each call sets that paint's state before drawing.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

// Operator artwork drawn on Android's canvas. Malformed base64 is ignored,
// and bitmap decoding is bounded before allocating source-sized canvas storage.
final class SidebarBranding {
  /**
   * The raw source strings are kept so update can skip re-decoding an unchanged logo; square and
   * wide are null whenever their source is empty or rejected by decode.
   */
  String squareSource = "", wideSource = "";
  Bitmap square, wide; String name = "Sidekick Player";
  /**
   * Both paints are shared, so every draw sets its own alpha.
   */
  final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * optString returns an empty string for a missing key, so omitting a logo key counts as a change
   * and clears that bitmap to null. A blank or missing name falls back to the default.
   */
  boolean update(JSONObject payload) {
    String nextSquare = payload.optString("squareLogo"), nextWide = payload.optString("wideLogo");
    String nextName = payload.optString("name", "Sidekick Player").trim();
    if (nextName.isEmpty()) nextName = "Sidekick Player"; boolean changed = !name.equals(nextName); name = nextName;
    // 176x176 and 736x256 are the bounds that decode subsamples each logo towards.
    if (!squareSource.equals(nextSquare)) { squareSource = nextSquare; square = decode(nextSquare, 176, 176); changed = true; }
    if (!wideSource.equals(nextWide)) { wideSource = nextWide; wide = decode(nextWide, 736, 256); changed = true; }
    return changed;
  }

  static Bitmap decode(String url, int widthLimit, int heightLimit) {
    // Only PNG/JPEG data URLs up to 1,500,000 characters are accepted.
    if (url.isEmpty() || url.length() > 1_500_000 || !(url.startsWith("data:image/png;base64,") || url.startsWith("data:image/jpeg;base64,"))) return null;
    try {
      byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // Reject malformed headers and dimensions that are too large to bound.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 20_000_000) return null;
      // Halves the image until both sides fit. For a 1000x400 wide logo against 736x256, a sample
      // size of 1 fails on width, and 2 gives 500x200, which fits.
      bounds.inSampleSize = 1; while (bounds.outWidth / bounds.inSampleSize > widthLimit || bounds.outHeight / bounds.inSampleSize > heightLimit) bounds.inSampleSize *= 2;
      bounds.inJustDecodeBounds = false; return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    } catch (IllegalArgumentException ignored) { return null; }
  }

  /**
   * Scales the bitmap uniformly to fit the box and centres it. A 200x100 bitmap in a 44x44 box
   * gets ratio 0.22 and becomes 44x22, shifted down 11 to centre vertically.
   */
  void fitted(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height, int alpha) {
    float ratio = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
    float w = bitmap.getWidth() * ratio, h = bitmap.getHeight() * ratio; image.setAlpha(alpha);
    canvas.drawBitmap(bitmap, null, new RectF(x + (width - w) / 2, y + (height - h) / 2, x + (width + w) / 2, y + (height + h) / 2), image);
  }

  /**
   * Width is held at 1 or more so a collapsed sidebar still passes a positive width to ellipsize.
   * Text past the width is cut and ends in an ellipsis.
   */
  void label(Canvas canvas, String value, float x, float baseline, float size, float width, int alpha) {
    text.setColor(0xffe8eded); text.setAlpha(alpha); text.setTextSize(size); text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    canvas.drawText(TextUtils.ellipsize(value, text, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, baseline, text);
  }

  void draw(Canvas canvas, float width) {
    // The square mark fades out and the wide logo fades in as the sidebar expands.
    if (width <= 1) return; int wideAlpha = Math.round(Math.max(0, Math.min(1, (width - 72) / 148)) * 255), squareAlpha = 255 - wideAlpha;
    // The clip keeps logos and labels inside the top 104-pixel band; save and restore undo the
    // clip for later drawing.
    canvas.save(); canvas.clipRect(0, 0, width, 104);
    if (squareAlpha > 0) { if (square != null) fitted(canvas, square, 14, 24, 44, 44, squareAlpha); else label(canvas, "SP", 19, 53, 22, 44, squareAlpha); }
    // The wide area is the width minus 36, but never less than 44.
    if (wideAlpha > 0) { float available = Math.max(44, width - 36); if (wide != null) fitted(canvas, wide, 18, 14, available, 64, wideAlpha); else label(canvas, name, 18, 55, 25, available, wideAlpha); }
    canvas.restore();
  }
}
