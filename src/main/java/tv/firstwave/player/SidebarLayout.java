/*
 * Fixes the sidebar's item order, labels, vertical positions and line-art icons. The integer item
 * constants are shared by LABELS, section, centerY and icon. Each icon is drawn from strokes
 * centred on the given point.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

// Geometry, labels and icons for the browse sidebar.
final class SidebarLayout {
  /**
   * These values double as indices into LABELS, so their order must match the array.
   */
  static final int SEARCH = 0, HOME = 1, TV = 2, MOVIES = 3, SHOWS = 4, RECORDINGS = 5, MY_LIST = 6, SETTINGS = 7;
  static final String[] LABELS = {"Search", "Home", "TV", "Movies", "Shows", "Recordings", "My list", "Settings"};
  private SidebarLayout(){}
  /**
   * My list uses the section name Favorites; any other item reads its label, and an out-of-range
   * item throws from the array access.
   */
  static String section(int item){ return item == MY_LIST ? "Favorites" : LABELS[item]; }
  /**
   * Rows are 64 pixels apart from 136, so SEARCH is 136, HOME 200 and MY_LIST 520. SETTINGS is
   * pinned at 666 rather than the 584 the formula would give.
   */
  static float centerY(int item){ return item == SETTINGS ? 666 : 136 + item * 64; }

  /**
   * Changes the colour, style and stroke width of the passed paint. Any kind outside the constants
   * draws an arrow.
   */
  static void icon(Canvas c,int kind,float x,float y,int color,Paint p){
    p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.3f);
    if(kind == SEARCH){ c.drawCircle(x,y,7,p); c.drawLine(x+5,y+5,x+12,y+12,p); }
    else if(kind == HOME){ Path k=new Path(); k.moveTo(x-12,y); k.lineTo(x,y-11); k.lineTo(x+12,y); k.moveTo(x-9,y-3); k.lineTo(x-9,y+11); k.lineTo(x+9,y+11); k.lineTo(x+9,y-3); c.drawPath(k,p);}
    else if(kind == TV){ c.drawRoundRect(x-12,y-8,x+12,y+8,1,1,p); c.drawLine(x-5,y+12,x+5,y+12,p); }
    else if(kind == MOVIES || kind == SHOWS){ c.drawRect(x-11,y-9,x+11,y+9,p); c.drawLine(x-11,y-3,x+11,y-3,p); if(kind == SHOWS){ c.drawLine(x-15,y-5,x-15,y+13,p); c.drawLine(x-15,y+13,x+7,y+13,p);} }
    else if(kind == RECORDINGS){ c.drawCircle(x,y,11,p); p.setStyle(Paint.Style.FILL); c.drawCircle(x,y,4.5f,p); }
    else if(kind == MY_LIST){ Path bookmark = new Path(); bookmark.moveTo(x-8,y+11); bookmark.lineTo(x-8,y-11); bookmark.lineTo(x+8,y-11); bookmark.lineTo(x+8,y+11); bookmark.lineTo(x,y+5); bookmark.close(); c.drawPath(bookmark,p); }
    else if(kind == SETTINGS){ c.drawCircle(x, y, 10, p); c.drawCircle(x, y, 3, p); for (int tooth = 0; tooth < 8; tooth++) { double angle = tooth * Math.PI / 4; c.drawLine(x + 10 * (float) Math.cos(angle), y + 10 * (float) Math.sin(angle), x + 14 * (float) Math.cos(angle), y + 14 * (float) Math.sin(angle), p); } }
    else { c.drawLine(x-10,y,x+12,y,p); c.drawLine(x+6,y-6,x+12,y,p); c.drawLine(x+6,y+6,x+12,y,p); }
    // RECORDINGS switches to FILL midway, so every branch ends with the paint set to FILL.
    p.setStyle(Paint.Style.FILL);
  }
}
