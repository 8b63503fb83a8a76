// Stand-in for the device's AndroidKeyStore, which Robolectric lacks.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** A JCA provider "AndroidKeyStore": AES keys generated for a KeyGenParameterSpec's alias, kept for the life of the process. */
public final class DeviceKeyStore {
  /**
   * Keys live only in this map, so they vanish when the JVM exits, whereas AndroidKeyStore keeps
   * them on the device.
   */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  /** Registers the provider once per JVM (test classes may be loaded more than once). */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") != null) return;
    Security.addProvider(new Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
      {
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
          @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
          @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
      }
    });
  }

  static final class Generator extends KeyGeneratorSpi {
    String alias;
    int bits = 256;

    /** The spec is android's KeyGenParameterSpec, read by reflection: its class may come from another class loader. */
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) bits = size;
      } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
    }
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is needed"); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is needed"); }
    @Override protected SecretKey engineGenerateKey() {
      byte[] material = new byte[bits / 8];
      new SecureRandom().nextBytes(material);
      // A SecretKeySpec exposes its raw bytes through getEncoded, unlike AndroidKeyStore keys,
      // whose getEncoded returns null.
      SecretKey key = new SecretKeySpec(material, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    /**
     * Deleting throws here, whereas AndroidKeyStore removes the entry.
     */
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
