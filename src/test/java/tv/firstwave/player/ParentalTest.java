/*
 * Checks the parental controls both through the UI and through ChannelControls directly. The enter
 * helper fills the fields of whichever dialog is showing, presses its positive button, and returns
 * the last field so its error text can be read. The first test blocks channel 101, which first
 * asks for a new PIN typed twice. It then walks through four wrong tries, the lockout message on
 * the fifth, a correct PIN refused during the lockout, and acceptance once the stored retry time
 * is moved back. It then locks the channel's category through More channel options. The second
 * test checks that locks only take effect once a PIN exists.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8's parental controls: a locked channel or category asks for the PIN before it plays; wrong tries lock the PIN out for 30 seconds. */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {
  /** Types the PINs into the showing dialog's fields and presses its positive button; returns the last field. */
  static EditText enter(String... pins) {
    AlertDialog dialog = StandIns.dialog();
    List<EditText> fields = new ArrayList<>();
    // Fields are collected in view-tree order, so pins[i] goes to the i-th field found.
    StandIns.find(dialog.getWindow().getDecorView(), v -> { if (v instanceof EditText) fields.add((EditText) v); return false; });
    for (int i = 0; i < pins.length; i++) fields.get(i).setText(pins[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StandIns.idle();
    // The last field is the one whose error gets checked; with a single PIN field it is the only
    // one.
    return fields.get(fields.size() - 1);
  }

  @Test public void lockedChannelAndCategoryAskForThePin() {
    MainActivity a = StandIns.launch();
    StandIns.signInXtream(a);
    LiveGuide guide = a.guide;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    StandIns.channelMenu(a, "Block Channel");
    assertEquals("Set parental PIN", shadowOf(StandIns.dialog()).getTitle());
    enter("1234", "1234");
    assertTrue(a.channelControls.locked(guide.selected()));

    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("Parental PIN", shadowOf(StandIns.dialog()).getTitle());
    // While the PIN dialog is up, channel 101 has not been tuned.
    assertFalse(guide.tuned.equals("101"));
    // Tries one to four each report Incorrect PIN, and the fifth wrong try starts the 30 second
    // lockout.
    for (int i = 1; i < 5; i++) assertEquals("Incorrect PIN", enter("0000").getError().toString());
    assertEquals("Wait 30 seconds, then try again", enter("0000").getError().toString());
    enter("1234");
    assertTrue("refused during the lockout", StandIns.dialog().isShowing());
    a.prefs.edit().putLong("pinRetryAt", a.prefs.getLong("pinRetryAt", 0) - 30_000).apply(); // the 30 seconds pass
    enter("1234");
    assertFalse(StandIns.dialog().isShowing());
    LiveGuideTest.playing(guide, "101");

    StandIns.channelMenu(a, "More channel options");
    // Each protected choice asks for the PIN; the second choice locks the category of channel 101,
    // which channel 102 shares.
    shadowOf(StandIns.dialog()).clickOnItem(0);
    StandIns.idle();
    enter("1234");
    shadowOf(StandIns.dialog()).clickOnItem(3);
    StandIns.idle();
    enter("1234");
    guide = a.guide;
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("102", guide.id(guide.selected()));
    StandIns.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("the category's other channel asks too", "Parental PIN", shadowOf(StandIns.dialog()).getTitle());
    enter("1234");
    LiveGuideTest.playing(guide, "102");
  }

  /** Locks count only while a PIN is set; removing the PIN clears the locks and keeps hidden channels. */
  @Test public void lockRules() throws Exception {
    MainActivity a = StandIns.launch();
    ChannelControls controls = a.channelControls;
    JSONObject channel = new JSONObject().put("stream_id", "7").put("category_id", "3");
    controls.set("lockedGroups", "3", true);
    controls.set("hidden", "8", true);
    // Without a PIN the locked group has no effect; storing one locks channel 7 through its
    // category 3.
    assertFalse(controls.locked(channel));
    controls.storePin("1234");
    assertTrue(controls.locked(channel));
    // removePin reports success, drops the locked groups, and leaves the hidden set with 8 in it.
    assertTrue(controls.removePin());
    assertFalse(controls.hasPin());
    assertTrue(controls.values("lockedGroups").isEmpty());
    assertEquals(Set.of("8"), controls.values("hidden"));
  }
}
