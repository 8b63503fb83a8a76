/*
 * Signs in, opens the settings drawer from the sidebar and walks its pages, checking that each
 * setting reaches the activity's prefs, stores or visible state. Helpers chain the steps: click
 * finds rows through row and idles after each, so the page a click opens is built before the next
 * label is looked up; choose and type act on the latest AlertDialog; back goes up one page. row
 * matches a focusable, visible row directly under the drawer's body by text prefix, so a row with
 * a value on a second line after "\n" can be found by its label alone. The backup test registers a
 * document picker and answers the activity's request with a file Uri.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: each settings page opens from the sidebar's Settings and changes what it names. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {
  /** Signs in to the stand-in provider from the program's start, then opens Settings from the sidebar. */
  static SettingsDrawer signedIn() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    return open(a);
  }

  /** Left into the sidebar, Down to its last entry, Settings, and Select. */
  static SettingsDrawer open(MainActivity a) {
    // Three Lefts move focus into the sidebar; SidebarLayout.SETTINGS Downs then reach Settings,
    // counting from the sidebar's top entry.
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
    for (int i = 0; i < SidebarLayout.SETTINGS; i++) StandIns.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    return (SettingsDrawer) a.settingsDialog;
  }

  /** The drawer row whose text starts with the label. */
  static TextView row(SettingsDrawer d, String label) {
    // Requiring the parent to be the body skips texts nested deeper, and startsWith lets "Audio
    // language\nFrench" match "Audio language".
    TextView row = (TextView) StandIns.find(d.body, v -> v instanceof TextView && v.isFocusable() && v.getVisibility() == View.VISIBLE
        && v.getParent() == d.body && ((TextView) v).getText().toString().startsWith(label));
    // On failure the message names the current page and lists every text the body shows.
    assertNotNull("No row " + label + " on " + d.page + ":\n" + StandIns.text(d.body), row);
    return row;
  }

  static void click(SettingsDrawer d, String... labels) {
    // Idling after each click lets a chain such as "EPG", "XMLTV guide address" open a page and
    // then a row on it.
    for (String label : labels) { row(d, label).performClick(); StandIns.idle(); }
  }

  /**
   * The index is the position in the latest dialog's list.
   */
  static void choose(int item) { shadowOf(StandIns.dialog()).clickOnItem(item); StandIns.idle(); }

  static void type(String value) {
    ((EditText) StandIns.find(StandIns.dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(value);
    StandIns.confirm();
  }

  /**
   * One page up; on the root page the drawer starts closing instead, as checked by closing.
   */
  static void back(SettingsDrawer d) { d.onBackPressed(); StandIns.idle(); }

  @Test public void playlistsPageTurnsThePlaylistOffAndSetsItsOptions() {
    SettingsDrawer d = signedIn();
    MainActivity a = d.activity;
    click(d, "Playlists");
    assertEquals("Playlists", d.page);
    click(d, "Playlist enabled");
    // Turning the playlist off shows a notice on the library behind the drawer.
    assertTrue(a.libraryShell.notice, a.libraryShell.notice.startsWith("Playlist is disabled"));
    click(d, "Refresh playlist every");
    choose(1);
    // List item 1 of the refresh interval stores 6 hours.
    assertEquals(6, a.prefs.getInt("playlistHours", 0));
    click(d, "User agent");
    type("TestAgent/2");
    assertEquals("TestAgent/2", a.userAgent());
    click(d, "User agent");
    type("FirstWave");
    assertEquals(PlayerUserAgent.defaultValue(), a.userAgent());
    click(d, "Stand-in provider", "Rename playlist");
    type("Living room");
    // Renaming a playlist renames its own page, so the page title follows the new name and the
    // Playlists page then lists it.
    assertEquals("Living room", d.page);
    back(d);
    row(d, "Living room");
    click(d, XtreamParameters.PAGE);
    // The parameters page is kept in a local so it can be checked after the drawer has left it.
    XtreamParameters parameters = d.parameters;
    assertEquals(XtreamParameters.PAGE, d.page);
    back(d);
    assertEquals("Playlists", d.page);
    // Leaving the parameters page with back cancels it.
    assertTrue(parameters.canceled);
    back(d);
    assertEquals(SettingsDrawer.ROOT, d.page);
    back(d);
    assertTrue(d.closing);
  }

  @Test public void epgPageSavesTheGuideSourceAndOptions() throws Exception {
    SettingsDrawer d = signedIn();
    MainActivity a = d.activity;
    // guideSources is keyed by host and username joined with ':'.
    String account = a.host + ":" + a.username, guide = StandIns.providerAddress + "/xmltv.php?username=viewer&password=fw-2026";
    click(d, "EPG", "XMLTV guide address");
    type("not an address");
    // An invalid address keeps the dialog open, so the next type goes into the same dialog.
    assertTrue(StandIns.dialog().isShowing());
    type(guide);
    assertEquals(guide, a.guideSources.get(account));
    // A new GuideSourceStore over the "guide_sources" preferences, using DeviceCryptography, reads
    // the same address, so it was persisted and not only held in memory.
    assertEquals(guide, new GuideSourceStore(a.getSharedPreferences("guide_sources", 0), new CredentialStore.DeviceCryptography()).get(account));
    // "Full XMLTV guide" turns the guide off; item 3 of "Keep past programmes" is 7 days.
    click(d, "Full XMLTV guide", "Keep past programmes");
    choose(3);
    assertFalse(a.prefs.getBoolean("xmltvEnabled", true));
    assertTrue(StandIns.text(d.body).contains("XMLTV guide is off"));
    assertEquals(7, a.prefs.getInt("epgPastDays", 0));
  }

  @Test public void m3uPlaylistTakesItsDetectedGuideAndLiveFormat() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInM3u(a);
    SettingsDrawer d = open(a);
    // m3uGuides holds the guide address found in the playlist; the first is the one offered.
    String guide = a.m3uGuides.get(0), account = a.host + ":" + a.username;
    click(d, "EPG", "Clear guide address");
    // Clearing stores an empty address, and the row then reads "From playlist".
    assertEquals("", a.guideSources.get(account));
    row(d, "XMLTV guide address\nFrom playlist");
    click(d, GuideSourceStore.display(guide));
    assertEquals(guide, a.guideSources.get(account));
    // The chosen address is marked with a check and two spaces before its display text.
    row(d, "✓  " + GuideSourceStore.display(guide));
    back(d);
    click(d, "Playlists", "Prefer MPEG-TS for live TV");
    assertTrue(XtreamOptions.preferTransportStream(a));
  }

  @Test public void personalPagesRecolourAndSetLanguagesAndStart() {
    SettingsDrawer d = signedIn();
    MainActivity a = d.activity;
    click(d, "Appearance", "Background");
    choose(1);
    assertEquals("midnight", a.theme.id);
    // Background item 1 is the "midnight" theme, which sets this background colour value.
    assertEquals(0xff0d182e, a.bg);
    // The drawer's own panel is recoloured at once to the theme's panel colour.
    assertEquals(a.theme.panel, ((android.graphics.drawable.ColorDrawable) d.panel.getBackground()).getColor());
    click(d, "Highlight colour");
    choose(2);
    assertEquals(0xffffd479, a.accent);
    // The drawer tint follows the new highlight colour.
    assertEquals(a.accent, d.tint);
    back(d);
    click(d, "Playback languages", "Audio language");
    choose(3);
    // Audio item 3 stores the language code "fr", and the row shows it as "French".
    assertEquals("fr", a.prefs.getString("preferredAudioLanguage", ""));
    row(d, "Audio language\nFrench");
    click(d, "Live TV languages", "Subtitle language");
    choose(1);
    assertEquals("en", a.prefs.getString("preferredLiveSubtitleLanguage", ""));
    back(d);
    // Live TV languages is a subpage of Playback languages, since back returns there.
    assertEquals("Playback languages", d.page);
    back(d);
    click(d, "Start and exit", "Start on Home");
    assertEquals("Home", a.startSection());
    click(d, "Confirm before exit");
    assertFalse(a.prefs.getBoolean("confirmExit", true));
  }

  @Test public void helperPagesOpenFromTheRootAndBackReturnsToIt() throws Exception {
    SettingsDrawer d = signedIn();
    click(d, "Profiles");
    row(d, "Add profile");
    back(d);
    // This entry opens a separate dialog instead of a page, so it is dismissed before going back.
    click(d, "Channels and parental controls", "Hidden channels, locks and PIN");
    assertEquals("Channels & parental controls", shadowOf(StandIns.dialog()).getTitle());
    StandIns.dialog().dismiss();
    back(d);
    click(d, "Recordings");
    // The recordings page fills in asynchronously, hence the wait.
    assertTrue(StandIns.waitFor(() -> StandIns.text(d.body).contains("No recordings yet"), 5000));
    click(d, "Scheduled recordings");
    row(d, "Refresh schedules");
    back(d);
    assertEquals("Recordings", d.page);
    back(d);
    click(d, "Library preparation");
    assertTrue(StandIns.text(d.body).contains("Normal loading is enabled for this provider."));
    row(d, "Prepare library");
    back(d);
    click(d, "App updates");
    assertTrue(StandIns.text(d.body).contains("Installed version"));
    back(d);
    assertEquals(SettingsDrawer.ROOT, d.page);
    d.activity.channelControls.storePin("1234");
    click(d, "Playlists");
    // Once a PIN is stored, opening Playlists first asks for it and the drawer stays on the root
    // page.
    assertEquals("Parental PIN", shadowOf(StandIns.dialog()).getTitle());
    assertEquals(SettingsDrawer.ROOT, d.page);
  }

  /** A document picker is installed for the action; the user picks the file. */
  static void picker(MainActivity a, String action) {
    // Adds a resolver for the intent (JSON, openable) so the app's request for a document finds an
    // activity to start.
    StandIns.install(a, new Intent(action).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE), "files", "files.Picker");
  }

  static void picked(MainActivity a, Uri file) {
    // Answers the latest activity started for a result with RESULT_OK and the file as its data.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
    StandIns.idle();
  }

  @Test public void backupExportsAndImports() throws Exception {
    SettingsDrawer d = signedIn();
    MainActivity a = d.activity;
    File backup = new File(a.getCacheDir(), "backup.json");
    Uri file = Uri.fromFile(backup);
    picker(a, Intent.ACTION_CREATE_DOCUMENT);
    picker(a, Intent.ACTION_OPEN_DOCUMENT);
    // These values are exported, changed below, and must come back after the import.
    a.prefs.edit().putString("backgroundTheme", "forest").putBoolean("startOnHome", true).apply();
    click(d, "Backup", "Export backup");
    picked(a, file);
    try (FileInputStream written = new FileInputStream(backup)) { assertEquals(BackupRestore.FORMAT, BackupRestore.read(written).optString("format")); }
    a.prefs.edit().putString("backgroundTheme", "plum").putBoolean("startOnHome", false).apply();
    // A category rule for another account, stored after the export, must survive the import.
    String otherAccount = a.profiles.ruleKey(ViewerProfiles.DEFAULT, "http://127.0.0.1:1:other", "live");
    a.profiles.store.edit().putStringSet(otherAccount, Set.of("7")).commit();
    click(d, "Import backup");
    picked(a, file);
    // The confirmation dialog appears asynchronously after the file is read.
    assertTrue(StandIns.waitFor(() -> StandIns.shown("Restore household backup?"), 5000));
    StandIns.confirm();
    assertEquals("Household backup restored", ShadowToast.getTextOfLatestToast());
    assertEquals("forest", a.theme.id);
    assertTrue(a.prefs.getBoolean("startOnHome", false));
    assertEquals("Another account's category rules stay", Set.of("7"), a.profiles.store.getStringSet(otherAccount, null));
  }

  @Test public void signOutReturnsToTheLogin() {
    SettingsDrawer d = signedIn();
    MainActivity a = d.activity;
    click(d, "Sign out");
    StandIns.confirm();
    assertTrue(d.closing);
    // Signing out clears the username, and the login screen returns.
    assertEquals("", a.username);
    assertTrue(StandIns.screen(a), StandIns.screen(a).contains("Add your own provider"));
  }
}
