/*
 * Runs the Live TV section: it builds category and channel lists from the activity's items, draws
 * them with a preview box on one canvas scaled from a 1280x720 design space, and plays the chosen
 * channel in an ExoPlayer shown through a separate PlayerView. Keys move between the sidebar,
 * categories and channel list; Select plays a channel in the preview, and Select on the playing
 * one goes full screen, where keys reach the overlay first. Most actions end in refresh(), which
 * asks for logos and programmes for the visible rows and the playing channel, then redraws. A
 * channel start passes the access and lock gates before openStream, and a failure gets one ts/m3u8
 * switch before backoff retries. A 30-second tick calls refresh, and dispose() stops the handler,
 * closes child views and releases the player.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The TV section. The sidebar, categories, channels with the programme now and next, and the
 * selected channel's details are drawn on `canvas` in a 1280x720 design space; the preview plays
 * in `video`, which fills the screen under the live overlay (`chrome`) in full screen. Zones: 0 the
 * sidebar, 1 the categories, 2 the channel list.
 */
final class LiveGuide extends FrameLayout {
  /**
   * These colours are also used by the full-screen guide, which refers to LiveGuide.WHITE and
   * LiveGuide.MUTED.
   */
  static final int WHITE = 0xFFFFFFFF, MUTED = 0xFFA8B3B2, BLUE = 0xFF4DA3FF;
  /** Channel rows shown at once; `top` keeps the selected row among them. */
  static final int ROWS = 8;
  /** The preview box in design space. */
  static final RectF PREVIEW = new RectF(800, 92, 1248, 344);
  final MainActivity activity;
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Once disposed is true, every callback, listener and refresh returns early. full means the
   * video fills the view, and overlay only has meaning while full. triedTransportStream records
   * the format openStream last used, which retry and failed read.
   */
  boolean disposed, full, overlay, triedTransportStream, selectHeld;
  /**
   * The guide starts on the categories (zone 1). programIndex 0 means the programme on now; n
   * above 0 means the nth programme that starts later, chosen with Right.
   */
  int zone = 1, row, top, catIndex, programIndex;
  /**
   * An empty tuned means nothing is playing. An empty query matches every channel name.
   */
  String query = "", tuned = "", lastError = "";
  /**
   * Parallel lists: catNames.get(i) is the label for catIds.get(i).
   */
  final List<String> catIds = new ArrayList<>(), catNames = new ArrayList<>();
  final List<JSONObject> channels = new ArrayList<>();
  /**
   * Keyed by stream id. Once a key is present, requestLogo asks for that logo no more.
   */
  final Map<String, Bitmap> logos = new HashMap<>();
  /** Programmes per channel id; clearing them (Refresh guide) also forgets when they were asked for. */
  final Map<String, List<GuideProgram>> epg = new HashMap<String, List<GuideProgram>>() { @Override public void clear() { super.clear(); epgChecked.clear(); } };
  View canvas;
  PlayerView video;
  LiveChannelFrame channelFrame;
  LivePlayerOverlay chrome;
  ExoPlayer preview;
  LivePlaybackUi liveUi;
  LivePlaybackRetry recovery;
  Multiview multiview;
  ChannelMenu channelMenu;
  /**
   * Shared by text, box, logo and the drawn dot. Each call sets colour and size before drawing,
   * and drawClock puts the alignment back to LEFT after drawing right-aligned.
   */
  private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final NavigationMotion motion;
  private final CategoryMotion categoryMotion;
  private final PlaybackLoadingView loading;
  private final ArtworkCache artwork;
  /** When each channel's programmes were last asked for, for GuideRefreshPolicy. */
  private final Map<String, Long> epgChecked = new HashMap<>();
  private CatchupTv catchup;
  /** The one switch between ts and m3u8 has been made for this channel start. */
  private boolean switched;
  /**
   * The sidebar entry marked in zone 0; it starts on TV, the section this view is.
   */
  private int nav = SidebarLayout.TV;

