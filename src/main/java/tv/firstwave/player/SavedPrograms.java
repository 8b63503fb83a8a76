/*
 * Keeps the user's saved guide programs as a JSON array in shared preferences and shows a dialog
 * for one saved entry. Entries are matched by programId, the channel's stream_id joined to the
 * program start. all returns every stored row, while read and contains drop rows the current
 * controls hide; remove and toggle rewrite the whole array. The dialog opens the live channel,
 * adds or removes the entry and sets or clears a reminder.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedPrograms {
    static String key(MainActivity activity) { return activity.channelControls.scope("programs"); }
    /**
     * stream_id "812" and a start of 1700000000000 give "812:1700000000000".
     */
    static String id(JSONObject channel, GuideProgram p) {
        return channel.optString("stream_id") + ":" + p.start;
    }
    /**
     * An unreadable store yields an empty list and non-object entries are skipped; order is as
     * stored, oldest first, since toggle appends.
     */
    static List<JSONObject> all(MainActivity activity) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(activity.prefs.getString(key(activity), "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) out.add(row);
            }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Drops rows not allowed as live content, rows on hidden channels and rows whose category_id
     * is in hiddenGroups.
     */
    static List<JSONObject> read(MainActivity activity) {
        List<JSONObject> out = all(activity);
        out.removeIf(row -> !activity.allowed("live", row)
                || activity.channelControls.hidden(row)
                || activity.channelControls.values("hiddenGroups").contains(row.optString("category_id")));
        return out;
    }
    /**
     * Looks only at visible rows, so an entry hidden by the controls reports false.
     */
    static boolean contains(MainActivity activity, String programId) {
        for (JSONObject row : read(activity)) if (programId.equals(row.optString("programId"))) return true;
        return false;
    }
    /**
     * Works on all rows, hidden ones included, and deletes every row carrying the id.
     */
    static void remove(MainActivity activity, String programId) {
        List<JSONObject> rows = all(activity);
        rows.removeIf(row -> programId.equals(row.optString("programId")));
        activity.prefs.edit().putString(key(activity), new JSONArray(rows).toString()).apply();
    }
    /**
     * Removes a visible match, otherwise appends and trims from the front: 500 rows plus one makes
     * 501, and index 0 is dropped.
     */
    static void toggle(MainActivity activity, JSONObject channel, GuideProgram program) {
        String programId = id(channel, program);
        if (contains(activity, programId)) { remove(activity, programId); return; }
        try {
            List<JSONObject> rows = all(activity);
            rows.add(item(channel, program));
            while (rows.size() > 500) rows.remove(0);
            activity.prefs.edit().putString(key(activity), new JSONArray(rows).toString()).apply();
        } catch (JSONException ignored) {}
    }
    /**
     * is_adult becomes 1 for a boolean true or a value optInt reads as 1, such as the string "1",
     * and 0 otherwise. The row keeps the channel fields so it can be reopened as a live channel.
     */
    static JSONObject item(JSONObject channel, GuideProgram program) throws JSONException {
        return new JSONObject().put("_kind", "program").put("category_id", channel.optString("category_id"))
                .put("is_adult", channel.optBoolean("is_adult")
                        || channel.optInt("is_adult", 0) == 1 ? 1 : 0)
                .put("programId", id(channel, program)).put("name", program.title)
                .put("channel", channel.optString("name")).put("stream_icon", channel.optString("stream_icon"))
                .put("stream_id", channel.optString("stream_id")).put("start", program.start)
                .put("end", program.end).put("description", program.description);
    }
    static String when(JSONObject saved) {
        return DateFormat.format("EEE, MMM d · h:mm a", saved.optLong("start"))
                + " – " + DateFormat.format("h:mm a", saved.optLong("end"));
    }
    /**
     * The copy is relabelled as live and given the channel name, since the saved name is the
     * program title.
     */
    static void watch(MainActivity activity, JSONObject saved) {
        if (!activity.allowed("live", saved) || activity.channelControls.hidden(saved)) return;
        try {
            activity.openLiveChannel(new JSONObject(saved.toString()).put("_kind", "live")
                    .put("name", saved.optString("channel")));
        } catch (Exception ignored) {}
    }
    static void show(MainActivity activity, JSONObject saved) { show(activity, saved, () -> watch(activity, saved)); }
    /**
     * The watch action is a parameter so callers can replace the default live-channel open.
     */
    static void show(MainActivity activity, JSONObject saved, Runnable watch) {
        LinearLayout content = activity.column(); content.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        TextView description = activity.text(saved.optString("channel") + "\n" + when(saved) + "\n\n"
                + saved.optString("description", "No description supplied."), 16, activity.muted);
        description.setMaxLines(6);
        description.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(description);
        content.addView(activity.text("Watch channel opens the live broadcast. A saved program is not a recording.", 13, activity.muted));
        // Built before the buttons because their actions dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(saved.optString("name")).setView(content)
                .setNegativeButton("Back", null).create();
        content.addView(activity.button("Watch channel", () -> { dialog.dismiss(); watch.run(); }));
        // Read once when the dialog is built; the label and action do not change while it is open.
        boolean inList = contains(activity, saved.optString("programId"));
        content.addView(activity.button(inList ? "Remove from My List" : "Add to My List", () -> {
            if (inList) remove(activity, saved.optString("programId"));
            else try {
                // The rebuilt GuideProgram has the saved start, and the copy keeps stream_id, so
                // the new row gets the same programId.
                toggle(activity, new JSONObject(saved.toString()).put("name", saved.optString("channel")),
                        new GuideProgram(saved.optLong("start"), saved.optLong("end"),
                                saved.optString("name"), saved.optString("description")));
            } catch (Exception ignored) {}
            dialog.dismiss();
            ProgramReminders.refresh(activity);
        }));
        // The reminder button appears for programs not yet started or ones with a reminder, so an
        // existing reminder can still be removed afterwards.
        if (saved.optLong("start") > System.currentTimeMillis()
                || ProgramReminders.contains(activity, saved.optString("programId")))
            content.addView(activity.button(ProgramReminders.contains(activity, saved.optString("programId"))
                    ? "Remove reminder" : "Set reminder", () -> {
                dialog.dismiss();
                ProgramReminders.toggle(activity, saved);
            }));
        dialog.show();
    }
}
