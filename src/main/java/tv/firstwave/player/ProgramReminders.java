/*
 * Keeps TV program reminders as a JSON array stored under one preferences key, each row tagged
 * with a hashed owner built from the account source and the active profile. The list, toggle, add
 * and remove paths read, filter and rewrite that whole array under a process-wide lock, and every
 * saved reminder gets an alarm whose broadcast reaches ProgramReminderAlarm. When the alarm fires,
 * claim marks the row notified once, then fire either shows a dialog in the foreground activity or
 * posts a notification. start and stop track that activity, and reconcile re-arms rows still
 * pending.
 */
package tv.firstwave.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgramReminders {
    static final String FIRE = "tv.firstwave.player.PROGRAM_REMINDER";
    static final String CHANNEL = "program-reminders";
    /**
     * Static so every instance, including those the receiver creates, serialises the
     * read-modify-save cycle on the same stored array.
     */
    static final Object LOCK = new Object();
    /**
     * Held weakly so a finished activity can still be collected; fire treats a cleared reference
     * as no foreground screen.
     */
    static WeakReference<MainActivity> foreground = new WeakReference<>(null);

    final Context context;
    final SharedPreferences prefs;

    ProgramReminders(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("program_reminders", Context.MODE_PRIVATE);
    }

    static String owner(MainActivity main) {
        // A demo session uses "demo" as its source, otherwise the host and username joined by a
        // colon, so reminders are kept apart per account and per profile.
        return owner(main.demo ? "demo" : main.host + ":" + main.username, main.profiles.active);
    }

    static String owner(String source, String profile) {
        try {
            // The newline separates source from profile before hashing, and the Base64 text of the
            // SHA-256 digest is what rows store as "owner"; any exception from the digest is
            // rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((source + "\n" + profile).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray read() {
        // Stored text that is missing or not a JSON array yields an empty array, so the next save
        // replaces it.
        try { return new JSONArray(prefs.getString("rows", "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }

    void save(JSONArray rows) {
        // commit writes synchronously and reports failure, which becomes an exception, so add
        // never arms an alarm for a row that was not stored.
        if (!prefs.edit().putString("rows", rows.toString()).commit()) {
            throw new IllegalStateException("Could not save reminders");
        }
    }

    static List<JSONObject> list(MainActivity main) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (LOCK) {
            JSONArray rows = new ProgramReminders(main).read();
            String owner = owner(main);
            // A row is returned only when it belongs to the current owner, the program is still
            // allowed as live content, its channel is not hidden and its category is not among the
            // hidden groups.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && owner.equals(row.optString("owner"))
                        && main.allowed("live", row) && !main.channelControls.hidden(row)
                        && !main.channelControls.values("hiddenGroups").contains(row.optString("category_id"))) out.add(row);
            }
        }
        // Sorting runs outside the lock because the list is local; rows come out earliest start
        // first.
        out.sort(Comparator.comparingLong(row -> row.optLong("start")));
        return out;
    }

    static boolean contains(MainActivity main, String programId) {
        for (JSONObject row : list(main)) if (programId.equals(row.optString("programId"))) return true;
        return false;
    }

    PendingIntent alarm(String id) {
        // The per-id data URI makes each reminder's intent distinct even though every
        // PendingIntent uses request code 0, so arming or cancelling one reminder does not replace
        // another.
        Intent intent = new Intent(context, ProgramReminderAlarm.class).setAction(FIRE)
                .setData(Uri.parse("sidekick://reminder/" + id)).putExtra("id", id);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void arm(JSONObject reminder) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        long at = reminder.optLong("start");
        PendingIntent alarm = alarm(reminder.optString("id"));
        // From API 31 the app may lack permission for exact alarms; an inexact alarm is set
        // instead, which can fire after the start time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
            return;
        }
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
    }

    String add(MainActivity main, JSONObject program, long now) throws Exception {
        synchronized (LOCK) {
            if (!main.allowed("live", program) || main.channelControls.hidden(program)) {
                throw new IllegalArgumentException("This program is not available in this profile.");
            }
            // A program must start after now and end after it starts; for example start 1000 and
            // end 1000 is refused even when now is 500.
            if (program.optLong("start") <= now || program.optLong("end") <= program.optLong("start")) {
                throw new IllegalArgumentException("Choose a program that has not started yet.");
            }
            JSONArray rows = read();
            String owner = owner(main);
            // Counts only this owner's rows; an existing row with the same programId is returned
            // as is, so adding a program twice yields the first id.
            int count = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!owner.equals(row.optString("owner"))) continue;
                count++;
                if (row.optString("programId").equals(program.optString("programId"))) return row.optString("id");
            }
            // Caps each owner at 100 reminders; the check runs after the duplicate scan, so
            // re-adding an existing program still succeeds at the cap.
            if (count >= 100) throw new IllegalArgumentException("Remove an old reminder before adding another.");
            JSONObject reminder = new JSONObject();
            // Copies only the fields used later for filtering, display and watching; fields absent
            // from the program are left out.
            for (String key : new String[]{"_kind", "programId", "stream_id", "category_id", "is_adult", "name", "channel", "description", "start", "end"}) {
                if (program.has(key)) reminder.put(key, program.get(key));
            }
            String id = UUID.randomUUID().toString();
            reminder.put("id", id).put("owner", owner).put("profile", main.profiles.active).put("notified", false);
            rows.put(reminder);
            save(rows);
            try {
                arm(reminder);
                return id;
            } catch (Exception e) {
                remove(main, id);
                throw e;
            }
        }
    }

    void remove(MainActivity main, String id) {
        synchronized (LOCK) {
            JSONArray kept = new JSONArray();
            JSONArray rows = read();
            String owner = owner(main);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // Only a row matching both id and owner is removed, with its alarm and the
                // notification fire posts under tag id and number 1; non-object entries were
                // skipped, so they are dropped when the kept array is saved.
                if (id.equals(row.optString("id")) && owner.equals(row.optString("owner"))) {
                    context.getSystemService(AlarmManager.class).cancel(alarm(id));
                    context.getSystemService(NotificationManager.class).cancel(id, 1);
                } else kept.put(row);
            }
            save(kept);
        }
    }

    void removeProfile(String profile) {
        synchronized (LOCK) {
            JSONArray kept = new JSONArray();
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // Only the stored profile name is compared, so the profile's rows are removed
                // under every account source.
                if (profile.equals(row.optString("profile"))) {
                    String id = row.optString("id");
                    context.getSystemService(AlarmManager.class).cancel(alarm(id));
                    context.getSystemService(NotificationManager.class).cancel(id, 1);
                } else kept.put(row);
            }
            save(kept);
        }
    }

    boolean migrate(String oldSource, String newSource) {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                boolean changed = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String profile = row.optString("profile");
                    // Each row's owner is recomputed from the old source and the row's own
                    // profile, so every profile's reminders move to the new source in one pass.
                    if (owner(oldSource, profile).equals(row.optString("owner"))) {
                        row.put("owner", owner(newSource, profile));
                        changed = true;
                    }
                }
                if (changed) save(rows);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    void reconcile() {
        synchronized (LOCK) {
            JSONArray rows = read();
            long now = System.currentTimeMillis();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Rows already notified or already ended get no alarm; rows of every owner are
                // re-armed, arming again replaces the earlier alarm for the same id, and a failure
                // on one row does not stop the rest.
                if (row == null || row.optBoolean("notified") || row.optLong("end") <= now) continue;
                try { arm(row); } catch (Exception ignored) { }
            }
        }
    }

    JSONObject claim(String id, long now) {
        synchronized (LOCK) {
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // A row is claimed only inside its window and only once: with start 1000 and end
                // 2000, now 1500 claims it, while now 2000 or a second claim returns null.
                if (row == null || !id.equals(row.optString("id")) || row.optBoolean("notified")
                        || row.optLong("start") > now || row.optLong("end") <= now) continue;
                // The notified flag is saved before returning, so a repeated alarm for the same id
                // finds it claimed; if saving fails nothing is shown.
                try { row.put("notified", true); save(rows); return row; } catch (Exception e) { return null; }
            }
            return null;
        }
    }

    static void toggle(MainActivity main, JSONObject program) {
        ProgramReminders reminders = new ProgramReminders(main);
        for (JSONObject row : list(main)) {
            if (row.optString("programId").equals(program.optString("programId"))) {
                reminders.remove(main, row.optString("id"));
                Toast.makeText(main, "Reminder removed", Toast.LENGTH_SHORT).show();
                refresh(main);
                return;
            }
        }
        // Captured before the dialog opens; the click handler compares it again, so a switch of
        // account or profile in the meantime cancels the add.
        String owner = owner(main);
        new AlertDialog.Builder(main).setTitle("Remind me when this starts")
                .setMessage(program.optString("name") + "\n" + SavedPrograms.when(program)
                        + "\n\nKeep your device powered on. The reminder appears in Sidekick or your device notifications. Device settings may delay notifications.")
                .setNegativeButton("Cancel", null).setPositiveButton("Set reminder", (dialog, which) -> {
                    if (!owner.equals(owner(main))) return;
                    try {
                        reminders.add(main, program, System.currentTimeMillis());
                        // Ensures the notification channel exists before any alarm can fire and
                        // post to it.
                        reminders.notifications();
                        Toast.makeText(main, "Reminder added to My reminders", Toast.LENGTH_LONG).show();
                        refresh(main);
                    } catch (Exception e) {
                        // IllegalArgumentException carries the user-facing reasons from add; other
                        // failures get a general message.
                        Toast.makeText(main, e instanceof IllegalArgumentException
                                ? e.getMessage() : "The reminder could not be scheduled. Check device notification and alarm settings.",
                                Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    NotificationManager notifications() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "TV program reminders",
                NotificationManager.IMPORTANCE_HIGH));
        return manager;
    }

    void fire(String id) {
        JSONObject reminder = claim(id, System.currentTimeMillis());
        if (reminder == null) return;
        MainActivity main = foreground.get();
        // Shows an in-app dialog only when the tracked activity is in front, belongs to the
        // reminder's owner and still allows the channel; otherwise the notification path runs.
        if (main != null && main.foreground && owner(main).equals(reminder.optString("owner"))
                && main.allowed("live", reminder) && !main.channelControls.hidden(reminder)
                && !main.channelControls.values("hiddenGroups").contains(reminder.optString("category_id"))) {
            main.runOnUiThread(() -> {
                // Re-checked on the UI thread because foreground state or the active profile may
                // change before the runnable runs; if the check fails nothing is shown, since the
                // row is already claimed.
                if (main.foreground && owner(main).equals(reminder.optString("owner"))) present(main, reminder);
            });
            return;
        }
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("openReminders", true);
        // Every reminder notification shares request code 812 and the same intent, which opens the
        // main activity on its reminders list.
        PendingIntent content = PendingIntent.getActivity(context, 812, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Tag id with number 1 lets remove and removeProfile cancel exactly this notification;
            // a SecurityException from posting is dropped and the reminder stays claimed.
            notifications().notify(id, 1, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.player_guide).setContentTitle("Sidekick TV reminder")
                    .setContentText("A saved TV program is starting. Open My reminders to view it.")
                    .setContentIntent(content).setAutoCancel(true).build());
        } catch (SecurityException ignored) { }
    }

    static void present(MainActivity main, JSONObject reminder) {
        // When app access is set and not currently allowed, no dialog appears.
        if (main.appAccess != null && !main.appAccess.allowed()) return;
        new AlertDialog.Builder(main).setTitle("Starting now · " + reminder.optString("name"))
                .setMessage(reminder.optString("channel")).setNegativeButton("Keep watching", null)
                .setPositiveButton("Watch channel", (dialog, which) -> SavedPrograms.watch(main, reminder)).show();
        refresh(main);
    }

    static void refresh(MainActivity main) {
        // Reloads only when the library shell is the My list screen; any other screen is left
        // alone.
        if (main.libraryShell instanceof MyListScreen) ((MyListScreen) main.libraryShell).reload();
    }

    static void start(MainActivity main) {
        foreground = new WeakReference<>(main);
        new ProgramReminders(main).reconcile();
    }

    /**
     * Clears only if the stopping activity is still the tracked one, so an older activity stopping
     * after a newer one started keeps the newer reference.
     */
    static void stop(MainActivity main) { if (foreground.get() == main) foreground.clear(); }
}
