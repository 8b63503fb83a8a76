/*
 * Builds home-screen rows for one profile from loaded catalog sections and stored preferences.
 * build walks each section's item array once and skips duplicates and hidden or locked live
 * channels. It wraps the remaining items as candidates carrying playback state and offers them to
 * bounded queues, each keeping the best 20 under its own ordering. The queues then become lanes
 * whose cards are shared by key across lanes. snapshot, encode and decode convert lanes into
 * section arrays, then to JSON and back, with a cap of 120 items.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeCatalog {
    /**
     * Caps both each queue's size and each lane's card count.
     */
    static final int LIMIT = 20;

    /**
     * build passes the item kind ("live", "vod" or "series") as the section argument, not the
     * section name.
     */
    interface Visibility { boolean allowed(String section, JSONObject item); }

    /**
     * key is "profile:kind:id" and prefixes the preference lookups. For example, profile "a", kind
     * "vod" and id "42" read "lastPlayed:a:vod:42". For series, resume is a 1/0 flag taken from
     * seriesActive.
     */
    static final class Candidate {
        final JSONObject source; final String kind, id, key; final int sequence;
        final long recent, added, resume, duration;
        Candidate(JSONObject source, String kind, String profile, Map<String, ?> prefs, int sequence) {
            this.source = source; this.kind = kind; this.sequence = sequence;
            id = source.optString(kind.equals("series") ? "series_id" : "stream_id");
            key = profile + ":" + kind + ":" + id;
            recent = number(prefs, "lastPlayed:" + key);
            // optLong gives 0 for a missing field, so added is 0 only when neither date exists.
            added = Math.max(source.optLong("added"), source.optLong("last_modified"));
            resume = kind.equals("series")
                    ? (Boolean.TRUE.equals(prefs.get("seriesActive:" + key)) ? 1 : 0)
                    : number(prefs, "resume:" + key);
            duration = number(prefs, "duration:" + key);
        }
    }

    /**
     * The queue uses the reversed order, so its head is the worst item kept. The sequence
     * tie-breaker makes the order total, so that on equal keys the earlier item wins.
     */
    static final class Top {
        final Comparator<Candidate> order; final PriorityQueue<Candidate> queue;
        Top(Comparator<Candidate> order) {
            this.order = order.thenComparingInt(c -> c.sequence);
            queue = new PriorityQueue<>(LIMIT, this.order.reversed());
        }
        void offer(Candidate item) {
            // When the queue is full, a newcomer replaces the worst item only if it ranks strictly
            // better. A tie loses, because its higher sequence compares greater.
            if (queue.size() >= LIMIT) {
                if (order.compare(item, queue.peek()) >= 0) return;
                queue.poll();
            }
            queue.add(item);
        }
        /**
         * Sorts best-first and reuses one Card per key, so an item shown in several lanes is
         * copied once. A Card that fails to build drops only that item, and an empty row adds no
         * lane.
         */
        void addTo(List<Lane> lanes, String title, Map<String, Card> cards) {
            List<Candidate> sorted = new ArrayList<>(queue); sorted.sort(order);
            List<Card> row = new ArrayList<>();
            for (Candidate item : sorted) try {
                Card card = cards.get(item.key);
                if (card == null) { card = new Card(item); cards.put(item.key, card); }
                row.add(card);
            } catch (JSONException ignored) {}
            if (!row.isEmpty()) lanes.add(new Lane(title, row));
        }
    }

    static final class Card {
        final JSONObject item; final String key; final long recent, added, resume, duration;
        Card(Candidate candidate) throws JSONException {
            // The string round trip makes an independent copy, tagged with _kind so snapshot can
            // route it back to its section.
            item = new JSONObject(candidate.source.toString()).put("_kind", candidate.kind);
            key = candidate.key; recent = candidate.recent; added = candidate.added;
            resume = candidate.resume; duration = candidate.duration;
        }
    }

    static final class Lane {
        final String title; final List<Card> cards;
        Lane(String title, List<Card> cards) {
            // Keeps at most LIMIT cards, copied into a new list.
            this.title = title; this.cards = new ArrayList<>(cards.subList(0, Math.min(LIMIT, cards.size())));
        }
    }

    static long number(Map<String, ?> prefs, String key) {
        // Missing or non-numeric values read as 0.
        Object value = prefs.get(key); return value instanceof Number ? ((Number) value).longValue() : 0;
    }
    @SuppressWarnings("unchecked")
    static Set<String> values(Map<String, ?> prefs, String key) {
        // A missing or non-set value reads as an empty set.
        Object value = prefs.get(key); return value instanceof Set ? (Set<String>) value : Collections.emptySet();
    }
    static Map<String, Integer> ranks(Map<String, ?> prefs, String key) {
        Map<String, Integer> ranks = new HashMap<>();
        try {
            // A missing key becomes the text "null", which does not parse as an array, so the
            // result is empty.
            JSONArray values = new JSONArray(String.valueOf(prefs.get(key)));
            // Rank is the list position, and for duplicate ids the first position is kept.
            for (int i = 0; i < values.length(); i++) ranks.putIfAbsent(values.getString(i), i);
        } catch (Exception ignored) {}
        return ranks;
    }

    static List<Lane> build(String profile, Map<String, JSONArray[]> sections, SharedPreferences preferences) {
        return build(profile, sections, preferences, (section, item) -> true);
    }

    static List<Lane> build(String profile, Map<String, JSONArray[]> sections,
            SharedPreferences preferences, Visibility visible) {
        Map<String, ?> prefs = preferences.getAll();
        Set<String> favorites = values(prefs, "favorites");
        Set<String> hiddenChannels = values(prefs, "channels:" + profile + ":hidden");
        Set<String> hiddenGroups = values(prefs, "channels:" + profile + ":hiddenGroups");
        Set<String> lockedChannels = values(prefs, "channels:" + profile + ":locked");
        Set<String> lockedGroups = values(prefs, "channels:" + profile + ":lockedGroups");
        // Locks hide channels only while a parent PIN hash is stored.
        boolean protectedChannels = prefs.containsKey("parentPinHash");
        Map<String, Integer> recentRanks = ranks(prefs, "recent:" + profile);
        Map<String, Integer> order = ranks(prefs, "channels:" + profile + ":order");
        // Most recently played first.
        Top continueList = new Top((a, b) -> Long.compare(b.recent, a.recent));
        // Favorites follow the saved channel order, and unranked ones fall to the end in catalog
        // order.
        Top favoriteChannels = new Top(Comparator.comparingInt(
                c -> order.getOrDefault(c.id, Integer.MAX_VALUE)));
        Top recentChannels = new Top(Comparator.comparingInt(
                c -> recentRanks.getOrDefault(c.id, Integer.MAX_VALUE)));
        Top mine = new Top(Comparator.comparingInt(c -> c.sequence));
        Top movieAdditions = new Top((a, b) -> Long.compare(b.added, a.added));
        Top seriesAdditions = new Top((a, b) -> Long.compare(b.added, a.added));
        // Advances only for items turned into candidates, which gives catalog order for
        // tie-breaks.
        int sequence = 0;
        for (String name : CatalogLoader.SECTIONS) {
            // Items sit at index 1, so sections with fewer than two arrays are skipped.
            JSONArray[] section = sections.get(name); if (section == null || section.length < 2) continue;
            // Any section name other than TV or Movies is treated as series.
            String kind = name.equals("TV") ? "live" : name.equals("Movies") ? "vod" : "series";
            Set<String> unique = new HashSet<>();
            for (int i = 0; i < section[1].length(); i++) {
                // An interrupt abandons the partial result and returns no lanes.
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                JSONObject item = section[1].optJSONObject(i);
                if (item == null || !visible.allowed(kind, item)) continue;
                String id = item.optString(kind.equals("series") ? "series_id" : "stream_id");
                String group = item.optString("category_id");
                // Items without an id, and repeats of an id already seen in the same section, are
                // skipped.
                if (id.isEmpty() || !unique.add(id)) continue;
                if (kind.equals("live") && (hiddenChannels.contains(id) || hiddenGroups.contains(group)
                        || protectedChannels && (lockedChannels.contains(id) || lockedGroups.contains(group)))) continue;
                String favoriteKey = profile + ":" + kind + ":" + id;
                // Live channels become candidates only when favorited or recently watched, while
                // every movie and series item feeds the additions lanes.
                if (!kind.equals("live") || favorites.contains(favoriteKey) || recentRanks.containsKey(id)) {
                    Candidate candidate = new Candidate(item, kind, profile, prefs, sequence++);
                    if (kind.equals("live")) {
                        if (favorites.contains(favoriteKey)) favoriteChannels.offer(candidate);
                        if (recentRanks.containsKey(id)) recentChannels.offer(candidate);
                    } else {
                        // Movies need a positive resume position, and series need the active flag.
                        if (candidate.resume > 0) continueList.offer(candidate);
                        if (favorites.contains(favoriteKey)) mine.offer(candidate);
                        (kind.equals("vod") ? movieAdditions : seriesAdditions).offer(candidate);
                    }
                }
            }
        }
        // The order of the addTo calls sets the on-screen lane order, and the shared cards map
        // lets lanes reuse cards.
        List<Lane> lanes = new ArrayList<>(); Map<String, Card> cards = new HashMap<>();
        continueList.addTo(lanes, "Continue watching", cards);
        favoriteChannels.addTo(lanes, "Favorite channels", cards);
        recentChannels.addTo(lanes, "Recently watched channels", cards);
        mine.addTo(lanes, "My movies and shows", cards);
        movieAdditions.addTo(lanes, "Movies", cards);
        seriesAdditions.addTo(lanes, "Shows", cards);
        for (int index = 0; index < lanes.size(); index++) {
            Lane lane = lanes.get(index);
            // Cards are sorted newest first, so a first card with added 0 means no card has a
            // date, and the plain "Movies" or "Shows" title stays.
            if ((lane.title.equals("Movies") || lane.title.equals("Shows"))
                    && lane.cards.get(0).added > 0) {
                lanes.set(index, new Lane("Recently added " + lane.title.toLowerCase(Locale.ROOT), lane.cards));
            }
        }
        return lanes;
    }

    /**
     * Each distinct card is kept once, from the first lane it appears in. The result has the same
     * shape build reads: index 0 is left empty and items sit at index 1.
     */
    static Map<String, JSONArray[]> snapshot(List<Lane> lanes) {
        Map<String, JSONArray[]> result = new HashMap<>(); Set<String> seen = new HashSet<>();
        for (Lane lane : lanes) for (Card card : lane.cards) {
            if (!seen.add(card.key)) continue;
            String kind = card.item.optString("_kind");
            String section = kind.equals("live") ? "TV" : kind.equals("vod") ? "Movies" : "Shows";
            result.computeIfAbsent(section, key -> new JSONArray[] { new JSONArray(), new JSONArray() })[1].put(card.item);
        }
        return result;
    }

    static JSONObject encode(Map<String, JSONArray[]> sections) {
        JSONObject json = new JSONObject();
        // Only item arrays are stored, and a put failure stops the remaining sections.
        try { for (String name : CatalogLoader.SECTIONS) if (sections.containsKey(name)) json.put(name, sections.get(name)[1]); }
        catch (JSONException ignored) {}
        return json;
    }

    static Map<String, JSONArray[]> decode(JSONObject json) {
        Map<String, JSONArray[]> sections = new HashMap<>(); if (json == null) return sections;
        // One budget of 120 items is shared across sections in SECTIONS order, so earlier sections
        // can use all of it. Later sections present in the JSON still appear, with empty arrays.
        int remaining = 120;
        for (String name : CatalogLoader.SECTIONS) {
            JSONArray source = json.optJSONArray(name); if (source == null) continue;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < source.length() && remaining > 0; i++) if (source.optJSONObject(i) != null) {
                kept.put(source.optJSONObject(i)); remaining--;
            }
            sections.put(name, new JSONArray[] { new JSONArray(), kept });
        }
        return sections;
    }

    private HomeCatalog() {}
}
