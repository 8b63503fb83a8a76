package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 12: Home's lanes and Continue watching; My List with its reminders tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMyListTest {
  static void press(MainActivity a, int... keys) {
    for (int key : keys) {
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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
    assertTrue(StandIns.waitFor(() -> a.playing && a.playbackReady, 10000));
    assertTrue(a.player.getCurrentPosition() >= 30_000);
  }

  /** Opens the guide's channel menu and chooses an action; it runs once the menu has closed. */
  static void channelMenu(MainActivity a, String action) {
    press(a, KeyEvent.KEYCODE_MENU);
    StandIns.find(a.guide.channelMenu.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(action)).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  @Test public void myListShowsAFavoriteChannelASavedProgrammeAndAReminder() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(StandIns.waitFor(() -> guide.nextProgram(guide.selected()) != null, 10000));
    JSONObject channel = guide.selected();
    GuideProgram now = guide.selectedProgram(), next = guide.nextProgram(channel);
    channelMenu(a, "Add to Favorites");
    channelMenu(a, "Add to My List");
    press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals(next.title, guide.selectedProgram().title);
    channelMenu(a, "Set reminder");
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    a.switchSection("Favorites");
    StandIns.idle();
    draw(a);
    MyListScreen list = (MyListScreen) a.libraryShell;
    assertEquals(0, list.tab);
    assertEquals(List.of(channel.optString("name"), now.title), names(list.matches));
    if (list.zone == 0) press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    draw(a);
    assertEquals(1, list.tab);
    assertEquals(List.of(next.title), names(list.matches));
    // A reminder notification opens My List on its reminders tab.
    press(a, KeyEvent.KEYCODE_DPAD_LEFT);
    a.onNewIntent(new Intent().putExtra("openReminders", true));
    StandIns.idle();
    draw(a);
    assertEquals(1, ((MyListScreen) a.libraryShell).tab);
  }
}
