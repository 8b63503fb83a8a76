package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 14: recording a live channel now or on schedule, from the program's start with the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  /** The service the app last asked the system to start, started by hand as the system would (Robolectric starts none). */
  static ServiceController<RecordingService> started(MainActivity a) {
    return Robolectric.buildService(RecordingService.class, next(a)).create().startCommand(0, 1);
  }

  static Intent next(MainActivity a) { return shadowOf(a.getApplication()).getNextStartedService(); }

  /** TV's first channel: its channel menu's Record now, 15 minutes, confirmed; the service starts. */
  static ServiceController<RecordingService> recordNow(MainActivity a) {
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.channelMenu(a, "Record now");
    SettingsDrawerTest.choose(0);
    StandIns.confirm();
    return started(a);
  }

  /** Settings → Recordings, as the sidebar opens it. */
  static SettingsDrawer recordings(MainActivity a) {
    SettingsDrawer d = SettingsDrawerTest.open(a);
    SettingsDrawerTest.click(d, "Recordings");
    return d;
  }

  /** Waits (the page polls every second) until the page shows the text. */
  static void shows(SettingsDrawer d, String text) {
    assertTrue(text + " in:\n" + StandIns.text(d.body), StandIns.waitFor(() -> {
      StandIns.later(1000);
      return StandIns.text(d.body).contains(text);
    }, 10_000));
  }

  @Test public void recordNowIsListedWhileItRunsAndPlaysAfterItStops() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    ServiceController<RecordingService> service = recordNow(a);
    SettingsDrawer d = recordings(a);
    shows(d, "FW News 24\nRecording · ");
    SettingsDrawerTest.click(d, "Stop current recording");
    StandIns.confirm();
    service.withIntent(next(a)).startCommand(0, 2);
    shows(d, "FW News 24\nStopped · ");
    SettingsDrawerTest.click(d, "FW News 24");
    shows(d, "Stopped early. The portion recorded so far is kept.");
    SettingsDrawerTest.click(d, "Play recording");
    assertTrue(StandIns.waitFor(() -> a.player != null && a.player.isPlaying(), 5000));
    assertEquals("FW News 24 · Recording", a.playingItem.optString("name"));
    try (FileInputStream file = new FileInputStream(Uri.parse(a.playingItem.optString("direct_url")).getPath())) {
      assertEquals(0x47, file.read());
    }
  }

  @Test public void scheduledRecordingStartsFromItsAlarmAndEndsAtItsEndTime() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    long start = System.currentTimeMillis() + 17_000;
    RecordingSchedule.schedule(a.guide, a.guide.channels.get(0), new GuideProgram(start, start + 3000, "Evening News", ""));
    StandIns.confirm();
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    assertEquals(start, alarm.getTriggerAtMs());
    // The start time comes: the stored row is moved to now, keeping its 3 s span.
    RecordingSchedule schedules = new RecordingSchedule(a);
    JSONArray rows = schedules.read();
    long end = System.currentTimeMillis() + 3000;
    rows.getJSONObject(0).put("start", end - 3000).put("end", end);
    schedules.save(rows);
    // The alarm's broadcast goes to its receiver as the system would (Robolectric registers no manifest receivers).
    new RecordingAlarm().onReceive(a, shadowOf(alarm.operation).getSavedIntent());
    started(a);
    assertTrue(RecordingService.running());
    assertTrue(StandIns.waitFor(() -> !RecordingService.running(), 10_000));
    assertTrue(System.currentTimeMillis() >= end);
    SettingsDrawer d = recordings(a);
    shows(d, "Evening News\nCompleted · 0:0");
    SettingsDrawerTest.click(d, "Scheduled recordings");
    assertTrue(StandIns.text(d.body).contains(" · Completed"));
  }

  @Test public void aStreamThatIsNotMpegTsEndsWithTheDirectStreamsOnlyMessage() throws Exception {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    a.guide.channels.get(0).put("direct_url", StandIns.providerAddress + "/live/viewer/fw-2026/101.m3u8");
    recordNow(a);
    assertTrue(StandIns.waitFor(() -> !RecordingService.running(), 10_000));
    SettingsDrawer d = recordings(a);
    shows(d, "FW News 24\nFailed · ");
    SettingsDrawerTest.click(d, "FW News 24");
    shows(d, "Direct MPEG-TS streams only");
  }
}
