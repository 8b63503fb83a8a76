/*
 * Sorts show JSON objects in place by the order number that indexes LABELS; order 2 and unknown
 * numbers leave the list unchanged.
 */
package tv.firstwave.player;

import java.util.List;

import org.json.JSONObject;

/** Sort orders for show lists; index 2 keeps the playlist order. */
final class ShowOrder {
  static final String[] LABELS={"Last modified · newest first","Name · A to Z","Playlist order","Rating · highest first","Date added · newest first"};
  static long modified(JSONObject show){
    String raw=show.optString("last_modified","").trim();
    // Values below 100000000000 count as seconds and are multiplied by 1000; blank, invalid,
    // non-positive or overflowing values give 0.
    try{long value=Long.parseLong(raw);return value<=0?0:value<100000000000L?Math.multiplyExact(value,1000):value;}
    catch(Exception ignored){return 0;}
  }
  static void apply(List<JSONObject> shows, int order){
    if(order==0)shows.sort((a,b)->Long.compare(modified(b),modified(a)));
    else if(order==1)shows.sort((a,b)->a.optString("name").compareToIgnoreCase(b.optString("name")));
    else if(order==3)shows.sort((a,b)->Double.compare(b.optDouble("rating",0),a.optDouble("rating",0)));
    else if(order==4)shows.sort((a,b)->Long.compare(b.optLong("added",0),a.optLong("added",0)));
  }
}
