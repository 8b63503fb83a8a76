/*
 * Keeps a JSON map from profile to custom guide URL, encrypted and Base64-encoded under the single
 * preference key "sources". An in-memory copy is loaded on first use. Writes validate the URL,
 * edit a fresh copy, commit it synchronously and only then swap the cache, so a failed save leaves
 * the cache matching what is stored. Every instance method is synchronized on the store. Static
 * helpers check addresses, derive a per-URL scope key and pick a display label.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stores custom XMLTV guide addresses per profile, encrypted in preferences.
 */
final class GuideSourceStore {
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto;
    /**
     * Null until the first successful read.
     */
    JSONObject cached;

    GuideSourceStore(SharedPreferences prefs, CredentialStore.Cryptography crypto) {
        this.prefs = prefs;
        this.crypto = crypto;
    }

    /**
     * If decryption or JSON parsing throws, the cache stays null and the next call retries the
     * load.
     */
    synchronized JSONObject read() throws Exception {
        if (cached == null) {
            String stored = prefs.getString("sources", null);
            cached = stored == null ? new JSONObject() : new JSONObject(new String(
                    crypto.decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        }
        return cached;
    }

    synchronized String get(String profile) throws Exception {
        return read().optString(profile, "");
    }

    /**
     * An empty URL clears the profile's entry rather than storing it.
     */
    synchronized void set(String profile, String url) throws Exception {
        if (!url.isEmpty() && !valid(url)) {
            throw new IOException("Invalid guide address");
        }
        // Copying through toString means an exception before the final line leaves the cached map
        // untouched.
        JSONObject updated = new JSONObject(read().toString());
        if (url.isEmpty()) {
            updated.remove(profile);
        } else {
            updated.put(profile, url);
        }
        String encoded = Base64.encodeToString(crypto.encrypt(
                updated.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit rather than apply, so a failed write is reported instead of silently lost.
        if (!prefs.edit().putString("sources", encoded).commit()) {
            throw new IOException("Could not save guide source");
        }
        cached = updated;
    }

    synchronized void copy(String source, String destination) throws Exception {
        // Fills the destination only when it has no address and the source has one, so an existing
        // address is never overwritten.
        if (get(destination).isEmpty() && !get(source).isEmpty()) set(destination, get(source));
    }

    static boolean valid(String url) {
        try {
            URI uri = new URI(url);
            // Accepts http or https addresses of at most 8192 characters that have a host, with no
            // user info and no fragment.
            return url.length() <= 8192
                    && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null
                    && uri.getFragment() == null;
        } catch (Exception failure) { return false; }
    }

    /**
     * An empty URL leaves the profile unchanged. Otherwise the result is "profile:xmltv:" plus 64
     * hex digits of the URL's SHA-256, so each distinct URL gets its own key.
     */
    static String scope(String profile, String customUrl) {
        if (customUrl.isEmpty()) return profile;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(customUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(profile).append(":xmltv:");
            // A Byte given to %02x prints as two unsigned hex digits, so -1 becomes "ff".
            for (byte value : digest) key.append(String.format("%02x", value));
            return key.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Falls back to a fixed label when the URL cannot be parsed.
     */
    static String display(String url) {
        try { return new URI(url).getHost(); }
        catch (Exception ignored) { return "Custom XMLTV"; }
    }
}
