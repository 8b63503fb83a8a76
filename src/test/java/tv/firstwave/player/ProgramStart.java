/*
 * Launches MainActivity with native graphics and waits up to 15 seconds for "Not activated" to
 * show. It then draws the activity into a bitmap saved as target/first-screen.png and prints the
 * screen's text. Only the presence of BuildConfig.PANEL_URL in that text is asserted.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: MainActivity with the stand-ins running; saves target/first-screen.png and prints the screen's text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
  @Test public void startsToItsFirstScreen() throws Exception {
    MainActivity activity = StandIns.launch();
    StandIns.waitFor(() -> StandIns.screen(activity).contains("Not activated"), 15000);
    Bitmap shot = StandIns.draw(activity);
    // mkdirs creates the folder when it is missing, so writing the PNG does not fail in a fresh
    // build tree.
    new File("target").mkdirs();
    // PNG is lossless, so the quality argument of 100 has no effect.
    try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    String text = StandIns.screen(activity);
    System.out.println("First screen (target/first-screen.png):\n" + text);
    assertTrue(text.contains(BuildConfig.PANEL_URL));
  }
}
