/*
 * Draws search results on a canvas scaled to a 1280 × 580 layout and moves a cursor through them
 * with D-pad keys. changed() rebuilds the shelves whenever the shared results and resultSections
 * lists change: it groups result indexes into Movies, Shows, Programs and TV shelves and buckets
 * Programs by stream_id into channels. Key handling and drawing both read those lists. When there
 * are no shelves, the view shows a status card or the recent-searches list instead. Each cursor
 * move refreshes the spoken description and redraws, and changing shelf animates a vertical scroll
 * offset.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Canvas-drawn search results, browsed with the remote's D-pad. */
final class SearchResultsView extends View {
  static final int WHITE = 0xffF5F4EF;
  static final int MUTED = 0xffA5AFB8;
  final GlobalSearch search;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * groups and rows are parallel lists: shelf titles and, for each, the matching indexes into
   * search.results.
   */
  final List<String> groups = new ArrayList<>();
  final List<List<Integer>> rows = new ArrayList<>();
  /**
   * Horizontal cursor for each non-Programs shelf, keyed by shelf title, so returning to a shelf
   * restores its position.
   */
  final Map<String, Integer> positions = new HashMap<>();
  /**
   * group indexes groups, channel indexes channels, and airing indexes the focused channel's
   * schedule().
   */
  int group = 0, channel = 0, airing = 0;
  /**
   * True while the left channel column of the Programs shelf has focus rather than its schedule.
   */
  boolean channelFocus = false;
  /**
   * Vertical scroll in layout pixels; it settles at group * 375.
   */
  float offset = 0;
  ValueAnimator animation;
  /**
   * Programs result indexes grouped by stream_id, in order of each channel's first program.
   */
  final List<List<Integer>> channels = new ArrayList<>();
  /**
   * Cursor into the recent searches, used only while there are no shelves.
   */
  int historyIndex;
  int BG = GlobalSearch.BG;
  int PANEL = GlobalSearch.PANEL;

  SearchResultsView(GlobalSearch search) {
    super(search.activity);
    this.search = search;
    setFocusable(true); setFocusableInTouchMode(true);
    setContentDescription("Search results");
    setOnFocusChangeListener((v, focused) -> invalidate());
    applyAppearance();
  }

  void changed() {
    if (animation != null) animation.cancel();
    // Resets every cursor so that no stale index points past the new lists.
    groups.clear(); rows.clear(); positions.clear(); channels.clear(); airing=channel=group=0; offset=0; channelFocus=false;
    // The array fixes shelf order from top to bottom. Sections with other names are never shown,
    // and empty shelves are skipped, so group only counts non-empty rows.
    for (String type: new String[]{"Movies","Shows","Programs","TV"}) {
      List<Integer> row = new ArrayList<>();
      for (int i = 0; i < search.results.size(); ++i)
        if (search.resultSections.get(i).equals(type)) row.add(i);
      if (!row.isEmpty()) { groups.add(type); rows.add(row); }
    }
    // Example: Programs results with stream_ids a, b, a give channels [[0, 2], [1]].
    java.util.LinkedHashMap<String,List<Integer>> channelMap=new java.util.LinkedHashMap<>();
    for (int i = 0; i < search.results.size(); ++i) if (search.resultSections.get(i).equals("Programs"))
      channelMap.computeIfAbsent(search.results.get(i).optString("stream_id"), k -> new ArrayList<>()).add(i);
    channels.addAll(channelMap.values());
    // Clamps the history cursor to the new history length; with empty history it becomes 0.
    historyIndex = Math.min(historyIndex, Math.max(0, search.history().size()-1));
    describeSelection(); invalidate();
  }

  /**
   * Program indexes of the focused channel, with channel clamped to the last one, or an empty list
   * when there are no programs.
   */
  List<Integer> schedule() { return channels.isEmpty() ? java.util.Collections.emptyList() : channels.get(Math.min(channel, channels.size()-1)); }

  /**
   * Returns the focused result's index into search.results, or -1 with no shelves. The Programs
   * shelf uses airing within the schedule; other shelves use their stored position. Either cursor
   * is clamped to the last item.
   */
  int selected() {
    if (groups.isEmpty()) return -1;
    List<Integer> items = groups.get(group).equals("Programs") ? schedule() : rows.get(group);
    int cursor = groups.get(group).equals("Programs") ? airing : positions.getOrDefault(groups.get(group), 0);
    return items.get(Math.min(cursor, items.size()-1));
  }

