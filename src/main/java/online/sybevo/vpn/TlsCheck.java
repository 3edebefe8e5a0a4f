/*
 * Decides whether a TLS session's server certificate names a given host, and sets up
 * HttpsURLConnection instances to use that check. The check reads the leaf certificate's DNS
 * subject alternative names first and falls back to the subject CN. When that check fails, the two
 * apply methods can still accept the session through CertPin. applyExact also wraps the socket
 * factory so every handshake sends the target host as SNI.
 */
package online.sybevo.vpn;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TlsCheck {
    private TlsCheck() {}

    /**
     * The hostname the connection passes in is ignored; only the fixed host given here is compared
     * against the certificate.
     */
    public static HostnameVerifier forHost(String host) {
        return (hostname, session) -> matches(session, host);
    }

    /** Применяет к HttpsURLConnection верификатор хоста с фоллбеком на пин и SSLSocketFactory из CertPin. */
    public static void apply(HttpsURLConnection c, String host) {
        // The verifier accepts either a certificate that names host or any session that
        // CertPin.pinnedSession approves, whatever name it carries.
        c.setHostnameVerifier((h, s) -> matches(s, host) || CertPin.pinnedSession(s));
        javax.net.ssl.SSLSocketFactory pf = CertPin.factory();
        // When CertPin supplies no factory, the connection keeps its current socket factory, and
        // any error while setting it is swallowed.
        if (pf != null) try { c.setSSLSocketFactory(pf); } catch (Exception ignored) {}
    }

    /** Строгое применение: принимает совпадение host по SAN/CN сертификата, а пинованную сессию —
     *  только если сертификат выдан на основной домен. Фабрика сокетов — из CertPin либо системная
     *  по умолчанию, с SNI для host. */
    public static void applyExact(HttpsURLConnection c, String host) {
        // && binds tighter than ||, so the pinned fallback applies only when the certificate also
        // matches the fixed domain.
        c.setHostnameVerifier((h, s) -> matches(s, host) || matches(s, "service.example")
                && CertPin.pinnedSession(s));
        javax.net.ssl.SSLSocketFactory pf = CertPin.factory();
        // Falling back to the JVM default factory keeps the SNI wrapper in place when CertPin has
        // nothing; if even that fails, pf stays null and the factory is left unchanged.
        if (pf == null) try { pf = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault(); }
            catch (Throwable ignored) { pf = null; }
        if (pf != null) try { c.setSSLSocketFactory(new SniFactory(pf, host)); } catch (Exception ignored) {}
    }

    /** Проставляет SNIHostName на каждом исходящем сокете. */
    static final class SniFactory extends javax.net.ssl.SSLSocketFactory {
        /**
         * b is the wrapped factory that creates every socket; host is the only SNI name written to
         * those sockets.
         */
        private final javax.net.ssl.SSLSocketFactory b; private final String host;
        SniFactory(javax.net.ssl.SSLSocketFactory base, String host) { this.b = base; this.host = host; }
        /**
         * Replaces the socket's server-name list with the single name host; plain sockets and any
         * failure return the socket unchanged.
         */
        private java.net.Socket tune(java.net.Socket s) {
            if (s instanceof javax.net.ssl.SSLSocket) try {
                javax.net.ssl.SSLSocket ss = (javax.net.ssl.SSLSocket) s;
                javax.net.ssl.SSLParameters p = ss.getSSLParameters();
                java.util.List<javax.net.ssl.SNIServerName> names = new java.util.ArrayList<>();
                names.add(new javax.net.ssl.SNIHostName(host));
                p.setServerNames(names);
                ss.setSSLParameters(p);
            } catch (Exception ign) {}
            return s;
        }
        /**
         * The layered variant passes the stored host to the base factory instead of the h
         * argument, so the name used for the session matches the SNI name.
         */
        public java.net.Socket createSocket(java.net.Socket s, String h, int p, boolean a) throws java.io.IOException { return tune(b.createSocket(s, host, p, a)); }
        public java.net.Socket createSocket(String h, int p) throws java.io.IOException { return tune(b.createSocket(h, p)); }
        public java.net.Socket createSocket(String h, int p, java.net.InetAddress la, int lp) throws java.io.IOException { return tune(b.createSocket(h, p, la, lp)); }
        public java.net.Socket createSocket(java.net.InetAddress a, int p) throws java.io.IOException { return tune(b.createSocket(a, p)); }
        public java.net.Socket createSocket(java.net.InetAddress a, int p, java.net.InetAddress la, int lp) throws java.io.IOException { return tune(b.createSocket(a, p, la, lp)); }
        public String[] getDefaultCipherSuites() { return b.getDefaultCipherSuites(); }
        public String[] getSupportedCipherSuites() { return b.getSupportedCipherSuites(); }
    }

    /**
     * Returns false rather than throwing for any missing input or any failure, because the catch
     * at the end turns every exception into a mismatch.
     */
    public static boolean matches(SSLSession s, String host) {
        try {
            if (s == null || host == null || host.isEmpty()) return false;
            Certificate[] chain = s.getPeerCertificates();
            if (chain == null || chain.length == 0) return false;
            // Only chain[0], the server's own certificate, is inspected; the issuers further up
            // the chain are not checked here.
            X509Certificate c = (X509Certificate) chain[0];
            String h = host.toLowerCase(Locale.ROOT);
            Collection<List<?>> san = c.getSubjectAlternativeNames();
            boolean dns = false;
            if (san != null) {
                for (List<?> e : san) {
                    if (e == null || e.size() < 2) continue;
                    Object t = e.get(0), v = e.get(1);
                    if (!(t instanceof Integer) || !(v instanceof String)) continue;
                    // SAN entry type 2 is dNSName; IP and other entry types are skipped and do not
                    // suppress the CN fallback.
                    if ((Integer) t != 2) continue;
                    dns = true;
                    String name = ((String) v).toLowerCase(Locale.ROOT);
                    if (name.equals(h)) return true;
                    // A wildcard name "*.example.com" becomes the suffix ".example.com", so
                    // "a.example.com" matches while "example.com" itself does not.
                    if (name.startsWith("*.") && h.endsWith(name.substring(1))) return true;
                }
            }
            // The CN fallback runs only when there are no dNSName SAN entries; each CN in the
            // RFC 2253 name must equal the host exactly.
            if (dns) return false;
            String subj = c.getSubjectX500Principal().getName();
            // The split skips commas escaped with a backslash, so "CN=a\,b,O=x" gives "cn=a\,b"
            // and "o=x".
            for (String rdn : subj.toLowerCase(Locale.ROOT).split("(?<!\\\\),"))
                if (rdn.equals("cn=" + h)) return true;
            return false;
        } catch (Exception e) { return false; }
    }
}
