/*
 * Fetches the app's service configuration on a background executor, validates it, forces the
 * standalone policy fields onto it and applies it on the UI thread. The first fetch, whether it
 * succeeds or fails, drives startup through finishStartup, which sets started. After that, a
 * main-looper tick calls refresh every minute while the activity is alive and in the foreground,
 * but the network is hit at most once per five minutes. Configs whose stamp differs are parked in
 * pending and applied by applyPendingConfig, which may sign out, rebuild the login screen or move
 * the signed-in account to a new host.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

final class RemoteConfig {
    final MainActivity activity;
    /**
     * Bound to the main looper, so tick runs on the same thread as the ui() callbacks that change
     * this object's fields.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while the activity is alive and in the foreground; once the chain
     * stops, only foreground() restarts it.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (activity.alive && activity.foreground) {
                refresh(false);
                handler.postDelayed(this, 60000);
            }
        }
    };
    /**
     * busy stops a second fetch while one is in flight, started turns true on the first full pass
     * of finishStartup, and migrating holds off applyPendingConfig while an account move is
     * running.
     */
    boolean busy, started, migrating;
    /**
     * Wall-clock milliseconds when the last fetch began; zero makes the next non-forced refresh
     * fetch.
     */
    long lastCheck;
    JSONObject pending;
    RemoteConfig(MainActivity activity) { this.activity = activity; }
    void start() { refresh(true); }
    void foreground() {
        // Removing first keeps repeated foreground calls from stacking several tick chains.
        handler.removeCallbacks(tick);
        if (started) handler.post(tick);
    }
    void background() { handler.removeCallbacks(tick); }
    /**
     * Clearing lastCheck lets even a non-forced refresh fetch; before startup the refresh is also
     * forced.
     */
    void retry() {
        lastCheck = 0;
        refresh(!started);
    }
    /**
     * Without force, a call inside five minutes of lastCheck only runs access checks and pending
     * work: with lastCheck at 0 ms and a tick at 240000 ms, 240000 < 300000 so nothing is fetched.
     */
    void refresh(boolean force) {
        if (busy || "https://service.example/app".isEmpty()) return;
        if (!force && System.currentTimeMillis() - lastCheck < 300000) {
            if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
            applyPending();
            return;
        }
        // Both are set before dispatch, so ticks during the fetch return early and the throttle
        // counts from the request start.
        busy = true;
        lastCheck = System.currentTimeMillis();
        activity.io.execute(() -> {
            try {
                JSONObject config = fetchConfig();
                // fetchConfig has already applied both steps; on the forced object, with an empty
                // serverUrl and both flags false, only the revision and name checks can still
                // fail.
                validate(config);
                standaloneConfig(config);
                activity.ui(() -> {
                    // Cleared first, so the next refresh is never blocked by this result whichever
                    // branch follows.
                    busy = false;
                    activity.appAccess.policyKnown = true;
                    if (!started) {
                        String oldHost = activity.config.optString("serverUrl");
                        // migrationHost keeps the previous host only when the server address
                        // changed; empty means there is nothing to migrate.
                        activity.migrationHost = oldHost.equals(config.optString("serverUrl")) ? "" : oldHost;
                        activity.config = config;
                        activity.host = config.optString("serverUrl");
                        // The config is persisted at once unless the host changed and saved
                        // credentials exist.
                        if (activity.migrationHost.isEmpty() || !activity.credentials.hasSaved()) save(config);
                        activity.appAccess.verify(this::finishStartup);
                    } else {
                        // After startup a config is parked only when stamp differs; changes to
                        // other fields are not applied.
                        if (!stamp(activity.config).equals(stamp(config))) pending = config;
                        applyPending();
                        // Access fields are copied into the current config straight away, and
                        // prefs are written only when accessRequired or offlineHours actually
                        // changed, with 48 as the default for offlineHours.
                        if (activity.appAccess.required() || config.optBoolean("accessRequired")) {
                            boolean changed = activity.config.optBoolean("accessRequired") != config.optBoolean("accessRequired")
                                    || activity.config.optInt("offlineHours", 48) != config.optInt("offlineHours", 48);
                            try {
                                activity.config.put("accessRequired", config.optBoolean("accessRequired"))
                                        .put("offlineHours", config.optInt("offlineHours", 48));
                                if (changed) save(activity.config);
                            } catch (Exception ignored) {}
                            if (activity.appAccess.due() || !activity.appAccess.allowed()) activity.appAccess.verify(() -> {});
                        }
                    }
                });
            } catch (Exception e) {
                activity.ui(() -> {
                    busy = false;
                    // Before startup, a stored config lets startup continue offline through
                    // ensure; without one, a connection screen retries through finishStartup.
                    if (!started) {
                        if (activity.prefs.contains("config")) {
                            activity.appAccess.policyKnown = true;
                            activity.appAccess.ensure(this::finishStartup);
                        } else activity.appAccess.showConnection("Sidekick Player could not be reached. Check your connection, then choose Check again.", this::finishStartup);
                    } else if (!activity.appAccess.allowed()) activity.appAccess.ensure(() -> {});
                    else if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
                });
            }
        });
    }
    // Forces the standalone policy onto every received config.
    static void standaloneConfig(JSONObject c) throws Exception {
        // Overwrites whatever the server sent, so every fetched config leaves with an empty
        // serverUrl, which validate accepts.
        c.put("serverUrl", "").put("managedOnly", false).put("standaloneEnabled", false)
                .put("accessRequired", true);
    }
    static String configUrl() { return "https://service.example/app/api/config?channel=stable"; }
    JSONObject fetchConfig() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(configUrl()).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        // With redirects disabled, a 3xx reply falls through to the non-200 check and counts as a
        // failure.
        c.setInstanceFollowRedirects(false);
        // A conditional request is sent only when both a cached body and an ETag are stored.
        String cached = activity.prefs.getString("remoteConfigBody", "");
        String etag = activity.prefs.getString("remoteConfigEtag", "");
        // Conditional request: a 304 reuses the cached body.
        if (!cached.isEmpty() && !etag.isEmpty()) c.setRequestProperty("If-None-Match", etag);
        try {
            int code = c.getResponseCode();
            // The cached body is the raw server text, so it goes through validate and
            // standaloneConfig again.
            if (code == 304 && !cached.isEmpty()) {
                JSONObject config = new JSONObject(cached);
                validate(config);
                standaloneConfig(config);
                return config;
            }
            if (code != 200) throw new IOException();
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // The limit is checked after each 8 KB chunk, so at most one buffer past
                    // 7,500,000 bytes is read before aborting.
                    if (out.size() > 7_500_000) throw new IOException();
                }
                String body = out.toString("UTF-8");
                JSONObject config = new JSONObject(body);
                validate(config);
                standaloneConfig(config);
                // Body and ETag are stored only after parsing and validation succeed; a missing
                // ETag is stored as empty, which turns off the conditional request next time.
                String tag = c.getHeaderField("ETag");
                activity.prefs.edit().putString("remoteConfigBody", body)
                        .putString("remoteConfigEtag", tag != null ? tag : "").apply();
                return config;
            }
        } finally {
            // Runs on every exit, including the 304 return and thrown errors.
            c.disconnect();
        }
    }

    // Fingerprint of the fields whose change requires applying a new config.
    static String stamp(JSONObject o) {
        // optJSONObject yields null when release is absent, so browsingAvailable true, revision 12
        // and no release give "true:12:null".
        return o.optBoolean("browsingAvailable", false) + ":" + o.optLong("revision") + ":" + o.optJSONObject("release");
    }

    /**
     * Any broken rule throws IOException, sending refresh to its failure branch. managedOnly and
     * standaloneEnabled must be JSON booleans when present, so the string "true" is rejected.
     * managedOnly needs a serverUrl, standaloneEnabled needs managedOnly, and revision and name
     * must exist.
     */
    static void validate(JSONObject config) throws Exception {
        String address = config.optString("serverUrl");
        if (!address.isEmpty() && !ProviderMigration.validAddress(address)) throw new IOException();
        if (config.has("managedOnly") && !(config.opt("managedOnly") instanceof Boolean)) throw new IOException();
        if (config.optBoolean("managedOnly") && address.isEmpty()) throw new IOException();
        if (config.has("standaloneEnabled") && !(config.opt("standaloneEnabled") instanceof Boolean)) throw new IOException();
        if (config.optBoolean("standaloneEnabled") && !config.optBoolean("managedOnly")) throw new IOException();
        if (!config.has("revision") || !config.has("name")) throw new IOException();
    }

    void save(JSONObject config) {
        // A failure in the accent lookup is ignored so the config is still persisted and the
        // branding refreshed.
        try { activity.accent = Appearance.accent(activity.prefs, config); } catch (Exception ignored) {}
        activity.prefs.edit().putString("config", config.toString()).apply();
        activity.refreshSidebarBranding();
    }

    /**
     * Passed as the callback to access screens, so it can run many times. offerChoice returning
     * true means a choice screen is up and will call back. Once started, later calls only rebuild
     * the login screen or the current view.
     */
    void finishStartup() {
        if (activity.appAccess.offerChoice(this::finishStartup)) return;
        if (!activity.appAccess.allowed()) {
            activity.appAccess.ensure(this::finishStartup);
            return;
        }
        if (started) {
            activity.appAccess.screen = false;
            if (activity.library == null && activity.guide == null) {
                activity.login();
                activity.restoreLogin();
            } else activity.render();
            return;
        }
        // Set before foreground() so that foreground actually posts the tick.
        started = true;
        activity.appAccess.screen = false;
        if (!activity.playlistManager.restore()) {
            activity.login();
            activity.restoreLogin();
            if (activity.username.isEmpty() && !activity.appAccess.standaloneSelected())
                activity.hint(activity.host.isEmpty()
                        ? "Choose Add your own provider to get started." : "Ready to sign in.");
        }
        foreground();
    }

    /**
     * True during multiview, playback, a running recording service or a playing guide preview;
     * host migration is postponed while this holds.
     */
    boolean watching() {
        return (activity.guide != null && activity.guide.multiview != null) || activity.playing
                || RecordingService.running() || (activity.guide != null && activity.guide.preview != null
                && activity.guide.preview.isPlaying());
    }

    void applyPending() {
        applyPendingConfig();
        // Once pending work is done, a non-choice access screen that now allows access is
        // dismissed and startup continues.
        if (activity.appAccess.screen && !activity.appAccess.choiceScreen
                && activity.appAccess.allowed()) {
            activity.appAccess.continueWith(this::finishStartup);
        }
    }

    void applyPendingConfig() {
        // Nothing is applied before startup, during a migration or without a pending config.
        if (pending == null || migrating || !started) return;
        String host = pending.optString("serverUrl");
        String oldHost = activity.host;
        boolean standalone = activity.appAccess.standaloneSelected();
        boolean managed = AppAccess.effectiveManagedOnly(pending, standalone);
        // A change of managed-only mode cancels access checks and playlist work, and only the two
        // mode flags are copied into the current config.
        if (activity.managedOnly() != managed) {
            activity.appAccess.cancelCheck();
            activity.playlistManager.cancel();
            if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
            try {
                activity.config.put("managedOnly", pending.optBoolean("managedOnly"))
                        .put("standaloneEnabled", pending.optBoolean("standaloneEnabled"));
                save(activity.config);
            } catch (Exception ignored) {}
        }
        // In managed mode, an active playlist or demo session is signed out completely and pending
        // becomes the config.
        if (managed && (!activity.activePlaylistId.isEmpty() || activity.demo)) {
            activity.playlistManager.cancel();
            activity.prepareAccountSwitch();
            activity.activePlaylistId = "";
            activity.username = "";
            activity.password = "";
            activity.demo = false;
            activity.migrationHost = "";
            activity.config = pending;
            save(pending);
            pending = null;
            activity.host = host;
            activity.login();
            activity.restoreLogin();
            if (activity.username.isEmpty())
                activity.hint("Use your managed service username and password to sign in.");
        } else if (!activity.activePlaylistId.isEmpty() || activity.demo || activity.username.isEmpty()
                || oldHost.equals(host) || host.isEmpty()) {
            // Adopted directly when the session is a playlist or demo, nobody is signed in, or the
            // host is unchanged or empty.
            activity.config = pending;
            save(pending);
            pending = null;
            // An existing session keeps its screen; only a signed-out login screen is rebuilt for
            // the new host.
            if (!activity.activePlaylistId.isEmpty() || !activity.username.isEmpty() || activity.demo) return;
            // Keep what was typed on the login screen across the rebuild.
            String user = activity.user == null ? "" : activity.user.getText().toString();
            String pass = activity.pass == null ? "" : activity.pass.getText().toString();
            boolean rememberedBox = activity.remember != null && activity.remember.isChecked();
            activity.host = host;
            activity.login();
            // login may not build the fields, so the restore is skipped when the user field is
            // absent.
            if (activity.user != null) {
                activity.user.setText(user);
                activity.pass.setText(pass);
                activity.remember.setChecked(rememberedBox);
            }
            return;
        } else if (watching()) return;
        else {
            // The signed-in account moves to the new server once it authenticates there.
            migrating = true;
            // Snapshots taken here let the UI callback detect an account switch that happened
            // during the network call.
            int generation = activity.generation;
            String user = activity.username, pass = activity.password;
            boolean remember = activity.credentials.hasSaved();
            JSONObject config = pending;
            activity.io.execute(() -> {
                try {
                    // The credentials are tested on the new host first: auth must be 1 and status
                    // Active, and a missing status counts as Active.
                    JSONObject root = new JSONObject(activity.get(host + "/player_api.php?username=" + activity.enc(user)
                            + "&password=" + activity.enc(pass)));
                    JSONObject info = root.optJSONObject("user_info");
                    if (info == null || info.optInt("auth") != 1
                            || !"Active".equalsIgnoreCase(info.optString("status", "Active"))) throw new IOException();
                    activity.ui(() -> {
                        migrating = false;
                        // Any change during the call aborts with pending left in place; migrating
                        // is already cleared so a later refresh can retry.
                        if (generation != activity.generation || !activity.host.equals(oldHost)
                                || watching() || pending != config) return;
                        try {
                            XtreamOptions.copy(activity, oldHost, host, user);
                            // A failed profile move aborts before the host switch, although the
                            // option copy above has already run.
                            if (!activity.profiles.migrate(oldHost, host, user)) throw new IOException();
                            activity.guideSources.copy(oldHost + ":" + user, host + ":" + user);
                            if (remember)
                                activity.credentials.save(host, user, pass);
                        } catch (Exception failed) {
                            return;
                        }
                        // Runs only after the credential data moved, then the session switches to
                        // the new host and reloads the same section.
                        new RecordingSchedule(activity).migrate(oldHost, host, RecordingStore.owner(activity));
                        String oldSection = activity.section;
                        activity.prepareAccountSwitch();
                        activity.activePlaylistId = "";
                        activity.host = host;
                        activity.username = user;
                        activity.password = pass;
                        activity.config = pending;
                        activity.migrationHost = "";
                        activity.xtreamAccountInfo = XtreamParameters.sanitizeInfo(info);
                        activity.providerConnectionLimit = activity.xtreamAccountInfo.optInt("max_connections", 0);
                        activity.archiveTimezone = CatchupTv.timezone(root);
                        save(pending);
                        pending = null;
                        activity.favorites = new HashSet<>(activity.prefs.getStringSet("favorites", Collections.emptySet()));
                        activity.section = oldSection;
                        activity.shell();
                        activity.loadSection();
                        Toast.makeText(activity, "Service connection updated. Your saved settings are ready.",
                                Toast.LENGTH_LONG).show();
                    });
                } catch (Exception failed) {
                    // A failed check only clears migrating; pending is kept for the next attempt.
                    activity.ui(() -> migrating = false);
                }
            });
        }
    }
}
