/*
 * Encrypts and decrypts strings with AES-GCM, using a 256-bit key kept in the Android Keystore
 * under a fixed alias. The key is generated on first use. Encrypted text is Base64 of the IV
 * followed by the ciphertext and tag. Both methods return "" on null input or any exception, so
 * callers cannot tell a failure from an empty value.
 */
package online.sybevo.vpn;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES/GCM с ключом в Android Keystore. */
public final class Crypto {
    private static final String KEY_ALIAS = "svyaz.term.v1";
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    private Crypto() {}

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore instance must be loaded before any alias lookup.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Block mode and padding must match TRANSFORM, or Cipher.init rejects the key.
        g.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }

    /** iv||ct, base64. */
    public static String encrypt(String plain) {
        if (plain == null) return "";
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.ENCRYPT_MODE, key());
            // The Keystore key supplies a random IV during init, so it is read back here and
            // stored in front of the ciphertext.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String blob) {
        if (blob == null || blob.isEmpty()) return "";
        try {
            byte[] in = Base64.decode(blob, Base64.NO_WRAP);
            // Takes the first 12 bytes as the IV. Input shorter than that makes the array size
            // negative, and the catch returns "". The 128-bit tag is checked in doFinal, so
            // altered data also yields "".
            byte[] iv = new byte[12];
            byte[] ct = new byte[in.length - 12];
            System.arraycopy(in, 0, iv, 0, 12);
            System.arraycopy(in, 12, ct, 0, ct.length);
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
