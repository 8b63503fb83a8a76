package tv.firstwave.player;

public final class BuildConfig {
  public static final String APPLICATION_ID = "tv.firstwave.player";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String PANEL_URL = "https://panel.example/portal";
  public static final String UPDATE_CHANNEL = "stable";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "1.0.41";
}
