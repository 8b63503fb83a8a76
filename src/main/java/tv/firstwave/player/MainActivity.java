/*
 * Runs the player's single screen. It signs in to an Xtream-style account, an M3U playlist or the
 * demo catalog, loads each section (Home, TV, Movies, Shows, Favorites), picks the view that shows
 * it, and plays video-on-demand in a full-screen ExoPlayer. Most state lives in package-visible
 * fields that the helper screens and stores read and write through the activity reference they are
 * given. Network and disk work runs on the `io` pool, and results come back through `ui()`. Each
 * callback compares a captured `generation` token with the current one, so a sign-out, account
 * switch, cancel or section change makes older results fall away. Playback swaps the content view
 * for the player and, on stop, puts back the browsing view saved in `browserView`.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are package-private so the helper screens, which each receive this activity in their
 * constructor, can read and change the current account, section and view state directly.
 */
public class MainActivity extends Activity {
    AppAccess appAccess;
    RemoteConfig remoteConfig;
    PlaylistManager playlistManager;
    LibraryPreparation preparation;
	SharedPreferences prefs;
	ViewerProfiles profiles;
	CredentialStore credentials;
	ChannelControls channelControls;
	VodLibrary library;
	LiveGuide guide;
	ProviderCache providerCache;
	CatalogLoader catalogLoader;
	PreparedBrowse prepared;
	HomeScreen homeScreen;
	LibraryShell libraryShell;
	VodPlaybackUi vodUi;
	GuideSourceStore guideSources;
	FullEpg fullEpg;
    GlobalSearch activeSearch;
	Set<String> favorites;
	LinearLayout root, nav, content, categoryList, list;
	TextView status;
	EditText search, user, pass;
	ImageView loginLogo;
	Button signInButton;
	CheckBox remember;
	/**
	 * `loading` is true while a section's catalog request is in flight. Back cancels it, and
	 * callbacks that find it false drop their result. `alive` turns false in `onDestroy`, and
	 * `ui()` then runs nothing further.
	 */
	boolean loginBusy, autoStartPending, loading, playbackReady, playingVod, playbackBackHeld, foreground, playing, alive = true, sectionSwitch, pendingChannelFullscreen, pendingReminders;
	Runnable pendingBackupPermission;
    Bitmap sectionSnapshot;
	/**
	 * `playingItem` is the JSON item of the current on-demand playback. Progress saving reads its
	 * `_catchup`, `_recording` and `_seriesKey` flags.
	 */
	JSONObject config = new JSONObject(), playingItem;
	JSONArray items = new JSONArray(), categories = new JSONArray();
	String migrationHost = "";
	/**
	 * `host`, `username` and `password` identify the account. The string "demo" or `host:username`
	 * is used as the prefix for history, favorites, backup and browse keys, so every account keeps
	 * its own saved data.
	 */
	String host = "", username = "", password = "", section = "TV", category = "", filter = "", pendingSeriesId = "", pendingMovieId = "", pendingChannelId = "",
			playingKey = "";
    String homePreviewScope = "";
    Map<String, JSONArray[]> homePreview = new HashMap<>();
	boolean demo = false, openingMyListItem = false;
	/**
	 * `generation` is the cancellation counter. Async work captures it as a token and does nothing
	 * if it has changed by the time the result arrives on the UI thread.
	 */
	int page = 0, generation = 0, providerConnectionLimit = 0;
	/**
	 * Rows per page in the fallback list. Page 2, for example, shows filtered entries 80 to 119.
	 */
	final int PAGE_SIZE = 40;
	JSONObject xtreamAccountInfo = new JSONObject();
	TimeZone archiveTimezone = TimeZone.getTimeZone("UTC");
	Dialog settingsDialog;
	/**
	 * Volatile, so a pool thread always reads the latest playlist address. A non-empty value is
	 * the only marker of M3U mode.
	 */
	volatile String m3uUrl = "";
	final List<String> m3uGuides = new ArrayList<>();
	ExoPlayer player;
	PlayerView playerView;
	View browserView;
	String lastPlaybackKind = "live";
	PlaybackHelp.Problem lastPlaybackProblem;
	Appearance.Theme theme = Appearance.DEFAULT;
	/**
	 * Starting colors for the first screens. `applyAppearance` replaces `bg`, `surface` and
	 * `accent` with values from the active theme and preferences.
	 */
	int bg = Color.rgb(16, 23, 27), surface = Color.rgb(31, 41, 46), accent = Color.rgb(103, 232, 197), muted = Color.rgb(165, 182, 179);
	long exitAt;
	/**
	 * Four worker threads shared by all background loads, image fetches and backup parsing.
	 * `onDestroy` shuts the pool down with `shutdownNow`.
	 */
	final ExecutorService io = Executors.newFixedThreadPool(4);
	/**
	 * The callback reads `this.player` when the timer fires, not when it was created. It therefore
	 * pauses whatever player exists at that moment and does nothing if playback has already
	 * stopped.
	 */
	final PlaybackSleepTimer vodSleep = new PlaybackSleepTimer(() -> {
		ExoPlayer current = this.player;
		if (current != null) { current.pause(); Toast.makeText(this, "Sleep timer · playback paused", Toast.LENGTH_SHORT).show(); }
	});
	/**
	 * Drops everything tied to the current account before another one becomes active: pending
	 * navigation targets, search, caches, the catalog loader, playlist guides and screens. Bumping
	 * `generation` makes every in-flight callback for the old account ignore its result. The
	 * archive timezone goes back to UTC, and account info and the connection limit are cleared.
	 */
	void prepareAccountSwitch() {
        if (preparation != null) preparation.cancel();
        if (prepared != null) prepared.reset();
        preparedSection = "";
        openingMyListItem = false;
        if (libraryShell != null) libraryShell.dispose();
		providerConnectionLimit = 0;
		xtreamAccountInfo = new JSONObject();
		closeHome();
        homePreview.clear();
        homePreviewScope = "";
		pendingChannelId = "";
		pendingChannelFullscreen = false;
		pendingMovieId = "";
		pendingSeriesId = "";
		archiveTimezone = TimeZone.getTimeZone("UTC");
		generation++;
		m3uUrl = "";
		m3uGuides.clear();
		if (playing) stopPlayback();
        if (activeSearch != null) {
            if (activeSearch.dialog != null) activeSearch.dialog.dismiss();
            activeSearch = null;
        }
		if (library != null) { library.dispose(); library = null; }
		if (guide != null) { guide.dispose(); guide = null; }
		catalogs.clear();
		if (catalogLoader != null) catalogLoader.reset();
        retainedArtwork.evictAll();
        retainedDetails.clear();
        retainedVodOrder.clear();
        if (navigationWarmup != null) { navigationWarmup.close(); navigationWarmup = null; }
        fullEpg.revision++;
        fullEpg.status = "Not updated yet";
        sectionSnapshot = null;
        sectionSwitch = false;
		autoStartPending = prefs.getBoolean("startLastChannel", false);
	}
	/**
	 * A lighter reset used when only the Xtream content options change for the same login. It
	 * keeps retained artwork, details and order caches, cancels pending catalog requests through
	 * `cancelPendingKeepCache`, and leaves the archive timezone and connection limit untouched. It
	 * still bumps `generation` and clears every pending navigation target.
	 */
	void prepareXtreamOptions() {
        if (preparation != null) preparation.cancel();
        if (prepared != null) prepared.reset();
		generation++;
		if (catalogLoader != null) catalogLoader.cancelPendingKeepCache();
		if (playing) stopPlayback();
        if (activeSearch != null) {
            if (activeSearch.dialog != null) activeSearch.dialog.dismiss();
            activeSearch = null;
        }
		closeHome();
        homePreview.clear();
        homePreviewScope = "";
        preparedSection = "";
		pendingChannelId = "";
		pendingMovieId = "";
		pendingSeriesId = "";
		pendingChannelFullscreen = false;
		openingMyListItem = false;
		autoStartPending = false;
        sectionSnapshot = null;
        sectionSwitch = false;
        fullEpg.revision++;
	}
	/**
	 * Validates, then persists, then resets, so nothing is stored or torn down when the input is
	 * rejected. A full account switch happens only when the user or password differs. Otherwise
	 * just the options reset runs. The caller gets an `IOException` for any rule the new settings
	 * break.
	 */
	void applyXtreamAccount(String newUser, String newPassword, XtreamOptions.State newOptions, JSONObject newXtreamAccountInfo) throws Exception {
		// Rejected in demo or M3U mode, without a host or current user, with a blank new user or
		// empty password, or when both live TV and on-demand content would be turned off.
		if (demo || isM3u() || host.isEmpty() || username.isEmpty() || newUser.trim().isEmpty() || newPassword.isEmpty() || (!newOptions.tv && !newOptions.vod)) throw new IOException("Invalid account settings");
        if (appAccess != null && !appAccess.allowed()) throw new IOException("App access changed");
        if (!activePlaylistId.isEmpty() && managedOnly()) throw new IOException("Provider policy changed");
		boolean accountChanged = !username.equals(newUser) || !password.equals(newPassword);
		XtreamAccountUpdate.persist(this, newUser, newPassword, newOptions);
		// The current section and archive timezone are captured before the reset.
		// `prepareAccountSwitch` overwrites the timezone with UTC, and this saved value puts it
		// back at the next step.
		String previous = section; TimeZone timezone = archiveTimezone;
		if (accountChanged) prepareAccountSwitch(); else prepareXtreamOptions();
		username = newUser; password = newPassword; migrationHost = "";
		xtreamAccountInfo = newXtreamAccountInfo == null ? new JSONObject() : XtreamParameters.sanitizeInfo(newXtreamAccountInfo);
		// A missing `max_connections` gives 0, the same value the reset assigns.
		providerConnectionLimit = xtreamAccountInfo.optInt("max_connections", 0);
		archiveTimezone = timezone;
		// The user stays in their section if the new options still enable it. For example, if they
		// are in Movies and on-demand content was just turned off, they move to whatever
		// `startSection()` returns.
		section = XtreamOptions.enabled(this, previous) ? previous : startSection(); category = ""; filter = "";
		if (settingsDialog != null) settingsDialog.dismiss(); shell(); loadSection();
	}
	/**
	 * Switches to a saved Xtream playlist entry. The policy and access checks throw before any
	 * state changes. `getString` throws when the entry lacks host, user or password, and that
	 * exception goes to the caller.
	 */
	void activatePlaylist(JSONObject selected, String id) throws Exception {
        if (managedOnly()) throw new IOException("Only the managed DNS is allowed");
		if (appAccess != null && appAccess.standaloneSelected() && !appAccess.allowed()) throw new IOException("Sidekick activation is required");
		prepareAccountSwitch(); activePlaylistId = id;
		host = selected.getString("host"); username = selected.getString("user"); password = selected.getString("password");
		migrationHost = ""; demo = false; section = startSection(); category = ""; filter = "";
        prefs.edit().putBoolean("playlistEnabled", true).apply();
		shell(); loadSection();
	}
	boolean isM3u() { return !m3uUrl.isEmpty(); }
	M3uPlaylist downloadM3u(String url) throws Exception {
		return M3uPlaylist.download(url, userAgent());
	}
	/**
	 * Serves M3U content from memory. TV gets the parsed categories and channels, while Movies and
	 * Shows get empty arrays, so `loadSection` finds all three in `catalogs`. Each section's load
	 * time is stamped under `catalogTime:host:username:section`.
	 */
	void installM3u(M3uPlaylist playlist) {
		m3uGuides.clear();
		m3uGuides.addAll(playlist.guides);
		catalogs.put("TV", new JSONArray[]{playlist.categories, playlist.channels});
		catalogs.put("Movies", new JSONArray[]{new JSONArray(), new JSONArray()});
		catalogs.put("Shows", new JSONArray[]{new JSONArray(), new JSONArray()});
		for (String target : CatalogLoader.SECTIONS) prefs.edit().putLong("catalogTime:" + host + ":" + username + ":" + target, System.currentTimeMillis()).apply();
	}
	/**
	 * The host is set to `m3u:` plus the playlist id and the user to "playlist". Keys built from
	 * them (history, favorites, backup) are therefore separate for each M3U playlist.
	 */
	void activateM3u(JSONObject selected, String id, M3uPlaylist playlist) throws Exception {
        if (managedOnly()) throw new IOException("Only the managed DNS is allowed");
		if (appAccess != null && appAccess.standaloneSelected() && !appAccess.allowed()) throw new IOException("Sidekick activation is required");
		prepareAccountSwitch(); activePlaylistId = id;
		m3uUrl = selected.getString("url"); host = "m3u:" + id; username = "playlist"; password = ""; migrationHost = ""; demo = false;
		section = startSection(); category = ""; filter = "";
		prefs.edit().putBoolean("playlistEnabled", true).apply();
		installM3u(playlist); shell(); loadSection();
	}
	/**
	 * Forgets recording ownership first. With a saved playlist active, it removes that playlist
	 * and hands control to `playlistManager.managed()` instead of the login screen. If removal
	 * fails, a hint is shown and nothing else changes. Without a saved playlist, it clears stored
	 * credentials and rebuilds the login UI.
	 */
	void signOut() {
        new RecordingSchedule(this).forgetOwner(RecordingStore.owner(this));
        playlistManager.cancel();
        if (!activePlaylistId.isEmpty()) {
            try {playlistManager.store.remove(activePlaylistId);} catch (Exception ignored) { hint("Could not remove saved playlist. Please try again."); return; }
            playlistManager.managed(); return;
        }
        if (library != null) {library.dispose(); library = null;} if (guide != null) {guide.dispose(); guide = null;}
        autoStartPending = false; credentials.clear(); username = ""; password = ""; demo = false; login();
		hint("Signed out. Saved login removed.");
	}
    final SidebarBranding sidebarBranding = new SidebarBranding();
    /**
     * `update` reports whether the branding derived from `config` changed, and only then are the
     * visible screens redrawn.
     */
    void refreshSidebarBranding() {if (sidebarBranding.update(config)) { if (guide != null) guide.canvas.invalidate(); if (library != null) library.invalidate(); if (libraryShell != null) libraryShell.invalidate(); if (homeScreen != null) homeScreen.invalidate(); }}
	/**
	 * Builds detached `root`, `content` and `status` views so code that writes to them before a
	 * real screen exists still has targets. What is actually shown is a fresh `LibraryShell`
	 * carrying the loading notice.
	 */
	void loadingShell() {
		if (libraryShell != null) libraryShell.dispose();
		root = column(); content = column(); status = text("Loading your library…", 17, muted);
		libraryShell = new LibraryShell(this); libraryShell.notice = "Loading your library…";
		setContentView(libraryShell); libraryShell.requestFocus();
	}
	void shell() {
        closeHome();
		if (library != null) {library.dispose(); library = null;}
		if (guide != null) {guide.dispose(); guide = null;}
		loadingShell();
	}
	void settings() { settingsDialog = new SettingsDrawer(this); settingsDialog.show(); }
	/**
	 * Child profiles get a toast and never reach the settings drawer opened in recordings mode.
	 */
	void recordings() {
		Runnable open = () -> { settingsDialog = new SettingsDrawer(this, true); settingsDialog.show(); };
		if (profiles.child()) {Toast.makeText(this, "Switch to an adult profile to open Recordings", Toast.LENGTH_LONG).show(); return;}
		open.run();
	}
	/**
	 * One recent-channel list per account, or a shared "demo" list in demo mode.
	 */
	String historyKey() { return "recent:" + (demo ? "demo" : host + ":" + username); }
	List<String> recentChannels() {
		ArrayList<String> recent = new ArrayList<>();
		// A missing or unreadable stored value yields an empty list.
		try { JSONArray values = new JSONArray(prefs.getString(historyKey(), "[]")); for (int i = 0; i < values.length(); i++) recent.add(values.getString(i)); } catch (Exception ignored) {}
		return recent;
	}
	/**
	 * Moves the id to the front and keeps at most 30 entries. For example, `[a, b, c]` recording
	 * `b` becomes `[b, a, c]`, and a 31st new id pushes out the oldest one.
	 */
	void recordChannel(String id) {
		if (id.isEmpty()) return;
		List<String> recent = recentChannels(); recent.remove(id); recent.add(0, id);
		while (recent.size() > 30) recent.remove(recent.size() - 1);
		prefs.edit().putString(historyKey(), new JSONArray(recent).toString()).apply();
	}
	void initializePlayerPreferences() {
		applyAppearance();
		// Seeds the live-TV picture mode from the general picture mode once, only while no live
		// value has been stored.
		if (!prefs.contains("livePictureMode")) prefs.edit().putInt("livePictureMode", prefs.getInt("pictureMode", AspectRatioFrameLayout.RESIZE_MODE_FIT)).apply();
	}
	/**
	 * Reads the theme and accent, then pushes them into whichever screens currently exist. Each is
	 * null-checked because only some are alive at a time.
	 */
	void applyAppearance() {
		theme = Appearance.read(prefs); bg = theme.background; surface = theme.surface; accent = Appearance.accent(prefs, config);
		if (root != null) root.setBackgroundColor(bg);
		if (guide != null) guide.applyAppearance();
		if (library != null) library.applyAppearance();
		if (libraryShell instanceof MyListScreen) ((MyListScreen) libraryShell).applyAppearance(); else if (libraryShell != null) libraryShell.invalidate();
		if (homeScreen != null) homeScreen.invalidate();
		// The search screen always uses a fixed dark background rather than the theme color.
		if (activeSearch != null && activeSearch.screen != null) { activeSearch.screen.setBackgroundColor(0xFF101419); activeSearch.list.applyAppearance(); }
		if (settingsDialog instanceof SettingsDrawer) ((SettingsDrawer) settingsDialog).applyAppearance();
		if (vodUi != null) vodUi.applyAppearance();
	}
	void applyPlaybackPreferences() {
		if (playerView != null) playerView.setResizeMode(prefs.getInt("pictureMode", AspectRatioFrameLayout.RESIZE_MODE_FIT));
		if (guide != null) { guide.video.setResizeMode(prefs.getInt("livePictureMode", AspectRatioFrameLayout.RESIZE_MODE_FIT)); guide.channelFrame.syncScale(); }
	}
	/**
	 * Both the playlist-specific and the general user-agent preferences go to
	 * `PlayerUserAgent.resolve`. The result is sent by every HTTP request here and by the player's
	 * data source.
	 */
	String userAgent() { return PlayerUserAgent.resolve(prefs.getString("playlistUserAgent", ""), prefs.getString("userAgent", "")); }
	/**
	 * M3U playlists are simply downloaded again. For accounts, it cancels preparation, invalidates
	 * prepared pages and every section's cached catalog, and marks the guide stale if "refresh
	 * guide with playlist" is on (default true), then rebuilds the shell and reloads.
	 */
	void refreshPlaylists() {
		if (isM3u()) { refreshM3u(); return; }
		if (preparation != null) preparation.cancel();
		if (prepared != null) prepared.invalidatePages();
		for (String target : CatalogLoader.SECTIONS) catalogLoader.invalidate(target);
		if (prefs.getBoolean("epgOnPlaylist", true)) prefs.edit().putLong("epgInvalidated", System.currentTimeMillis()).apply();
		shell(); loadSection();
	}
	/**
	 * Writing needs storage permission only up to Android API 28 and reading only up to API 32. On
	 * newer releases the name stays empty and the method returns true at once. When a request is
	 * made, `retry` is stored and false is returned so the caller stops. Request code 94 routes
	 * the answer back.
	 */
	boolean backupPermission(boolean write, Runnable retry) {
		String permission = write && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? "android.permission.WRITE_EXTERNAL_STORAGE" : (!write && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ? "android.permission.READ_EXTERNAL_STORAGE" : "");
		if (!permission.isEmpty() && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { pendingBackupPermission = retry; requestPermissions(new String[]{permission}, 94); return false; }
		return true;
	}
	/**
	 * Only one retry is kept, and it is cleared before running so a second result cannot run it
	 * twice. A denial, an empty result array or a missing retry shows the storage toast.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode != 94) return;
		Runnable retry = pendingBackupPermission; pendingBackupPermission = null;
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && retry != null) { retry.run(); return; }
		Toast.makeText(this, "Storage access is needed to use the backup file in Downloads", Toast.LENGTH_LONG).show();
	}
	/**
	 * Prefers a JSON document picker. If no app handles it, it falls back to a content picker for
	 * any type, and returns null when neither resolves.
	 */
	Intent backupPicker() {
		Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT); open.setType("application/json"); open.addCategory(Intent.CATEGORY_OPENABLE);
		if (getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY) != null) return open;
		Intent fallback = new Intent(Intent.ACTION_GET_CONTENT); fallback.setType("*/*"); fallback.addCategory(Intent.CATEGORY_OPENABLE);
		if (getPackageManager().resolveActivity(fallback, PackageManager.MATCH_DEFAULT_ONLY) != null) return fallback;
		return null;
	}
	/**
	 * The picker result comes back with request code 93. Without a usable picker, it reads the
	 * newest backup from Downloads instead.
	 */
	void importBackup() {
		channelControls.gate(() -> {
			Intent picker = backupPicker();
			if (picker == null) { importSharedBackup(); return; }
			try { startActivityForResult(picker, 93); } catch (ActivityNotFoundException ignored) { importSharedBackup(); }
		});
	}
	/**
	 * Passes itself as the retry, so after storage permission is granted the same import runs
	 * again from the top.
	 */
	void importSharedBackup() {
		if (!backupPermission(false, this::importSharedBackup)) return;
		try {
			Uri uri = BackupFiles.latest(this);
			if (uri == null) { Toast.makeText(this, "No Sidekick backup was found in Downloads", Toast.LENGTH_LONG).show(); return; }
			readBackup(uri);
		} catch (Exception ignored) { Toast.makeText(this, "Backup could not be opened from Downloads", Toast.LENGTH_LONG).show(); }
	}
	/**
	 * The playlist address and generation token are captured before downloading. The result is
	 * applied only if no account switch happened and the same playlist is still active. On failure
	 * the existing channels stay in `catalogs` untouched.
	 */
	void refreshM3u() {
		String playlist = m3uUrl; int token = generation;
		hint("Updating playlist…");
		async(() -> { try { M3uPlaylist parsed = downloadM3u(playlist); ui(() -> { if (token != generation || !playlist.equals(m3uUrl)) return; installM3u(parsed); if (prefs.getBoolean("epgOnPlaylist", true)) fullEpg.update(true); shell(); loadSection(); Toast.makeText(this, "Playlist updated", Toast.LENGTH_SHORT).show(); }); } catch (Exception ignored) { ui(() -> { if (token != generation || !playlist.equals(m3uUrl)) return; hint("Update failed. Your previous channels are still available."); Toast.makeText(this, "Could not update playlist. Previous channels kept.", Toast.LENGTH_LONG).show(); }); } });
	}
	/**
	 * Parses the file and prepares a restore plan for the current account on a worker thread, then
	 * asks the user on the UI thread. The account string is checked after parsing and again when
	 * Restore is pressed, because the user may switch accounts while the dialog is open.
	 */
	void readBackup(Uri uri) {
		String account = demo ? "demo" : host + ":" + username; int token = generation;
		async(() -> {
			try {
				BackupRestore.DevicePlan plan;
				try (InputStream stream = BackupFiles.open(this, uri)) { plan = BackupRestore.prepareDevice(BackupRestore.read(stream), profiles, account); }
				ui(() -> {
					if (token != generation || !account.equals(demo ? "demo" : host + ":" + username)) return;
					if (plan.values() == 0) { Toast.makeText(this, "No supported settings found for this account", Toast.LENGTH_LONG).show(); return; }
					new AlertDialog.Builder(this).setTitle("Restore household backup?")
							.setMessage("Restore " + plan.rows.size() + " profile" + (plan.rows.size() == 1 ? "" : "s") + " and " + plan.values() + " settings and saved items. Login, server configuration and parental PIN stay unchanged.\n\n" + plan.ignored() + " unsupported or other-account entries skipped.")
							.setNegativeButton("Cancel", null).setPositiveButton("Restore", (dialog, choice) -> {
						if (!account.equals(demo ? "demo" : host + ":" + username)) return;
						if (playing) stopPlayback();
						shell();
						String message;
						// A successful apply rewrites the stored profiles, so the profile object,
						// active preferences, channel controls and favorites are all rebuilt from
						// storage. The guide is marked stale, catalogs are cleared and the app
						// lands on Home. A failed apply only reloads the current section.
						if (plan.apply(profiles)) {
							profiles = new ViewerProfiles(this, getSharedPreferences("viewer", MODE_PRIVATE));
							prefs = profiles.preferences(profiles.active);
							initializePlayerPreferences();
							channelControls = new ChannelControls(this);
							favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
							prefs.edit().putLong("epgInvalidated", System.currentTimeMillis()).apply();
							catalogs.clear(); section = "Home"; loadSection();
							message = "Household backup restored";
						} else { loadSection(); message = "Backup could not be saved"; }
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}).show();
				});
			} catch (Exception error) {
				// Only errors whose message starts with the parental PIN prompt are shown
				// verbatim. Every other failure gets the generic message.
				String message = error.getMessage() != null && error.getMessage().startsWith("Set a parental PIN") ? error.getMessage() : "Backup could not be read. Use a valid Sidekick Player JSON backup under 2 MB.";
				ui(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
			}
		});
	}
	/**
	 * The export is pretty-printed with an indent of 2 and encoded as UTF-8, and is scoped to the
	 * current account string.
	 */
	byte[] backupBytes() throws Exception { return BackupRestore.exportDevice(profiles, demo ? "demo" : host + ":" + username).toString(2).getBytes(StandardCharsets.UTF_8); }
	/**
	 * Asks for a save location under request code 91. If no app can create documents, it writes
	 * straight to Downloads instead.
	 */
	void exportBackup() {
		Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.setType("application/json"); create.addCategory(Intent.CATEGORY_OPENABLE); create.putExtra(Intent.EXTRA_TITLE, "Sidekick-Player-backup.json");
		try { if (getPackageManager().resolveActivity(create, PackageManager.MATCH_DEFAULT_ONLY) == null) { exportSharedBackup(); return; } startActivityForResult(create, 91); } catch (ActivityNotFoundException ignored) { exportSharedBackup(); }
	}
	void exportSharedBackup() {
		if (!backupPermission(true, this::exportSharedBackup)) return;
		try { BackupFiles.save(this, backupBytes()); Toast.makeText(this, "Household backup saved in Downloads. Login and parental PIN are excluded.", Toast.LENGTH_LONG).show(); }
		catch (Exception ignored) { Toast.makeText(this, "Backup could not be saved in Downloads", Toast.LENGTH_LONG).show(); }
	}
	/**
	 * Routes picker results by request code: 93 reads a chosen backup, 92 passes the first
	 * voice-recognition result to the open search, and 91 writes the export to the chosen
	 * document. Cancelled or empty results are ignored.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 93) { if (resultCode == RESULT_OK && data != null && data.getData() != null) readBackup(data.getData()); }
		else if (requestCode == 92) {
			if (resultCode == RESULT_OK && data != null && activeSearch != null) { ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS"); if (results != null && !results.isEmpty()) activeSearch.voiceResult(results.get(0)); }
		} else if (requestCode == 91 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				try (OutputStream stream = getContentResolver().openOutputStream(data.getData())) { stream.write(backupBytes()); }
				Toast.makeText(this, "Household backup saved. Login and parental PIN are excluded.", Toast.LENGTH_LONG).show();
			} catch (Exception ignored) { Toast.makeText(this, "Backup could not be saved", Toast.LENGTH_LONG).show(); }
		}
	}
	/**
	 * Movies when live TV is disabled, whatever else is set. Otherwise "start on last channel"
	 * forces TV before "start on Home" is consulted. For example, with both options on, TV is
	 * chosen.
	 */
	String startSection() { if (!XtreamOptions.enabled(this, "TV")) return "Movies"; if (prefs.getBoolean("startLastChannel", false)) return "TV"; return prefs.getBoolean("startOnHome", false) ? "Home" : "TV"; }
	void closeHome() { if (homeScreen != null) {homeScreen.dispose(); homeScreen = null;} }
	/**
	 * Live items and shows are opened by setting a pending id that `render` consumes after
	 * switching sections. Movies either play at once or are selected in the Movies library through
	 * `pendingMovieId`.
	 */
	void openHomeItem(JSONObject item, boolean playItem) {
		String kind = item.optString("_kind");
		if (kind.equals("live")) { pendingChannelId = item.optString("stream_id"); switchSection("TV"); }
		else if (kind.equals("series")) { pendingSeriesId = item.optString("series_id"); switchSection("Shows"); }
		else if (playItem) play(item, true); else { pendingMovieId = item.optString("stream_id"); switchSection("Movies"); }
	}
	/**
	 * Reselecting the current section is ignored unless it is still loading, in which case it
	 * reloads. A suspended search is discarded when navigation leaves its result section. The
	 * current screen is captured as a bitmap before anything is disposed so the transition can
	 * animate from it.
	 */
	void switchSection(String next) {
		if (next.equals(section) && !loading) return;
        if (activeSearch != null && activeSearch.suspended && !next.equals(activeSearch.resultSection)) { clearSearchResultTarget(); activeSearch.discard(); }
        navigationStarted = SystemClock.elapsedRealtime();
		if (libraryShell != null && libraryShell.saved) libraryShell.savePosition();
        ViewGroup parent = findViewById(android.R.id.content); sectionSnapshot = parent != null && parent.getChildCount() > 0 ? SectionTransition.capture(parent.getChildAt(0)) : null; sectionSwitch = true;
		closeHome();
		if (library != null) {library.dispose(); library = null;}
		if (guide != null) {guide.dispose(); guide = null;}
		section = next; category = ""; filter = "";
        if (libraryShell != null) {libraryShell.dispose(); libraryShell = null;}
        loadSection();
	}
    /**
     * Logs how long the section took to appear. On a section switch it wraps the new view in a
     * transition from the captured snapshot. Screens start in zone 0 and move to zone 1 after 200
     * ms, but only if no key went down in between, the generation is unchanged and the view is
     * still attached. A key press during that time leaves focus where the user moved it.
     */
    void showLibrary(View next) {
        if (navigationStarted > 0) {
            Log.i("SidekickNavigation", "section=" + section + " readyMs=" + (SystemClock.elapsedRealtime() - navigationStarted) + " titlesLoading=" + (next instanceof VodLibrary && ((VodLibrary) next).pageLoading));
            navigationStarted = 0;
        }
        if (!sectionSwitch) { setContentView(next); return; }
        if (guide != null) guide.zone = 0; if (library != null) library.zone = 0;
        // A view can have only one parent, so it is detached from any earlier container before
        // being placed in the transition.
        if (next.getParent() instanceof ViewGroup) ((ViewGroup) next.getParent()).removeView(next);
        SectionTransition transition = new SectionTransition(this, next, sectionSnapshot); sectionSnapshot = null; sectionSwitch = false;
        setContentView(transition); transition.start();
        int token = generation, input = navigationInput; next.postDelayed(() -> {
            if (token != generation || input != navigationInput || !alive || !next.isAttachedToWindow()) return;
            if (next instanceof LiveGuide && ((LiveGuide) next).zone == 0) { ((LiveGuide) next).zone = 1; ((LiveGuide) next).refresh(); }
            else if (next instanceof VodLibrary && ((VodLibrary) next).zone == 0) { ((VodLibrary) next).zone = 1; next.invalidate(); }
            else if (next instanceof HomeScreen && ((HomeScreen) next).zone == 0) { ((HomeScreen) next).zone = 1; next.invalidate(); }
            else if (next instanceof LibraryShell && ((LibraryShell) next).saved && ((LibraryShell) next).zone == 0) { ((LibraryShell) next).zone = 1; next.invalidate(); }
        }, 200);
    }
	/**
	 * Writes position and duration only for ready on-demand playback. Catch-up and recorded items
	 * never store progress. Episodes also record a "last played" time under their series key.
	 */
	void savePlaybackProgress() {
		if (player == null || !playingVod || !playbackReady) return;
		if (playingItem != null && (playingItem.optBoolean("_catchup") || playingItem.optBoolean("_recording"))) return;
		PlaybackProgress.save(prefs, playingKey, player.getCurrentPosition(), player.getDuration(), player.getPlaybackState() == Player.STATE_ENDED);
		if (playingItem != null && !playingItem.optString("_seriesKey").isEmpty()) prefs.edit().putLong("lastPlayed:" + playingItem.optString("_seriesKey"), System.currentTimeMillis()).apply();
	}
	/**
	 * These caches outlive individual screens, so going back to a section can reuse artwork,
	 * details and ordering. They are emptied on account switch, login, memory pressure that pauses
	 * warming, and destroy.
	 */
	final LruCache<String, Bitmap> retainedArtwork = ArtworkCache.newCache();
	final Map<String, LinkedHashMap<String, JSONObject>> retainedDetails = new HashMap<>();
	final VodLibrary.OrderCache retainedVodOrder = new VodLibrary.OrderCache();

	final Handler progressHandler = new Handler(Looper.getMainLooper());
	/**
	 * Saves progress every 10 seconds and stops rescheduling itself once `playing` is false.
	 */
	final Runnable progressTick = new Runnable() { @Override public void run() { savePlaybackProgress(); if (playing) progressHandler.postDelayed(this, 10000); } };
	NavigationWarmup navigationWarmup; int navigationInput = 0; long navigationStarted;
	/**
	 * Lets background jobs throw checked exceptions. `async` catches them.
	 */
	interface Job { void run() throws Exception; }
	/**
	 * Section name mapped to `[categories, items]`. It is filled by M3U installs and demo loads
	 * and read by `loadSection`.
	 */
	final Map<String, JSONArray[]> catalogs = new HashMap<>();
	String activePlaylistId = "";

	CatalogLoader createCatalogLoader() { return new CatalogLoader(this); }

	String recoveryServiceAddress() { return "https://service.example/player"; }

	/**
	 * Startup order matters. The shared "viewer" preferences are used only to build the profiles,
	 * and `prefs` is then switched to the active profile's store before anything reads settings.
	 * The login UI is built first. Then either a saved playlist is restored, falling back to
	 * fetching config, or, with a non-empty recovery address, the remote-config flow starts behind
	 * a connection screen.
	 */
	@Override public void onCreate(Bundle state) {
		super.onCreate(state); pendingReminders = getIntent().getBooleanExtra("openReminders", false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		prefs = getSharedPreferences("viewer", MODE_PRIVATE);
		profiles = new ViewerProfiles(this, prefs);
		prefs = profiles.preferences(profiles.active);
        initializePlayerPreferences();
        credentials = new CredentialStore(this);
		channelControls = new ChannelControls(this);
		providerCache = new ProviderCache(this);
		catalogLoader = createCatalogLoader();
		prepared = new PreparedBrowse(this);
		preparation = new LibraryPreparation(this);
		guideSources = new GuideSourceStore(getSharedPreferences("guide_sources", MODE_PRIVATE), new CredentialStore.DeviceCryptography());
		fullEpg = new FullEpg(this);
		// Marks the guide stale on every start unless the user turned that option off.
		if (prefs.getBoolean("epgOnStart", true)) prefs.edit().putLong("epgInvalidated", System.currentTimeMillis()).apply();
		favorites = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
		playlistManager = new PlaylistManager(this);
		appAccess = new AppAccess(this);
		remoteConfig = new RemoteConfig(this);
		// Recording schedules are reconciled off the UI thread.
		io.execute(() -> new RecordingSchedule(this).reconcile());
 		login();
 		if (recoveryServiceAddress().isEmpty()) {
 			if (!playlistManager.restore()) refreshConfig();
 			return;
		}
		appAccess.showConnection("Connecting to your service…", () -> remoteConfig.finishStartup());
		remoteConfig.start();
	}

	/**
	 * Converts dp to pixels, truncating. For example, at density 1.5, `dp(8)` gives 12.
	 */
	int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

	LinearLayout column() {
		LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
	}

	TextView text(String value, int sp, int color) {
		TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
		view.setPadding(dp(8), dp(5), dp(8), dp(5)); return view;
	}

	GradientDrawable shape(int color) {
		GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(8)); return drawable;
	}

	/**
	 * Builds a full-width, 48 dp button. Focus inverts its colors so the item selected with a
	 * remote is visible. `bg` is read when focus changes, so later theme changes apply.
	 */
	Button button(String label, Runnable action) {
		Button button = new Button(this); button.setStateListAnimator(null); button.setElevation(0); button.setText(label); button.setAllCaps(false);
		button.setTextColor(Color.WHITE); button.setTextSize(15); button.setGravity(Gravity.CENTER_VERTICAL);
		button.setPadding(dp(16), dp(7), dp(16), dp(7)); button.setBackground(shape(Color.rgb(37, 45, 45)));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		params.setMargins(dp(4), dp(4), dp(4), dp(4)); button.setLayoutParams(params);
		button.setOnFocusChangeListener((view, focused) -> {
			button.setBackground(shape(focused ? Color.rgb(232, 237, 237) : Color.rgb(37, 45, 45)));
			button.setTextColor(focused ? bg : Color.WHITE);
		});
		button.setOnClickListener(view -> action.run()); return button;
	}

	void base() {
		root = column(); root.setBackgroundColor(bg); root.setPadding(dp(24), dp(18), dp(24), dp(18));
		setContentView(root);
	}

	/**
	 * Tears down every screen, search, cache and catalog, bumps `generation` and resets playback
	 * and loading flags. Config is read from preferences only if none is in memory yet. The host
	 * comes from its `serverUrl`, keeping the current host when absent. A malformed stored config
	 * is ignored. The standalone login is chosen only when that mode is both enabled and selected.
	 */
	void login() {
        if (activeSearch != null) activeSearch.discard();
        if (preparation != null) preparation.cancel();
		closeHome();
        if (libraryShell != null) libraryShell.dispose();
		homePreview.clear(); homePreviewScope = "";
		m3uUrl = ""; m3uGuides.clear(); retainedArtwork.evictAll(); retainedDetails.clear(); retainedVodOrder.clear(); if (navigationWarmup != null) {navigationWarmup.close(); navigationWarmup = null;} sectionSnapshot = null; sectionSwitch = false;
		if (library != null) { library.dispose(); library = null; }
		if (guide != null) { guide.dispose(); guide = null; }
		generation++; playing = false; loading = false; libraryShell = null; catalogs.clear();
		if (catalogLoader != null) catalogLoader.reset();
		try { if (config.length() == 0) config = new JSONObject(prefs.getString("config", "{}")); host = config.optString("serverUrl", host); accent = Appearance.accent(prefs, config); }
		catch (Exception ignored) { }
		loginBusy = false;
		if (appAccess != null && appAccess.standaloneEnabled() && appAccess.standaloneSelected()) LoginUi.standalone(this); else LoginUi.build(this);
	}

	void signingIn(boolean value) { loginBusy = value; if (signInButton != null) { signInButton.setEnabled(!value); signInButton.setText(value ? "Signing in…" : "Sign in  →"); } }
	/**
	 * Any message other than "Checking your account…" ends the signing-in state and re-enables the
	 * button. The text goes to both the status view and the current shell's notice.
	 */
	void hint(String message) { if (loginBusy && !message.equals("Checking your account…")) signingIn(false); if (status != null) status.setText(message); if (libraryShell != null) { libraryShell.notice = message; libraryShell.invalidate(); } }
	/**
	 * Every uncaught failure in a job shows the same connection hint. Jobs that need a specific
	 * message catch their own exceptions.
	 */
	void async(Job job) {
		io.execute(() -> { try { job.run(); } catch (Exception ignored) { ui(() -> hint("Unable to connect. Check the service or try again.")); } });
	}
	/**
	 * Work queued after `onDestroy` has set `alive` to false is skipped.
	 */
	void ui(Runnable action) { runOnUiThread(() -> { if (alive) action.run(); }); }

	/**
	 * Only http and https are accepted, and redirects are not followed, so any 3xx, like any other
	 * non-200 code, throws. The body is read in 8 KB chunks and abandoned with an `IOException`
	 * once it passes 24,000,000 bytes. It is decoded as UTF-8, and the connection is closed in
	 * every case.
	 */
	String get(String address) throws Exception {
		URL url = new URL(address);
		if (!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) throw new IOException();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(12000); conn.setReadTimeout(20000); conn.setInstanceFollowRedirects(false); conn.setRequestProperty("User-Agent", userAgent());
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
			try (InputStream source = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] data = new byte[8192]; for (int count; (count = source.read(data)) != -1;) { out.write(data, 0, count); if (out.size() > 24_000_000) throw new IOException(); }
				return out.toString("UTF-8");
			}
		} finally { conn.disconnect(); }
	}
    /** True when the heap limit is 256 MiB or less. */
    boolean constrainedMemory() {return Runtime.getRuntime().maxMemory() <= 256 * 1024 * 1024;}

	/** Reads a JSON catalog array directly from the response stream. */
	JSONArray getCatalog(String address) throws Exception {
		// Same URL, timeout and status rules as `get`. The body is parsed as it streams with the
		// same size cap, and a top-level value that is not a JSON array is rejected.
		URL url = new URL(address);
		if (!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) throw new IOException();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(12000); conn.setReadTimeout(20000); conn.setInstanceFollowRedirects(false); conn.setRequestProperty("User-Agent", userAgent());
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
			Object value = StreamingJson.read(conn.getInputStream(), 24_000_000L);
			if (!(value instanceof JSONArray)) throw new IOException("Expected catalog array");
			return (JSONArray) value;
		} finally { conn.disconnect(); }
	}
	/**
	 * `URLEncoder` turns spaces into "+", which is replaced with "%20". For example, "a b&c"
	 * becomes "a%20b%26c". An encoding failure returns an empty string.
	 */
	String enc(String value) { try { return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception ignored) { return ""; } }
	String api(String action) { return host + "/player_api.php?username=" + enc(username) + "&password=" + enc(password) + (action.isEmpty() ? "" : "&action=" + action); }

	/**
	 * Retries through `remoteConfig` when it exists and a recovery address is set. With no
	 * address, only the preview hint is shown. Otherwise it fetches `/api/config` and requires a
	 * valid `serverUrl`.
	 */
	void refreshConfig() {
		if (remoteConfig != null && !recoveryServiceAddress().isEmpty()) {remoteConfig.retry(); return;}
        if (recoveryServiceAddress().isEmpty()) {
			hint("Preview build · Explore demo, or build with your panel address to enable sign-in.");
			return;
		}
        int token=generation; String oldHost = host;
		async(() -> { try { String raw = get(recoveryServiceAddress()+"/api/config"); JSONObject value = new JSONObject(raw); String serverUrl=value.optString("serverUrl"); if(!ProviderMigration.validAddress(serverUrl)) throw new IOException(); ui(() -> {
			// What the user has typed and the remember checkbox are read before `login()` rebuilds
			// the form, then written back so the rebuild does not lose them.
			if(token!=generation) return; boolean checked=remember.isChecked(); String u=user.getText().toString(), p=pass.getText().toString();
			// When the service address changed, the old host is kept in `migrationHost`.
			migrationHost=oldHost.equals(serverUrl)?"":oldHost; config=value; host=serverUrl; try { accent=Appearance.accent(prefs,value); } catch(Exception ignoredAccent) {}
			// The new config is stored only when the host did not change or no login is saved.
			// With saved credentials and a changed host, the old stored config stays in place.
			if(migrationHost.isEmpty()||!credentials.hasSaved()) prefs.edit().putString("config", raw).apply();
			login(); user.setText(u); pass.setText(p); remember.setChecked(checked); hint("Ready to sign in."); if(u.isEmpty()&&p.isEmpty()) restoreLogin();
		});} catch (Exception ignored) { ui(() -> { if(token!=generation) return; hint("Configuration unavailable. Using the last saved service address."); restoreLogin(); });} });
	}
	void restoreLogin() { }

	boolean managedOnly() {return AppAccess.effectiveManagedOnly(config, appAccess != null && appAccess.standaloneSelected());}
	void signIn() { if (appAccess == null) playlistManager.add(); else appAccess.ensure(playlistManager::add); }

    /**
     * Chooses where the current section's data comes from, checked in this order: a pending
     * reminders request, app access, the content option for the section, library preparation,
     * Home, a disabled playlist, Favorites, prepared browse for Movies and Shows, in-memory demo
     * or M3U catalogs, and finally the catalog loader.
     */
    void loadSection() {
        // A reminders request waits until an account or demo is active. It then opens Favorites
        // and stores tab 1 as that account's My List browse state.
        if (pendingReminders && (!username.isEmpty() || demo)) {pendingReminders=false; section="Favorites"; prefs.edit().putString("browse:" + (demo ? "demo" : host + ":" + username) + ":mylist","{\"tab\":1}").apply();}
        if(appAccess != null && !appAccess.allowed()) { appAccess.ensure(() -> {shell(); loadSection();}); return; }
        if (!XtreamOptions.enabled(this, section)) {
            // Bumping `generation` here drops any load still running for the disabled section, and
            // the view falls back to the loading shell with a hint.
            generation++; loading=false; sectionSnapshot=null; sectionSwitch=false; items=new JSONArray(); categories=new JSONArray(); preparedSection=""; showSectionLoading();
            hint("Turn on this content in Settings → Playlists → Xtream Codes parameters.");
            return;
        }
        // When preparation returns true, loading stops here. `loadSection` is handed over as the
        // callback to resume later.
        if (preparation != null && preparation.beforeLibrary(this::loadSection)) return;
        generation++;
		if (section.equals("Home")) {loading=false; libraryShell=null; homeScreen=new HomeScreen(this); showLibrary(homeScreen); homeScreen.requestFocus(); homeScreen.load(); return;}
		if (!prefs.getBoolean("playlistEnabled", true)) {loading=false; showSectionLoading(); hint("Playlist is disabled. Enable it in Settings → Playlists.");return;}
		// The token is captured after the last increment. Any later navigation, cancel or account
		// change invalidates it.
		loading = true; int token = ++generation; String target = section;
		if (target.equals("Favorites")) {
			items = new JSONArray(); categories = new JSONArray(); category = ""; page = 0; String key = (demo?"demo":host+":"+username) + ":";
			// Favorites are keyed `account:kind:id`, so only entries starting with this account's
			// prefix are shown. Stored items still have to pass the content and profile checks,
			// and hidden live channels are left out. Entries that fail to parse are skipped.
			for (String saved: favorites) if (saved.startsWith(key)) try { JSONObject item=new JSONObject(prefs.getString("favorite_item:"+saved,"{}")); if(allowed(item.optString("_kind", "live"), item)&&(!item.optString("_kind").equals("live")||!channelControls.hidden(item)))items.put(item);} catch (Exception ignored) {}
			for (JSONObject program : SavedPrograms.read(this)) if (allowed("program", program)) items.put(program);
            // Saved programs join the list, and the whole list is then sorted by channel controls.
            ArrayList<JSONObject> favoriteItems = new ArrayList<>(); for(int i=0;i<items.length();i++) favoriteItems.add(items.optJSONObject(i)); channelControls.sortFavorites(favoriteItems); items=new JSONArray(favoriteItems);
			render(); hint("Your saved channels, movies and shows"); return;
		}
 			// A cached first page, requested with a one-item limit, renders at once. Otherwise the
 			// page is fetched in the background. On failure prepared browse is marked failed and
 			// `loadSection` runs again.
 			preparedSection=""; if (prepared != null && prepared.active() && (target.equals("Movies") || target.equals("Shows"))) {
 				JSONObject query=new JSONObject(); try{query.put("limit",1);}catch(Exception ignored){}
 				JSONObject cached=prepared.peekLibraryPage(target,query);
 				if(cached!=null) { renderPrepared(target,cached); return; }
 				showSectionLoading();
 				async(() -> { try { JSONObject result=prepared.libraryPage(target,query); ui(()->{if(token!=generation||!target.equals(section)) return; renderPrepared(target,result);}); } catch(Exception ignored) { ui(()->{if(token!=generation) return; prepared.failed(); loadSection();}); } });
 				hint("Loading " + section + "…"); return;
 			}
        if (demo || isM3u() || host.isEmpty()) {
			// Sections already in `catalogs` render straight from memory. This is how M3U and demo
			// content avoid downloading again.
			if (catalogs.containsKey(section)) { JSONArray[] value=catalogs.get(section); categories=value[0]; items=value[1]; render(); return; }
			showSectionLoading(); hint("Loading " + section + "…"); page = 0; category = ""; items = new JSONArray(); categories = new JSONArray();
			// Builds a small fixed demo catalog. Items get `stream_id` and `series_id` equal to
			// index + 1, and alternate between category "1" and "2" starting with "1". For
			// example, the five TV items fall into 1, 2, 1, 2, 1.
			if (demo) { try { String[] values = section.equals("Movies") ? new String[]{"Big Buck Bunny", "The quiet coast", "Beyond the horizon", "Nightfall"} : (section.equals("Shows") ? new String[]{"Open movie collection", "Wild places", "Design stories"} : new String[]{"Nature / Preview", "Cinema / Preview", "Travel / Preview", "Culture / Preview", "Music / Preview"}); for (int index = 0; index < values.length; index++) { JSONObject item = new JSONObject(); item.put("name", values[index]); item.put("stream_id", index + 1); item.put("series_id", index + 1); item.put("category_id", index % 2 == 0 ? "1" : "2"); item.put("container_extension", "mp4"); items.put(item); } categories.put(new JSONObject().put("category_id", "1").put("category_name", "Featured")); categories.put(new JSONObject().put("category_id", "2").put("category_name", "Discover")); catalogs.put(section, new JSONArray[]{categories, items}); } catch (Exception ignored) {} render(); hint("Demo catalog · All Play actions open the same sample film, not a live channel."); return; }
			if (isM3u()) {
				String playlist=m3uUrl;
				// Downloads and installs the playlist in the background. The result is discarded
				// if the generation or the playlist address changed meanwhile.
				async(()->{try{M3uPlaylist parsed=downloadM3u(playlist); ui(()->{if(token!=generation||!playlist.equals(m3uUrl))return;installM3u(parsed);JSONArray[]value=catalogs.get(target);categories=value[0];items=value[1];render();hint(target.equals("TV")?items.length()+" channels loaded":"This M3U playlist provides Live TV channels.");});}catch(Exception ignored){ui(()->{if(token!=generation)return;loading=false;hint("Could not refresh playlist. Check its address or connection, then retry.");});}});
				return;
			}
			loading = false; hint("Choose a provider account to load your library."); return;
		}
		// The callbacks also require `loading`. A load canceled with Back, which clears `loading`,
		// is therefore ignored even if the token still matched.
		catalogLoader.load(target,new CatalogLoader.Callback(){public void ready(JSONArray[] value){if(token==generation&&target.equals(section)&&loading){categories=value[0];items=value[1];render();}}public void failed(){if(token==generation&&target.equals(section)&&loading){loading=false;hint("Unable to load "+target+". Check your connection, then choose Retry.");}}});
		// If the loader answered synchronously, `render` has already cleared `loading`, and no
		// loading shell or hint is shown.
		if(loading){ showSectionLoading(); hint("Loading "+section+"…"); }
	}
	void showSectionLoading() {if (libraryShell == null) loadingShell();}

	/**
	 * Warms neighboring sections only in the foreground, for a real account, and while the catalog
	 * loader has not paused warming.
	 */
	void warmNavigation() {if ((catalogLoader == null || !catalogLoader.warmingPaused) && foreground && !demo && !isM3u() && !host.isEmpty()) {if (navigationWarmup == null) navigationWarmup = new NavigationWarmup(this); navigationWarmup.warm(section);}}
	void warmCatalogArtwork(String target, JSONArray[] value) {if (foreground && (catalogLoader == null || !catalogLoader.warmingPaused)) {if (navigationWarmup == null) navigationWarmup = new NavigationWarmup(this); navigationWarmup.catalogReady(target, value);}}

	/**
	 * Prepared results carry categories only. Items stay empty and are paged in by the library
	 * view.
	 */
	String preparedSection=""; void renderPrepared(String target, JSONObject result){preparedSection=target;categories=result.optJSONArray("categories");if(categories==null) categories=new JSONArray();items=new JSONArray();render();}
	/**
	 * Chooses the screen for the loaded data: My List for Favorites, a new `VodLibrary` for Movies
	 * and Shows, a new `LiveGuide` for TV, and a plain category and list layout for any other
	 * section. Each rebuild disposes the previous screen of the same type first.
	 */
	void render() {
		if(appAccess != null && !appAccess.allowed()) { appAccess.ensure(this::render); return; }
		loading = false; warmNavigation();
        if (section.equals("Favorites")) { if (libraryShell != null) libraryShell.dispose(); libraryShell = new MyListScreen(this); showLibrary(libraryShell); libraryShell.requestFocus(); libraryShell.invalidate(); return; }
		libraryShell = null;
        if (section.equals("Movies") || section.equals("Shows")) {
            if (library != null) library.dispose();
            library = new VodLibrary(this);
            if (section.equals("Movies") && !pendingMovieId.isEmpty() && !library.prepared) {
                // A pending movie is looked up after resetting to category index 1 with an empty
                // query. A match is selected and its details open. The id is cleared first, so a
                // missing title is not tried again.
                String id = pendingMovieId; pendingMovieId = ""; library.categoryIndex=1; library.query=""; library.filter(); for(int i=0;i<library.entries.size();i++) if(library.id(library.entries.get(i)).equals(id)){library.index=i;library.zone=2;library.openDetails();library.selectionChanged();break;}
            }
            if (section.equals("Shows") && !pendingSeriesId.isEmpty() && !library.prepared) {
                // A pending show is selected the same way, then opened in mode 2 with its seasons
                // and selected episode loading.
                String id = pendingSeriesId; pendingSeriesId = ""; library.categoryIndex=1; library.query=""; library.filter(); for(int i=0;i<library.entries.size();i++) if(library.id(library.entries.get(i)).equals(id)){library.index=i;library.zone=2;library.mode=2;library.selectionChanged();library.loadSeasons();library.loadSelected();break;}
            }
			showLibrary(library); library.requestFocus(); return;
		}
        if (section.equals("TV")) {
            if (guide != null) guide.dispose();
            guide = new LiveGuide(this);
            showLibrary(guide); guide.requestFocus();
			// A pending channel id wins over auto-start of the last channel, and both flags are
			// cleared so the channel opens once.
			if (!pendingChannelId.isEmpty()) {String id=pendingChannelId; boolean fullscreen=pendingChannelFullscreen; pendingChannelId=""; pendingChannelFullscreen=false; autoStartPending=false; guide.openChannel(id,fullscreen);}
			if (autoStartPending) { autoStartPending = false; guide.startLastChannel(); }
			return;
		}
		content.removeAllViews();
		content.addView(text(section.equals("TV") ? "On air. In your hands." : section, 27, Color.WHITE));
		search = new EditText(this); search.setSingleLine(); search.setTextColor(Color.WHITE); search.setHintTextColor(muted); search.setHint("Search " + section.toLowerCase(Locale.ROOT)); search.setText(filter); content.addView(search);
		// Each keystroke stores the filter, returns to page 0 and redraws the list.
		search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { filter = s.toString(); page = 0; renderItems(); } public void afterTextChanged(Editable editable) {} });
		LinearLayout body = new LinearLayout(this); content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
		ScrollView categoryScroll = new ScrollView(this); categoryList = column(); categoryScroll.addView(categoryList); body.addView(categoryScroll, new LinearLayout.LayoutParams(dp(165), -1));
		categoryList.addView(button("All " + section.toLowerCase(Locale.ROOT), () -> { category = ""; page = 0; renderItems(); }));
		for (int i = 0; i < categories.length(); i++) { JSONObject item = categories.optJSONObject(i); if (item != null) categoryList.addView(button(item.optString("category_name"), () -> { category = item.optString("category_id"); page = 0; renderItems(); })); }
		ScrollView listScroll = new ScrollView(this); list = column(); listScroll.addView(list); body.addView(listScroll, new LinearLayout.LayoutParams(0, -1, 1));
		renderItems();
	}

	/**
	 * Items without an explicit `_kind` take it from the current section.
	 */
	String kind(JSONObject item) { return item.optString("_kind", section.equals("Movies") ? "vod" : (section.equals("Shows") ? "series" : "live")); }
	/**
	 * For example, demo item with `stream_id` 2 in Movies gives "demo:vod:2". Shows without a
	 * `stream_id` use `series_id`.
	 */
	String key(JSONObject item) { return (demo ? "demo" : host + ":" + username) + ":" + kind(item) + ":" + item.optString("stream_id", item.optString("series_id")); }
	/**
	 * The whole item JSON is stored beside its key, so Favorites can rebuild entries without
	 * reloading any catalog.
	 */
	void favorite(JSONObject item) {if(!allowPlayback(item))return; try{item.put("_kind",kind(item));}catch(Exception ignored){} String value=key(item); favorites.add(value); prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).putString("favorite_item:"+value,item.toString()).apply();}

	/**
	 * Filters by category and by a case-insensitive name substring, then shows one page. For
	 * example, with 95 matches and page 1, entries 40 to 79 are shown and a Next button appears
	 * because 80 < 95.
	 */
	void renderItems() {
        // My List has its own screen, so a redraw request there reloads the section instead.
        if (section.equals("Favorites") && libraryShell != null) { loadSection(); return; }
		if (list == null) return; list.removeAllViews();
		java.util.ArrayList<JSONObject> shown = new java.util.ArrayList<>();
		for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; boolean categoryOk = category.isEmpty() || category.equals(item.optString("category_id")); boolean nameMatches = item.optString("name").toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)); if (categoryOk && nameMatches && (!section.equals("Favorites") || favorites.contains(key(item)))) shown.add(item); }
		if (shown.isEmpty()) { list.addView(text("No items to show. Try another category or search.", 16, muted)); return; }
		boolean poster = section.equals("Movies") || section.equals("Shows"); int start = page * PAGE_SIZE, stop = Math.min(shown.size(), start + PAGE_SIZE); LinearLayout row = null;
		for (int index = start; index < stop; index++) { JSONObject item = shown.get(index); String name = item.optString("name"); if (poster) {
			// Poster sections place three cells per row. A new row starts whenever the position
			// within the page is a multiple of 3.
			if ((index - start) % 3 == 0) { row = new LinearLayout(this); list.addView(row); } LinearLayout cell = column(); cell.setPadding(dp(5), dp(5), dp(5), dp(5)); row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
			ImageView image = new ImageView(this); image.setBackground(shape(surface)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); cell.addView(image, new LinearLayout.LayoutParams(-1, dp(130))); setImage(image, item.optString("stream_icon", item.optString("cover")));
			cell.addView(button(name, () -> details(item)));
		} else {
			// Numbering runs across pages, so the first row of page 1 is labeled 41.
			String label = (favorites.contains(key(item))?"★  ":"") + (index + 1) + "   " + name + "     ›";
			Button itemButton = button(label, () -> details(item)); itemButton.setOnLongClickListener(value -> { options(item); return true; });
			itemButton.setOnKeyListener((view, code, event) -> { if (code == android.view.KeyEvent.KEYCODE_MENU && event.getAction() == android.view.KeyEvent.ACTION_UP) { options(item); return true; } return false; });
			list.addView(itemButton);
		} }
		// After paging, focus moves to the first list child so remote navigation starts at the
		// top.
		LinearLayout pager = new LinearLayout(this); list.addView(pager); if (page > 0) pager.addView(button("← Previous", () -> { page--; renderItems(); list.getChildAt(0).requestFocus(); }), new LinearLayout.LayoutParams(0, dp(48), 1));
		if (stop < shown.size()) pager.addView(button("Next →", () -> { page++; renderItems(); list.getChildAt(0).requestFocus(); }), new LinearLayout.LayoutParams(0, dp(48), 1));
	}

	/**
	 * Saved programs open their own dialog. For other items, choice 1 toggles the favorite and
	 * saves the set, and choice 2 manages a live channel.
	 */
	void options(JSONObject item) {if(item.optString("_kind").equals("program")){SavedPrograms.show(this,item);return;} String operation=favorites.contains(key(item)) ? "Remove from Favorites" : "Add to Favorites"; new AlertDialog.Builder(this).setTitle(item.optString("name")).setItems(new String[]{"Play / Details", operation, kind(item).equals("live")?"Manage channel":"Close"}, (dialog, choice) -> {
		if (choice == 0) details(item); else if (choice == 2) { if (kind(item).equals("live")) channelControls.manage(item); } else { String value=key(item); if(favorites.contains(value)) favorites.remove(value); else favorite(item); prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply(); renderItems(); }
	}).show(); }

	/**
	 * Series go to the Shows library, and other items get a dialog that fills in later. On-demand
	 * details come from `get_vod_info` (plot, then description), and live ones from
	 * `get_short_epg`, listing up to five entries whose titles are Base64-decoded. The text is
	 * applied only if the dialog is still showing.
	 */
	void details(JSONObject item) {
		if(!allowPlayback(item))return;
		if(item.optString("_kind").equals("program")){SavedPrograms.show(this,item);return;}
		if (kind(item).equals("series")) { episodes(item); return; }
		boolean vod = kind(item).equals("vod"); LinearLayout body = column(); body.setPadding(dp(20), dp(10), dp(20), dp(10)); TextView info = text(demo ? "Demo content. Play opens Big Buck Bunny, an open movie by the Blender Foundation." : "Loading program information…", 17, Color.WHITE); body.addView(info);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item.optString("name")).setView(body).setPositiveButton("Play", (value, choice) -> play(item, vod)).setNegativeButton("Close", null).setNeutralButton("Favorite", (value, choice) -> { favorite(item); renderItems(); }).create(); dialog.show();
		if (!demo) async(() -> { JSONObject payload = new JSONObject(get(api(vod ? "get_vod_info" : "get_short_epg") + (vod ? "&vod_id=" : "&stream_id=") + enc(item.optString("stream_id")))); String message; if (vod) { JSONObject detail = payload.optJSONObject("info"); message = detail == null ? "No description available." : detail.optString("plot", detail.optString("description", "No description available.")); } else { JSONArray listings = payload.optJSONArray("epg_listings"); StringBuilder lines = new StringBuilder(); if (listings != null) for (int index = 0; index < Math.min(5, listings.length()); index++) { JSONObject listing = listings.optJSONObject(index); if (listing != null) lines.append(listing.optString("start")).append("  ").append(decode(listing.optString("title"))).append("\n"); } message = lines.length() == 0 ? "No guide information available." : lines.toString(); } ui(() -> { if (dialog.isShowing()) info.setText(message); }); });
	}

	/**
	 * Text that is not valid Base64 comes back unchanged.
	 */
	String decode(String value) { try { return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (Exception ignored) { return value; } }
	/**
	 * Navigates by rebuilding the shell directly, without the section transition.
	 */
	void episodes(JSONObject item) {if(!allowed("series", item))return; pendingSeriesId = item.optString("series_id", item.optString("stream_id")); section = "Shows"; shell(); loadSection(); }
	/**
	 * Recordings skip the content-option check but must still pass the profile rules. A null item
	 * is checked only against the content options and profile.
	 */
	boolean allowed(String kind, JSONObject item){return (item!=null&&item.optBoolean("_recording")||XtreamOptions.includes(this,kind))&&(profiles==null||profiles.allowed(kind,item));}
	boolean allowPlayback(JSONObject item){
		// Saved programs are checked as live content. The toast tells a profile block apart from a
		// disabled content option.
		if(allowed(kind(item).equals("program")?"live":kind(item),item)) return true;
		Toast.makeText(this, XtreamOptions.includes(this,kind(item))?"This item is not available in this profile":"This content is turned off in Xtream Codes parameters", Toast.LENGTH_SHORT).show();
		return false;
	}
	/**
	 * Opens a live channel full screen. If the guide is showing and live, it opens there directly.
	 * Otherwise the id is left pending and the TV section is rebuilt, or switched to, so `render`
	 * opens it.
	 */
	void openLiveChannel(JSONObject item) {
		if (!allowed("live", item)) return;
		if (playing) stopPlayback();
		String id = item.optString("stream_id");
		if (id.isEmpty()) return;
		if (section.equals("TV") && guide != null && !guide.disposed) guide.openChannel(id, true);
		else {pendingChannelId=id; pendingChannelFullscreen=true; if(section.equals("TV")){shell(); loadSection();}else switchSection("TV");}
	}
	void play(JSONObject item, boolean vod) { playAuthorized(item, vod); }
	/**
	 * Live items go to the guide. On-demand items are checked, then a new player replaces the
	 * current content view. The view to come back to is taken in this order: home, guide, library,
	 * shell, then root.
	 */
	void playAuthorized(JSONObject item, boolean vod) {
		if(!vod){openLiveChannel(item);return;}
		if(!allowPlayback(item))return;
        if(appAccess != null && !appAccess.allowed()) { appAccess.ensure(() -> playAuthorized(item, vod)); return; }
		playingItem = item; playbackReady = false; playing = true; playingVod = vod; playingKey = key(item);
		browserView = homeScreen != null ? homeScreen : (guide != null ? guide : (library != null ? library : (libraryShell != null ? libraryShell : root)));
		if (guide != null) guide.suspend();
        String url = VodActions.address(this, item, vod);
        VodRenderersFactory renderers = new VodRenderersFactory(this);
        // Seek steps are 10 seconds back and 30 seconds forward. Redirects between http and https
        // are allowed, and the configured user agent is sent.
        player = new ExoPlayer.Builder(this, renderers).setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(30_000).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setUserAgent(userAgent())))).build();
        player.setTrackSelectionParameters(PlaybackLanguages.apply(prefs, player.getTrackSelectionParameters()));
		// Subtitle tracks start disabled for on-demand playback.
		if (vod) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
		playerView = (PlayerView) getLayoutInflater().inflate(R.layout.vod_player, findViewById(android.R.id.content), false);
        ((TextView) playerView.findViewById(R.id.media_title)).setText(item.optString("name"));
		playerView.setPlayer(player);
		applyPlaybackPreferences();
        playerView.setKeepScreenOn(true); playerView.setShowSubtitleButton(true); playerView.setControllerShowTimeoutMs(5_000);
		setContentView(playerView); playerView.requestFocus();
		vodUi=new VodPlaybackUi(this,player,playerView,renderers);
		player.addListener(new Player.Listener() {
			// On ready, a series episode records itself as the place to continue that series. On
			// end, playback stops and the library, if in the foreground, is told which episode
			// finished.
			@Override public void onPlaybackStateChanged(int state) { if(state==Player.STATE_READY){playbackReady=true;String seriesKey=item.optString("_seriesKey"); if(!seriesKey.isEmpty()) prefs.edit().putBoolean("seriesActive:"+seriesKey,true).putString("continueSeason:"+seriesKey,item.optString("_season")).putString("continueEpisode:"+seriesKey,item.optString("id")).apply();} if(state==Player.STATE_ENDED&&playing){ JSONObject ended=playingItem; stopPlayback(); if(foreground&&library!=null&&ended!=null&&!ended.optString("_seriesKey").isEmpty()) library.episodeEnded(ended); }
		}
			// The retry and close actions act only if the same player instance is still current,
			// so a dialog left from an older session has no effect.
			@Override public void onPlayerError(PlaybackException error) { lastPlaybackKind=playingVod?"vod":"live"; lastPlaybackProblem=PlaybackHelp.describe(error); ExoPlayer failed=player; if(foreground) PlaybackHelp.show(MainActivity.this,lastPlaybackProblem,()->{if(player==failed&&player!=null){player.prepare(); player.play();}},()->{if(player==failed) stopPlayback();}); }
		});
        MediaItem media = new MediaItem.Builder().setUri(Uri.parse(url)).setMediaMetadata(new MediaMetadata.Builder().setTitle(item.optString("name")).build()).build();
		// Playback resumes from the position stored under `resume:` plus the item key, or from 0,
		// unless the item asks to restart.
		player.setMediaItem(media); if (vod && !item.optBoolean("_restart", false)) player.seekTo(prefs.getLong("resume:" + playingKey, 0));
		// Any earlier progress tick is removed first, so only one 10-second save loop runs.
		player.prepare(); player.play(); progressHandler.removeCallbacks(progressTick); progressHandler.postDelayed(progressTick, 10_000); playerView.showController();
		View play = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause); if (play != null) play.requestFocus();
	}

	/**
	 * Progress is saved before the player is released, while its position is still available. The
	 * saved browsing view is then detached from any old parent and restored as the content view.
	 */
	void stopPlayback() {
		progressHandler.removeCallbacks(progressTick); if(vodUi!=null){vodUi.close();vodUi=null;}
		if (player != null) { savePlaybackProgress(); if (playerView != null) playerView.setPlayer(null); player.release(); player = null; }
		playerView = null; playing = false;
		View nextBrowser=browserView; browserView=null; if(nextBrowser!=null){ if(nextBrowser.getParent() instanceof ViewGroup) ((ViewGroup)nextBrowser.getParent()).removeView(nextBrowser); setContentView(nextBrowser); nextBrowser.requestFocus(); }
        if (homeScreen != null) homeScreen.refresh();
		if (library != null) library.returned();
		if (guide != null && !guide.disposed) guide.requestFocus();
	}

	/**
	 * Loads an image off the UI thread. Data URIs are decoded in place. http and https addresses
	 * are fetched with 6-second timeouts and abandoned silently past 2,000,000 bytes. Both are
	 * downsampled by powers of two until each side is at most 1024, so 3000×2000 decodes at scale
	 * 4 to 750×500. An empty address hides the view.
	 */
	void setImage(ImageView view, String address) { if (address.isEmpty()) { view.setVisibility(View.GONE); return; } io.execute(() -> { try { Bitmap bitmap; if (address.startsWith("data:image/")) { byte[] data = Base64.decode(address.substring(address.indexOf(',') + 1), Base64.DEFAULT); BitmapFactory.Options measure = new BitmapFactory.Options(); measure.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, measure); int scale = 1; while (measure.outWidth / scale > 1024 || measure.outHeight / scale > 1024) scale *= 2; BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = scale; bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); } else { URL url = new URL(address); if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) return; HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(6000); connection.setReadTimeout(6000); try(InputStream input=connection.getInputStream();java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] buffer=new byte[8192];for(int count;(count=input.read(buffer))!=-1;){out.write(buffer,0,count);if(out.size()>2_000_000)return;}byte[] data=out.toByteArray();BitmapFactory.Options measure=new BitmapFactory.Options();measure.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,measure);int scale=1;while(measure.outWidth/scale>1024||measure.outHeight/scale>1024)scale*=2;BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=scale;bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options);}finally{connection.disconnect();}}ui(() -> { if (bitmap != null) { view.setVisibility(View.VISIBLE); view.setImageBitmap(bitmap); } }); } catch (Exception ignored) { } }); }

	@Override public boolean dispatchTouchEvent(MotionEvent event) { if(playing&&vodUi!=null) vodUi.interacted(); return super.dispatchTouchEvent(event); }
	/**
	 * Counts key-down events so delayed focus changes can tell that the user has acted. An open
	 * multiview takes all keys. Back during playback acts once per press: repeated down events are
	 * ignored until the up event clears `playbackBackHeld`.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_DOWN) navigationInput++; if(guide!=null&&guide.multiview!=null) return guide.multiview.dispatchKeyEvent(event);
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (playing || playbackBackHeld)) {if(event.getAction()==KeyEvent.ACTION_DOWN&&!playbackBackHeld){playbackBackHeld=true;if(vodUi==null||!vodUi.back())stopPlayback();}else if(event.getAction()==KeyEvent.ACTION_UP)playbackBackHeld=false;return true;}
		if(playing&&vodUi!=null&&vodUi.dispatch(event))return true;
		if(playing&&playerView!=null&&playerView.dispatchKeyEvent(event))return true;
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Clears only the pending target of the section the suspended search was about to open.
	 */
	void clearSearchResultTarget() {
		if(activeSearch!=null&&activeSearch.suspended) {
			if(activeSearch.resultSection.equals("Movies")) pendingMovieId="";
			else if(activeSearch.resultSection.equals("Shows")) pendingSeriesId="";
			else if(activeSearch.resultSection.equals("TV")) {pendingChannelId="";pendingChannelFullscreen=false;}
		}
	}
	/**
	 * Goes back to search only when nothing full-screen or modal covers it: no playback, no full
	 * guide, no channel menu, no multiview and no open show.
	 */
	boolean returnToSearch() {return activeSearch!=null&&activeSearch.suspended&&!playing&&(guide==null||(!guide.full&&guide.channelMenu==null&&guide.multiview==null))&&(library==null||library.mode!=2)&&activeSearch.restoreAfterResult();}
	/**
	 * Each Back press is handled by the first layer that applies: the access screen, a load in
	 * progress (canceled by bumping `generation`), playback, search, home, guide, library, then
	 * Settings. Exiting needs a second press within 2000 ms unless exit confirmation is turned
	 * off.
	 */
	@Override public void onBackPressed() {
        if (appAccess != null && appAccess.screen) {
            if (!appAccess.back()) super.onBackPressed();
            return;
        }
		if (loading) {
			generation++; loading = false;
			hint("Loading canceled. Choose a section or Retry.");
			if(activeSearch!=null&&activeSearch.suspended){clearSearchResultTarget();activeSearch.restoreAfterResult();}
			return;
		}
		if (playing) { if(vodUi==null||!vodUi.back()) stopPlayback(); return; }
		if (returnToSearch()) return;
        if (homeScreen != null && homeScreen.back()) return;
        if (guide != null && guide.back()) return;
        if (library != null && library.back()) return;
		if (section.equals("Settings") && content != null) { section = "TV"; shell(); loadSection(); return; }
		if (prefs.getBoolean("confirmExit", true) && System.currentTimeMillis() - exitAt > 2000) { exitAt = System.currentTimeMillis(); Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show(); return; }
		super.onBackPressed();
	}
	/**
	 * Without an account or demo, the reminders request waits for `loadSection` after sign-in.
	 * Otherwise playback stops and the section reloads straight into Favorites.
	 */
	@Override protected void onNewIntent(final Intent intent) {super.onNewIntent(intent); if(intent.getBooleanExtra("openReminders",false)) {pendingReminders=true; if(username.isEmpty()&&!demo) return; if(playing) stopPlayback(); shell(); loadSection();}}
	/**
	 * Resumes the work paused in `onStop` and warms navigation only when a browsing screen exists.
	 */
	@Override protected void onStart() { super.onStart(); foreground=true; if(catalogLoader!=null) catalogLoader.foreground(); if(fullEpg!=null) fullEpg.foreground(); ProgramReminders.start(this); if(appAccess != null) appAccess.foreground(); if(remoteConfig != null) remoteConfig.foreground(); if (guide != null || library != null || homeScreen != null) warmNavigation(); }
	/**
	 * When trimming pauses catalog warming, the warmup and the retained artwork and order caches
	 * are dropped as well.
	 */
	void releaseNavigationMemory(int level) { if(activeSearch!=null) activeSearch.releaseMemory(level); if(catalogLoader!=null) catalogLoader.trimMemory(level); if(catalogLoader!=null&&catalogLoader.warmingPaused){ if(navigationWarmup!=null){navigationWarmup.close();navigationWarmup=null;} retainedArtwork.evictAll(); retainedVodOrder.clear(); } }
	@Override public void onTrimMemory(int level) {super.onTrimMemory(level); releaseNavigationMemory(level);}
	/**
	 * Low memory is handled like the most critical running trim level.
	 */
	@Override public void onLowMemory() {super.onLowMemory(); releaseNavigationMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);}
	/**
	 * Background work is paused before `super.onStop()`. Screen positions are saved afterward.
	 * Playback never continues after the activity stops.
	 */
	@Override protected void onStop() { if(preparation!=null) preparation.background(); ProgramReminders.stop(this); foreground=false; if(navigationWarmup!=null){navigationWarmup.close();navigationWarmup=null;} if(fullEpg!=null) fullEpg.background(); if(appAccess != null) appAccess.background(); if(remoteConfig != null) remoteConfig.background(); super.onStop(); if (libraryShell != null && libraryShell.saved) libraryShell.savePosition(); if (library != null) { library.cancelNextEpisode(); library.savePosition(); } if (guide != null) { guide.savePosition(); guide.suspend(); } if (playing) stopPlayback(); }
	/**
	 * Tells the playback controls when picture-in-picture mode starts or ends.
	 */
	@Override public void onPictureInPictureModeChanged(boolean inPip, android.content.res.Configuration configuration) {super.onPictureInPictureModeChanged(inPip,configuration); if(vodUi!=null) vodUi.pipChanged(inPip);}
	/**
	 * Clearing `alive` stops queued `ui()` actions from running. Pending progress ticks are
	 * removed, and `shutdownNow` interrupts the workers last, after every screen has been
	 * disposed.
	 */
	@Override protected void onDestroy() {
        if(activeSearch!=null) activeSearch.discard(); if(preparation!=null) preparation.close(); if(libraryShell!=null) libraryShell.dispose();
		ProgramReminders.stop(this); closeHome();
		vodSleep.cancel();
		if(vodUi!=null) vodUi.close();
		if(appAccess != null) appAccess.background(); if(remoteConfig != null) remoteConfig.background();
        if(playlistManager!=null) playlistManager.cancel(); progressHandler.removeCallbacksAndMessages(null); alive = false; sectionSnapshot=null; retainedArtwork.evictAll(); retainedDetails.clear(); retainedVodOrder.clear(); if(navigationWarmup!=null){navigationWarmup.close();navigationWarmup=null;} if (library != null) library.dispose(); if (guide != null) guide.dispose(); fullEpg.close(); if(catalogLoader!=null) catalogLoader.close(); io.shutdownNow(); super.onDestroy();
	}

}
