/*
 * Drives MainActivity start-up against the local service run by service.ServiceServer, using
 * StandIns helpers that poll the screen text for up to 15 seconds. The first test checks that an
 * online start saves the config and its ETag in prefs. It then starts a second activity with the
 * server stopped, to show that the saved config alone still yields the activation screen with a
 * known policy. The second test stops the server before any config exists, so the connection
 * screen appears, and its "Check again" succeeds once the server is back. Each test restarts the
 * server in a finally block, so tests that follow find it running.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start-up through the service stand-in: config, the activation check (always refused), the connection screen. */
@RunWith(RobolectricTestRunner.class)
public class AppAccessTest {
  /**
   * Matches anywhere in the screen text, so it works as a wait condition for both activities
   * below.
   */
  static boolean activationShown(MainActivity activity) { return StandIns.screen(activity).contains("Not activated"); }

  @Test public void startsToTheActivationScreenWithTheServiceAndWithASavedConfig() {
    MainActivity activity = StandIns.launch();
    assertTrue(StandIns.waitFor(() -> activationShown(activity), 15000));
    // The offlineHours value from the service must be in the saved config, because the offline
    // start below reads only what was saved here.
    assertTrue(activity.prefs.getString("config", "").contains("\"offlineHours\":48"));
    assertFalse(activity.prefs.getString("remoteConfigEtag", "").isEmpty());
    assertFalse(activity.appAccess.allowed());
    String text = StandIns.screen(activity);
    assertTrue(text.contains(BuildConfig.PANEL_URL) && text.contains("Check again"));

    service.ServiceServer.stop();
    try {
      MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertTrue(StandIns.waitFor(() -> activationShown(offline), 15000));
      // With a saved config the policy is known even without the service; contrast the second
      // test, where policyKnown stays false.
      assertTrue(offline.appAccess.screen && offline.appAccess.policyKnown && !offline.appAccess.allowed());
    } finally { service.ServiceServer.start(); }
  }

  @Test public void withoutTheServiceAndNoSavedConfigTheConnectionScreenChecksAgain() {
    StandIns.start();
    service.ServiceServer.stop();
    MainActivity activity;
    try {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertTrue(StandIns.waitFor(() -> StandIns.screen(activity).contains("could not be reached"), 15000));
      assertTrue(StandIns.screen(activity).contains("Check again"));
      // Nothing was ever saved, so neither the policy nor access can be decided.
      assertFalse(activity.appAccess.policyKnown || activity.appAccess.allowed());
    } finally { service.ServiceServer.start(); }
    // The server was restarted in the finally block, so this retry reaches the service and moves
    // on to activation.
    StandIns.click(activity.getWindow().getDecorView(), "Check again");
    assertTrue(StandIns.waitFor(() -> activationShown(activity), 15000));
  }
}
