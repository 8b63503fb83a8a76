/*
 * Drives recording from the guide and settings. canRecord and address decide whether a channel can
 * be recorded and build its stream URL. start leads through access, lock and duration dialogs to
 * confirm, which sends a start intent to RecordingService; stop and play handle existing
 * recordings. Dialog callbacks run after the tap that opened them, so each step rechecks that the
 * guide is not disposed and that RecordingStore.owner still matches the owner captured at the
 * start, dropping the action otherwise.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

final class RecordingUi {
    static boolean canRecord(MainActivity activity, JSONObject channel) {
        // && binds before ||, so demo mode, a null channel or an active child profile each block
        // recording, and profiles may be null.
        if (activity.demo || channel == null || activity.profiles != null && activity.profiles.child()) return false;
        String direct = channel.optString("direct_url");
        // A channel with its own direct_url is judged only by that URL.
        if (!direct.isEmpty()) return GuideSourceStore.valid(direct);
        // Otherwise it needs a non-M3U provider with a valid host and a numeric stream_id such as
        // "1234".
        return !activity.isM3u() && ProviderMigration.validAddress(activity.host)
                && channel.optString("stream_id").matches("[0-9]+");
    }

    static String address(MainActivity activity, JSONObject channel) {
        if (!canRecord(activity, channel)) throw new IllegalArgumentException();
        String direct = channel.optString("direct_url");
        if (!direct.isEmpty()) return direct;
        // Builds host/live/user/password/stream_id.ts with each path part encoded by enc.
        return activity.host + "/live/" + activity.enc(activity.username) + "/"
                + activity.enc(activity.password) + "/"
                + activity.enc(channel.optString("stream_id")) + ".ts";
    }

    static void start(LiveGuide guide, JSONObject channel) {
        MainActivity activity = guide.activity;
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // Retries the whole start once access is granted.
            activity.appAccess.ensure(() -> start(guide, channel)); return;
        }
        // Only one recording may run at a time.
        if (RecordingService.running()) {
            new AlertDialog.Builder(activity).setTitle("Recording in progress")
                    .setMessage("One recording can run at a time. Open Settings → Recordings to stop it.")
                    .setPositiveButton("Close", null).show();
            return;
        }
        if (!canRecord(activity, channel)) return;
        // Captured now so later dialogs can tell whether the account or playlist changed
        // meanwhile.
        String owner = RecordingStore.owner(activity);
        Runnable choose = () -> {
            if (guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
            // Each label's position picks the minutes passed to confirm, so "1 hour" at index 2
            // gives 60.
            String[] labels = {"15 minutes", "30 minutes", "1 hour", "2 hours", "3 hours"};
            new AlertDialog.Builder(activity).setTitle("Record · " + channel.optString("name"))
                    .setItems(labels, (d, which) -> confirm(guide, channel, new int[]{15,30,60,120,180}[which], owner))
                    .setNegativeButton("Cancel", null).show();
        };
        // Locked channels must pass the lock gate before the duration choice appears.
        if (activity.channelControls.locked(channel)) activity.channelControls.gate(choose); else choose.run();
    }

    static void confirm(LiveGuide guide, JSONObject channel, int minutes, String owner) {
        MainActivity activity = guide.activity;
        if (guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
        new AlertDialog.Builder(activity).setTitle("Start recording?")
                .setMessage("Save " + minutes + " minutes on this device. Live preview will stop. Watching a channel while recording uses another provider connection.\n\nDirect MPEG-TS streams only. Recording stops if storage runs low; clearing app data or uninstalling deletes recordings.")
                .setPositiveButton("Record now", (d, w) -> {
                    // Rechecked on tap because the dialog may outlive the guide or a profile
                    // switch.
                    if (guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
                    String blocked;
                    // The running check repeats because a recording may have begun after start
                    // checked, and 256 MB of usable space is the floor to begin.
                    if (RecordingService.running()) blocked = "A recording is already running";
                    else if (new RecordingStore(activity).directory.getUsableSpace() < 256L * 1024 * 1024)
                        blocked = "At least 256 MB of free space is needed to start recording";
                    else blocked = null;
                    if (blocked != null) { toast(activity, blocked); return; }
                    // Any failure building or sending the intent, including address throwing, ends
                    // in a toast.
                    try {
                        Intent i = new Intent(activity, RecordingService.class).setAction("record.start")
                                .putExtra("url", address(activity, channel)).putExtra("agent", activity.userAgent())
                                .putExtra("owner", owner)
                                .putExtra("name", channel.optString("name"))
                                .putExtra("channel", channel.optString("stream_id"))
                                .putExtra("group", channel.optString("category_id"))
                                .putExtra("locked", activity.channelControls.locked(channel))
                                .putExtra("minutes", minutes);
                        // The guide is suspended before the service starts, matching the dialog's
                        // warning that live preview stops.
                        guide.suspend(); activity.startForegroundService(i);
                        toast(activity, "Starting recording. Check Settings → Recordings for status.");
                    } catch (Exception e) { toast(activity, "Recording could not start. Please try again."); }
                }).setNegativeButton("Cancel", null).show();
    }

    static void stop(MainActivity activity, Runnable completed) {
        new AlertDialog.Builder(activity).setTitle("Stop recording?").setMessage("Keep the portion recorded so far.")
                .setPositiveButton("Stop recording", (d, w) -> {
                    // completed runs as soon as the stop request is sent, not when the service has
                    // finished stopping.
                    activity.startService(new Intent(activity, RecordingService.class).setAction("record.stop"));
                    toast(activity, "Stopping recording…"); completed.run();
                }).setNegativeButton("Cancel", null).show();
    }

    static void play(MainActivity activity, JSONObject recording, SettingsDrawer drawer) {
        try {
            // A recording of another account or playlist is ignored without a message.
            if (!RecordingStore.owner(activity).equals(recording.getString("owner"))) return;
            String id = recording.getString("id");
            File file = new RecordingStore(activity).file(id);
            // Active, missing or empty media all get the same message.
            if (RecordingService.isActive(id) || !file.isFile() || file.length() == 0) {
                toast(activity, "Stop the recording before playing it"); return;
            }
            // The local file is played as a live item whose direct_url is a file URI, with channel
            // and category taken from the stored metadata.
            JSONObject item = new JSONObject().put("name", recording.optString("name") + " · Recording")
                    .put("stream_id", recording.optString("channel")).put("category_id", recording.optString("group"))
                    .put("_kind", "live").put("_recording", true).put("_restart", true)
                    .put("direct_url", Uri.fromFile(file).toString());
            String owner = RecordingStore.owner(activity);
            Runnable open = () -> {
                // Rechecked when the gate opens, since the owner may change or the file be deleted
                // meanwhile.
                if (owner.equals(RecordingStore.owner(activity)) && file.exists()) {
                    drawer.dismiss(); if (activity.guide != null) activity.guide.suspend();
                    activity.playAuthorized(item, true);
                }
            };
            // Gated if the recording was stored as locked or its channel is locked now.
            if (recording.optBoolean("locked") || activity.channelControls.locked(item))
                activity.channelControls.gate(open); else open.run();
        } catch (Exception e) { toast(activity, "Recording could not be opened"); }
    }

    static void toast(MainActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
