/*
 * Builds playback addresses for catalog items and opens trailers in another app. address() returns
 * a demo clip, the item's direct URL, or a path built from host, item type, encoded credentials
 * and stream id. The trailer methods take the first usable trailer field, turn it into a canonical
 * YouTube watch link when an 11-character video id can be found, and otherwise fall back to a
 * YouTube search for the title.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class VodActions {
    /**
     * Example: a movie with stream_id 42 and container "mkv" gives
     * host/movie/<user>/<password>/42.mkv. Non-movie items use "ts" or "m3u8", depending on the
     * transport preference.
     */
    static String address(MainActivity activity, JSONObject item, boolean movie) {
        if (activity.demo) return "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";
        if (!item.optString("direct_url").isEmpty()) return item.optString("direct_url");
        String extension = movie
                ? item.optString("container_extension", "mp4")
                : XtreamOptions.preferTransportStream(activity) ? "ts" : "m3u8";
        // Any extension with characters other than letters and digits falls back to mp4.
        if (!extension.matches("[a-zA-Z0-9]+")) extension = "mp4";
        String type = activity.kind(item).equals("series") ? "series" : movie ? "movie" : "live";
        return activity.host + "/" + type + "/" + activity.enc(activity.username) + "/"
                + activity.enc(activity.password) + "/" + activity.enc(item.optString("stream_id"))
                + "." + extension;
    }

    static String trailerValue(JSONObject selected, JSONObject details) {
        // Details take precedence over the selected list entry.
        for (JSONObject source : new JSONObject[]{details, selected}) {
            if (source == null) continue;
            for (String field : new String[]{"youtube_trailer", "trailer_url", "trailer"}) {
                String value = source.optString(field, "").trim();
                // A literal "null" string counts as empty.
                if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return value;
            }
        }
        return "";
    }

    /**
     * Accepts a bare 11-character id, youtu.be/<id>, or a youtube.com, www or m host with a v
     * parameter or an /embed/<id> or /shorts/<id> path. Anything with user info, a scheme other
     * than http(s), or another host gives null.
     */
    static Uri trailerUri(String rawTrailer) {
        String trailer = rawTrailer.trim();
        if (trailer.matches("[A-Za-z0-9_-]{11}"))
            return Uri.parse("https://www.youtube.com/watch?v=" + trailer);
        // Bare YouTube host forms get a scheme before parsing.
        if (trailer.startsWith("www.youtube.com/") || trailer.startsWith("youtu.be/"))
            trailer = "https://" + trailer;
        Uri uri = Uri.parse(trailer);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null || uri.getUserInfo() != null
                || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) return null;
        host = host.toLowerCase(Locale.ROOT);
        String id = "";
        if (host.equals("youtu.be")) {
            List<String> segments = uri.getPathSegments();
            id = segments.isEmpty() ? "" : segments.get(0);
        } else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
            id = uri.getQueryParameter("v");
            if (id == null) {
                List<String> segments = uri.getPathSegments();
                if (segments.size() == 2 && (segments.get(0).equals("embed") || segments.get(0).equals("shorts")))
                    id = segments.get(1);
            }
        }
        if (id != null && id.matches("[A-Za-z0-9_-]{11}"))
            return Uri.parse("https://www.youtube.com/watch?v=" + id);
        return null;
    }

    static String trailerLabel(JSONObject selected, JSONObject details) {
        // The label matches whether trailerIntent will open a specific video or a search.
        return trailerUri(trailerValue(selected, details)) != null ? "Trailer" : "Find trailer";
    }

    static Intent trailerIntent(JSONObject selected, JSONObject details) {
        Uri validVideo = trailerUri(trailerValue(selected, details));
        Uri video = validVideo != null ? validVideo :
                Uri.parse("https://www.youtube.com/results").buildUpon()
                        .appendQueryParameter("search_query", selected.optString("name") + " official trailer")
                        .build();
        return new Intent(Intent.ACTION_VIEW, video);
    }

    static void trailer(MainActivity activity, JSONObject selected, JSONObject details) {
        if (selected == null) return;
        // When access is not yet granted, the same call is retried after the access check
        // completes.
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            activity.appAccess.ensure(() -> trailer(activity, selected, details));
            return;
        }
        try {
            activity.startActivity(trailerIntent(selected, details));
            // The trailer opens in another app, so local playback stops.
            if (activity.playing) activity.stopPlayback();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            message(activity, "Unable to open trailer",
                    "Install YouTube or a browser to watch trailers.");
        }
    }

    static void message(MainActivity activity, String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
    }
}
