package online.sybevo.vpn;

import android.security.keystore.KeyGenParameterSpec;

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
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks: AES keys made by
 * KeyGenerator with a KeyGenParameterSpec are kept in memory under their alias, so Crypto (and
 * ServerStore's passwords and keys) work in tests.
 */
final class TestKeystore {
    private static final Map<String, SecretKey> KEYS = new HashMap<>();

    private TestKeystore() {}

    /** Installs the provider; one left by another Robolectric sandbox is replaced. */
    static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Prov());
    }

    private static final class Prov extends Provider {
        Prov() {
            super("AndroidKeyStore", "1.0", "test stand-in");
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Store(); }
            });
            putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Gen(); }
            });
        }
    }

    static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        @Override protected void engineInit(SecureRandom r) { }
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            bits = ((KeyGenParameterSpec) spec).getKeySize();
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[bits / 8];
            new SecureRandom().nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            synchronized (KEYS) { KEYS.put(alias, key); }
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = (SecretKey) engineGetKey(a, null);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Key engineGetKey(String a, char[] pw) { synchronized (KEYS) { return KEYS.get(a); } }
        @Override public boolean engineContainsAlias(String a) { return engineGetKey(a, null) != null; }
        @Override public boolean engineIsKeyEntry(String a) { return engineContainsAlias(a); }
        @Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(KEYS.keySet()); } }
        @Override public int engineSize() { synchronized (KEYS) { return KEYS.size(); } }
        @Override public void engineDeleteEntry(String a) { synchronized (KEYS) { KEYS.remove(a); } }
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public void engineStore(OutputStream out, char[] pw) { }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }
}
