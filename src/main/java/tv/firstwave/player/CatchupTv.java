/*
 * Lists past programs that a channel's provider archive can replay, and starts one as a timeshift
 * stream. open checks support and the parental gate. load gathers guide data off the UI thread,
 * then days, list and details chain dialogs, and play builds the archive address and hands a
 * modified copy of the channel object to the player. A request counter shared by load, close and
 * the cancel handlers discards late results: each load takes a token, and any later increment
 * makes the pending callback return. current ties each step to the account and guide that started
 * it.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

final class CatchupTv {
    final LiveGuide guide;
    final MainActivity activity;
    /**
     * request is the generation counter compared against each load's token. dialog holds the most
     * recently shown dialog so close can dismiss it. closed is set by close and cleared again by
     * load.
     */
    int request; android.app.AlertDialog dialog; boolean closed;
    CatchupTv(LiveGuide guide) { this.guide = guide; activity = guide.activity; }

    /**
     * Demo mode and a null channel never qualify. An M3U source defers to M3uCatchup. Otherwise
     * the channel needs tv_archive 1, a positive archive duration in days, an all-digit stream_id
     * and a host that passes validAddress.
     */
    static boolean supported(MainActivity activity, JSONObject s) {
        if (activity.demo || s == null) return false;
        if (activity.isM3u()) return M3uCatchup.supported(s);
        return s.optInt("tv_archive") == 1 && s.optInt("tv_archive_duration") > 0
                && s.optString("stream_id").matches("[0-9]+") && ProviderMigration.validAddress(activity.host);
    }
    /**
     * Treats the channel as M3U when it has a non-empty direct_url, whatever the activity mode.
     * The program must have finished by now and have started inside the archive window: with 3
     * days, start must be at or after now minus 259,200,000 ms.
     */
    static boolean eligible(JSONObject s, GuideProgram p, long now) {
        boolean m3u = !s.optString("direct_url").isEmpty();
        int days = m3u ? M3uCatchup.days(s) : s.optInt("tv_archive_duration");
        boolean supported = m3u ? M3uCatchup.supported(s) : s.optInt("tv_archive") == 1;
        return supported && days > 0 && p != null
                && p.start > 0 && p.end > p.start && p.end <= now && p.start >= now - days * 86_400_000L;
    }
    /**
     * The zone id must exactly match an available id. An absent or unknown id falls back to UTC
     * rather than relying on getTimeZone's handling of unknown ids.
     */
    static TimeZone timezone(JSONObject info) {
        JSONObject server = info.optJSONObject("server_info");
        String zone = server == null ? "" : server.optString("timezone");
        for (String id : TimeZone.getAvailableIDs()) if (id.equals(zone)) return TimeZone.getTimeZone(zone);
        return TimeZone.getTimeZone("UTC");
    }
    /**
     * Throws IllegalArgumentException when the channel or program no longer qualifies; play turns
     * that into a toast.
     */
    static String address(MainActivity activity, JSONObject s, GuideProgram p, long now) {
        if (!supported(activity, s) || !eligible(s, p, now))
            throw new IllegalArgumentException("Archive unavailable");
        if (activity.isM3u()) return M3uCatchup.build(s, p.start, p.end, now);
        // The start time is written in the archive timezone in the provider's path format.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        f.setTimeZone(activity.archiveTimezone);
        // Start is floored to the minute, duration rounded up to whole minutes
        long start = p.start / 60_000 * 60_000;
        // For a program from 20:00:30 to 21:00:10, start floors to 20:00:00, and (3,610,000 +
        // 59,999) / 60,000 gives 61 minutes.
        long minutes = (p.end - start + 59_999) / 60_000;
        return activity.host + "/timeshift/" + activity.enc(activity.username) + "/" + activity.enc(activity.password)
                + "/" + minutes + "/" + f.format(new Date(start)) + "/"
                + activity.enc(s.optString("stream_id")) + ".ts";
    }
    static List<GuideProgram> available(JSONObject s, List<GuideProgram> full,
            List<GuideProgram> xtream, long now) {
        // Keyed by start time in reverse order, so results come out newest first with one program
        // per start time. full is iterated after xtream, so a full-guide entry replaces a provider
        // entry with the same start.
        TreeMap<Long, GuideProgram> out = new TreeMap<>(java.util.Collections.reverseOrder());
        for (List<GuideProgram> source : java.util.Arrays.asList(xtream, full))
            for (GuideProgram p : source)
                if (eligible(s, p, now)) out.put(p.start, p);
        return new ArrayList<>(out.values());
    }
    /**
     * The account string must equal the host:username captured when the flow began, so switching
     * accounts or disposing the guide silently ends the flow.
     */
    boolean current(String account) {
        return !closed && !guide.disposed
                && account.equals(activity.host + ":" + activity.username);
    }
    /**
     * Bumping request makes any in-flight load result stale.
     */
    void close() { closed = true; request++; if (dialog != null) { dialog.dismiss(); dialog = null; } }

    void open(JSONObject s) {
        if (!supported(activity, s)) return;
        // A locked channel opens only after the PIN gate succeeds, and only if the guide is still
        // alive by then.
        if (activity.channelControls.locked(s))
            activity.channelControls.gate(() -> { if (!guide.disposed) load(s); });
        else load(s);
    }
    void load(JSONObject s) {
        closed = false;
        // This token is compared with request when the background result arrives.
        int token = ++request;
        String account = activity.host + ":" + activity.username;
        String url = activity.api("get_simple_data_table") + "&stream_id="
                + activity.enc(s.optString("stream_id"));
        // Captured on the UI thread so the background task uses the values as they were when
        // loading began.
        TimeZone zone = activity.archiveTimezone;
        boolean m3u = activity.isM3u();
        dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("Catch-up · " + s.optString("name"))
                .setMessage("Loading past programs…")
                .setNegativeButton("Cancel", (d, w) -> request++).create();
        dialog.setOnCancelListener(d -> request++);
        dialog.show();
        activity.async(() -> {
            List<GuideProgram> full;
            List<GuideProgram> xtream;
            boolean failed = false;
            // A failing full-guide read just contributes nothing. Only a failed provider archive
            // request sets failed, which selects the error message.
            try { full = activity.fullEpg.read(s.optString("epg_channel_id")); }
            catch (Exception e) { full = Collections.emptyList(); }
            try {
                xtream = m3u ? Collections.emptyList()
                        : GuideProgram.parse(new JSONObject(activity.get(url)), zone);
            } catch (Exception e) { xtream = Collections.emptyList(); failed = true; }
            // Filtering and sorting happen on the background thread.
            List<GuideProgram> programs = available(s, full, xtream, System.currentTimeMillis());
            boolean archiveFailed = failed;
            activity.ui(() -> {
                // Stale or superseded results are dropped without touching the current dialog.
                if (token != request || !current(account)) return;
                dialog.dismiss();
                if (programs.isEmpty())
                    dialog = new android.app.AlertDialog.Builder(activity)
                            .setTitle("No past programs available")
                            .setMessage(archiveFailed ? "Could not retrieve the provider’s archive listings. Try again shortly or update your guide."
                                    : m3u ? "No completed programs were found in your downloaded guide. Add or update the XMLTV source under Settings → EPG, and check that its channel IDs match this playlist."
                                    : "No completed programs were found within this channel’s archive window. Update your guide or try again later.")
                            .setPositiveButton("Close", null).show();
                else days(s, programs, account);
            });
        });
    }
    /**
     * Groups programs under local calendar-day labels. Input arrives newest first and
     * LinkedHashMap keeps insertion order, so days and the programs within each day stay newest
     * first.
     */
    void days(JSONObject s, List<GuideProgram> programs, String account) {
        if (!current(account)) return;
        java.util.LinkedHashMap<String, List<GuideProgram>> groups = new java.util.LinkedHashMap<>();
        SimpleDateFormat f = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        for (GuideProgram p : programs)
            groups.computeIfAbsent(f.format(new Date(p.start)), d -> new ArrayList<>()).add(p);
        String[] labels = groups.keySet().toArray(new String[0]);
        dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("Catch-up · " + s.optString("name"))
                .setItems(labels, (d, i) -> list(s, programs, groups.get(labels[i]), labels[i], account))
                .setNegativeButton("Close", null).show();
    }
    /**
     * Back and cancel both return to the day picker with the full list. Choosing a program opens
     * details with a callback that rebuilds this same day list.
     */
    void list(JSONObject s, List<GuideProgram> all, List<GuideProgram> day, String title, String account) {
        if (!current(account)) return;
        String[] labels = new String[day.size()];
        SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.getDefault());
        for (int i = 0; i < labels.length; i++)
            labels[i] = f.format(new Date(day.get(i).start)) + " · " + day.get(i).title;
        dialog = new android.app.AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels, (d, i) -> details(s, day.get(i), () -> list(s, all, day, title, account), account))
                .setNegativeButton("Back", (d, w) -> days(s, all, account)).create();
        dialog.setOnCancelListener(d -> days(s, all, account));
        dialog.show();
    }
    /**
     * Back and cancel both run the supplied back callback, so the user returns to the list they
     * came from.
     */
    void details(JSONObject s, GuideProgram p, Runnable back, String account) {
        if (!current(account)) return;
        dialog = new android.app.AlertDialog.Builder(activity).setTitle(p.title)
                .setMessage(android.text.format.DateFormat.format("EEE, MMM d, h:mm a", p.start)
                        + " – " + android.text.format.DateFormat.format("h:mm a", p.end)
                        + "\n\n" + p.description)
                .setPositiveButton("Play catch-up", (d, w) -> play(s, p, account))
                .setNegativeButton("Back", (d, w) -> back.run()).create();
        dialog.setOnCancelListener(d -> back.run());
        dialog.show();
    }
    /**
     * current is checked again inside run because the PIN gate may run it later, after the account
     * or guide has changed.
     */
    void play(JSONObject s, GuideProgram p, String account) {
        if (!current(account)) return;
        Runnable run = () -> {
            if (!current(account)) return;
        try {
            long now = System.currentTimeMillis();
            // The address is recomputed with a fresh time, so a program that has aged out of the
            // window since listing throws and shows the toast.
            String url = address(activity, s, p, now);
            // Round-tripping through toString gives a separate object, so overriding the name, URL
            // and flags leaves the guide's channel entry untouched.
            JSONObject item = new JSONObject(s.toString()).put("name", p.title + " · Catch-up")
                    .put("direct_url", url).put("_catchup", true).put("_restart", true);
            // The guide is suspended before playback starts.
            guide.suspend();
            activity.playAuthorized(item, true);
        } catch (Exception e) {
                Toast.makeText(activity, "This program is no longer available for catch-up",
                        Toast.LENGTH_LONG).show();
        }
        };
        if (activity.channelControls.locked(s)) activity.channelControls.gate(run);
        else run.run();
    }
}
