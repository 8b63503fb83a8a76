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

/**
 * Program bookmarks live as one JSON array string in prefs under key(a).
 */
final class SavedPrograms {
    static String key(MainActivity a) { return a.channelControls.scope("programs"); }
    static String id(JSONObject channel, GuideProgram p) {
        // One entry per channel and start time, e.g. stream_id 42 starting at 3600000 gives
        // "42:3600000".
        return channel.optString("stream_id") + ":" + p.start;
    }
    /**
     * Every stored row, unfiltered. Unreadable prefs give an empty list.
     */
    static List<JSONObject> all(MainActivity a) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(a.prefs.getString(key(a), "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) out.add(row);
            }
        } catch (Exception ignored) {}
        return out;
    }
    static List<JSONObject> read(MainActivity a) {
        List<JSONObject> out = all(a);
        // Drops rows now disallowed or on hidden channels or groups. contains uses this, so such
        // rows look absent.
        out.removeIf(row -> !a.allowed("live", row)
                || a.channelControls.hidden(row)
                || a.channelControls.values("hiddenGroups").contains(row.optString("category_id")));
        return out;
    }
    static boolean contains(MainActivity a, String programId) {
        for (JSONObject row : read(a)) if (programId.equals(row.optString("programId"))) return true;
        return false;
    }
    static void remove(MainActivity a, String programId) {
        // Works on the unfiltered list, so hidden rows are kept.
        List<JSONObject> rows = all(a);
        rows.removeIf(row -> programId.equals(row.optString("programId")));
        a.prefs.edit().putString(key(a), new JSONArray(rows).toString()).apply();
    }
    static void toggle(MainActivity a, JSONObject channel, GuideProgram program) {
        String programId = id(channel, program);
        if (contains(a, programId)) { remove(a, programId); return; }
        try {
            List<JSONObject> rows = all(a);
            rows.add(item(channel, program));
            while (rows.size() > 500) rows.remove(0);
            a.prefs.edit().putString(key(a), new JSONArray(rows).toString()).apply();
        } catch (JSONException ignored) {}
    }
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
    static void watch(MainActivity a, JSONObject saved) {
        // Rechecked because access rules may have changed since the row was saved.
        if (!a.allowed("live", saved) || a.channelControls.hidden(saved)) return;
        try {
            // A copy, so the stored row keeps its program title. _kind and name make it read as a
            // live channel row.
            a.openLiveChannel(new JSONObject(saved.toString()).put("_kind", "live")
                    .put("name", saved.optString("channel")));
        } catch (Exception ignored) {}
    }
    static void show(MainActivity a, JSONObject saved) { show(a, saved, () -> watch(a, saved)); }
    static void show(MainActivity a, JSONObject saved, Runnable watch) {
        LinearLayout v = a.column(); v.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        TextView d = a.text(saved.optString("channel") + "\n" + when(saved) + "\n\n"
                + saved.optString("description", "No description supplied."), 16, a.muted);
        d.setMaxLines(6);
        d.setEllipsize(TextUtils.TruncateAt.END);
        v.addView(d);
        v.addView(a.text("Watch channel opens the live broadcast. A saved program is not a recording.", 13, a.muted));
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(saved.optString("name")).setView(v)
                .setNegativeButton("Back", null).create();
        v.addView(a.button("Watch channel", () -> { dialog.dismiss(); watch.run(); }));
        // Captured when the dialog is built; the button acts on that state.
        boolean inList = contains(a, saved.optString("programId"));
        v.addView(a.button(inList ? "Remove from My List" : "Add to My List", () -> {
            if (inList) remove(a, saved.optString("programId"));
            else try {
                // The saved row's name is the program title. item reads the channel name from
                // "name", so it is swapped back.
                toggle(a, new JSONObject(saved.toString()).put("name", saved.optString("channel")),
                        new GuideProgram(saved.optLong("start"), saved.optLong("end"),
                                saved.optString("name"), saved.optString("description")));
            } catch (Exception ignored) {}
            dialog.dismiss();
            ProgramReminders.refresh(a);
        }));
        // Offered for future programs, or when a reminder exists, so an old reminder can still be
        // removed.
        if (saved.optLong("start") > System.currentTimeMillis()
                || ProgramReminders.contains(a, saved.optString("programId")))
            v.addView(a.button(ProgramReminders.contains(a, saved.optString("programId"))
                    ? "Remove reminder" : "Set reminder", () -> {
                dialog.dismiss();
                ProgramReminders.toggle(a, saved);
            }));
        dialog.show();
    }
}