  /**
   * Stops the player and reopens the channel in the format last tried, so a retry after a ts/m3u8
   * switch stays on the switched format.
   */
  private final Runnable retry = () -> { if (!disposed && preview != null) { preview.stop(); openStream(triedTransportStream ? "ts" : "m3u8"); } };
  /** Keeps the clock, the programme now and the overlay current. */
  private final Runnable tick = new Runnable() { @Override public void run() { refresh(); handler.postDelayed(this, 30_000); } };
  /**
   * The listener belongs to the preview player. Each callback checks disposed and preview, so
   * events from a released player do nothing.
   */
  private final Player.Listener events = new Player.Listener() {
    @Override public void onPlaybackStateChanged(int state) {
      if (disposed || preview == null) return;
      // On READY the spinner hides, the frame is marked rendered, the channel is recorded as
      // recent and saved as the account's last channel, and the guide redraws so the playing dot
      // and overlay update.
      if (state == Player.STATE_READY) { loading.setLoading(false); channelFrame.rendered(); activity.recordChannel(tuned); savePosition(); refresh(); }
      else if (state == Player.STATE_BUFFERING) loading.setLoading(true);
    }
    @Override public void onPlayerError(PlaybackException error) { if (!disposed && preview != null) failed(error); }
    @Override public void onEvents(Player player, Player.Events changes) {
      // recovery gets a check that this player is still the preview, the view is live and the
      // activity is in the foreground, along with the retry to run.
      if (!disposed && player == preview) recovery.observe(player, () -> !disposed && preview == player && activity.foreground, retry);
    }
  };

  /**
   * Children are added in order canvas, video, loading, chrome, and a FrameLayout draws later
   * children on top, so the overlay sits above the video. Video and loading start at 0x0; place()
   * sizes them once the view has a size.
   */
  LiveGuide(MainActivity activity) {
    super(activity); this.activity = activity;
    setFocusable(true); setFocusableInTouchMode(true);
    activity.refreshSidebarBranding();
    canvas = new View(activity) { @Override protected void onDraw(Canvas c) { paint(c); } };
    addView(canvas, new LayoutParams(-1, -1));
    motion = new NavigationMotion(canvas, 250, 92, 24); categoryMotion = new CategoryMotion(canvas);
    video = new PlayerView(activity); video.setUseController(false); video.setShutterBackgroundColor(Color.BLACK);
    // The picture mode is read from the "livePictureMode" preference and defaults to fit.
    video.setResizeMode(activity.prefs.getInt("livePictureMode", AspectRatioFrameLayout.RESIZE_MODE_FIT)); video.setVisibility(INVISIBLE);
    channelFrame = new LiveChannelFrame(video);
    addView(video, new LayoutParams(0, 0));
    loading = new PlaybackLoadingView(activity, activity.accent); addView(loading, new LayoutParams(0, 0));
    recovery = new LivePlaybackRetry(handler);
    liveUi = new LivePlaybackUi(this);
    chrome = new LivePlayerOverlay(this); addView(chrome, new LayoutParams(-1, -1));
    artwork = new ArtworkCache(activity);
    // The three pseudo-categories always come first: index 0 favourites, 1 recent, 2 all channels.
    // The provider's categories follow, so catIds is never empty.
    catIds.add("@favorites"); catNames.add("Favorites");
    catIds.add("@recent"); catNames.add("Recent");
    catIds.add(""); catNames.add("All channels");
    for (int i = 0; i < activity.categories.length(); i++) {
      JSONObject category = activity.categories.optJSONObject(i);
      if (category != null) { catIds.add(category.optString("category_id")); catNames.add(category.optString("category_name")); }
    }
    // Opening lands on All channels, index 2.
    catIndex = catIds.indexOf("");
    filter();
    // The first tick is posted 30 seconds from now, and each tick posts the next.
    handler.postDelayed(tick, 30_000);
  }

  /**
   * A format problem (a 4xx other than timeout or throttling, or a container or manifest that
   * could not be read) may go away in the other format; connection problems do not.
   */
  static boolean canTryTransportStream(PlaybackException error) {
    // Worked cases: 404 gives true, while 408, 429 and 503 give false. With no HTTP status (0),
    // only the four parsing errors count as format problems.
    int status = LivePlaybackRetry.httpStatus(error);
    if (status != 0) return status >= 400 && status < 500 && status != 408 && status != 429;
    return error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
  }

  /** Rebuilds `channels` for the current category and query, keeping the selection in range. */
  void filter() {
    // The index is clamped first, because callers such as openChannel and LiveChannelGuide set
    // catIndex directly.
    catIndex = Math.max(0, Math.min(catIds.size() - 1, catIndex));
    channels.clear(); channels.addAll(channelsIn(catIds.get(catIndex)));
    // With no channels, min(row, -1) is -1 and max makes it 0, so row is 0 and selected() returns
    // null because 0 is not below size 0.
    row = Math.max(0, Math.min(row, channels.size() - 1)); programIndex = 0; reveal();
    refresh();
  }

