package tv.firstwave.player;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
    View decor = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 1280, 720);
    decor.draw(new Canvas(shot));
    new File("target").mkdirs();
    try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    String text = StandIns.screen(activity);
    System.out.println("First screen (target/first-screen.png):\n" + text);
    assertTrue(text.contains(BuildConfig.PANEL_URL));
  }
}
