/*
 * Keeps the queue of scheduled recordings as a JSON array, encrypted and Base64 encoded under one
 * preference key, and moves rows through statuses. Every method that changes rows reads, edits and
 * saves them while holding the static LOCK. add stores a Scheduled row and arms an exact alarm
 * whose broadcast reaches RecordingAlarm, which calls claim to move the row to Starting. cancel,
 * reconcile, forgetOwner and setStatus move rows to end states such as Canceled, Missed or
 * Interrupted and drop their url and agent. schedule and screen are the guide and settings entry
 * points that create and show rows.
 */
package tv.firstwave.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Scheduled direct-stream recordings hold provider stream addresses, so the persisted queue is always
 * stored encrypted and private to this app. */
final class RecordingSchedule {
    static final String FIRE = "tv.firstwave.player.RECORD_SCHEDULE";

    /**
     * The lock is static because the receiver and the UI each build their own instance. Sharing
     * one monitor serializes their read-modify-write cycles within the process.
     */
    static final Object LOCK = new Object();
    final Context context;
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto;

    RecordingSchedule(Context context) {
        this(context, context.getSharedPreferences("recording_schedule", Context.MODE_PRIVATE),
                new CredentialStore.DeviceCryptography());
    }

    /**
     * Preferences and cipher are passed in explicitly. The one-argument constructor supplies the
     * private "recording_schedule" file and the device cipher.
     */
    RecordingSchedule(Context context, SharedPreferences prefs, CredentialStore.Cryptography crypto) {
        this.context = context;
        this.prefs = prefs;
        this.crypto = crypto;
    }

    /**
     * No stored value yields an empty queue. A value that fails to decode or decrypt throws, and
     * each caller either surfaces or swallows that.
     */
    JSONArray read() throws Exception {
        String value = prefs.getString("rows", "");
        if (value.isEmpty()) return new JSONArray();
        return new JSONArray(new String(crypto.decrypt(Base64.decode(value, Base64.NO_WRAP)),
                StandardCharsets.UTF_8));
    }

    void save(JSONArray rows) throws Exception {
        String encoded = Base64.encodeToString(crypto.encrypt(rows.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // A failed synchronous commit becomes an IOException, so callers never assume an unsaved
        // change was stored.
        if (!prefs.edit().putString("rows", encoded).commit()) throw new IOException();
    }

    /**
     * Times are epoch milliseconds. With now = 0, start must lie between 15,000 (15 s ahead) and
     * 1,209,600,000 (14 days ahead). End must follow start by at most 10,800,000 (3 h), so a
     * program exactly 3 h long passes.
     */
    static void validateTime(long start, long end, long now) {
        if (start < now + 15000L || end <= start || end - start > 3 * 60 * 60 * 1000L
                || start > now + 14L * 24 * 60 * 60 * 1000L) {
            throw new IllegalArgumentException(
                    "Choose a start within 14 days and a duration of up to 3 hours.");
        }
    }

    String add(JSONObject row, long now) throws Exception {
        synchronized (LOCK) {
            validateTime(row.getLong("start"), row.getLong("end"), now);
            JSONArray rows = read();
            // Only Scheduled rows count toward the limit and the overlap check. Rows already
            // Starting or Recording do not block a new schedule.
            int active = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject existing = rows.getJSONObject(i);
                if (!existing.optString("status").equals("Scheduled")) continue;
                active++;
                if (overlap(row.getLong("start"), row.getLong("end"), existing.optLong("start"),
                        existing.optLong("end"))) {
                    throw new IllegalArgumentException("Another recording is scheduled at this time.");
                }
            }
            // The count excludes the new row, so 50 existing Scheduled rows reject the 51st.
            if (active >= 50) throw new IllegalArgumentException("Up to 50 recordings can be scheduled.");
            String id = UUID.randomUUID().toString();
            row.put("id", id).put("status", "Scheduled").put("message", "");
            rows.put(row);
            // Saving before arming means a refused alarm still leaves a visible row, marked Not
            // scheduled. The exception is then rethrown to the caller.
            save(rows);
            try {
                arm(row);
            } catch (Exception ex) {
                // setStatus takes LOCK again on the same thread, which Java monitors allow.
                setStatus(id, "Not scheduled", "The device did not allow the alarm.");
                throw ex;
            }
            return id;
        }
    }

    boolean alarmsAllowed() {
        // Before Android 12, exact alarms need no special access.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    PendingIntent alarm(String id) {
        // Data makes multiple persisted schedules addressable independently.
        Intent intent = new Intent(context, RecordingAlarm.class).setAction(FIRE)
                .setData(Uri.parse("firstwave://record/" + id)).putExtra("id", id);
        // Every schedule uses request code 0, so the data URI alone tells them apart.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is armed again, so the alarm
        // is replaced rather than added.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void arm(JSONObject row) {
        // Throwing when exact alarms are refused lets add mark the row Not scheduled and lets
        // reconcile record a message.
        if (!alarmsAllowed()) throw new SecurityException();
        // RTC_WAKEUP fires at the wall-clock start and wakes the device. The while-idle variant
        // still fires in Doze.
        context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, row.optLong("start"), alarm(row.optString("id")));
    }

