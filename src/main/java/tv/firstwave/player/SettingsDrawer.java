package tv.firstwave.player;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SettingsDrawer extends Dialog {
  static final int ROW = 0xFF1B2526;
  final MainActivity a, activity;
  String page = "";
  Runnable parentPage;
  LinearLayout body;
  boolean closing, restoringFocus;
  final Map<String, String> focusedRows = new HashMap<>();
  final Map<View, String> rowKeys = new HashMap<>();
  int tint = 0xFF2C7A7B;
  RecordingScreen recordingScreen;
  String recordingFocusId;

  SettingsDrawer(MainActivity a) { this(a, false); }
  SettingsDrawer(MainActivity a, boolean recordings) { super(a); this.a = a; activity = a; body = new LinearLayout(a); }

  void title(String text) { page = text; parentPage = null; }
  TextView note(String text) { return new TextView(a); }
  Button action(String label, Runnable action) { return new Button(a); }
  View setting(String label, String value, Runnable action) { return new Button(a); }
  void section(String text) {}
  void focus() {}
  void textStyle(TextView view, float size, int color) {}
  int scale(float value) { return Math.round(value); }
  Drawable tile(int color) { return new GradientDrawable(); }
  void styleToggle(View view) {}
  void playlist() {}
  void recordings() {}
  void recording(JSONObject item) {}
  void playbackLanguages(boolean live) {}
  void applyLiveLanguages() {}
  void applyAppearance() {}
}