  void moveGroup(int delta) {
    int next = Math.max(0, Math.min(groups.size()-1, group+delta));
    // At the top edge, moving up hands focus back to the search input; moving down past the last
    // shelf does nothing.
    if (next == group) { if (delta < 0) search.input.requestFocus(); return; }
    group = next; channelFocus = false;
    if (animation != null) animation.cancel();
    // Animates from the current offset, so an interrupted scroll continues smoothly. Example:
    // moving to group 2 scrolls toward 750.
    animation = ValueAnimator.ofFloat(offset, group*375f); animation.setDuration(180);
    animation.addUpdateListener(a -> { offset = (float)a.getAnimatedValue(); invalidate(); });
    animation.start();
  }

  @Override public boolean onKeyDown(int key, KeyEvent event) {
    // With no shelves, the arrows and OK browse recent searches, but only when the query box is
    // blank and history exists; otherwise default handling applies.
    if (groups.isEmpty()) {
      List<String> history=search.history();
      if (!search.input.getText().toString().trim().isEmpty() || history.isEmpty())
        return super.onKeyDown(key,event);
      // Down stops at the last entry; up from the first entry returns focus to the input; OK
      // reruns that search.
      if (key == KeyEvent.KEYCODE_DPAD_DOWN) historyIndex=Math.min(history.size()-1,historyIndex+1);
      else if (key == KeyEvent.KEYCODE_DPAD_UP) { if (historyIndex==0) search.input.requestFocus(); else historyIndex--; }
      else if (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER) { search.input.setText(history.get(Math.min(historyIndex,history.size()-1))); search.search(); }
      else return super.onKeyDown(key,event);
      invalidate(); return true;
    }
    // x and y are -1, 0 or 1 step deltas taken from the arrow keys.
    int x = key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
    int y = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
      // On the Programs shelf, OK in the channel column moves focus back to the schedule instead
      // of opening anything.
      if (groups.get(group).equals("Programs") && channelFocus) channelFocus = false;
      else search.open(selected());
      invalidate(); return true;
    }
    if (!groups.get(group).equals("Programs")) {
      if (x != 0) {
        String title = groups.get(group);
        // Clamps the shelf position. Example: with 3 items at position 2, pressing right keeps 2.
        positions.put(title, Math.max(0, Math.min(rows.get(group).size()-1, positions.getOrDefault(title,0)+x)));
      }
      if (y != 0) moveGroup(y);
    } else {
      // Left focuses the channel column; right returns to the schedule.
      if (x != 0) channelFocus = x < 0;
      if (y != 0) {
        if (!channelFocus) {
          int next=airing+y;
          // Stepping before a schedule's start lands on the previous channel's last program, or
          // the shelf above when on the first channel. Stepping past the end goes to the next
          // channel's first program, or the shelf below.
          if (next<0) { if (channel<=0) moveGroup(-1); else { channel--; airing=schedule().size()-1; } }
          else if (next>=schedule().size()) { if (channel+1<channels.size()) { channel++; airing=0; } else moveGroup(1); }
          else airing=next;
        } else {
          int nextChannel=channel+y;
          // In the channel column, up and down switch channels and reset airing; going beyond
          // either end changes shelf.
          if (nextChannel<0||nextChannel>=channels.size()) moveGroup(y); else { channel=nextChannel; airing=0; }
        }
      }
    }
    // Keys other than arrows and OK fall through unconsumed.
    if (x == 0 && y == 0) return super.onKeyDown(key, event);
    describeSelection(); invalidate(); return true;
  }

  /**
   * Rereads the current GlobalSearch colours; call after they change.
   */
  void applyAppearance() { BG = GlobalSearch.BG; PANEL = GlobalSearch.PANEL; setBackgroundColor(BG); invalidate(); }

  /** Gives TalkBack the focused result instead of a generic grid. */
  void describeSelection() {
    int id=selected();
    // Names a program by its guide title when search.programs holds an entry at this index,
    // otherwise by the result's name.
    setContentDescription(id<0 ? "Search results" : search.resultSections.get(id) + ": " + (search.programs.size()>id&&search.programs.get(id)!=null?search.programs.get(id).optString("title"):search.results.get(id).optString("name")) + ". Press OK to open.");
  }

  void box(Canvas canvas, float x, float y, float width, float height, int color, float radius) {
    paint.setColor(color); paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(x,y,x+width,y+height,radius,radius,paint);
  }

  void label(Canvas canvas, String value, float x, float y, float size, int color, float width, boolean bold) {
    text.setColor(color); text.setTextSize(size); text.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif", Typeface.NORMAL));
    // The clip keeps glyphs inside the column, and ellipsize trims the text to width with a
    // trailing ellipsis.
    canvas.save(); canvas.clipRect(x,y-size-4,x+width,y+5); canvas.drawText(android.text.TextUtils.ellipsize(value,text,width,android.text.TextUtils.TruncateAt.END).toString(),x,y,text); canvas.restore();
  }

  void paragraph(Canvas canvas, String value, float x, float y, float width, int lines) {
    text.setTextSize(20); text.setColor(MUTED); text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    // Wraps the text to width, caps it at the given number of lines with an ellipsis, and
    // translates the canvas because StaticLayout draws at the origin.
    android.text.StaticLayout layout=android.text.StaticLayout.Builder.obtain(value,0,value.length(),text,(int)width).setMaxLines(lines).setEllipsize(android.text.TextUtils.TruncateAt.END).build();
    canvas.save(); canvas.translate(x,y); layout.draw(canvas); canvas.restore();
  }

  void artwork(Canvas canvas, JSONObject item, float x, float y, float width, float height, boolean portrait) {
    String url = item.optString("stream_icon", item.optString("cover", ""));
    Bitmap bitmap = search.art.get(url);
    if (bitmap == null) {
      // On a cache miss, requests the image with invalidate as the callback, so the view redraws
      // once it arrives; until then it draws a placeholder tile.
      search.art.request(url, this::invalidate);
      box(canvas,x,y,width,height,PANEL,6);
      label(canvas, portrait?"SP":"TV", x+15,y+height/2,32,MUTED,width-30,true); return;
    }
    canvas.save(); Path clip=new Path(); clip.addRoundRect(new RectF(x,y,x+width,y+height),7,7,Path.Direction.CW); canvas.clipPath(clip);
    // Portrait art fills and is cropped by the rounded clip; landscape art fits whole. Example: a
    // 100 × 100 image in 156 × 238 scales by 2.38 (portrait) or 1.56 (landscape).
    float scale=portrait ? Math.max(width/bitmap.getWidth(), height/bitmap.getHeight()) : Math.min(width/bitmap.getWidth(), height/bitmap.getHeight());
    float w=bitmap.getWidth()*scale,h=bitmap.getHeight()*scale;
    canvas.drawBitmap(bitmap,null,new RectF(x+(width-w)/2,y+(height-h)/2,x+(width+w)/2,y+(height+h)/2),paint);
    canvas.restore();
  }

  @Override protected void onDraw(Canvas canvas) {
    // All drawing uses 1280 × 580 coordinates, and every early return restores this save.
    super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/1280f,getHeight()/580f); canvas.drawColor(BG);
    if (groups.isEmpty()) {
      if (!search.input.getText().toString().trim().isEmpty()) {
        // With a query typed but no shelves, the card reports loading first, then load failure,
        // then no matches.
        box(canvas,300,112,680,230,PANEL,20); label(canvas,search.loading?"Searching your library…":search.loadFailed?"Some sources could not load":"No matching titles yet",330,181,29,WHITE,620,true); paragraph(canvas,search.loading?"Finding channels, movies, shows and guide programs.":search.loadFailed?"Check your connection, then select the retry message above.":"Try a shorter title, check the spelling, or choose All to search more of your library.",330,214,600,3); canvas.restore(); return;
      }
      List<String> history=search.history();
      if(history.isEmpty()) { box(canvas,36,50,1208,232,PANEL,18); label(canvas,"Your next watch starts here",64,110,31,WHITE,1100,true); label(canvas,"Enter a movie, show, channel or program title.",64,155,23,MUTED,1100,false); label(canvas,search.voiceAvailable?"Select Speak to search by voice.":"Use your remote or the on-screen keyboard to search.",64,204,21,GlobalSearch.ACCENT,1100,false); canvas.restore(); return; }
      label(canvas,"RECENT SEARCHES",32,48,17,GlobalSearch.ACCENT,1100,true);
      // Shows up to 7 entries, with the cursor at most 5 rows down. Example: historyIndex 8 shows
      // entries 3 to 9.
      int first=Math.max(0,historyIndex-5);
      for(int index=first;index<Math.min(history.size(),first+7);++index){ float y=72+(index-first)*61; boolean active=hasFocus()&&index==historyIndex; box(canvas,32,y,1188,52,active?GlobalSearch.ACCENT:PANEL,10); label(canvas,history.get(index),55,y+35,23,active?BG:WHITE,1110,false); }
      canvas.restore(); return;
    }
    if (group > 0) label(canvas, "↑ " + displayName(groups.get(group - 1)), 32, 21, 17, MUTED, 1200, false);
    for (int draw=0; draw < groups.size(); ++draw) {
      // Shelves sit 375 apart, shifted by offset; shelves fully off screen are skipped.
      float y = 56 + draw * 375 - offset; if (y > 580 || y + 340 < 0) continue;
      boolean selected = draw == group; String type = groups.get(draw);
      label(canvas, displayName(type), 32,y,24,selected?WHITE:MUTED,850,true);
      label(canvas, rows.get(draw).size()+" matches",1040,y,17,MUTED,190,false);
      if (type.equals("Programs")) drawPrograms(canvas,y+25,selected); else {
        // A 7-card window keeps the cursor at most sixth. Example: position 9 shows cards 4 to 10.
        List<Integer> ids=rows.get(draw); int position=positions.getOrDefault(type,0); int start=Math.max(0,position-5);
        for(int i=start;i<Math.min(start+7,ids.size());++i){ JSONObject item=search.results.get(ids.get(i)); float px=32+(i-start)*173; boolean focused=selected&&i==position&&hasFocus();
          // TV logos are fitted, other art is cropped to portrait, and shelves without the cursor
          // are dimmed by a translucent overlay.
          box(canvas,px-3,y+22,162,292,focused?GlobalSearch.ACCENT:PANEL,12); artwork(canvas,item,px,y+25,156,238,!type.equals("TV")); box(canvas,px,y+263,156,48,focused?GlobalSearch.ACCENT:PANEL,0); label(canvas,item.optString("name"),px+9,y+293,18,focused?BG:WHITE,138,false); if (!selected) box(canvas,px,y+25,156,286,0x65000000,8);
        }
      }
    }
    canvas.restore();
  }

  String displayName(String group) {
    return group.equals("TV") ? "Live TV channels" : group.equals("Programs") ? "On the TV guide" : group;
  }

  void drawPrograms(Canvas canvas, float y, boolean active) {
    if(channels.isEmpty()) return;
    // Shows three channels, with the focused one at most third.
    int first=Math.max(0,channel-2);
    for(int i=first;i<Math.min(first+3,channels.size());++i){
      // A channel's name and logo come from its first program's result.
      JSONObject channelItem=search.results.get(channels.get(i).get(0)); float rowY=y+(i-first)*112;
      box(canvas,32,rowY,160,105,active&&channelFocus&&i==channel?0xff55543B:PANEL,8);
      // The outline marks the current channel even while the schedule has focus.
      if(i==channel){paint.setColor(WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);canvas.drawRoundRect(32,rowY,192,rowY+105,8,8,paint);paint.setStyle(Paint.Style.FILL);}
      artwork(canvas,channelItem,42,rowY+5,140,60,false); label(canvas,channelItem.optString("name"),42,rowY+91,16,WHITE,140,false);
    }
    // Up to four schedule rows, with the focused program at most third.
    List<Integer> ids=schedule(); int start=Math.max(0,airing-2);
    for(int i=start;i<Math.min(start+4,ids.size());++i){
      JSONObject item=search.programs.get(ids.get(i)); float rowY=y+(i-start)*78; boolean current=active&&!channelFocus&&i==airing;
      box(canvas,220,rowY,550,72,current&&hasFocus()?GlobalSearch.ACCENT:BG,7); label(canvas,item.optString("title"),236,rowY+28,21,current&&hasFocus()?BG:WHITE,518,false); label(canvas,search.time(item),236,rowY+55,17,current&&hasFocus()?BG:MUTED,518,false);
    }
    // The right panel details the program at airing.
    JSONObject live=search.programs.get(ids.get(airing)); box(canvas,800,y,445,326,PANEL,10); label(canvas,live.optString("title"),820,y+36,24,WHITE,400,true); label(canvas,search.time(live),820,y+70,17,MUTED,400,false); paragraph(canvas,live.optString("description","No description available"),820,y+90,400,7); label(canvas,"OK  Watch, save or set a reminder",820,y+308,17,GlobalSearch.ACCENT,400,false);
  }

  /**
   * Cancelling stops updates from redrawing a detached view.
   */
  @Override protected void onDetachedFromWindow() { if (animation != null) animation.cancel(); super.onDetachedFromWindow(); }
}
