package tv.firstwave.player;

import org.json.JSONObject;

final class AppAccess {
  final MainActivity activity;
  boolean screen, choiceScreen, policyKnown;

  AppAccess(MainActivity activity) { this.activity = activity; }

  static boolean effectiveManagedOnly(JSONObject config, boolean standaloneSelected) { return true; }
  boolean allowed() { return false; }
  boolean required() { return true; }
  boolean due() { return false; }
  boolean standaloneEnabled() { return false; }
  boolean standaloneSelected() { return false; }
  void ensure(Runnable next) {}
  void verify(Runnable next) {}
  void cancelCheck() {}
  void continueWith(Runnable next) {}
  boolean offerChoice(Runnable next) { return false; }
  void showConnection(String message, Runnable next) {}
  boolean back() { return false; }
  void settings(SettingsDrawer drawer) {}
  void foreground() {}
  void background() {}
}
