/*
 * Keeps one saved login (host, user and password) as a JSON object, encrypted and Base64 encoded
 * under the key "account" in the private "secure_login" preferences. save serializes and encrypts
 * the login through a Cryptography, and load reverses this, returning the account only when the
 * host matches. clear removes the entry. DeviceCryptography uses an AES-GCM key held in the
 * Android keystore, created on first use, and puts the IV length and IV in front of each
 * ciphertext.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CredentialStore {
    /**
     * The second constructor accepts any Cryptography in place of DeviceCryptography, so
     * encryption can be swapped without changing storage.
     */
    interface Cryptography { byte[] encrypt(byte[] data) throws Exception; byte[] decrypt(byte[] data) throws Exception; }

    final SharedPreferences prefs;
    final Cryptography crypto;

    CredentialStore(Context context) { this(context.getSharedPreferences("secure_login", Context.MODE_PRIVATE), new DeviceCryptography()); }
    CredentialStore(SharedPreferences prefs, Cryptography crypto) { this.prefs = prefs; this.crypto = crypto; }

    boolean hasSaved() { return prefs.contains("account"); }

    void save(String host, String user, String password) throws Exception {
        byte[] payload = new JSONObject().put("host", host).put("user", user).put("password", password)
                .toString().getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.encodeToString(crypto.encrypt(payload), Base64.NO_WRAP);
        // commit writes synchronously, and a false result becomes an IOException, so the caller
        // learns of a failed write.
        if(!prefs.edit().putString("account", encoded).commit()) throw new IOException("Unable to save account");
    }

    // Returns null if nothing is saved or the account was saved for another host.
    JSONObject load(String host) throws Exception {
        String stored = prefs.getString("account", null);
        if(stored == null) return null;
        // A decryption failure or malformed JSON throws out of load rather than returning null.
        JSONObject account = new JSONObject(new String(crypto.decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        return host.equals(account.optString("host")) ? account : null;
    }

    void clear() { prefs.edit().remove("account").commit(); }

    static final class DeviceCryptography implements Cryptography {
        private static final String ALIAS = "firstwave.saved-account.v1";
        /**
         * The key is looked up by alias and generated only when absent, so encrypt and decrypt use
         * the same key across app runs.
         */
        SecretKey key() throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if(store.containsAlias(ALIAS)) return ((SecretKey)store.getKey(ALIAS, null));
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }

        public byte[] encrypt(byte[] data) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // No IV is supplied at init, so the keystore cipher generates one, and it must be
            // stored with the ciphertext.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data);
            ByteBuffer combined = ByteBuffer.allocate(1 + iv.length + encrypted.length);
            // The layout is one IV length byte, then the IV, then the ciphertext with its 16-byte
            // tag. With a 12-byte IV, a 60-byte payload becomes 1+12+76 = 89 bytes.
            combined.put((byte)iv.length).put(iv).put(encrypted);
            return combined.array();
        }

        public byte[] decrypt(byte[] data) throws Exception {
            ByteBuffer combined = ByteBuffer.wrap(data);
            int ivLength = Byte.toUnsignedInt(combined.get());
            // Input that does not match the layout is rejected: the IV must be 12 bytes, with room
            // left for the IV and a 16-byte tag. An empty array fails earlier, at get, with a
            // BufferUnderflowException.
            if(ivLength != 12 || combined.remaining() < ivLength + 16) throw new GeneralSecurityException("Invalid saved account");
            byte[] iv = new byte[ivLength]; combined.get(iv);
            byte[] encrypted = new byte[combined.remaining()]; combined.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the 16 tag bytes checked above.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return cipher.doFinal(encrypted);
        }
    }
}
