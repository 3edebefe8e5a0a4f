/*
 * Keeps one bearer token and its scope id in private SharedPreferences, with the token encrypted
 * by AES-GCM under an AndroidKeyStore key and the scope stored as plain text. save() encrypts and
 * writes both values, and token() decrypts and revalidates the token. scopeId() and isReady() both
 * go through token(), so a failed decryption wipes the stored values and deletes the key before
 * anything is returned. The static helpers format the authorization header, hash a scope into a
 * file-name key and decide whether a response status allows a fallback.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ChatCredentialStore {
    private static final String PREFS = "bpvpn_chat_credentials_v1";
    private static final String K_TOKEN_CIPHER = "token_cipher";
    private static final String K_TOKEN_IV = "token_iv";
    private static final String K_SCOPE = "chat_scope_id";
    private static final String KEY_ALIAS = "online.sybevo.vpn.chat.v1";
    /**
     * The tag length is given only when decrypting; encryption takes the cipher's own parameters.
     */
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences prefs;

    public ChatCredentialStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized boolean save(String token, String scope) {
        // An invalid pair wipes any stored credential, so save("", scope) acts as a sign-out and
        // returns false.
        if (!hasCredentialPair(token, scope)) {
            clear();
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied. The key requires randomized encryption, so the cipher generates a
            // fresh IV, which is read back with getIV() and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            boolean committed = prefs.edit()
                    .putString(K_TOKEN_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(K_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString(K_SCOPE, scope)
                    .commit();
            // All three values go in one synchronous commit; if it reports failure, clear() runs
            // so that no older credential remains.
            if (!committed) clear();
            return committed;
        } catch (Exception ignored) {
            clear();
        }
        return false;
    }

    public synchronized String token() {
        String encrypted = prefs.getString(K_TOKEN_CIPHER, "");
        String iv = prefs.getString(K_TOKEN_IV, "");
        String scope = prefs.getString(K_SCOPE, "");
        if (encrypted.isEmpty() || iv.isEmpty() || scope.isEmpty()) return "";
        try {
            byte[] ciphertext = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] ivBytes = Base64.decode(iv, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // getExistingKey never creates a key, so a deleted key throws here and the catch below
            // wipes the stored values.
            cipher.init(Cipher.DECRYPT_MODE, getExistingKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
            String token = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
            // The decrypted token is checked again; a token holding a line break yields "" but
            // leaves the store in place.
            return hasCredentialPair(token, scope) ? token : "";
        } catch (Exception ignored) {
            clear();
        }
        return "";
    }

    public synchronized String scopeId() {
        String token = token();
        // The scope is read after token(), which may already have cleared it, so a failed
        // decryption yields "".
        String scope = prefs.getString(K_SCOPE, "");
        return hasCredentialPair(token, scope) ? scope : "";
    }

    public synchronized boolean isReady() {
        // Arguments are evaluated left to right, so token() can clear the store before the scope
        // is read.
        return hasCredentialPair(token(), prefs.getString(K_SCOPE, ""));
    }

    public synchronized void clear() {
        prefs.edit()
                .remove(K_TOKEN_CIPHER)
                .remove(K_TOKEN_IV)
                .remove(K_SCOPE)
                .commit();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Deleting the key means the next save() generates a new one.
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {
            // Keystore cleanup is best-effort; the encrypted secret is already gone.
        }
    }

    private static SecretKey getExistingKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        throw new IllegalStateException("Chat Keystore key is missing");
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;

        KeyGenerator generator = KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public static boolean hasCredentialPair(String token, String scope) {
        // The token is not trimmed: " abc " passes, while a token containing CR or LF fails
        // because that would break the header line.
        return token != null && !token.trim().isEmpty()
                && token.indexOf('\r') < 0 && token.indexOf('\n') < 0
                && scope != null && !scope.trim().isEmpty();
    }

    public static String authorizationValue(String token) {
        if (token == null || token.trim().isEmpty()
                || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            return null;
        }
        // Example: "abc" gives "Bearer abc"; a blank token or one containing CR or LF gives null.
        return "Bearer " + token;
    }

    public static String scopeKey(String scope) {
        if (scope == null || scope.trim().isEmpty()) {
            throw new IllegalArgumentException("scope id is required");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scope.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Masking with 0xff keeps each byte to two lowercase hex digits, so the key is
                // always 64 characters long.
                key.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return key.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String scopedFileName(String base, String scope, String extension) {
        if (base == null || base.trim().isEmpty()
                || base.contains("/") || base.contains("\\")) {
            throw new IllegalArgumentException("safe file base is required");
        }
        // Example: base "history" with extension ".json" gives "history.<64 hex digits>.json". A
        // null extension adds nothing, and a blank or slash-bearing base or a blank scope throws
        // IllegalArgumentException.
        return base + "." + scopeKey(scope) + (extension == null ? "" : extension);
    }

    public static boolean mayFallbackAfterStatus(int status) {
        // Only 401 forbids the fallback; any other status, including 200 or 500, allows it.
        return status != 401;
    }
}
