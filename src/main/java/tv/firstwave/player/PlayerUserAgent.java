/*
 * Chooses the HTTP user-agent string: a saved value wins over the pinned one, and blank or listed
 * legacy values become the default.
 */
package tv.firstwave.player;

final class PlayerUserAgent {
    private PlayerUserAgent() {}

    static String defaultValue() {
        return "SidekickPlayer/1.0.41";
    }

    /**
     * A null or whitespace-only saved value counts as empty, so the pinned value is used instead.
     */
    static String resolve(String saved, String pinned) {
        String current = clean(saved);
        return normalize(current.isEmpty() ? pinned : current);
    }

    static String normalize(String value) {
        String clean = clean(value);
        return clean.isEmpty()
            || clean.equals("FirstWaveTV/0.11")
            || clean.equals("FirstWave")
            ? defaultValue()
            : clean;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
