package online.sybevo.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Активный зонд RST.
 *
 * Шлёт TLS ClientHello с SNI хоста, читает ответ и классифицирует исход:
 * data, eof, reset, refused, timeout или error.
 */
public final class RstProbe {

    // Исходы зонда.
    public static final String DATA = "data";
    public static final String EOF = "eof";
    public static final String REFUSED = "refused";
    public static final String RESET = "reset";
    public static final String TIMEOUT = "timeout";
    public static final String ERROR = "error";

    public static final int CONNECT_TIMEOUT_MS = 8000;
    public static final int READ_TIMEOUT_MS = 3000;

    // Размер записи ClientHello после дополнения padding-расширением.
    static final int HELLO_SIZE = 517;

    public static final class Result {
        public final String outcome;  // data | eof | reset | refused | timeout | error
        public final int ms;          // задержка попытки
        public final int sent;        // байт записано
        public final int recv;        // байт прочитано
        public final String why;      // причина, если не data

        Result(String outcome, int ms, int sent, int recv, String why) {
            this.outcome = outcome;
            this.ms = ms;
            this.sent = sent;
            this.recv = recv;
            this.why = why == null ? "" : why;
        }

        /** Текст ошибки сервера по исходу. */
        public String serverErr() {
            if (RESET.equals(outcome)) return "Connection reset by peer";
            if (REFUSED.equals(outcome)) return "Connection refused";
            if (TIMEOUT.equals(outcome)) return "Read timed out";
            if (ERROR.equals(outcome)) return why.isEmpty() ? "probe error" : why;
            return "";
        }

        /** true для сброса или отказа соединения. */
        public boolean isReset() {
            return RESET.equals(outcome) || REFUSED.equals(outcome);
        }

        @Override
        public String toString() {
            return outcome + " " + ms + " мс, " + sent + "/" + recv + " Б"
                    + (why.isEmpty() ? "" : " (" + why + ")");
        }
    }

    private RstProbe() {}

    /** Зонд port по host с дефолтными таймаутами. */
    public static Result run(String host, int port) {
        return run(host, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /** Зонд port по host с явными таймаутами. */
    public static Result run(String host, int port, int connectTimeoutMs, int readTimeoutMs) {
        String outcome = ERROR;
        int sent = 0, recv = 0;
        String why = "";
        Socket sock = new Socket();
        long t0 = System.nanoTime();
        byte[] request = clientHello(host);
        try {
            sock.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            sock.setSoTimeout(readTimeoutMs);
            sock.setTcpNoDelay(true);

            OutputStream out = sock.getOutputStream();
            out.write(request);
            out.flush();
            sent = request.length;

            // Читаем первые байты ответа, чтобы классифицировать исход.
            byte[] buf = new byte[64];
            InputStream in = sock.getInputStream();
            int got;
            try {
                got = in.read(buf);
            } catch (SocketException e) {
                outcome = RESET;                 // read упал — считаем сбросом
                why = shortWhy(e);
                return new Result(outcome, ms(t0), sent, recv, why);
            } catch (SocketTimeoutException e) {
                outcome = TIMEOUT;
                why = "Read timed out";
                return new Result(outcome, ms(t0), sent, recv, why);
            }
            if (got < 0) {
                outcome = EOF;
                return new Result(outcome, ms(t0), sent, recv, "");
            }
            recv = got;
            outcome = DATA;                      // сервер заговорил
        } catch (SocketTimeoutException e) {
            outcome = TIMEOUT;
            why = "Connect timed out";
        } catch (SocketException e) {
            why = shortWhy(e);
            String lower = why.toLowerCase(Locale.ROOT);
            if (lower.contains("refused")) outcome = REFUSED;
            else if (lower.contains("reset")) outcome = RESET;
            else outcome = ERROR;
        } catch (IOException e) {
            outcome = ERROR;
            why = shortWhy(e);
        } finally {
            try { sock.close(); } catch (IOException ignored) {}
        }
        return new Result(outcome, ms(t0), sent, recv, why);
    }

    private static int ms(long t0) {
        long elapsed = (System.nanoTime() - t0) / 1_000_000L;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, elapsed));
    }

