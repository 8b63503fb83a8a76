package tv.firstwave.player;

final class MyListScreen extends LibraryShell {
  MyListScreen(MainActivity a) { super(a); }

  void reload() {}
  void applyAppearance() {}
}
