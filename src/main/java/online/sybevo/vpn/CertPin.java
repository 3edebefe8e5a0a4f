/*
 * Sets up a process-wide TLS socket factory whose trust manager first defers to the platform's
 * default X509 trust manager. When that manager rejects a server chain or cannot be obtained, the
 * chain is accepted only if its leaf certificate's SHA-256 fingerprint matches one of the pinned
 * values. install() must run before factory() returns anything other than null. pinnedChain and
 * pinnedSession test a chain or an established session against the same pins, through
 * fingerprint() and matchesPin().
 */
package online.sybevo.vpn;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertPin {
    /**
     * Pins are SHA-256 digests of a certificate's DER encoding, written as 32 two-digit uppercase
     * hex bytes joined by colons, which is the exact form fingerprint() produces; comparison
     * ignores case.
     */
    private static final String[] PINS = new String[] {
            "4B:FB:5F:FD:B0:59:08:9B:99:6B:C2:12:DD:B1:BD:71:04:70:BB:CD:3C:C1:25:29:F5:DA:95:6B:C9:7F:D3:52",
            "58:C0:85:B3:6E:1B:2B:6F:9E:83:92:40:27:1E:49:0C:20:CE:D0:57:0D:E9:43:DF:FA:A6:7B:0F:DE:EC:D4:12",
            "BA:61:33:1F:81:85:1B:9B:1C:BB:5A:22:CC:84:3E:BD:B9:32:09:60:84:B4:F5:3C:E1:3F:EF:33:4C:15:83:DC"
    };

    /**
     * Null until install() succeeds; volatile so a factory built on one thread is seen by other
     * threads.
     */
    private static volatile SSLSocketFactory factory;
    private static volatile boolean installed;

    private CertPin() {}

    public static SSLSocketFactory factory() {
        return factory;
    }

    public static void install() {
        if (installed) return;
        // The flag is set before the attempt, so a later call returns at once even when setup
        // threw and the factory stayed null.
        installed = true;
        try {
            X509TrustManager systemTm = systemTrustManager();
            X509TrustManager manager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    if (systemTm != null) systemTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // A chain the system accepts passes without a pin check; a system rejection is
                    // swallowed so that a pinned leaf can still be accepted.
                    try {
                        if (systemTm != null) {
                            systemTm.checkServerTrusted(chain, authType);
                            return;
                        }
                    } catch (CertificateException ignored) {
                        // Fall through to the pin check.
                    }
                    // Only the leaf certificate is compared against the pins here.
                    if (chain == null || chain.length == 0 || !matchesPin(fingerprint(chain[0]))) {
                        throw new CertificateException("сертификат не наш и не проходит системную проверку");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTm == null ? new X509Certificate[0] : systemTm.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so this context presents no client certificate.
            context.init(null, new TrustManager[] { manager }, new SecureRandom());
            factory = context.getSocketFactory();
        } catch (Throwable ignored) {
            // Leaves the factory unset.
        }
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager item : factory.getTrustManagers()) {
                if (item instanceof X509TrustManager) return (X509TrustManager) item;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static boolean pinnedChain(X509Certificate[] chain) {
        if (chain == null) return false;
        for (X509Certificate certificate : chain) {
            if (matchesPin(fingerprint(certificate))) return true;
        }
        return false;
    }

    public static boolean pinnedSession(SSLSession session) {
        if (session == null) return false;
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain == null || chain.length == 0) return false;
            // Only the first peer certificate is checked, whereas pinnedChain accepts a match
            // anywhere in the chain; an unverified peer or a non-X509 certificate throws and
            // yields false.
            return matchesPin(fingerprint((X509Certificate) chain[0]));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean matchesPin(String actual) {
        if (actual == null) return false;
        for (String pin : PINS) {
            if (pin != null && pin.equalsIgnoreCase(actual)) return true;
        }
        return false;
    }

    private static String fingerprint(X509Certificate certificate) {
        try {
            // Example: a digest starting with bytes 0x0A and 0xFF gives "0A:FF:..."; %02X formats
            // a negative byte as its unsigned value, so every byte becomes two digits. Any
            // failure, including a null certificate, returns null, which matchesPin treats as no
            // match.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder output = new StringBuilder();
            for (int index = 0; index < digest.length; index++) {
                if (index > 0) output.append(':');
                output.append(String.format(Locale.ROOT, "%02X", digest[index]));
            }
            return output.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Wraps the platform's default hostname verifier.
    private static final class HostnameVerifierDefault {
        private final HostnameVerifier hostnameVerifier =
                HttpsURLConnection.getDefaultHostnameVerifier();
        /**
         * Returns false when the platform has no default verifier instead of throwing.
         */
        boolean verify(String hostname, SSLSession session) {
            return hostnameVerifier != null && hostnameVerifier.verify(hostname, session);
        }
    }
}
