/*
 * Registers a JCA provider named "AndroidKeyStore" at the head of the provider list. Its AES key
 * generator makes 256-bit keys through SunJCE and files each one in a static map under the alias
 * from the KeyGenParameterSpec. Its KeyStore reads, lists and deletes entries in that same map.
 * Every KeyStore instance therefore sees the same keys for the life of the JVM. The generator must
 * be initialised with a spec before generateKey, because the alias only comes from there.
 */
package online.sybevo.vpn;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Test-only JCA provider named "AndroidKeyStore" (Robolectric has none): AES keys made by the
 * JDK and kept in memory under their alias, so Crypto (and AgentConfig's stored key) works.
 */
public final class TestKeyStore extends Provider {

    /**
     * Shared by Gen and Store. ConcurrentHashMap rejects a null key, so generating a key without
     * spec initialisation fails with an IllegalStateException.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public static synchronized void install() {
        // Synchronized together with the null check, so repeated installs register the provider
        // only once. Position 1 puts it ahead of any other provider when this name is looked up.
        if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(new TestKeyStore(), 1);
    }

    public TestKeyStore() {
        super("AndroidKeyStore", "1.0", "test key store");
        // The JCA builds these services from class names by reflection, which is why both engines
        // are public static classes with no-arg constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static final class Gen extends KeyGeneratorSpi {
        private String alias;

        /**
         * Initialising with only a size or a random source does nothing here; every key is still
         * 256-bit.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Any spec other than KeyGenParameterSpec fails the cast with ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named explicitly; a plain AES lookup would resolve to this provider
                // first and call back into this generator.
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(256);
                SecretKey k = g.generateKey();
                // A second key under the same alias replaces the first.
                KEYS.put(alias, k);
                return k;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        /**
         * No certificates are kept; every entry is a secret key.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Setting entries is ignored, so keys only enter the map through the generator.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { }
        /**
         * Loading does nothing: the store always holds whatever is currently in the map.
         */
        @Override public void engineLoad(InputStream in, char[] pw) { }
    }
}