    /**
     * Updates only the first row with the id, and saves even when no row matched. Failures are
     * swallowed, so callers get no signal.
     */
    void setStatus(String id, String status, String message) {
        synchronized(LOCK) {
            try {
                JSONArray rows=read();
                for(int i=0;i<rows.length();i++){
                    JSONObject row=rows.getJSONObject(i);
                    if(!row.optString("id").equals(id)) continue;
                    row.put("status",status).put("message",message);
                    // Only rows that may still need to open the stream keep url and agent.
                    if(!status.equals("Scheduled") && !status.equals("Starting")
                            && !status.equals("Recording")) { row.remove("url"); row.remove("agent"); }
                    break;
                }
                save(rows);
            } catch(Exception ignored){}
        }
    }

    void cancel(String id) throws Exception {
        synchronized (LOCK) {
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Only a Scheduled row can be canceled. If none matches, the IOException tells the
                // settings screen its list is stale.
                if (!row.optString("id").equals(id) || !row.optString("status").equals("Scheduled")) continue;
                row.put("status", "Canceled");
                row.remove("url");
                row.remove("agent");
                save(rows);
                // The alarm is canceled after the save, matched by the same PendingIntent that arm
                // used.
                context.getSystemService(AlarmManager.class).cancel(alarm(id));
                return;
            }
            throw new IOException();
        }
    }

    JSONObject claim(String id, long now) throws Exception {
        synchronized(LOCK){
            JSONArray rows=read();
            for(int i=0;i<rows.length();i++){
                JSONObject row=rows.getJSONObject(i);
                // Rows not in Scheduled are skipped, so a duplicate alarm for an already claimed
                // row returns null and starts nothing.
                if(!row.optString("id").equals(id) || !row.optString("status").equals("Scheduled")) continue;
                // An alarm delivered too early leaves the schedule untouched.
                if(now<row.optLong("start")-1000L) return null;
                // With start = 1,000,000: now = 998,999 returns null and leaves the row untouched,
                // and now = 1,100,000 claims the row. Now = 1,180,001, or any time at or past end,
                // marks it Missed.
                if(now>=row.optLong("end") || now-row.optLong("start")>180000L){
                    row.put("status","Missed").put("message","The device was unavailable at the scheduled time.");
                    row.remove("url");
                    row.remove("agent");
                    save(rows);
                    return null;
                }
                row.put("status","Starting");
                save(rows);
                // Returns the stored row itself, url and agent included, for RecordingAlarm to
                // pass to the service.
                return row;
            }
        }
        return null;
    }

    /**
     * Returns copies of the owner's rows, limited to the listed keys, sorted by start ascending.
     * As a result, url, agent and channel fields never reach the settings screen.
     */
    List<JSONObject> list(String owner) throws Exception {
        synchronized(LOCK){
            JSONArray rows=read();
            List<JSONObject> visible=new ArrayList<>();
            for(int i=0;i<rows.length();i++){
                JSONObject row=rows.getJSONObject(i);
                if(!owner.equals(row.optString("owner"))) continue;
                JSONObject safe=new JSONObject();
                for(String key:new String[]{"id","owner","name","channelName","start","end","status","message"})
                    safe.put(key,row.opt(key));
                visible.add(safe);
            }
            visible.sort((a,b)->Long.compare(a.optLong("start"),b.optLong("start")));
            return visible;
        }
    }

    /** Exact alarms can be rejected after settings or device changes; surface that state instead of failing silently. */
    void reconcile(){
        synchronized(LOCK){
            try{
                JSONArray rows=read();boolean changed=false;long now=System.currentTimeMillis();
                for(int i=0;i<rows.length();i++){
                    JSONObject row=rows.getJSONObject(i);
                    String status=row.optString("status");
                    // Scheduled rows past their window become Missed. The rest are armed again,
                    // which replaces any pending alarm for the same id.
                    if(status.equals("Scheduled")){
                        if(now>=row.optLong("end") || now-row.optLong("start")>180000L){
                            row.remove("url");
                            row.remove("agent");
                            row.put("status","Missed").put("message","The device was unavailable at the scheduled time.");
                            changed=true;
                        } else try{ arm(row); }catch(Exception ignored){
                            row.put("message","Allow Alarms & reminders for Sidekick Player to record at the scheduled time.");
                            changed=true;
                        }
                    } else if((status.equals("Starting") || status.equals("Recording")) && !RecordingService.running()){
                        row.remove("url");
                        row.remove("agent");
                        row.put("status","Interrupted").put("message","The device stopped before this recording completed.");
                        changed=true;
                    }
                }
                // Saving only on change avoids a write for every broadcast that finds nothing to
                // update.
                if(changed) save(rows);
            }catch(Exception ignored){}
        }
    }

    /**
     * Cancels the owner's pending rows together with their alarms. It strips url and agent from
     * every row of that owner, whatever its status, and always saves.
     */
    void forgetOwner(String owner){
        synchronized(LOCK){
            try{
                JSONArray rows=read();
                for(int i=0;i<rows.length();i++){
                    JSONObject row=rows.getJSONObject(i);
                    if(!owner.equals(row.optString("owner"))) continue;
                    if(row.optString("status").equals("Scheduled")){
                        context.getSystemService(AlarmManager.class).cancel(alarm(row.optString("id")));
                        row.put("status","Canceled").put("message","Saved provider login was removed.");
                    }
                    row.remove("url");
                    row.remove("agent");
                }
                save(rows);
            }catch(Exception ignored){}
        }
    }

    void migrate(String oldAddress,String newAddress,String owner){
        synchronized(LOCK){
            try{
                JSONArray rows=read();boolean changed=false;
                for(int i=0;i<rows.length();i++){
                    JSONObject row=rows.getJSONObject(i);
                    String url=row.optString("url");
                    if(row.optString("owner").equals(owner) && row.optString("status").equals("Scheduled")
                            && url.startsWith(oldAddress+"/live/")){
                        row.put("url",newAddress+url.substring(oldAddress.length()));changed=true;
                    }
                }
                if(changed)save(rows);
            }catch(Exception ignored){}
        }
    }

    /**
     * Intervals are half-open, so back-to-back programs such as [0,10) and [10,20) do not overlap.
     */
    static boolean overlap(long start, long end, long otherStart, long otherEnd) {
        return start < otherEnd && end > otherStart;
    }

    static void schedule(LiveGuide guide, JSONObject channel, GuideProgram program) {
        MainActivity activity = guide.activity;
        // Programs that have already started, and channels that cannot be recorded, are ignored
        // without a message.
        if (!RecordingUi.canRecord(activity, channel) || program == null || program.start <= System.currentTimeMillis()) return;
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // When app access is gated, the whole flow reruns once access is granted.
            activity.appAccess.ensure(() -> schedule(guide, channel, program));
            return;
        }
        final String owner=RecordingStore.owner(activity); // A later profile switch abandons this scheduling flow.
        // The action runs either at once or after the channel lock is opened. It rechecks disposal
        // and owner because time may pass in between.
        Runnable action=() -> {
        if(guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
        RecordingSchedule schedule = new RecordingSchedule(activity);
        // Without exact-alarm access, the user is sent to the system page for it and must start
        // again; nothing is stored.
        if (!schedule.alarmsAllowed()) {
            new AlertDialog.Builder(activity).setTitle("Allow scheduled recordings")
                    .setMessage("Allow Alarms & reminders for Sidekick Player, then choose Schedule recording again.")
                    .setPositiveButton("Open device settings", (d, w) -> {
                        try {
                            activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            RecordingUi.toast(activity, "Open the device’s special app access settings to allow alarms.");
                        }
                    }).setNegativeButton("Cancel", null).show();
            return;
        }
        try {
            // Checked here so a bad time shows its message before the confirm dialog. add checks
            // again using the time of confirmation.
            validateTime(program.start, program.end, System.currentTimeMillis());
        } catch (Exception ex) {
            RecordingUi.toast(activity, ex.getMessage());
            return;
        }
        String when = DateFormat.format("EEE, MMM d, h:mm a", program.start).toString();
        new AlertDialog.Builder(activity).setTitle("Schedule · " + program.title)
                .setMessage(channel.optString("name") + "\n" + when
                        + "\n\nKeep this device powered and connected. One direct MPEG-TS recording can run at a time. "
                        + "Watching TV may use an additional provider connection. Recordings are stored on this device.")
                .setNegativeButton("Cancel", null).setPositiveButton("Schedule recording", (d, w) -> {
                    // Rechecked because the dialog can stay open while the guide closes or the
                    // profile changes.
                    if(guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
                    try {
                        // The row keeps the stream address and user agent needed to record later;
                        // list never returns them.
                        schedule.add(new JSONObject().put("owner", owner).put("name", program.title)
                                        .put("channelName", channel.optString("name")).put("channel", channel.optString("stream_id"))
                                        .put("group", channel.optString("category_id"))
                                        .put("locked", activity.channelControls.locked(channel)).put("url", RecordingUi.address(activity, channel))
                                        .put("agent", activity.userAgent()).put("start", program.start).put("end", program.end),
                                System.currentTimeMillis());
                        RecordingUi.toast(activity, "Recording scheduled. Review it in Settings → Recordings.");
                    } catch (Exception ex) {
                        // Validation messages from add, such as overlap or the 50-row limit, are
                        // shown as they are. Any other failure gets a generic message.
                        RecordingUi.toast(activity, ex instanceof IllegalArgumentException ? ex.getMessage()
                                : "Recording could not be scheduled securely.");
                    }
                }).show();
        };
        if(activity.channelControls.locked(channel)) activity.channelControls.gate(action);
        else action.run();
    }

    /**
     * Builds the settings page from list for the current owner. Each entry opens a detail page,
     * and Scheduled entries offer cancellation, which rebuilds this page on success.
     */
    static void screen(SettingsDrawer drawer) {
        drawer.title("Scheduled recordings");
        drawer.parentPage=drawer::recordings;
        drawer.note("Keep this device powered and connected. Force-stopping the app or revoking alarm access prevents scheduled recordings.");
        try {
            RecordingSchedule schedule = new RecordingSchedule(drawer.activity);
            List<JSONObject> rows = schedule.list(RecordingStore.owner(drawer.activity));
            if (rows.isEmpty()) drawer.note("Choose a future program in the TV guide, long-press, then choose Schedule recording.");
            for (JSONObject row : rows) {
                String when = DateFormat.format("EEE, MMM d, h:mm a", row.optLong("start")).toString();
                drawer.action(row.optString("name") + "\n" + when + " · " + row.optString("status"), () -> {
                    drawer.title(row.optString("name"));
                    drawer.parentPage=() -> screen(drawer);
                    drawer.note(row.optString("channelName") + "\n" + when + "\n" + row.optString("status")
                            + "\n" + row.optString("message"));
                    // The status comes from the snapshot taken when the page was built. cancel can
                    // therefore still find the row changed and report it through the toast.
                    if (row.optString("status").equals("Scheduled")) drawer.action("Cancel scheduled recording",
                            () -> new AlertDialog.Builder(drawer.activity).setTitle("Cancel this recording?")
                                    .setNegativeButton("Keep recording", null).setPositiveButton("Cancel recording", (dialog, w) -> {
                                        try {
                                            schedule.cancel(row.optString("id"));
                                            screen(drawer);
                                        } catch (Exception ignored) {
                                            RecordingUi.toast(drawer.activity, "This schedule changed. Refresh the list.");
                                        }
                                    }).show());
                    drawer.focus();
                });
            }
            // Refresh rebuilds the page from the stored rows.
            drawer.action("Refresh schedules", () -> screen(drawer));
        } catch (Exception ignored) { drawer.note("Scheduled recordings could not be read securely."); }
        drawer.focus();
    }
}
