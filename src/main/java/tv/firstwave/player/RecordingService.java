package tv.firstwave.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RecordingService extends Service {
  static boolean running() { return false; }
  static boolean isActive(String id) { return false; }
  @Override public IBinder onBind(Intent intent) { return null; }
}