  /**
   * Channels the profile allows and that are not hidden, in one category: "" is all channels,
   * "@favorites" follows the saved order, "@recent" the order last watched.
   */
  List<JSONObject> channelsIn(String category) {
    // The name filter is a case-insensitive substring test using Locale.ROOT. recent is read once
    // so the later sort uses the same order.
    List<JSONObject> result = new ArrayList<>(); List<String> recent = activity.recentChannels(); String text = query.toLowerCase(Locale.ROOT);
    for (int i = 0; i < activity.items.length(); i++) {
      JSONObject item = activity.items.optJSONObject(i);
      if (item == null || !activity.allowed("live", item) || activity.channelControls.hidden(item) || !item.optString("name").toLowerCase(Locale.ROOT).contains(text)) continue;
      // Favourites match on activity.key(item), while recents match on the stream id.
      boolean in = category.equals("@favorites") ? activity.favorites.contains(activity.key(item)) : category.equals("@recent") ? recent.contains(id(item))
          : category.isEmpty() || category.equals(item.optString("category_id"));
      if (in) result.add(item);
    }
    if (category.equals("@favorites")) activity.channelControls.sortFavorites(result);
    // Every item in the recent list passed recent.contains, so indexOf is never -1 here. The most
    // recent comes first if recentChannels lists newest first.
    if (category.equals("@recent")) result.sort(Comparator.comparingInt(item -> recent.indexOf(id(item))));
    return result;
  }

  /** Asks for what the visible rows and the playing channel show, then redraws. */
  void refresh() {
    if (disposed) return;
    // Only the ROWS visible rows ask for data, and the playing channel also asks, because the
    // overlay and detail panel show its programme even when it is scrolled out of view.
    for (int i = top; i < Math.min(channels.size(), top + ROWS); i++) { requestLogo(channels.get(i)); requestEpg(channels.get(i)); }
    requestEpg(playingChannel());
    // The overlay updates together with the canvas so its channel and programme text follow the
    // same data.
    canvas.invalidate(); chrome.update();
  }

  void tune() { JSONObject item = selected(); if (item != null) play(item, false, false); }

  /** Selects the channel (in all channels when the category lacks it) and plays it unless it already plays. */
  void openChannel(String id, boolean fullScreen) {
    // LiveChannelGuide calls this after setting catIndex, clearing the query and calling filter().
    if (disposed) return;
    JSONObject item = channel(id);
    if (item == null || !activity.allowed("live", item) || activity.channelControls.hidden(item)) return;
    // When the current list lacks the channel, the query is cleared and All channels chosen. The
    // channel passed the allowed and hidden checks, so it appears there.
    if (indexOf(id) < 0) { query = ""; catIndex = catIds.indexOf(""); filter(); }
    row = Math.max(0, indexOf(id)); reveal(); zone = 2;
    // A channel that already plays is not restarted; it only goes full screen when asked, or the
    // guide redraws.
    if (preview == null || !id.equals(tuned)) play(item, false, fullScreen);
    else if (fullScreen && !full) enterFullScreen();
    else refresh();
  }

  /** Reopens, full screen, the channel this account last played. */
  void startLastChannel() { String id = activity.prefs.getString(lastKey(), ""); if (!id.isEmpty()) openChannel(id, true); }

  /**
   * A blank tuned is not saved, so suspend() cannot wipe the stored channel.
   */
  void savePosition() { if (!tuned.isEmpty()) activity.prefs.edit().putString(lastKey(), tuned).apply(); }

  /**
   * One key per account: "lastChannel:demo" in demo mode, otherwise "lastChannel:" + host + ":" +
   * username.
   */
  private String lastKey() { return "lastChannel:" + (activity.demo ? "demo" : activity.host + ":" + activity.username); }

  /** Stops the preview and leaves full screen; the guide stays. */
  void suspend() {
    // Full screen is left first so place() returns the video to the preview box before the player
    // is detached and released.
    leaveFullScreen();
    recovery.reset(); channelFrame.clear(); loading.setLoading(false);
    if (preview != null) { video.setPlayer(null); preview.release(); preview = null; }
    // Clearing tuned makes playingChannel() null, so openStream and the retry do nothing until
    // play() runs again.
    tuned = ""; video.setVisibility(INVISIBLE);
    if (!disposed) { requestFocus(); canvas.invalidate(); }
  }

  void dispose() {
    if (disposed) return;
    // The position is saved before teardown because suspend() clears tuned.
    // removeCallbacksAndMessages(null) drops the tick and any pending retry.
    savePosition(); disposed = true; handler.removeCallbacksAndMessages(null);
    if (channelMenu != null) channelMenu.closeImmediately();
    if (multiview != null) multiview.close(false);
    if (catchup != null) catchup.close();
    // suspend() runs after disposed is set, so it skips requestFocus and the redraw.
    suspend(); artwork.close();
  }

