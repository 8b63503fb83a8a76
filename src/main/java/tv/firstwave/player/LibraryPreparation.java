/*
 * Decides, per provider account, whether library data is prepared before browsing, then runs that
 * preparation on one background worker while a dialog shows progress. The UI thread calls
 * beforeLibrary, which may show an opt-in dialog or start work and hold back the next step until
 * the user continues. A background run fetches section pages, builds and caches a Home preview,
 * prefetches artwork and checks the guide. Each result is posted back to the UI thread. An epoch
 * counter plus account and profile snapshots let any cancel, account switch or opt-out make
 * pending work and posts stale.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class LibraryPreparation {
  /**
   * Six hours (21,600,000 ms); a completed preparation younger than this is not repeated.
   */
  static final long REFRESH_MS = 6L * 60L * 60L * 1000L;
  /**
   * Row labels for the progress text; each index matches the same slot in states.
   */
  static final String[] LABELS = {"Channels", "Movies", "Shows", "Home and artwork", "TV guide"};

  interface Request { void run() throws Exception; }

  interface Clock {
    long now();
    void pause() throws InterruptedException;
  }

  final MainActivity activity;
  final ExecutorService worker = CatalogLoader.pool(1);
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Bumped by start and cancelWork; a run or posted update whose captured value differs is stale.
   */
  volatile int epoch;
  volatile boolean running;
  volatile boolean closed;
  /**
   * Account for which beforeLibrary last made its decision, so repeat calls for the same account
   * do not prompt or restart work.
   */
  String entered = "";
  AlertDialog dialog;
  TextView progress;
  String[] states;
  /**
   * Continuation run once when the user leaves the dialog; continueWatching clears it first so it
   * runs at most once.
   */
  Runnable proceed;

  LibraryPreparation(MainActivity activity) { this.activity = activity; }

  String account() { return activity.host + ':' + activity.username; }
  String choiceKey() { return "libraryPreparationChoice:" + account(); }
  String completedKey() { return "libraryPreparedAt:" + account(); }

  /**
   * Returns true only when a dialog now owns the flow and will call next later; on false the
   * caller must continue itself. Example: opted in and last prepared 7 hours ago starts a hidden
   * refresh and returns false, while never prepared shows progress and returns true.
   */
  boolean beforeLibrary(Runnable next) {
    if (closed || activity.demo || activity.isM3u()
        || activity.prepared == null || !activity.prepared.available()
        || !activity.prefs.getBoolean("playlistEnabled", true)) return false;
    String account = account();
    // A repeat call for the same account counts as handled only while a dialog with a pending
    // continuation is still on screen.
    if (entered.equals(account)) return dialog != null && dialog.isShowing() && proceed != null;
    entered = account;
    if (!activity.prefs.contains(choiceKey())) {
      activity.prepared.setEnabled(false);
      // Child profiles get no prompt and simply load normally.
      if (activity.profiles.child()) return false;
      showChoice(next);
      return true;
    }
    if (!activity.prefs.getBoolean(choiceKey(), false)) return false;
    activity.prepared.setEnabled(true);
    long preparedAt = activity.prefs.getLong(completedKey(), 0L);
    long age = System.currentTimeMillis() - preparedAt;
    // A negative age, for example after the device clock moved back, counts as stale and triggers
    // a refresh.
    if (preparedAt > 0L && age >= 0L && age < REFRESH_MS) return false;
    start(preparedAt == 0L, next);
    return preparedAt == 0L;
  }

  void showChoice(Runnable next) {
    proceed = next;
    String account = account();
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Prepare your library?")
        .setMessage("Prepare your channels, movies, shows and guide before you browse. Save a small preview on this device for your next visit.\n\n"
            + "Sidekick’s server receives your provider address and login over HTTPS. The login is held temporarily in memory; prepared listings and artwork are cached privately. Video plays directly from your provider.\n\n"
            + "Choose Prepare library if your provider allows this access. You can start watching while preparation continues.")
        .setPositiveButton("Prepare library", (input, chosen) -> {
          dialog = null;
          // Ignores the choice if the active account changed while the dialog was open, so the
          // opt-in is not stored under another account's key.
          if (!account.equals(account())) return;
          activity.prefs.edit().putBoolean(choiceKey(), true).apply();
          activity.prepared.setEnabled(true);
          start(true, next);
        })
        .setNegativeButton("Use normal loading", (input, chosen) -> normal(next))
        .setOnCancelListener(input -> normal(next))
        .create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
  }

  void normal(Runnable next) {
    // Saving false means later beforeLibrary calls for this account return false without asking
    // again.
    activity.prefs.edit().putBoolean(choiceKey(), false).apply();
    activity.prepared.setEnabled(false);
    cancel();
    // Set after cancel, which clears entered, so this account stays marked as decided.
    entered = account();
    next.run();
  }

  void settings(SettingsDrawer drawer) {
    drawer.title("Library preparation");
    drawer.note("Prepare your library after sign-in, then reuse saved pages and artwork. Old data refreshes in the background while you use Sidekick.");
    drawer.note(activity.prepared.optedIn()
        ? "Enabled for this provider. Video playback stays direct."
        : "Normal loading is enabled for this provider.");
    String latest = activity.prefs.getString("libraryPreparationStatus:" + account(), "");
    if (!latest.isEmpty()) drawer.note(latest);
    // Only one of the first three actions appears: progress while running, a manual rerun when
    // opted in, or the opt-in prompt when the feature is merely available.
    if (running) drawer.action("Show preparation progress", () -> {
      drawer.dismiss();
      showProgress(null);
    });
    else if (activity.prepared.optedIn()) drawer.action("Prepare library now", () -> {
      drawer.dismiss();
      start(true, () -> { });
    });
    else if (activity.prepared.available()) drawer.action("Prepare library", () -> {
      drawer.dismiss();
      showChoice(() -> {
        activity.shell();
        activity.loadSection();
      });
    });
    if (activity.prepared.optedIn()) drawer.action("Use normal loading", () -> {
      drawer.dismiss();
      normal(() -> {
        // Drops data loaded in prepared mode so the sections reload through normal loading.
        activity.catalogLoader.reset();
        activity.catalogs.clear();
        activity.preparedSection = "";
        activity.shell();
        activity.loadSection();
      });
    });
    drawer.focus();
  }

  void start(boolean visible, Runnable next) {
    // A second start never launches parallel work; it can only reopen the progress view.
    if (running) {
      if (visible) showProgress(next);
      return;
    }
    int current = ++epoch;
    String account = account();
    // Account, profile and prefs are captured now so the worker checks and writes against the
    // context that started it.
    String profile = activity.profiles.active;
    SharedPreferences prefs = activity.prefs;
    running = true;
    states = new String[]{"Waiting", "Waiting", "Waiting", "Waiting", "Waiting"};
    if (visible) showProgress(next);
    worker.execute(() -> run(current, account, profile, prefs));
  }

  boolean valid(int current, String account, String profile) {
    // A run stays valid only while nothing has closed, cancelled or restarted it, the account and
    // profile are unchanged, the user is still opted in and the worker thread is not interrupted.
    return !closed && current == epoch && account.equals(account())
        && profile.equals(activity.profiles.active) && activity.prepared.optedIn()
        && !Thread.currentThread().isInterrupted();
  }

  /**
   * Repeats request while it throws PreparedBrowse.Preparing, until timeoutMs passes; other
   * exceptions propagate. The deadline is checked before and after each pause, so no attempt
   * starts after time is up. With a 1 s pause and 20,000 ms this allows about 20 attempts.
   */
  static boolean awaitReady(Request request, Clock clock, long timeoutMs)
      throws Exception {
    long deadline = clock.now() + timeoutMs;
    while (true) {
      try {
        request.run();
        return true;
      } catch (PreparedBrowse.Preparing pending) {
        if (clock.now() >= deadline) return false;
        clock.pause();
        if (clock.now() >= deadline) return false;
      }
    }
  }

  Clock clock(int current, String account, String profile) {
    return new Clock() {
      @Override public long now() { return SystemClock.elapsedRealtime(); }
      // Turns a stale run into an InterruptedException, which unwinds the whole run instead of
      // waiting out the timeout.
      @Override public void pause() throws InterruptedException {
        if (!valid(current, account, profile)) throw new InterruptedException();
        Thread.sleep(1000L);
      }
    };
  }

  void check(int current, String account, String profile)
      throws InterruptedException {
    if (!valid(current, account, profile)) throw new InterruptedException();
  }

  void state(int current, int index, String value) {
    ui.post(() -> {
      // Drops updates from an older run, whose index would otherwise overwrite the states of the
      // current one.
      if (current != epoch || closed) return;
      states[index] = value;
      renderProgress();
    });
  }

  void run(int current, String account, String profile, SharedPreferences prefs) {
    Map preview = new HashMap<>();
    // Starts true and stays true only if every included section became ready; excluded sections do
    // not count against it.
    boolean libraryComplete = true;
    boolean guideComplete = false;
    try {
      for (int i = 0; i < 3; i++) {
        check(current, account, profile);
        String section = CatalogLoader.SECTIONS[i];
        if (!XtreamOptions.enabled(activity, section)) {
          state(current, i, "Not included");
          continue;
        }
        state(current, i, "Preparing…");
        boolean ready;
        try {
          ready = awaitReady(() -> {
            check(current, account, profile);
            // A limit-1 page is only a readiness probe; it keeps failing with Preparing until the
            // server has the section.
            activity.prepared.freshPage(section, new JSONObject().put("limit", 1));
          }, clock(current, account, profile), 20_000L);
        } catch (InterruptedException interrupted) {
          throw interrupted;
        } catch (Exception ignored) {
          ready = false;
        }
        // The TV section gets only the probe; other sections also prefetch a first page of 140
        // items with the user's saved sort and grouping.
        if (ready && !section.equals("TV")) try {
          String sortKey = section.equals("Shows") ? "showsSort" : "moviesSort";
          activity.prepared.freshPage(section, new JSONObject()
              .put("offset", 0).put("limit", 140)
              .put("sort", Math.max(0, Math.min(4,
                  prefs.getInt(sortKey, section.equals("Shows") ? 0 : 2))))
              .put("query", "")
              .put("group", prefs.getBoolean(
                  section.equals("Shows") ? "groupShows" : "groupMovies", false)));
        } catch (InterruptedException interrupted) {
          throw interrupted;
        } catch (Exception ignored) {
        }
        check(current, account, profile);
        libraryComplete = libraryComplete && ready;
        state(current, i, ready ? "Ready" : "Normal loading available");
      }
      int home = 3;
      state(current, home, "Preparing…");
      try {
        for (String section : CatalogLoader.SECTIONS) {
          check(current, account, profile);
          if (XtreamOptions.enabled(activity, section)) {
            // Collects one home payload per enabled section across all sections to build the Home
            // lanes.
            preview.put(section, activity.prepared.home(section));
          }
        }
        check(current, account, profile);
        List<HomeCatalog.Lane> lanes = HomeCatalog.build(account, preview, prefs,
            activity::allowed);
        Map viewCache = HomeCatalog.snapshot(lanes);
        // The preview is cached per profile, matching homePreviewScope set below.
        activity.providerCache.write(account, "home-preview:" + profile,
            HomeCatalog.encode(viewCache));
        ui.post(() -> {
          if (!valid(current, account, profile)) return;
          activity.homePreview = viewCache;
          activity.homePreviewScope = account + '|' + profile;
        });
        // Prefetch artwork for the first 12 distinct Home images.
        LinkedHashSet<String> artworkUrls = new LinkedHashSet<>();
        for (HomeCatalog.Lane lane : lanes)
          for (HomeCatalog.Card card : lane.cards) {
            // Uses stream_icon, falling back to cover; empty URLs are skipped.
            String url = card.item.optString("stream_icon",
                card.item.optString("cover", ""));
            // The size check caps the set at 12 URLs in lane order; repeated URLs collapse into
            // one entry.
            if (!url.isEmpty() && artworkUrls.size() < 12) artworkUrls.add(url);
          }
        int checked = 0;
        for (String url : artworkUrls) {
          check(current, account, profile);
          try {
            byte[] bytes = activity.prepared.artwork(url, 384, 384);
            Bitmap bitmap = ArtworkCache.decode(bytes, 384, 384);
            if (bitmap != null) ui.post(() -> {
              if (valid(current, account, profile)) {
                activity.retainedArtwork.put(ArtworkCache.key(url, 384, 384), bitmap);
              }
            });
          } catch (Exception ignored) {
            // Prepared text remains useful when an individual poster cannot fetch.
          }
          checked++;
          // Example: after the third of 12 URLs the row reads Home ready · 3 / 12 artwork checked.
          state(current, home, "Home ready · " + checked + " / " + artworkUrls.size() + " artwork checked");
        }
        state(current, home, "Ready");
      } catch (InterruptedException interrupted) {
        throw interrupted;
      } catch (Exception ignored) {
        // Any Home failure other than a cancel leaves the rest of the run going and marks only
        // this row.
        state(current, home, "Loads as you browse");
      }
      check(current, account, profile);
      int tv = 4;
      if (!XtreamOptions.enabled(activity, "TV") || !activity.prepared.guideActive()) {
        state(current, tv, XtreamOptions.enabled(activity, "TV")
            ? "Using current guide settings" : "Not included");
      } else {
        state(current, tv, "Preparing…");
        try {
          boolean[] ready = new boolean[1];
          boolean ok = awaitReady(() -> {
            check(current, account, profile);
            // Asks for a window from one hour ago to 24 hours ahead; the guide counts as ready
            // only if that window is non-empty within 10 s.
            ready[0] = !activity.prepared.guide("", System.currentTimeMillis() - 60L * 60L * 1000L,
                24L * 60L * 60L * 1000L + System.currentTimeMillis()).isEmpty();
          }, clock(current, account, profile), 10_000L);
          guideComplete = ok && ready[0];
        } catch (InterruptedException interrupted) {
          throw interrupted;
        } catch (Exception ignored) {
        }
        state(current, tv, guideComplete ? "Ready" : "Existing guide remains available");
      }
      check(current, account, profile);
      boolean complete = libraryComplete;
      boolean completeGuide = guideComplete;
      ui.post(() -> {
        if (!valid(current, account, profile)) return;
        // Completion is applied only if the run is still valid; a cancelled run never clears
        // running for a newer one or writes a timestamp.
        running = false;
        // The refresh timestamp depends only on the library sections; a missing guide does not
        // force another preparation.
        if (complete) prefs.edit().putLong("libraryPreparedAt:" + account,
            System.currentTimeMillis()).apply();
        prefs.edit().putString("libraryPreparationStatus:" + account,
            complete ? (completeGuide ? "Library and guide prepared."
                    : "Library prepared. Existing guide remains available.")
                : "Preparation partially complete. Normal loading remains available.").apply();
        renderProgress();
        if (dialog != null) {
          dialog.setTitle(complete ? "Your library is ready" : "Ready to start watching");
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.preparation_start_watching);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.preparation_close);
        }
      });
    } catch (InterruptedException ignored) {
      ui.post(() -> {
        // Resets running only when no newer run has started since this one was invalidated.
        if (current == epoch) running = false;
      });
    }
  }

  void showProgress(Runnable next) {
    // An already visible dialog is kept, along with its pending continuation, rather than being
    // replaced.
    if (dialog != null && dialog.isShowing()) return;
    proceed = next;
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = activity.dp(24);
    box.setPadding(pad, pad, pad, pad);
    progress = new TextView(activity);
    progress.setTextSize(18);
    progress.setTextColor(0xffe8eded);
    box.addView(progress);
    renderProgress();
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Preparing your library")
        .setView(box)
        .setPositiveButton("Start watching", (input, chosen) -> continueWatching())
        .setNegativeButton("Stop preparing", (input, chosen) -> {
          // Stopping only invalidates the run; the worker exits at its next check.
          if (running) cancelWork();
          continueWatching();
        })
        .setOnCancelListener(input -> continueWatching())
        .create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
  }

  void renderProgress() {
    if (progress == null || states == null) return;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < LABELS.length; i++) {
      if (i > 0) text.append("\n\n");
      text.append(LABELS[i]).append("  ·  ").append(states[i]);
    }
    progress.setText(text.append(running
        ? "\n\nYou can start watching while preparation continues."
        : "\n\nSaved data will be reused on your next visit."));
  }

  /**
   * Fields are cleared before next runs, so next may safely open a new dialog.
   */
  void continueWatching() {
    Runnable next = proceed;
    proceed = null;
    dialog = null;
    progress = null;
    if (next != null) next.run();
  }

  /**
   * Cancels the active run when the app leaves the foreground; an open dialog stays up, now
   * labelled as paused.
   */
  void background() {
    if (!running) return;
    cancelWork();
    if (dialog != null) {
      dialog.setTitle("Preparation paused");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.preparation_start_watching);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.preparation_close);
      renderProgress();
    }
  }

  void cancelWork() {
    // Every in-flight check and pending post from the old epoch now fails.
    epoch++;
    running = false;
  }

  void cancel() {
    cancelWork();
    if (dialog != null) dialog.dismiss();
    dialog = null;
    progress = null;
    proceed = null;
    // Clearing entered lets the next beforeLibrary call re-evaluate this account.
    entered = "";
  }

  void close() {
    // Permanent: closed makes valid and beforeLibrary fail from now on.
    closed = true;
    cancel();
    // Interrupts the worker, so valid fails, then drops any updates still queued for the UI
    // thread.
    worker.shutdownNow();
    ui.removeCallbacksAndMessages(null);
  }
}
