/*
 * Foreground service that copies one live stream into a file for a limited time. onStartCommand
 * handles two actions: "record.start" claims the static active id, posts an ongoing notification
 * and runs record on a worker thread; "record.stop" sets stopped and disconnects the open
 * connection so a blocked read ends. record saves a RecordingStore row before connecting and again
 * with the final status, and mirrors that status onto a RecordingSchedule row when a schedule id
 * came with the intent. The main thread and the worker share the volatile fields stopped,
 * connection and active.
 */
package tv.firstwave.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Records one live channel at a time: streams `url` into RecordingStore.file(id) until the time is
 * up or "record.stop" arrives, and keeps the metadata row (and a scheduled row) in step.
 */
public final class RecordingService extends Service {
  static final String CHANNEL = "recordings";
  /**
   * Id of the running recording, or null when idle; static so running and isActive can be asked
   * without holding the service.
   */
  static volatile String active;
  /**
   * Written by "record.stop" on the main thread and polled by the transfer's Control on the worker
   * thread.
   */
  volatile boolean stopped;
  /**
   * Published by the worker so a stop request can disconnect it and end a read that is waiting for
   * data.
   */
  volatile URLConnection connection;

  static boolean running() { return active != null; }
  static boolean isActive(String id) { return id != null && id.equals(active); }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent counts as no action, so the service only stops itself if nothing is recording.
    String action = intent == null ? "" : String.valueOf(intent.getAction());
    if (action.equals("record.stop")) {
      stopped = true;
      URLConnection open = connection;
      if (open instanceof HttpURLConnection) ((HttpURLConnection) open).disconnect();
      if (!running()) stopSelf();
      return START_NOT_STICKY;
    }
    // Any action other than start or stop is ignored and never ends a running recording.
    if (!action.equals("record.start")) { if (!running()) stopSelf(); return START_NOT_STICKY; }
    String schedule = intent.getStringExtra("schedule");
    // Only one recording at a time: a scheduled start while busy marks its schedule row Missed,
    // and an unscheduled one is dropped.
    if (running()) {
      if (schedule != null) new RecordingSchedule(this).setStatus(schedule, "Missed", "Another recording was running.");
      return START_NOT_STICKY;
    }
    String id = UUID.randomUUID().toString().toLowerCase(java.util.Locale.ROOT);
    // active is set before the worker starts, so a start request arriving meanwhile already sees
    // running() as true.
    active = id; stopped = false;
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW));
    Notification notice = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.player_guide)
        .setContentTitle("Recording · " + intent.getStringExtra("name")).setContentText("Open Settings → Recordings to stop it.")
        .setOngoing(true).build();
    startForeground(812 + 1, notice);
    // The network copy runs off the main thread; record clears active and stops the service when
    // it returns.
    new Thread(() -> record(id, intent), "recording").start();
    return START_NOT_STICKY;
  }

  void record(String id, Intent intent) {
    RecordingStore store = new RecordingStore(this);
    String schedule = intent.getStringExtra("schedule");
    long started = System.currentTimeMillis();
    // Example: scheduleEnd 0 and minutes 30 give until = started + 1,800,000 ms; a positive
    // scheduleEnd is used as it stands.
    long scheduleEnd = intent.getLongExtra("scheduleEnd", 0);
    // A scheduled recording (RecordingAlarm) ends at its end time, one started now after its minutes.
    long until = scheduleEnd > 0 ? scheduleEnd : started + intent.getIntExtra("minutes", 0) * 60000L;
    JSONObject row = new JSONObject();
    String status, message;
    try {
      row.put("id", id).put("owner", intent.getStringExtra("owner")).put("name", intent.getStringExtra("name"))
          .put("channel", intent.getStringExtra("channel")).put("group", intent.getStringExtra("group"))
          .put("locked", intent.getBooleanExtra("locked", false)).put("status", "Recording").put("message", "")
          .put("started", started);
      // The row is saved as Recording before any connection, so even a failure to connect leaves a
      // row that is later marked Failed.
      store.save(row);
      if (schedule != null) new RecordingSchedule(this).setStatus(schedule, "Recording", "");
      URLConnection open = new URL(intent.getStringExtra("url")).openConnection();
      String agent = intent.getStringExtra("agent");
      if (agent != null && !agent.isEmpty()) open.setRequestProperty("User-Agent", agent);
      open.setConnectTimeout(15000); open.setReadTimeout(30000);
      // Stored before getResponseCode, so a stop during the connect or the status check can
      // already disconnect it.
      connection = open;
      // Any status outside 200–299 throws; the general catch below then records Failed with this
      // message, or Stopped if a stop came first.
      if (open instanceof HttpURLConnection && ((HttpURLConnection) open).getResponseCode() / 100 != 2)
        throw new java.io.IOException("The provider answered HTTP " + ((HttpURLConnection) open).getResponseCode());
      // The output file is named by the recording id through store.file(id); both streams are
      // closed before the final status is decided.
      try (InputStream in = open.getInputStream(); OutputStream out = new FileOutputStream(store.file(id))) {
        RecordingTransfer.copy(in, out, new RecordingTransfer.Control() {
          // The copy ends when a stop was requested or the deadline has passed; free space is read
          // from the store's directory each time it is asked.
          public boolean stopped() { return stopped || System.currentTimeMillis() >= until; }
          public long freeBytes() { return store.directory.getUsableSpace(); }
        });
      }
      // stopped is checked first, so a stop that lands after the deadline still reads Stopped; a
      // copy that returned with neither condition met means the stream ended early.
      if (stopped) { status = "Stopped"; message = "Stopped early. The portion recorded so far is kept."; }
      else if (System.currentTimeMillis() >= until) { status = "Completed"; message = ""; }
      else { status = "Interrupted"; message = "The stream ended before the recording time was up."; }
    } catch (RecordingTransfer.FormatException e) {
      status = "Failed"; message = "Direct MPEG-TS streams only. This channel's stream can't be recorded.";
    } catch (RecordingTransfer.SpaceException e) {
      status = "Stopped"; message = "Storage is low or the recording reached its size limit.";
    } catch (Exception e) {
      // A disconnect from "record.stop" typically makes the read throw, and the stopped flag turns
      // that exception into Stopped instead of Failed.
      status = stopped ? "Stopped" : "Failed";
      message = stopped ? "Stopped early. The portion recorded so far is kept." : "The stream could not be recorded. " + (e.getMessage() == null ? "" : e.getMessage());
    }
    // The final row update is best effort: a failure to save is ignored so the schedule update and
    // cleanup still run.
    try { store.save(row.put("status", status).put("message", message).put("ended", System.currentTimeMillis())); } catch (Exception ignored) {}
    if (schedule != null) new RecordingSchedule(this).setStatus(schedule, status, message);
    // active is cleared only after the row and schedule carry their final status, so running()
    // stays true until then.
    connection = null; active = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }
}
