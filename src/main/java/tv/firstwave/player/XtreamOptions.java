/*
 * Keeps per-account provider options (stream format, live TV on or off, VOD on or off) in the
 * "xtream_options" preferences. Each account's entries are keyed by a SHA-256 hash of its
 * normalized host and user name. The most recent key is cached per activity and recomputed when
 * the host or user changes. `read` falls back to the older global "liveTs" flag when no format has
 * been stored. `enabled`, `includes` and `preferTransportStream` map categories and item kinds
 * onto these flags, and demo and M3U sessions bypass the per-account options.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.WeakHashMap;

final class XtreamOptions {
    /**
     * Any format other than "ts", null included, is normalized to "m3u8".
     */
    static final class State { final String format; final boolean tv, vod; State(String format, boolean tv, boolean vod) { this.format="ts".equals(format)?"ts":"m3u8"; this.tv=tv; this.vod=vod; } }
    /**
     * Weak keys let a cached entry disappear once its activity is no longer referenced.
     */
    static final WeakHashMap<MainActivity, AccountKey> keys = new WeakHashMap<>();
    static final class AccountKey { final String host, user, key; AccountKey(String host, String user) { this.host=host; this.user=user; key=XtreamOptions.key(host,user); } }
    /**
     * Synchronized because WeakHashMap is not thread-safe.
     */
    static synchronized String currentKey(MainActivity activity, String host, String user) {
        AccountKey key = keys.get(activity);
        if (key == null || !Objects.equals(host,key.host) || !Objects.equals(user,key.user)) { key = new AccountKey(host,user); keys.put(activity,key); }
        return key.key;
    }
    static SharedPreferences store(MainActivity activity) { return activity.getSharedPreferences("xtream_options", android.content.Context.MODE_PRIVATE); }
    static String key(String host, String user) {
        String h = host == null ? "" : host.trim(); while (h.endsWith("/")) h = h.substring(0,h.length()-1);
        try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest((h+"\n"+(user==null?"":user)).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("account:"); char[] hex="0123456789abcdef".toCharArray();
            // Each byte becomes two lowercase hex digits; masking with 255 turns a byte of -1 into
            // 255, giving "ff". The result is "account:" followed by 64 hex characters.
            for (byte v : bytes) { out.append(hex[(v&255)>>>4]).append(hex[v&15]); } return out.toString(); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    static State read(MainActivity activity) { return read(activity, activity.host, activity.username); }
    static State read(MainActivity activity, String host, String user) {
        // The legacy fallback is "m3u8" only when "liveTs" exists and is false; otherwise it is
        // "ts". TV and VOD default to enabled.
        SharedPreferences p = store(activity); String k = currentKey(activity,host,user); String legacyFormat = activity.prefs != null && activity.prefs.contains("liveTs") && !activity.prefs.getBoolean("liveTs",false) ? "m3u8" : "ts";
        return new State(p.getString(k+":format", legacyFormat), p.getBoolean(k+":tv", true), p.getBoolean(k+":vod", true));
    }
    static void save(MainActivity activity, String host, String user, State s) throws IOException { String k=currentKey(activity, host, user); if (!store(activity).edit().putString(k+":format",s.format).putBoolean(k+":tv",s.tv).putBoolean(k+":vod",s.vod).commit()) throw new IOException("Provider options could not be saved"); }
    static void copy(MainActivity activity, String oldHost, String newHost, String user) throws IOException {
        // Entries already present under the new key are kept; only missing ones are copied from
        // the old key.
        String before=key(oldHost,user), after=key(newHost,user); if (before.equals(after)) return;
        SharedPreferences prefs=store(activity); SharedPreferences.Editor edit=prefs.edit(); boolean changed=false;
        for (String suffix : new String[] {":format", ":tv", ":vod"}) {
            if (prefs.contains(before+suffix) && !prefs.contains(after+suffix)) { if (suffix.equals(":format")) edit.putString(after+suffix,prefs.getString(before+suffix,"m3u8")); else edit.putBoolean(after+suffix,prefs.getBoolean(before+suffix,true)); changed=true; }
        } if (changed && !edit.commit()) throw new IOException("Provider options could not be migrated");
    }
    /**
     * Categories other than TV, Movies and Shows are never filtered.
     */
    static boolean enabled(MainActivity activity, String category) { if (activity.demo || activity.isM3u()) return true; String k = "TV".equals(category) ? "tv" : ("Movies".equals(category)||"Shows".equals(category) ? "vod" : ""); return k.isEmpty() || store(activity).getBoolean(currentKey(activity,activity.host,activity.username)+":"+k,true); }
    /**
     * Unknown kinds pass through unchanged as the category, so they are enabled unless they equal
     * "TV", "Movies" or "Shows".
     */
    static boolean includes(MainActivity activity, String kind) { return enabled(activity, "live".equals(kind) || "program".equals(kind) ? "TV" : ("movie".equals(kind) || "vod".equals(kind) ? "Movies" : ("series".equals(kind)||"episode".equals(kind) ? "Shows" : kind))); }
    /**
     * Demo and M3U sessions use the global "liveTs" flag, which defaults to false; Xtream accounts
     * use their stored format.
     */
    static boolean preferTransportStream(MainActivity activity) { return activity.demo || activity.isM3u() ? activity.prefs.getBoolean("liveTs", false) : "ts".equals(read(activity).format); }
    private XtreamOptions() {}
}
