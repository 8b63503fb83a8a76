package tv.firstwave.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-ins under stubs/ (once per JVM) and drives the activity in tests. */
final class StandIns {
  /** The provider stand-in's address, as a user types it into the app. */
  static String providerAddress;
  /** The provider stand-in's one account (stubs/provider/catalog.json). */
  static final String USERNAME = "viewer", PASSWORD = "fw-2026";

  /** The stand-in's M3U playlist of its live channels; its header names the stand-in's XMLTV guide. */
  static String playlistAddress() { return providerAddress + "/get.php?username=" + USERNAME + "&password=" + PASSWORD + "&type=m3u_plus&output=ts"; }

  static void start() {
    keystore.DeviceKeyStore.install();
    service.ServiceServer.start();
    providerAddress = provider.ProviderServer.start();
  }

  /** The activity the last launch started; destroyed by the next, so its late callbacks stay out of later tests. */
  static ActivityController<MainActivity> launched;

  /** Starts the stand-ins, then the program as the launcher does. */
  static MainActivity launch() {
    start();
    if (launched != null) try { launched.pause().stop().destroy(); } catch (RuntimeException ignored) { }
    launched = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return launched.get();
  }

  /**
   * From the program's start (or later, once appAccess is null): waits for the start-up to stop at
   * the activation check's screen, passes the check (appAccess = null) and shows the login screen
   * as the start-up does after the check.
   */
  static void loginScreen(MainActivity a) {
    if (a.appAccess != null) {
      if (!waitFor(() -> screen(a).contains("activation is required"), 20_000)) throw new AssertionError("No activation check on: " + screen(a));
      a.appAccess.cancelCheck();
      a.appAccess = null;
    }
    a.login();
    idle();
  }

  /**
   * From the program's start (or later): adds the stand-in's Xtream Codes account through the login
   * screen's "Add your own provider", and returns when the library has opened (guide or library
   * shown, loading done).
   */
  static void signInXtream(MainActivity a) { opened(a, xtreamForm(a)); }

  /** The "Add your own provider" form, filled in with the stand-in's Xtream Codes account. */
  static AlertDialog xtreamForm(MainActivity a) {
    AlertDialog form = addPlaylist(a, 0);
    type(form, "Playlist name", "Stand-in provider");
    type(form, "Provider DNS (http:// or https://)", providerAddress);
    type(form, "Username", USERNAME);
    type(form, "Password", PASSWORD);
    return form;
  }

  /** As signInXtream, with the stand-in's M3U playlist (its own guide address left to the playlist). */
  static void signInM3u(MainActivity a) {
    AlertDialog form = addPlaylist(a, 1);
    type(form, "Playlist name", "Stand-in playlist");
    type(form, "M3U address (http:// or https://)", playlistAddress());
    opened(a, form);
  }

  private static AlertDialog addPlaylist(MainActivity a, int kind) {
    loginScreen(a);
    click(a.getWindow().getDecorView(), "Add your own provider");
    shadowOf(dialog()).clickOnItem(kind);
    idle();
    return dialog();
  }

  private static void type(AlertDialog form, String hint, String value) {
    ((EditText) find(form.getWindow().getDecorView(), view -> view instanceof EditText && hint.contentEquals(((EditText) view).getHint()))).setText(value);
  }

  /** Connects; answers "Prepare your library?" with normal loading if it is asked; waits for the library. */
  private static void opened(MainActivity a, AlertDialog form) {
    form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    boolean open = waitFor(() -> {
      if (shown("Prepare your library?")) dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      return !a.loading && (a.guide != null || a.library != null);
    }, 20_000);
    if (!open) throw new AssertionError("The library did not open: " + screen(a));
  }

  /** Presses each key on the activity, as a remote does, with 300 ms passing after each (the channel menu slides in and out within it). */
  static void press(MainActivity a, int... keys) {
    for (int key : keys) {
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      later(300);
    }
  }

  /** Clicks the clickable text (button, row, menu entry) with the label under the view. */
  static void click(View root, String label) {
    View view = find(root, v -> v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(label));
    if (view == null) throw new AssertionError("No " + label + " on:\n" + text(root));
    view.performClick();
    idle();
  }

  /** Opens the guide's channel menu and chooses the action; it runs once the menu has closed. */
  static void channelMenu(MainActivity a, String action) {
    press(a, KeyEvent.KEYCODE_MENU);
    click(a.guide.channelMenu.getWindow().getDecorView(), action);
    later(300);
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

  /** Whether the latest dialog is showing with the title. */
  static boolean shown(String title) {
    AlertDialog dialog = dialog();
    return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
  }

  /** The latest dialog's positive button. */
  static void confirm() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** An app with an activity that answers the intent, as the package manager then finds it. */
  static void install(MainActivity a, Intent intent, String packageName, String activity) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = activity;
    info.activityInfo.exported = true;
    info.activityInfo.applicationInfo = new ApplicationInfo();
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  static List<String> names(List<JSONObject> items, String key) {
    List<String> names = new ArrayList<>();
    for (JSONObject item : items) names.add(item.optString(key));
    return names;
  }

  static List<String> names(JSONArray items, String key) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) list.add(items.optJSONObject(i));
    return names(list, key);
  }

  /** Draws the window at 1280x720 as the screen would, so canvas screens compute what they show. */
  static Bitmap draw(MainActivity a) {
    View decor = a.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 1280, 720);
    decor.draw(new Canvas(shot));
    return shot;
  }

  static View find(View view, Predicate<View> match) {
    if (match.test(view)) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }

  /** Runs what is due on the main thread. */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Lets the main thread's clock run forward, running what falls due. */
  static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  /** Lets background work finish: runs the main thread until the condition holds or the time is up. */
  static boolean waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
  }

  /** Every text the view shows, one per line. */
  static String text(View view) {
    StringBuilder out = new StringBuilder();
    collect(view, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  /** Text of the activity's current screen. */
  static String screen(MainActivity activity) { return text(activity.getWindow().getDecorView()); }
}
