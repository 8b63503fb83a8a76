// Stand-in for the device's AndroidKeyStore, which Robolectric lacks.
package keystore;

public final class DeviceKeyStore {
  public static void install() {}
}
