/*
 * Handles alarm broadcasts for scheduled recordings. A FIRE broadcast carrying an id asks
 * RecordingSchedule.claim to move that row to Starting. RecordingService is then started in the
 * foreground with the row's stream details and remaining time.
 */
package tv.firstwave.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Starts due scheduled recordings and reconciles the stored schedule on other broadcasts. */
public class RecordingAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RecordingSchedule schedules = new RecordingSchedule(context);
        if (!RecordingSchedule.FIRE.equals(intent.getAction())) {
            // Any other broadcast only reconciles stored state; it never starts a recording.
            schedules.reconcile();
            return;
        }
        String id = intent.getStringExtra("id");
        if (id == null) return;
        try {
            JSONObject row = schedules.claim(id, System.currentTimeMillis());
            // Null means the id is unknown or already claimed, the alarm fired too early, or the
            // window has passed, so nothing starts.
            if (row == null) return;
            // Remaining time runs from now to the stored end, with a floor of one second. With
            // 90.5 s left this gives 90 seconds and a rounded-up 2 minutes.
            long seconds = Math.max(1, (row.optLong("end") - System.currentTimeMillis()) / 1000L);
            Intent start = new Intent(context, RecordingService.class).setAction("record.start")
                    .putExtra("schedule", id)
                    .putExtra("url", row.getString("url"))
                    .putExtra("agent", row.optString("agent"))
                    .putExtra("owner", row.getString("owner"))
                    .putExtra("name", row.getString("name"))
                    .putExtra("channel", row.optString("channel"))
                    .putExtra("group", row.optString("group"))
                    .putExtra("locked", row.optBoolean("locked"))
                    .putExtra("minutes", (int) Math.ceil(seconds / 60d))
                    .putExtra("seconds", seconds)
                    .putExtra("scheduleEnd", row.optLong("end"));
            context.startForegroundService(start);
        } catch (Exception ignored) {
            // Reached when a required field such as url is missing or the service cannot start.
            // The Missed status also strips url and agent from the row.
            schedules.setStatus(id, "Missed", "The device could not start this recording.");
        }
    }
}