  /** Back leaves the overlay, then full screen, then the channels and categories; false at the sidebar. */
  boolean back() {
    if (disposed) return false;
    // Back belongs to multiview while it is open.
    if (multiview != null) { multiview.back(); return true; }
    // In full screen the overlay gets Back first. Only when it does not take it does the video
    // return to the preview, with the channel list focused.
    if (full) { if (!chrome.back()) { leaveFullScreen(); zone = 2; requestFocus(); refresh(); } return true; }
    if (zone == 0) return false;
    // Each Back moves one zone left (2 to 1 to 0). At the sidebar false is returned so the caller
    // handles it.
    zone--; refresh(); return true;
  }

  void applyAppearance() {
    loading.accent = activity.accent; chrome.applyAppearance();
    if (multiview != null) multiview.applyAppearance();
    canvas.invalidate();
  }

  void enterFullScreen() {
    if (disposed || preview == null) return;
    // Full screen needs a player. With none, the call does nothing.
    full = true; place(); requestFocus(); showOverlay();
  }

  /**
   * Also hides the overlay and closes the playback UI, so nothing from full screen stays over the
   * guide.
   */
  private void leaveFullScreen() { full = false; overlay = false; chrome.reset(); liveUi.close(); place(); }

  /**
   * The overlay exists only in full screen.
   */
  void showOverlay() { if (!full || disposed) return; overlay = true; chrome.show(); }

  void hideOverlay() { overlay = false; chrome.hide(); }

  /** Steps through the channel list from the playing channel, wrapping at either end. */
  void changeChannel(int offset) {
    if (channels.isEmpty()) return;
    int index = indexOf(tuned);
    // Wraps with floorMod: with 10 channels, index 9 plus 1 gives 0 and index 0 minus 1 gives 9.
    // When the playing channel is not in the current list, the step starts from the selected row.
    row = Math.floorMod((index < 0 ? row : index) + offset, channels.size()); reveal();
    play(channels.get(row), false, false);
  }

  /** Multiview starts from the playing (or selected) channel; the preview stops to free its connection. */
  void openMultiview() {
    // In full screen the playing channel is used, otherwise the selected row.
    JSONObject channel = full ? playingChannel() : selected();
    if (disposed || multiview != null || channel == null) return;
    Multiview view = new Multiview(this, channel);
    if (!view.eligible(channel)) return;
    if (channelMenu != null) channelMenu.closeImmediately();
    // The preview is released before multiview starts, and it is not restarted when multiview
    // closes here.
    suspend();
    multiview = view; addView(view, new LayoutParams(-1, -1)); view.start();
  }

  void menu() {
    // Only one menu at a time, and only with a channel to act on.
    if (disposed || channelMenu != null || (full ? playingChannel() : selected()) == null) return;
    channelMenu = new ChannelMenu(this); channelMenu.show();
  }

  void openCatchup(JSONObject channel) {
    // A newer catch-up view replaces an open one after it is closed.
    if (catchup != null) catchup.close();
    catchup = new CatchupTv(this); catchup.open(channel);
  }

  /** Opens the tuned channel in the given format: the Xtream /live/ address, else the M3U or demo address. */
  void openStream(String ext) {
    JSONObject item = playingChannel();
    if (preview == null || item == null) return;
    // Recorded before the address is built, so a later failure knows which format to switch away
    // from.
    triedTransportStream = ext.equals("ts");
    // Demo channels and playlist channels with a direct_url use VodActions.address. Xtream
    // channels use host/live/user/password/streamId.ext with each part encoded by activity.enc.
    String url = activity.demo || !item.optString("direct_url").isEmpty() ? VodActions.address(activity, item, false)
        : activity.host + "/live/" + activity.enc(activity.username) + "/" + activity.enc(activity.password) + "/" + activity.enc(tuned) + "." + ext;
    preview.setMediaItem(MediaItem.fromUri(url)); preview.prepare(); preview.play();
  }

  /**
   * A null item gives "", which never equals a non-empty tuned.
   */
  String id(JSONObject item) { return item == null ? "" : item.optString("stream_id"); }

  JSONObject selected() { return row >= 0 && row < channels.size() ? channels.get(row) : null; }

  /** The programme the guide shows for the selected channel: the one on now, or with Right a later one. */
  GuideProgram selectedProgram() {
    if (programIndex == 0) return currentProgram(selected());
    List<GuideProgram> later = later(selected());
    // Clamped to the last later programme: programIndex 3 with two later programmes returns
    // later.get(1).
    return later.isEmpty() ? null : later.get(Math.min(programIndex, later.size()) - 1);
  }

  private List<GuideProgram> later(JSONObject channel) {
    List<GuideProgram> programs = channel == null ? null : epg.get(id(channel)), later = new ArrayList<>();
    // Filtered against the clock each call, so a programme drops out of the list once it has
    // started.
    if (programs != null) for (GuideProgram program : programs) if (program.start > now()) later.add(program);
    return later;
  }

