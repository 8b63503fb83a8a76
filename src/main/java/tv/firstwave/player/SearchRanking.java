/*
 * Ranks rows by how their name matches a search: name and query are normalized the same way,
 * scored into four tiers, and the tiers are returned in order up to LIMIT rows. Cancellation is
 * polled during the scan and yields an empty result.
 */
package tv.firstwave.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchRanking {
    static final int LIMIT = 100;

    static String normalized(String value) {
        // NFD splits accented letters into base letter plus marks, which are then removed: "Café "
        // becomes "cafe".
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
        return text.replaceAll("\\s+", " ");
    }

    // 0 exact, 1 prefix, 2 word start, 3 inside a word, -1 no match.
    static int scoreNormalized(String name, String query) {
        if (query.isEmpty()) return -1;
        if (name.equals(query)) return 0;
        if (name.startsWith(query)) return 1;
        int index = name.indexOf(query);
        if (index < 0) return -1;
        // For the name "bbc one", the query "one" starts after a space and scores 2; in "phone" it
        // scores 3.
        if (index == 0 || !Character.isLetterOrDigit(name.charAt(index - 1))) return 2;
        return 3;
    }

    static int score(String value, String search) {
        return scoreNormalized(normalized(value), normalized(search));
    }

    static List<JSONObject> matches(JSONArray rows, String search,
                                    Predicate<JSONObject> allowed, BooleanSupplier cancelled) {
        String query = normalized(search);
        List<JSONObject> output = new ArrayList<>();
        if (query.isEmpty()) return output;

        List<List<JSONObject>> groups = new ArrayList<>();
        for (int i = 0; i < 4; i++) groups.add(new ArrayList<>());
        for (int i = 0; i < rows.length(); i++) {
            // Cancellation is polled every 64 rows and returns an empty list rather than partial
            // results.
            if ((i & 63) == 0 && cancelled.getAsBoolean()) return Collections.emptyList();
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            int score = scoreNormalized(normalized(row.optString("name")), query);
            // Each tier stops filling at LIMIT, and the allowed test runs only for rows that
            // matched and still fit.
            if (score < 0 || groups.get(score).size() >= LIMIT || !allowed.test(row)) continue;
            groups.get(score).add(row);
        }
        // Tiers are joined best first, keeping input order within a tier: with no exact rows, 80
        // prefix rows and 50 word-start rows, the result is the 80 plus the first 20.
        for (List<JSONObject> group : groups) {
            for (JSONObject row : group) {
                output.add(row);
                if (output.size() == LIMIT) return output;
            }
        }
        return output;
    }

    private SearchRanking() {}
}
