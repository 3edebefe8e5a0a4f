/*
 * Performs one HTTPS GET to a fixed IP on port 443, using the server name for SNI and the Host
 * header. Before sending the request, it checks the leaf certificate with CertPin.pinnedChain and
 * then with TlsCheck.matches. It reads the whole response until the peer closes the stream, splits
 * off the headers, decodes a chunked body and returns the status and UTF-8 text. Failures come
 * back as negative codes in Response rather than as exceptions.
 */
package online.sybevo.vpn;

/**
 * Простой GET по HTTPS: соединение на заданный адрес, SNI и Host — имя
 * сервера, проверка пиннинга и имени в сертификате.
 */
public final class Tls {
    /**
     * code is the HTTP status or a negative error: -1 pin mismatch, -2 name mismatch, -3 bad
     * response, -9 exception; note holds the fingerprint or the error text.
     */
    public static final class Response {
        public int code;
        public String body = "";
        public String cert = ""; // CN предъявленного сертификата
        public String note = "";
    }

    private Tls() {}

    /** GET path с адреса ip; server — имя для SNI и Host, ms — таймаут. */
    public static Response get(String ip, String server, String path, int ms) {
        Response out = new Response();
        javax.net.ssl.SSLSocket s = null;
        try {
            java.net.Socket plain = new java.net.Socket();
            // ms limits the connect and each single read, not the whole exchange, so a slow
            // response can take longer overall.
            plain.connect(new java.net.InetSocketAddress(ip, 443), ms);
            plain.setSoTimeout(ms);
            javax.net.ssl.SSLSocketFactory f = (javax.net.ssl.SSLSocketFactory)
                    javax.net.ssl.SSLSocketFactory.getDefault();
            // The layered socket is given server rather than ip, and autoClose true makes closing
            // s also close plain.
            s = (javax.net.ssl.SSLSocket) f.createSocket(
                    plain, server, 443, true);
            // SNI с именем сервера
            javax.net.ssl.SSLParameters sp = s.getSSLParameters();
            java.util.List<javax.net.ssl.SNIServerName> sni = new java.util.ArrayList<>();
            sni.add(new javax.net.ssl.SNIHostName(server));
            sp.setServerNames(sni);
            s.setSSLParameters(sp);
            // The handshake uses the platform's default trust; the pin and name checks below run
            // on top of it.
            s.startHandshake();

            java.security.cert.X509Certificate leaf =
                    (java.security.cert.X509Certificate)
                    s.getSession().getPeerCertificates()[0];
            String dn = leaf.getSubjectX500Principal().getName();
            int cn = dn.indexOf("CN=");
            // getName returns the RFC 2253 form, so "CN=a.example,O=X" yields "a.example"; without
            // a CN the whole DN is kept.
            out.cert = cn >= 0 ? dn.substring(cn + 3).split(",")[0] : dn;
            // проверка пиннинга по сертификату сервера
            out.note = fingerprint(leaf);
            if (!CertPin.pinnedChain(new java.security.cert.X509Certificate[]{leaf})) {
                out.code = -1;
                out.note = "отпечаток не совпал: " + out.note;
                return out;
            }
            // проверка имени в сертификате
            if (!TlsCheck.matches(s.getSession(), server)) {
                out.code = -2;
                out.note = "сертификат не на наше имя: " + out.cert;
                return out;
            }

            java.io.OutputStream o = s.getOutputStream();
            // "Connection: close" makes the server end the stream, which is what ends the read
            // loop below.
            o.write(("GET " + path + " HTTP/1.1\r\nHost: " + server
                    + "\r\nUser-Agent: BPVPN/1.306\r\nAccept: */*\r\nConnection: close\r\n\r\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            o.flush();
            java.io.InputStream in = s.getInputStream();
            java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) > 0) bout.write(buf, 0, r);
            // ISO-8859-1 maps each byte to one char, so chunk sizes count bytes correctly. Body
            // text is decoded as UTF-8 after dechunking.
            String resp = new String(bout.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);

            int bodyAt = resp.indexOf("\r\n\r\n");
            if (bodyAt < 0) { out.code = -3; out.note = "пустой ответ сервера"; return out; }
            String head = resp.substring(0, bodyAt);
            String body = resp.substring(bodyAt + 4);
            String status = head.split("\r\n")[0];
            String[] parts = status.split(" ");
            // For "HTTP/1.1 200 OK", parts[1] is "200"; a non-numeric status throws and ends as
            // -9.
            out.code = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -3;
            // The header is searched case-insensitively. The body is turned back into its original
            // bytes through ISO-8859-1 before being decoded as UTF-8.
            out.body = new String((head.toLowerCase().contains("transfer-encoding: chunked")
                    ? dechunk(body) : body).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            out.code = -9;
            out.note = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (s != null) try { s.close(); } catch (java.io.IOException ignored) {}
        }
        return out;
    }

    /** Chunked-тело в обычную строку. */
    private static String dechunk(String data) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        try {
            while (pos < data.length()) {
                int eol = data.indexOf("\r\n", pos);
                if (eol < 0) break;
                String sizeLine = data.substring(pos, eol).trim();
                int sp = sizeLine.indexOf(';');
                if (sp > 0) sizeLine = sizeLine.substring(0, sp);
                int size = Integer.parseInt(sizeLine, 16);
                if (size == 0) break;
                int from = eol + 2, to = from + size;
                out.append(data, from, Math.min(to, data.length()));
                pos = to + 2;
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    /** Первые 8 байт SHA-256 сертификата в hex. */
    private static String fingerprint(java.security.cert.X509Certificate crt) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(crt.getEncoded());
            StringBuilder sb = new StringBuilder();
            // Prints 8 digest bytes as 16 uppercase hex digits, followed by an ellipsis; if the
            // encoding or digest fails, the result is "?".
            for (int i = 0; i < 8; i++) sb.append(String.format("%02X", d[i]));
            return sb + "…";
        } catch (Exception e) {
            return "?";
        }
    }
}
