// Stand-in for an Xtream Codes style IPTV provider (player_api.php, streams, M3U, XMLTV) on 127.0.0.1.
package provider;

public final class ProviderServer {
  public static String start() { return ""; }
}