  JSONObject playingChannel() { return tuned.isEmpty() ? null : channel(tuned); }

  private JSONObject channel(String id) {
    // Searches all items, not the filtered list, so the playing channel resolves whatever category
    // or query is shown.
    for (int i = 0; i < activity.items.length(); i++) if (id(activity.items.optJSONObject(i)).equals(id)) return activity.items.optJSONObject(i);
    return null;
  }

  GuideProgram currentProgram(JSONObject channel) {
    List<GuideProgram> programs = channel == null ? null : epg.get(id(channel));
    // The first stored programme with start <= now < end counts as current; a gap in the schedule
    // gives null.
    if (programs != null) for (GuideProgram program : programs) if (program.start <= now() && program.end > now()) return program;
    return null;
  }

  GuideProgram nextProgram(JSONObject channel) {
    List<GuideProgram> programs = channel == null ? null : epg.get(id(channel));
    // Returns the first programme in stored order that starts after now.
    if (programs != null) for (GuideProgram program : programs) if (program.start > now()) return program;
    return null;
  }

  /**
   * Uses the device's 12- or 24-hour time format.
   */
  String clock(long time) { return DateFormat.getTimeFormat(activity).format(new Date(time)); }

  long now() { return System.currentTimeMillis(); }

  void requestLogo(JSONObject item) {
    String url = item == null ? "" : item.optString("stream_icon"), id = id(item);
    // Channels without an icon are skipped, as are ids whose logo has already arrived.
    if (url.isEmpty() || logos.containsKey(id)) return;
    Runnable found = () -> { Bitmap logo = artwork.get(url, 160, 96); if (logo != null && !disposed) { logos.put(id, logo); arrived(); } };
    // A cached bitmap is stored at once. Otherwise found runs as the request's callback and reads
    // the cache again, dropping the result if the view was disposed.
    if (artwork.get(url, 160, 96) != null) found.run(); else artwork.request(url, 160, 96, found);
  }

  /**
   * Programmes come from `get_short_epg` for Xtream accounts and from the downloaded XMLTV guide
   * for M3U playlists, no more often than GuideRefreshPolicy allows.
   */
  void requestEpg(JSONObject item) {
    // Demo accounts never fetch programmes, and an M3U channel without epg_channel_id cannot be
    // matched in the XMLTV guide.
    if (item == null || activity.demo || disposed) return;
    String id = id(item), epgChannelId = item.optString("epg_channel_id"); boolean m3u = activity.isM3u();
    if (m3u && epgChannelId.isEmpty()) return;
    GuideProgram current = currentProgram(item); long now = now();
    // The policy gets the stored programmes, when this id was last asked for (0 if never), now,
    // when the current programme ends (now if there is none) and the "epgInvalidated" preference
    // time.
    if (!GuideRefreshPolicy.due(epg.get(id), epgChecked.getOrDefault(id, 0L), now, current == null ? now : current.end, activity.prefs.getLong("epgInvalidated", 0))) return;
    // The ask time is stored before the fetch, so refreshes that arrive during it do not start a
    // second request for the same id.
    epgChecked.put(id, now);
    // The address and time zone are taken on the UI thread before the work moves to activity.io.
    String url = activity.api("get_short_epg") + "&stream_id=" + activity.enc(id); TimeZone timeZone = activity.archiveTimezone;
    activity.io.execute(() -> {
      try {
        // Runs on the io executor. Results go back through activity.ui, and a failed fetch is
        // dropped, leaving epgChecked set so the policy decides when to try again.
        List<GuideProgram> programs = m3u ? activity.fullEpg.read(epgChannelId) : GuideProgram.parse(new JSONObject(activity.get(url)), timeZone);
        // An M3U guide may still be downloading: the channel is read again at the next refresh.
        activity.ui(() -> { if (disposed) return; if (m3u && programs.isEmpty()) epgChecked.remove(id); else { epg.put(id, programs); arrived(); } });
      } catch (Exception ignored) {}
    });
  }

  /**
   * Multiview browses the same logos and programmes, so it is told too.
   */
  private void arrived() { refresh(); if (multiview != null) multiview.refreshBrowserMetadata(); }

