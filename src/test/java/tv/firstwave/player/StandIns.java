package tv.firstwave.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the stand-ins under stubs/ (once per JVM) and drives the activity in tests. */
final class StandIns {
  /** The provider stand-in's address, as a user types it into the app. */
  static String providerAddress;

  static void start() {
    keystore.DeviceKeyStore.install();
    service.ServiceServer.start();
    providerAddress = provider.ProviderServer.start();
  }

  /** Starts the stand-ins, then the program as the launcher does. */
  static MainActivity launch() {
    start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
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
