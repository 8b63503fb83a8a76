package tv.firstwave.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The player's activation check ("Sidekick activation is required"). The service answers whether
 * this device, known by the code its activation screen shows, is activated. The answer and its time
 * are kept in the device's "app_access" preferences, so a confirmed activation lasts at most
 * offlineHours without another confirmation. Its screens replace the activity's content while
 * screen is true; pending is what runs once access is granted.
 */
final class AppAccess {
  /** A confirmed activation is asked again after an hour; the activation screen asks every 30 s. */
  static final long RECHECK = 3600000, POLL = 30000;
  final MainActivity activity;
  final SharedPreferences store;
  final Handler handler = new Handler(Looper.getMainLooper());
  /** Continuations of the running check, all run when its answer arrives. */
  final List<Runnable> waiting = new ArrayList<>();
  boolean screen, choiceScreen, policyKnown, checking, reached = true;
  /** Bumped by each check and by cancelCheck, so a dropped check's answer is ignored. */
  int checks;
  Runnable pending;
  /** The activation screen's status line; null while another screen shows. */
  TextView status;
  final Runnable poll = new Runnable() {
    public void run() {
      if (screen && status != null && !checking) check();
      handler.postDelayed(this, POLL);
    }
  };

  AppAccess(MainActivity activity) {
    this.activity = activity;
    store = activity.getSharedPreferences("app_access", Context.MODE_PRIVATE);
  }

  /** managedOnly holds unless the policy enables standalone use and this device chose it. */
  static boolean effectiveManagedOnly(JSONObject config, boolean standaloneSelected) {
    return config.optBoolean("managedOnly") && !(config.optBoolean("standaloneEnabled") && standaloneSelected);
  }

  /**
   * An unknown policy never allows. A required activation allows only while the service's last
   * answer was yes and is under offlineHours old; a check time in the future does not count.
   */
  boolean allowed() {
    if (!policyKnown) return false;
    if (!required()) return true;
    long age = System.currentTimeMillis() - store.getLong("checkedAt", 0);
    return store.getBoolean("activated", false) && age >= 0 && age < activity.config.optInt("offlineHours", 48) * 3600000L;
  }

  /** A config without accessRequired counts as required. */
  boolean required() { return activity.config.optBoolean("accessRequired", true); }

  boolean due() {
    long age = System.currentTimeMillis() - store.getLong("checkedAt", 0);
    return required() && !checking && (age < 0 || age >= RECHECK);
  }

  boolean standaloneEnabled() { return activity.config.optBoolean("standaloneEnabled"); }

  boolean standaloneSelected() { return store.getBoolean("standalone", false); }

  void ensure(Runnable next) {
    if (allowed()) { next.run(); return; }
    pending = next;
    screen = true;
    choiceScreen = false;
    LinearLayout right = LoginUi.accessBody(activity, "Activate this device",
      "Sidekick activation is required. Open " + BuildConfig.PANEL_URL + " on your phone or computer, add this device with its code, then choose Check again.");
    right.addView(activity.text("Device code  " + device(), 24, 0xFFFFFFFF));
    Button again = activity.button("Check again", this::check);
    right.addView(again);
    status = activity.text(state(), 14, activity.muted);
    right.addView(status);
    again.setFocusableInTouchMode(true);
    again.requestFocus();
    if (due()) check();
  }

  /** Asks from the activation screen and leaves it once access is granted. */
  private void check() {
    status.setText("Checking…");
    verify(() -> {
      if (status == null) return;
      if (allowed()) continueWith(pending); else status.setText(state());
    });
  }

  /**
   * Asks the service (GET /app/api/activation?device=CODE, answer {"activated": true|false}).
   * Only an answer is stored, with its time; a failed request keeps the last one. A call while a
   * check runs waits for that check's answer.
   */
  void verify(Runnable next) {
    waiting.add(next);
    if (checking) return;
    checking = true;
    int token = ++checks;
    String address = "https://service.example/app/api/activation?device=" + activity.enc(device());
    activity.io.execute(() -> {
      Boolean answer = null;
      try { answer = new JSONObject(activity.get(address)).getBoolean("activated"); } catch (Exception ignored) { }
      Boolean result = answer;
      activity.ui(() -> {
        if (token != checks) return;
        checking = false;
        reached = result != null;
        if (reached) store.edit().putBoolean("activated", result).putLong("checkedAt", System.currentTimeMillis()).apply();
        List<Runnable> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable action : ready) action.run();
      });
    });
  }

  void cancelCheck() {
    checks++;
    checking = false;
    waiting.clear();
  }

  void continueWith(Runnable next) {
    screen = false;
    choiceScreen = false;
    status = null;
    pending = null;
    next.run();
  }

  /** Asks once, when the policy enables standalone use, whether this device uses the managed service or its own provider. */
  boolean offerChoice(Runnable next) {
    if (!standaloneEnabled() || store.contains("standalone")) return false;
    screen = true;
    choiceScreen = true;
    status = null;
    LinearLayout right = LoginUi.accessBody(activity, "How will you watch?",
      "Sign in with your service account, or bring your own provider or playlist with your Sidekick activation.");
    Button managed = activity.button("Use my service account", () -> choose(false, next));
    right.addView(managed);
    right.addView(activity.button("Use my own provider", () -> choose(true, next)));
    managed.setFocusableInTouchMode(true);
    managed.requestFocus();
    return true;
  }

  private void choose(boolean standalone, Runnable next) {
    store.edit().putBoolean("standalone", standalone).apply();
    continueWith(next);
  }

  /** Check again fetches the config again; RemoteConfig then goes on with next (its finishStartup). */
  void showConnection(String message, Runnable next) {
    screen = true;
    choiceScreen = false;
    status = null;
    LinearLayout right = LoginUi.accessBody(activity, "Connecting", message);
    Button again = activity.button("Check again", () -> activity.remoteConfig.retry());
    right.addView(again);
    again.setFocusableInTouchMode(true);
    again.requestFocus();
  }

  /** Nothing lies behind an access screen, so Back leaves the app. */
  boolean back() { return false; }

  void settings(SettingsDrawer drawer) {
    drawer.title("App access");
    drawer.note(required() ? state() : "Activation is not required by your service.");
    drawer.note("Device code  " + device() + "\nActivate this device at " + BuildConfig.PANEL_URL);
    drawer.action(checking ? "Checking…" : "Check now", () -> {
      verify(() -> { if (drawer.isShowing() && drawer.page.equals("App access")) settings(drawer); });
      settings(drawer);
    });
    drawer.focus();
  }

  void foreground() {
    handler.removeCallbacks(poll);
    handler.postDelayed(poll, POLL);
  }

  void background() { handler.removeCallbacks(poll); }

  /** The code this device is activated under, made once and kept. */
  private String device() {
    String code = store.getString("device", "");
    if (code.isEmpty()) {
      code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
      store.edit().putString("device", code).apply();
    }
    return code;
  }

  private String state() {
    long at = store.getLong("checkedAt", 0);
    String last = at == 0 ? "Not checked yet." : (allowed() ? "Activated" : "Not activated") + " · last check " + DateFormat.format("MMM d, h:mm a", at);
    return reached ? last : "Sidekick Player could not be reached. " + last;
  }
}
