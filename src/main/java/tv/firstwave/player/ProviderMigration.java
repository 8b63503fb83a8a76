/*
 * Copies per-account player data from one provider address to another, and checks candidate
 * addresses. copyAccount copies each preference whose key holds "source:user" right after a known
 * prefix into a key for "target:user". It leaves the old keys in place and skips any key the
 * target already has. It also adds matching "favorites" entries for the new id and writes
 * everything in one commit.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProviderMigration {
    static boolean validAddress(String value) {
        try {
            URI uri = new URI(value);
            return (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null);
        } catch (Exception ignored) { return false; }
    }

    static boolean copyAccount(SharedPreferences preferences, String source, String target, String user) {
        // There is nothing to copy, so this reports success without writing.
        if (source.equals(target) || source.isEmpty()) return true;
        String oldId = source + ":" + user, newId = target + ":" + user;
        String[] mapped = {"favorite_item:", "resume:", "duration:", "lastPlayed:", "watched:", "channels:",
                "browse:", "recent:", "lastChannel:", "mylist:", "seriesActive:", "continueSeason:",
                "continueEpisode:", "season:", "episode:"};
        SharedPreferences.Editor editor = preferences.edit();

        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String old = entry.getKey();
            boolean accountScoped = false;
            // A key matches when it equals prefix plus old id, or continues with ':' after it.
            // With source "a" and user "u", "resume:a:u:42" matches but "resume:a:u2" does not.
            for (String prefix : mapped) accountScoped |= old.equals(prefix + oldId) || old.startsWith(prefix + oldId + ":");
            if (!accountScoped) continue;

            // Every prefix ends with its only ':', so the account id starts right after the key's
            // first ':' and only that occurrence is replaced.
            int at = old.indexOf(':') + 1;
            // With target "b", "resume:a:u:42" becomes "resume:b:u:42".
            String replacement = old.substring(0, at) + newId + old.substring(at + oldId.length());
            Object value = entry.getValue();
            // Existing values for the target account are never overwritten.
            if (preferences.contains(replacement)) continue;
            if (value instanceof String) editor.putString(replacement, (String) value);
            else if (value instanceof Long) editor.putLong(replacement, (Long) value);
            else if (value instanceof Integer) editor.putInt(replacement, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(replacement, (Boolean) value);
            else if (value instanceof Float) editor.putFloat(replacement, (Float) value);
            else if (value instanceof Set<?>) editor.putStringSet(replacement, new HashSet<>((Set<String>) value));
        }

        Set<String> favorites = new HashSet<>(preferences.getStringSet("favorites", Collections.emptySet()));
        // Iterating over a copy allows adding to favorites inside the loop. For example, "a:u:7"
        // gains "b:u:7" and keeps its old entry.
        for (String favorite : new HashSet<>(favorites)) {
            if (favorite.startsWith(oldId + ":")) favorites.add(newId + favorite.substring(oldId.length()));
        }
        editor.putStringSet("favorites", favorites);
        return editor.commit();
    }
}