  /**
   * Position in the filtered list, or -1 when the category or query hides the channel.
   */
  private int indexOf(String id) { for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(id)) return i; return -1; }

  /**
   * Scrolls just enough: with ROWS 8, row 10 and top 0, top becomes 3 and rows 3 to 10 show; row 1
   * with top 3 pulls top back to 1.
   */
  private void reveal() { top = Math.max(0, Math.min(top, row)); if (row >= top + ROWS) top = row - ROWS + 1; }

  private void play(JSONObject item, boolean unlocked, boolean fullScreen) {
    if (disposed) return;
    // The access and lock gates call play again after unlocking. The lock gate passes unlocked =
    // true so the lock is not asked twice.
    if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(() -> play(item, unlocked, fullScreen)); return; }
    if (!unlocked && activity.channelControls.locked(item)) { activity.channelControls.gate(() -> play(item, true, fullScreen)); return; }
    // When the previous channel was playing, its last picture stays under the spinner during the
    // change.
    boolean keep = preview != null && preview.getPlaybackState() == Player.STATE_READY;
    // The per-start state is reset: a new channel gets its own format switch, backoff and error
    // text.
    recovery.reset(); switched = false; lastError = ""; tuned = id(item);
    if (preview == null) {
      // The player is created once and reused for each channel until suspend() releases it.
      // Language preferences apply to its track selection.
      preview = LivePlayerFactory.create(activity); preview.addListener(events); video.setPlayer(preview);
      preview.setTrackSelectionParameters(PlaybackLanguages.applyLive(activity.prefs, preview.getTrackSelectionParameters()));
    }
    // The callback opens the stream only if this player is still the preview, so a release or
    // multiview in the meantime leaves it idle.
    ExoPlayer player = preview;
    video.setVisibility(VISIBLE); loading.setRetainPicture(keep); loading.setLoading(true);
    channelFrame.change(keep, () -> { if (preview == player) openStream(XtreamOptions.preferTransportStream(activity) ? "ts" : "m3u8"); });
    if (fullScreen && !full) enterFullScreen(); else refresh();
  }

  /** An Xtream address gets one switch of format, then the backoff retries; what is left is shown. */
  private void failed(PlaybackException error) {
    // This text replaces the preview placeholder and the full-screen "Connecting…" message.
    lastError = PlaybackHelp.describe(error).title + " (error " + error.errorCode + ")";
    JSONObject item = playingChannel();
    // Only Xtream addresses (not demo, no direct_url) get the single format switch, and only for
    // errors canTryTransportStream accepts.
    if (!switched && !activity.demo && item != null && item.optString("direct_url").isEmpty() && canTryTransportStream(error)) {
      switched = true; recovery.cancel(); openStream(triedTransportStream ? "m3u8" : "ts"); return;
    }
    // When recovery schedules a retry the spinner stays. Otherwise the video hides and lastError
    // shows.
    if (!activity.demo && recovery.schedule(error, retry)) return;
    loading.setLoading(false); channelFrame.clear(); video.setVisibility(INVISIBLE); refresh();
  }

  /** The video fills the guide in full screen and sits in the preview box otherwise. */
  private void place() {
    // Scales the design-space box to pixels: at 1920x1080 the factor is 1.5, so PREVIEW becomes
    // 672x378 at 1200,138.
    float x = getWidth() / 1280f, y = getHeight() / 720f;
    LayoutParams box = full ? new LayoutParams(-1, -1) : new LayoutParams(Math.round(PREVIEW.width() * x), Math.round(PREVIEW.height() * y));
    if (!full) { box.leftMargin = Math.round(PREVIEW.left * x); box.topMargin = Math.round(PREVIEW.top * y); }
    video.setLayoutParams(box); loading.setLayoutParams(new LayoutParams(box));
    canvas.invalidate();
  }

  /**
   * Posted rather than run inside the size change, so the new layout params are applied in a later
   * layout pass.
   */
  @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w, h, oldW, oldH); post(this::place); }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (disposed) return super.dispatchKeyEvent(event);
    // In full screen the overlay handles keys first.
    if (full) return chrome.dispatch(event) || super.dispatchKeyEvent(event);
    int key = event.getKeyCode(); boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
    // A held Select or Menu on a channel opens its menu; a short Select acts on release.
    if (key == KeyEvent.KEYCODE_MENU || select && down && event.getRepeatCount() > 0) {
      if (down && zone == 2 && !selectHeld && (select || event.getRepeatCount() == 0)) { selectHeld = select; menu(); }
      return true;
    }
    // A Select release after a hold only clears selectHeld, so letting go of the button after the
    // menu opens does not also play the channel.
    if (select) { if (!down) { if (selectHeld) selectHeld = false; else activate(); } return true; }
    if (!down) return super.dispatchKeyEvent(event);
    if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
      // Channel Up and Down jump a page of ROWS rows, but in the sidebar and categories only their
      // direction counts.
      int step = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : key == KeyEvent.KEYCODE_CHANNEL_DOWN ? ROWS : -ROWS;
      if (zone == 0) nav = Math.max(0, Math.min(SidebarLayout.LABELS.length - 1, nav + Integer.signum(step)));
      else if (zone == 1) { int next = Math.max(0, Math.min(catIds.size() - 1, catIndex + Integer.signum(step))); if (next != catIndex) { catIndex = next; row = 0; top = 0; filter(); } }
      else { row = Math.max(0, Math.min(channels.size() - 1, row + step)); programIndex = 0; reveal(); }
    } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (zone == 2 && programIndex > 0) programIndex--; else zone = Math.max(0, zone - 1); }
    else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (zone == 2 && programIndex < later(selected()).size()) programIndex++; zone = zone == 0 || channels.isEmpty() ? 1 : 2; }
    else return super.dispatchKeyEvent(event);
    // Key-ups other than Select were handed on above, so each handled key acts once, on its down
    // event.
    refresh(); return true;
  }

  /** Select: a sidebar entry opens its section, a category its channels, a channel plays, the playing one goes full screen. */
  private void activate() {
    // Sidebar entries other than TV leave or cover this section; TV just moves focus to the
    // categories.
    if (zone == 0) {
      if (nav == SidebarLayout.SEARCH) new GlobalSearch(activity).show();
      else if (nav == SidebarLayout.SETTINGS) activity.settings();
      else if (nav == SidebarLayout.RECORDINGS) activity.recordings();
      else if (nav == SidebarLayout.TV) zone = 1;
      else activity.switchSection(SidebarLayout.section(nav));
    } else if (zone == 1) { if (!channels.isEmpty()) zone = 2; }
    else if (preview != null && id(selected()).equals(tuned)) enterFullScreen();
    else tune();
    refresh();
  }

  void text(Canvas c, String value, float x, float y, int size, int color, float width) {
    paint.setColor(color); paint.setTextSize(size);
    // Text longer than width is cut with an ellipsis, so every label stays inside its column.
    c.drawText(TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END).toString(), x, y, paint);
  }

  void box(Canvas c, float x, float y, float w, float h, int color) { paint.setColor(color); c.drawRoundRect(x, y, x + w, y + h, 7, 7, paint); }

  void logo(Canvas c, Bitmap bitmap, float x, float y, float w, float h) {
    // Fits the bitmap inside the box while keeping its shape, then centres it: a 160x96 logo in
    // 64x44 gets ratio min(0.4, 0.458) = 0.4, so it is 64x38.4 and drawn 2.8 down.
    float ratio = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()), bw = bitmap.getWidth() * ratio, bh = bitmap.getHeight() * ratio;
    c.drawBitmap(bitmap, null, new RectF(x + (w - bw) / 2, y + (h - bh) / 2, x + (w + bw) / 2, y + (h + bh) / 2), paint);
  }

  /** The time at the top right, its right edge at x. */
  void drawClock(Canvas c, float x) { paint.setTextAlign(Paint.Align.RIGHT); text(c, clock(now()), x, 68, 22, MUTED, 200); paint.setTextAlign(Paint.Align.LEFT); }

  private void paint(Canvas c) {
    c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f);
    // In full screen the canvas lies under the video. It is black and shows text only before a
    // player exists or after an error.
    if (full) { c.drawColor(Color.BLACK); if (preview == null || !lastError.isEmpty()) text(c, lastError.isEmpty() ? "Connecting…" : lastError, 80, 360, 26, WHITE, 1120); c.restore(); return; }
    c.drawColor(activity.bg);
    // motion supplies the animated rail width and content left edge, and labels are drawn only
    // when the rail is wider than 140.
    motion.update(zone == 0 ? NavigationMotion.BROWSE : NavigationMotion.CHANNELS);
    box(c, 0, 0, motion.rail, 720, activity.surface); activity.sidebarBranding.draw(c, motion.rail);
    for (int i = 0; i < SidebarLayout.LABELS.length; i++) {
      float y = SidebarLayout.centerY(i) + 7; boolean focus = i == nav && zone == 0;
      if (i == nav) box(c, 9, y - 32, motion.rail - 18, 48, focus ? 0xFFE8EDED : activity.theme.row(0xFF424C4B));
      SidebarLayout.icon(c, i, 35, y - 7, focus ? 0xFF10171B : 0xFFA9B3B2, iconPaint);
      if (motion.rail > 140) text(c, SidebarLayout.LABELS[i], 65, y, 21, focus ? 0xFF171F1D : 0xFFE8EDED, motion.rail - 75);
    }
    // The channel list runs from 215 past the content edge up to 780, just left of the preview box
    // at 800.
    float left = motion.left, list = left + 215, width = 780 - list;
    text(c, "Live TV", left + 5, 68, 32, 0xFFE8EDED, 400);
    drawClock(c, 1248);
    categoryMotion.update(catIndex);
    // Keeps the chosen category fifth of 11 visible lines, clamped at both ends: with 20
    // categories and catIndex 18, catTop is min(13, 9) = 9, showing 9 to 19.
    int catTop = Math.max(0, Math.min(catIndex - 5, catIds.size() - 11));
    // The highlight uses categoryMotion's animated position, so it slides between categories while
    // the text colour switches at once.
    box(c, left, 100 + (categoryMotion.position - catTop) * 52, 200, 46, zone == 1 ? 0xFFE8EDED : activity.theme.row(0xFF252D2D));
    for (int i = catTop; i < Math.min(catIds.size(), catTop + 11); i++)
      text(c, catNames.get(i), left + 14, 130 + (i - catTop) * 52, 19, i == catIndex ? (zone == 1 ? 0xFF171F1D : WHITE) : MUTED, 176);
    if (channels.isEmpty()) text(c, "No channels in this category", list + 10, 140, 21, MUTED, width - 20);
    for (int i = top; i < Math.min(channels.size(), top + ROWS); i++) {
      JSONObject item = channels.get(i); float y = 100 + (i - top) * 72; boolean focus = zone == 2 && i == row;
      int ink = focus ? 0xFF171F1D : WHITE, soft = focus ? 0xFF3A4646 : MUTED;
      box(c, list, y, width, 64, focus ? 0xFFE8EDED : activity.theme.row(0xFF1D2526));
      text(c, String.valueOf(chrome.number(item)), list + 12, y + 39, 17, soft, 44);
      Bitmap bitmap = logos.get(id(item)); if (bitmap != null) logo(c, bitmap, list + 56, y + 10, 64, 44);
      text(c, (activity.favorites.contains(activity.key(item)) ? "★ " : "") + item.optString("name"), list + 132, y + 28, 20, ink, width - 170);
      GuideProgram now = currentProgram(item);
      text(c, now == null ? "No programme information" : now.title, list + 132, y + 52, 16, soft, width - 170);
      // An accent dot marks the playing channel.
      if (id(item).equals(tuned)) { paint.setColor(activity.accent); c.drawCircle(list + width - 20, y + 32, 6, paint); }
    }
    box(c, PREVIEW.left, PREVIEW.top, PREVIEW.width(), PREVIEW.height(), Color.BLACK);
    // Shown in the box while no video is visible: a prompt, or the last error.
    if (preview == null || video.getVisibility() != VISIBLE) text(c, lastError.isEmpty() ? "Press OK to watch" : lastError, PREVIEW.left + 24, PREVIEW.centerY() + 8, 19, MUTED, PREVIEW.width() - 48);
    // With a later programme chosen, the panel shows only that programme, so no next line.
    JSONObject item = selected(); GuideProgram now = selectedProgram(), next = programIndex == 0 ? nextProgram(item) : null;
    if (item != null) {
      text(c, item.optString("name"), PREVIEW.left, 386, 20, activity.accent, PREVIEW.width());
      text(c, now == null ? "No programme information" : now.title, PREVIEW.left, 422, 26, WHITE, PREVIEW.width());
      if (now != null) {
        text(c, clock(now.start) + "–" + clock(now.end), PREVIEW.left, 452, 17, MUTED, PREVIEW.width());
        box(c, PREVIEW.left, 466, PREVIEW.width(), 4, 0xFF394B52);
        // Progress through the programme: with an hour-long show 15 minutes in, the bar is 0.25 of
        // the width. max(1, …) keeps a zero-length programme from dividing by zero.
        box(c, PREVIEW.left, 466, PREVIEW.width() * Math.max(0f, Math.min(1f, (now() - now.start) / (float) Math.max(1, now.end - now.start))), 4, activity.accent);
        String description = now.description; paint.setTextSize(16); paint.setColor(MUTED);
        // The description wraps into at most three lines, each as much as breakText fits in the
        // box width; any rest is not drawn.
        for (int line = 0; line < 3 && !description.isEmpty(); line++) {
          int count = paint.breakText(description, true, PREVIEW.width(), null);
          c.drawText(description, 0, count, PREVIEW.left, 500 + line * 24, paint); description = description.substring(count).trim();
        }
      }
      if (next != null) text(c, "Next  " + clock(next.start) + "  " + next.title, PREVIEW.left, 602, 18, MUTED, PREVIEW.width());
      text(c, "OK  Watch     ▶  Later     Hold OK or Menu  Channel options", PREVIEW.left, 680, 15, MUTED, PREVIEW.width());
    }
    c.restore();
  }
}
