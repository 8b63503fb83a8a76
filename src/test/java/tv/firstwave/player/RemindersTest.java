/*
 * Drives the signed-in activity through saving a guide programme and setting reminders from the
 * channel menu and from global search. It then checks both ways a reminder reaches the viewer:
 * while the player is in front, a "Starting now" dialog that tunes the channel, and after
 * ProgramReminders.stop, a notification that opens My List. remind picks the first search result
 * that has not yet started, and fire makes a reminder due by editing its stored row and hands its
 * scheduled alarm's intent to ProgramReminderAlarm. reminderRules checks ProgramReminders' add,
 * claim and list directly with fixed times.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 12 and 14: saved programmes and programme reminders (channel menu, programme search), from the program's start with the M3U playlist's guide. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  /** Searches the guide for the title, opens its next airing and sets its reminder. */
  static void remind(GlobalSearch search, String title) {
    search.input.setText(title);
    search.search();
    // waitFor runs the main looper every 20 ms until the search's loading flag clears, giving up
    // after 20 s.
    assertTrue(StandIns.waitFor(() -> !search.loading, 20_000));
    long now = System.currentTimeMillis();
    // results, resultSections and programs are read with the same index, so they must stay
    // aligned; an airing programme is skipped because add rejects one that has started (see
    // reminderRules).
    for (int i = 0; i < search.results.size(); i++)
      if (search.resultSections.get(i).equals("Programs") && search.programs.get(i).optLong("start") > now) { search.open(i); break; }
    // Clicks in whatever dialog is latest, so if no result qualified above this does not reach a
    // programme's dialog.
    StandIns.click(StandIns.dialog().getWindow().getDecorView(), "Set reminder");
    StandIns.confirm();
  }

  /** The programme's start time comes (its row is moved to now) and its alarm's broadcast reaches the receiver. */
  static void fire(MainActivity a, String id) throws Exception {
    SharedPreferences stored = a.getSharedPreferences("program_reminders", Context.MODE_PRIVATE);
    // The "[]" default turns a missing key into an empty loop, so an unknown id changes nothing.
    JSONArray rows = new JSONArray(stored.getString("rows", "[]"));
    // Start is moved to 1 s ago because claim returns null before the start time; at the current
    // clock the receiver's claim can then succeed.
    for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("id").equals(id)) rows.getJSONObject(i).put("start", System.currentTimeMillis() - 1_000);
    // commit writes synchronously, so the receiver called below already reads the edited row.
    stored.edit().putString("rows", rows.toString()).commit();
    // The alarms are not fired here on their own; the loop finds each one whose saved intent
    // carries this reminder's "id" extra and calls the receiver with that same intent, leaving
    // other reminders' alarms untouched.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms())
      if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) new ProgramReminderAlarm().onReceive(a.getApplicationContext(), shadowOf(alarm.operation).getSavedIntent());
    // Runs what the receiver posted to the main thread, such as the dialog or the notification.
    StandIns.idle();
  }

  @Test public void savedProgrammeAndRemindersFromTheGuide() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInM3u(a);
    // The programme guide named by the playlist loads in the background; the wait ends once
    // channel "fwnews.fw" has programmes.
    assertTrue(StandIns.waitFor(() -> !a.fullEpg.read("fwnews.fw").isEmpty(), 20_000));
    LiveGuide guide = a.guide;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.channelMenu(a, "More channel options");
    shadowOf(StandIns.dialog()).clickOnItem(1); // Refresh guide: the playlist's guide has arrived meanwhile
    // selectedProgram stays null until the refreshed guide has programmes for the selected row.
    assertTrue(StandIns.waitFor(() -> guide.selectedProgram() != null, 10_000));
    // The following programme is captured now so the Right press below can be checked to land on
    // exactly it.
    String saved = guide.selectedProgram().title, next = guide.nextProgram(guide.selected()).title;
    StandIns.channelMenu(a, "Add to My List");
    assertEquals(saved, SavedPrograms.read(a).get(0).optString("name"));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals(next, guide.selectedProgram().title);
    // The reminder goes on the next programme because the selected one is already airing, and add
    // throws IllegalArgumentException for that.
    StandIns.channelMenu(a, "Set reminder");
    StandIns.confirm();

    StandIns.press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
    GlobalSearch search = a.activeSearch;
    remind(search, "Night Hunters");
    List<JSONObject> reminders = ProgramReminders.list(a);
    assertEquals(2, reminders.size());
    // The list's order is not relied on; with two entries, reversing swaps them so the guide's
    // reminder is first and the search's second.
    if (!reminders.get(0).optString("name").equals(next)) Collections.reverse(reminders);
    assertEquals("Night Hunters", reminders.get(1).optString("name"));

    fire(a, reminders.get(0).optString("id"));
    assertEquals("Starting now · " + next, shadowOf(StandIns.dialog()).getTitle());
    StandIns.confirm();
    // Confirming the dialog tunes the reminder's channel; the wait ends once the full guide is
    // shown and its tuned stream_id matches.
    assertTrue(StandIns.waitFor(() -> a.guide != null && a.guide.full && a.guide.tuned.equals(reminders.get(0).optString("stream_id")), 10_000));

    ProgramReminders.stop(a); // the player leaves the foreground
    fire(a, reminders.get(1).optString("id"));
    // The notification is tagged with the reminder's id and numbered 1.
    Notification shown = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(reminders.get(1).optString("id"), 1);
    // Delivers the notification's content intent as a tap would.
    a.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
    assertTrue(StandIns.waitFor(() -> a.libraryShell instanceof MyListScreen && !a.loading, 10_000));
    assertEquals("Favorites", a.section);
    assertEquals(1, ((MyListScreen) a.libraryShell).tab);
    // Both reminders are still listed on the tab after they fired.
    assertEquals(2, ((MyListScreen) a.libraryShell).reminders.length());
    assertTrue("the saved programme is in My List", StandIns.names(a.items, "name").contains(saved));
  }

  /** Only programmes not yet started, once each; the alarm claims a reminder once, inside its programme; hidden channels' reminders are left out. */
  @Test public void reminderRules() throws Exception {
    MainActivity a = StandIns.launch();
    ProgramReminders reminders = new ProgramReminders(a);
    long now = System.currentTimeMillis();
    JSONObject started = new JSONObject().put("programId", "7:1").put("stream_id", "7").put("start", now - 1).put("end", now + 60_000);
    // A programme that began 1 ms ago is rejected.
    assertThrows(IllegalArgumentException.class, () -> reminders.add(a, started, now));
    JSONObject later = new JSONObject().put("programId", "7:2").put("stream_id", "7").put("start", now + 60_000).put("end", now + 120_000);
    String id = reminders.add(a, later, now);
    // Adding the same programme again returns the first id and leaves a single row.
    assertEquals(id, reminders.add(a, later, now));
    assertEquals(1, ProgramReminders.list(a).size());
    assertNull("not before it starts", reminders.claim(id, now));
    // now + 60000 equals the start, so the claim at the start time succeeds.
    assertNotNull(reminders.claim(id, now + 60_000));
    // 61 s is still before the end at 120 s, so this null comes from the reminder having been
    // claimed, not from the time window.
    assertNull("only once", reminders.claim(id, now + 61_000));
    a.channelControls.set("hidden", "7", true);
    // Hiding channel "7" removes its reminder from the list.
    assertTrue(ProgramReminders.list(a).isEmpty());
  }
}