    private static String shortWhy(Throwable e) {
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : m;
    }

    // ----- ClientHello -----

    /** Байты TLS 1.2 ClientHello с SNI host. */
    static byte[] clientHello(String host) {
        byte[] name = (host == null ? "" : host).getBytes(StandardCharsets.US_ASCII);

        // Тело расширения server_name (list = name_type + 2B len + хост).
        ByteArrayOutputStream sniList = new ByteArrayOutputStream();
        w16(sniList, name.length + 3);
        sniList.write(0);                         // name_type = host_name
        w16(sniList, name.length);
        put(sniList, name);

        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        w16(ext, 0x0000);                         // extension type: server_name
        w16(ext, sniList.size());
        put(ext, sniList.toByteArray());

        // ALPN: h2, http/1.1
        w16(ext, 0x0010); w16(ext, 14);
        put(ext, new byte[]{0, 12, 2, 'h', '2', 8, 'h', 't', 't', 'p', '/', '1', '.', '1'});
        // signature_algorithms: ECDSA/RSA-PSS/RSA с SHA-256/384/512 и RSA с SHA-1
        w16(ext, 0x000D); w16(ext, 20);
        put(ext, new byte[]{0, 18, 4, 3, 8, 4, 4, 1, 5, 3, 8, 5, 5, 1, 8, 6, 6, 1, 2, 1});
        // supported_versions: TLS 1.2, 1.1, 1.0
        w16(ext, 0x002B); w16(ext, 7); put(ext, new byte[]{6, 3, 3, 3, 2, 3, 1});

        // Шифры TLS 1.2: ECDHE и RSA с AES-GCM, ChaCha20 и AES-CBC.
        int[] cs = {0xC02B, 0xC02F, 0xC02C, 0xC030, 0xCCA9, 0xCCA8, 0x009C, 0x009D, 0x002F, 0x0035};

        byte[] sessionId = new byte[32];
        for (int i = 0; i < 32; i++) sessionId[i] = (byte) (i * 7 + 3);

        // Дополняем padding-расширением, чтобы вся запись вышла в HELLO_SIZE байт.
        int need = Math.max(0, 513 - (ext.size() + 102));
        if (need > 0) {
            w16(ext, 0x0015); w16(ext, need); put(ext, new byte[need]);     // padding
        }

        byte[] exts = ext.toByteArray();

        // body рукопожатия
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(3); body.write(3);                       // version TLS 1.2
        for (int i = 0; i < 32; i++) body.write(i * 31 + 17 & 0xFF);             // random
        body.write(32);                                     // session_id len
        put(body, sessionId);
        w16(body, 20);                                      // длина списка шифров: 10 по 2 байта
        for (int i = 0; i < 10; i++) {
            int suite = cs[i];
            body.write(suite >> 8);
            body.write(suite & 0xFF);
        }
        body.write(1); body.write(0);                       // compression: только null
        w16(body, exts.length);
        put(body, exts);
        byte[] ch = body.toByteArray();

        // рукопожатие: type(1) + len(3) + body
        ByteArrayOutputStream hs = new ByteArrayOutputStream();
        hs.write(0x01);
        hs.write((ch.length >> 16) & 0xFF);
        hs.write((ch.length >> 8) & 0xFF);
        hs.write(ch.length & 0xFF);
        put(hs, ch);
        byte[] hsBytes = hs.toByteArray();

        // TLS-record: type(1) + version(2) + len(2)
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        rec.write(0x16);          // handshake
        rec.write(0x03); rec.write(0x01);                   // version записи
        w16(rec, hsBytes.length);
        put(rec, hsBytes);
        return rec.toByteArray();
    }

    private static void put(ByteArrayOutputStream b, byte[] v) {
        b.write(v, 0, v.length);
    }

    private static void w16(ByteArrayOutputStream b, int v) {
        b.write((v >> 8) & 0xFF);
        b.write(v & 0xFF);
    }
}
