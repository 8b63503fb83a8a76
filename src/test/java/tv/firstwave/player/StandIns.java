package tv.firstwave.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
   * the activation check's screen, passes the check (appAccess = null), shows the login form as the
   * start-up does after the check, adds the stand-in's Xtream Codes account through "Add your own
   * provider", and returns when the library has opened (guide or library shown, loading done).
   */
  static void signInXtream(MainActivity a) {
    AlertDialog form = addPlaylist(a, 0);
    type(form, "Playlist name", "Stand-in provider");
    type(form, "Provider DNS (http:// or https://)", providerAddress);
    type(form, "Username", USERNAME);
    type(form, "Password", PASSWORD);
    opened(a, form);
  }

  /** As signInXtream, with the stand-in's M3U playlist (its own guide address left to the playlist). */
  static void signInM3u(MainActivity a) {
    AlertDialog form = addPlaylist(a, 1);
    type(form, "Playlist name", "Stand-in playlist");
    type(form, "M3U address (http:// or https://)", playlistAddress());
    opened(a, form);
  }

  private static AlertDialog addPlaylist(MainActivity a, int kind) {
    if (a.appAccess != null) {
      waitFor(() -> screen(a).contains("activation is required"), 20_000);
      a.appAccess = null;
    }
    a.login();
    idle();
    Button add = (Button) find(a.getWindow().getDecorView(), view -> view instanceof Button && ((Button) view).getText().toString().equals("Add your own provider"));
    if (add == null) throw new AssertionError("No Add your own provider on: " + screen(a));
    add.performClick();
    idle();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
    idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void type(AlertDialog form, String hint, String value) {
    ((EditText) find(form.getWindow().getDecorView(), view -> view instanceof EditText && hint.contentEquals(((EditText) view).getHint()))).setText(value);
  }

  /** Connects; answers "Prepare your library?" with normal loading if it is asked; waits for the library. */
  private static void opened(MainActivity a, AlertDialog form) {
    form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    boolean open = waitFor(() -> {
      AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      if (asked != null && asked.isShowing() && "Prepare your library?".contentEquals(shadowOf(asked).getTitle())) asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      return !a.loading && (a.guide != null || a.library != null);
    }, 20_000);
    if (!open) throw new AssertionError("The library did not open: " + screen(a));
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
