/*
 * Builds a recordings panel inside the settings drawer in one of two modes, chosen by the
 * recording id. An empty id lists the current owner's recordings with a stop control, and any
 * other id shows one recording with play, delete and stop. show() appends the views and calls
 * refresh(), which reads the store on a background task, applies the result on the UI thread
 * through update(), and schedules itself again a second later. active() gates each pass, so
 * polling ends once the screen closes or is replaced, the drawer hides, or the owner changes.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class RecordingScreen {
  final SettingsDrawer drawer;
  final MainActivity activity;
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by recording id in insertion order, so the focus fallback in visible() picks the first
   * visible list button.
   */
  final Map<String, Button> buttons = new LinkedHashMap<>();
  /**
   * Latest snapshot by id; click handlers look items up here, so they open current data rather
   * than the item captured when the button was made.
   */
  final Map<String, JSONObject> rows = new HashMap<>();
  final String owner, id;
  /**
   * first stays true until the first update, so initial focus is set only once.
   */
  boolean loading, closed, first = true;
  Button stop, play, delete;
  TextView info, empty;
  JSONObject selected;

  RecordingScreen(SettingsDrawer drawer, String recordingId) {
    this.drawer = drawer;
    activity = drawer.activity;
    owner = RecordingStore.owner(activity);
    id = recordingId;
  }

  /**
   * Relies on drawer.action appending the new view last in the body, so it must run on the UI
   * thread with nothing inserted in between.
   */
  Button button(String label, Runnable action) {
    drawer.action(label, action);
    return (Button) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
  }

  TextView note(String text) {
    drawer.note(text);
    return (TextView) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
  }

  void show() {
    info = note("Loading recordings…"); boolean live = id.isEmpty();
    stop = button(live ? "Stop current recording" : "Stop recording",
        () -> RecordingUi.stop(activity, () -> handler.post(this::refresh)));
    // Hidden until update() finds a running recording.
    stop.setVisibility(View.GONE);
    if (live) {
      empty = note("No recordings yet. Long-press a live channel and choose Record now.");
      empty.setVisibility(View.GONE);
    } else {
      play = button("Play recording", () -> {
        if (selected != null) RecordingUi.play(activity, selected, drawer); });
      delete = button("Delete recording", () -> new AlertDialog.Builder(activity)
          .setTitle("Delete recording?").setMessage("Permanently removes this recording from this device.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Delete", (dialog, which) -> {
            // Any exception from the store becomes a toast, and the screen stays open.
            try { new RecordingStore(activity).delete(id); drawer.recordings(); }
            catch (Exception unavailable) { RecordingUi.toast(activity, "Could not delete recording. Stop it first and try again."); }
          }).show());
      play.setVisibility(View.GONE); delete.setVisibility(View.GONE);
    }
    refresh();
  }

  boolean active() { return activity.alive && !closed && !drawer.closing &&
      drawer.isShowing() && drawer.recordingScreen == this && owner.equals(RecordingStore.owner(activity)); }

  /**
   * Setting closed makes active() false, so a load already in flight drops its result instead of
   * touching the views.
   */
  void close() { closed = true; handler.removeCallbacksAndMessages(null); }

  void refresh() {
    // Clearing queued callbacks first keeps at most one pending poll, even when the stop callback
    // posts an extra refresh.
    handler.removeCallbacksAndMessages(null);
    // A refresh that arrives during a load is dropped; the load's own callback schedules the next
    // poll.
    if (!active() || loading) return; loading = true;
    activity.async(() -> {
      List<JSONObject> items = null; long free = 0; try {
        RecordingStore store = new RecordingStore(activity); items = store.list(owner);
        free = store.directory.getUsableSpace();
      } catch (Exception unreadable) { items = null; }
      List<JSONObject> loaded = items; long remaining = free;
      activity.ui(() -> {
        // Checked again because the screen may have closed while the load ran.
        loading = false; if (!active()) return;
        if (loaded == null) info.setText(R.string.ui_recordings_could_not_be_read_trying_again); else update(loaded, remaining);
        handler.postDelayed(this::refresh, 1000);
      });
    });
  }

  static String status(JSONObject recording, long now) {
    String state = recording.optString("status");
    // A recording in progress runs up to now; otherwise to "ended", falling back to "started",
    // which gives zero length.
    long finished = state.equals("Recording") ? now : recording.optLong("ended", recording.optLong("started"));
    // Negative spans clamp to 0. For example, started at 0 and now at 125000 gives 125 s, shown as
    // "2:05"; 3145728 bytes truncates to "3 MB".
    long seconds = Math.max(0, (finished - recording.optLong("started")) / 1000L);
    return state + " · " + String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        + " · " + recording.optLong("bytes") / 1024 / 1024 + " MB";
  }

  void visible(Button button, boolean shown) {
    boolean focused = button.hasFocus(); button.setVisibility(shown ? View.VISIBLE : View.GONE);
    // If a focused button is hidden, focus moves to play, then delete, then the first visible list
    // button.
    if (!focused || shown) return; Button target = play; if (target == null || target.getVisibility() != View.VISIBLE) target = delete;
    if (target == null || target.getVisibility() != View.VISIBLE) {
      target = null;
      for (Button candidate : buttons.values()) if (candidate.getVisibility() == View.VISIBLE) { target = candidate; break; }
    }
    if (target != null) target.requestFocus();
  }

  void update(List<JSONObject> items, long remaining) {
    rows.clear(); for (JSONObject item : items) rows.put(item.optString("id"), item);
    if (id.isEmpty()) {
      info.setText(activity.getString(R.string.ui_recording_free, remaining / 1024 / 1024));
      Set<String> ids = new HashSet<>(rows.keySet());
      // Drops buttons whose recordings are gone from the latest list.
      for (String old : new ArrayList<>(buttons.keySet())) if (!ids.contains(old)) drawer.body.removeView(buttons.remove(old));
      for (JSONObject item : items) {
        String itemId = item.optString("id"); Button button = buttons.get(itemId);
        if (button == null) {
          button = button(item.optString("name"), () -> { JSONObject current = rows.get(itemId);
            if (current != null) { drawer.recordingFocusId = itemId; drawer.recording(current); } });
          buttons.put(itemId, button);
        }
        String label = item.optString("name") + "\n" + status(item, System.currentTimeMillis());
        // Text changes only when the label differs, which avoids relayout on each one-second poll.
        if (!label.contentEquals(button.getText())) button.setText(label);
      }
      empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
      visible(stop, RecordingService.running());
      if (first) {
        // The first pass restores focus to the recording opened last, whose id the click handler
        // stores, and otherwise to the drawer default.
        Button target = buttons.get(drawer.recordingFocusId);
        if (target != null) target.requestFocus(); else drawer.focus();
      }
    } else {
      selected = rows.get(id); if (selected == null) {
        info.setText(R.string.ui_this_recording_is_no_longer_available); visible(play, false); visible(delete, false); visible(stop, false);
      } else {
        boolean isRecording = RecordingService.isActive(id);
        info.setText(activity.getString(R.string.ui_recording_summary, status(selected, System.currentTimeMillis()),
            DateFormat.format("EEE, MMM d, h:mm a", selected.optLong("started")), selected.optString("message")));
        // Play needs a finished recording that holds data.
        visible(play, !isRecording && selected.optLong("bytes") > 0);
        visible(delete, !isRecording); visible(stop, isRecording);
        if (first) drawer.focus();
      }
    }
    first = false; drawer.restoringFocus = false;
  }
}
