// Stand-in for the player's service (https://service.example) and the demo sample host.
package service;

public final class ServiceServer {
  public static void start() {}
}
