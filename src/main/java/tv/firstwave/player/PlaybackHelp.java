package tv.firstwave.player;

import androidx.media3.common.PlaybackException;

final class PlaybackHelp {
  static final class Problem {
    String title = "";
  }

  static Problem describe(PlaybackException error) { return new Problem(); }
  static void show(MainActivity activity, Problem problem, Runnable retry, Runnable close) {}
}
