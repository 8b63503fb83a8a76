package tv.firstwave.player;

import android.view.KeyEvent;
import android.widget.FrameLayout;

final class LiveChannelGuide extends FrameLayout {
  final LivePlayerOverlay overlay;

  LiveChannelGuide(LivePlayerOverlay overlay) { super(overlay.getContext()); this.overlay = overlay; }

  void open() {}
  boolean dispatch(KeyEvent event) { return false; }
  void back() {}
  void refreshVisible() {}
  void close() {}
}
