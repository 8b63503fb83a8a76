package tv.firstwave.player;

import android.view.View;

final class HomeScreen extends View {
  int zone;

  HomeScreen(MainActivity a) { super(a); }

  void load() {}
  void refresh() {}
  boolean back() { return false; }
  void dispose() {}
}
