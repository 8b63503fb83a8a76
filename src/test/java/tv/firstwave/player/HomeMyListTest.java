package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 12: Home's lanes and Continue watching; My List with its reminders tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMyListTest {
  static void press(MainActivity a, int... keys) {
    for (int key : keys) {
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      StandIns.idle();
    }
  }

  static List<String> lanes(MainActivity a) {
    List<String> titles = new ArrayList<>();
    if (a.homeScreen != null) for (HomeCatalog.Lane lane : a.homeScreen.lanes) titles.add(lane.title);
    return titles;
  }

  /** Draws the window as the screen would, so canvas screens compute what they show. */
  static void draw(MainActivity a) {
    View decor = a.getWindow().getDecorView();
    decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 1280, 720);
    decor.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
  }

  static List<String> names(List<JSONObject> items) {
    List<String> out = new ArrayList<>();
    for (JSONObject item : items) out.add(item.optString("name"));
    return out;
  }

  @Test public void homeShowsLanesAndAStartedMoviePlaysOn() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    a.switchSection("Home");
    assertTrue(StandIns.waitFor(() -> lanes(a).contains("Recently added movies") && lanes(a).contains("Recently added shows"), 20000));
    if (a.homeScreen.zone == 0) press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("Recently added movies", lanes(a).get(a.homeScreen.lane));
    String movie = a.homeScreen.lanes.get(0).cards.get(0).item.optString("name");
    press(a, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(StandIns.waitFor(() -> a.playbackReady, 10000));
    press(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    for (int i = 0; i < 3 && a.playing; i++) press(a, KeyEvent.KEYCODE_BACK);
    assertTrue(StandIns.waitFor(() -> lanes(a).indexOf("Continue watching") == 0, 10000));
    HomeCatalog.Card started = a.homeScreen.lanes.get(0).cards.get(0);
    assertEquals(movie, started.item.optString("name"));
    assertTrue(started.resume >= 30_000 && started.duration > started.resume);
    press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(StandIns.waitFor(() -> a.playbackReady, 10000));
    assertTrue(a.player.getCurrentPosition() >= 30_000);
  }

  @Test public void myListShowsAFavoriteChannelASavedProgrammeAndAReminder() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    assertTrue(StandIns.waitFor(() -> a.catalogs.containsKey("TV"), 20000));
    JSONObject channel = a.catalogs.get("TV")[1].getJSONObject(0);
    long start = System.currentTimeMillis() + 3_600_000;
    GuideProgram program = new GuideProgram(start, start + 1_800_000, "Evening Bulletin", "The day's news.");
    a.favorite(channel);
    SavedPrograms.toggle(a, channel, program);
    new ProgramReminders(a).add(a, SavedPrograms.item(channel, program), System.currentTimeMillis());
    a.switchSection("Favorites");
    StandIns.idle();
    draw(a);
    MyListScreen list = (MyListScreen) a.libraryShell;
    assertEquals(0, list.tab);
    assertTrue(names(list.matches).containsAll(List.of(channel.optString("name"), "Evening Bulletin")));
    if (list.zone == 0) press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    draw(a);
    assertEquals(1, list.tab);
    assertEquals(List.of("Evening Bulletin"), names(list.matches));
    // A reminder notification opens My List on its reminders tab.
    press(a, KeyEvent.KEYCODE_DPAD_LEFT);
    a.onNewIntent(new Intent().putExtra("openReminders", true));
    StandIns.idle();
    draw(a);
    assertEquals(1, ((MyListScreen) a.libraryShell).tab);
  }
}
