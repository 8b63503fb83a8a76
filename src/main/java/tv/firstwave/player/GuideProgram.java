/*
 * Turns a JSON body's "epg_listings" array into guide entries sorted by start time. Each listing's
 * start and end come from a numeric timestamp field when it parses, or otherwise from "yyyy-MM-dd
 * HH:mm:ss" text read in the given time zone. Title and description are Base64-decoded only when
 * the result reads as text. Listings whose start is not positive, or whose end is not after the
 * start, are dropped.
 */
package tv.firstwave.player;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideProgram {
    final long start;
    final long end;
    final String title;
    final String description;

    GuideProgram(long start, long end, String title, String description) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads text times in the device's default zone.
     */
    static long time(JSONObject listing, String timestampKey, String textKey) {
        return time(listing, timestampKey, textKey, TimeZone.getDefault());
    }

    static long time(JSONObject listing, String timestampKey, String textKey, TimeZone zone) {
        try {
            // A missing key gives an empty string, and parsing that throws, so control falls to
            // the text field.
            long value = Long.parseLong(listing.optString(timestampKey));
            // Values below 100_000_000_000 are taken as seconds, so 1700000000 becomes
            // 1700000000000 ms, while millisecond values pass through unchanged.
            return value < 100_000_000_000L ? value * 1000 : value;
        } catch (Exception ignored) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over.
                format.setLenient(false);
                format.setTimeZone(zone);
                return format.parse(listing.optString(textKey)).getTime();
            } catch (Exception ignored2) {
                // Zero marks an unusable time, which parse rejects through its start and end
                // checks.
                return 0;
            }
        }
    }

    /**
     * Text that is not valid Base64 throws and is returned as given.
     */
    static String decode(String value) {
        if (value.isEmpty()) return value;
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            // U+FFFD shows up where the bytes were not valid UTF-8, so the input was not encoded
            // text.
            if (decoded.indexOf('\uFFFD') >= 0) return value;
            for (char character : decoded.toCharArray()) {
                if (Character.isISOControl(character)
                        && character != '\n' && character != '\t' && character != '\r') return value;
            }
            return decoded;
        } catch (Exception ignored) {
            return value;
        }
    }

    static List<GuideProgram> parse(JSONObject body) {
        return parse(body, TimeZone.getDefault());
    }

    static List<GuideProgram> parse(JSONObject body, TimeZone timezone) {
        List<GuideProgram> programs = new ArrayList<>();
        JSONArray listings = body.optJSONArray("epg_listings");
        if (listings != null) for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.optJSONObject(i); if (listing == null) continue;
            long start = time(listing, "start_timestamp", "start", timezone);
            long end = time(listing, "stop_timestamp", "end", timezone);
            // Falls back to end_timestamp only when both stop_timestamp and the "end" text fail.
            if (end == 0) end = time(listing, "end_timestamp", "end", timezone);
            if (start > 0 && end > start) programs.add(new GuideProgram(
                    start, end, decode(listing.optString("title", "Untitled program")),
                    decode(listing.optString("description"))));
        }
        // The sort is stable, so listings with equal starts keep their feed order.
        programs.sort(Comparator.comparingLong(program -> program.start));
        return programs;
    }
}
