/*
 * Checks whether a fixed server can be reached in three timed steps and writes each step's result
 * to the given ConfigStore log. The DNS step decides whether the later steps target the host name
 * or a fixed literal address. A plain TCP connect to port 443 follows. Then, unless skipped, a TLS
 * handshake runs over a freshly connected socket with SNI set to the server name, and
 * TlsCheck.matches checks the certificate. summaryOf condenses the Result into a compact staged
 * string.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Три ступени проверки связи: имя, порт, защищённый канал — с замером времени. */
public final class Link {
    /**
     * probe fills this mutable holder in. Times are whole milliseconds per stage, and stages that
     * did not run keep false, 0 and "".
     */
    public static final class Result {
        public boolean dnsOk;
        public int dnsMs;
        public boolean tcpOk;
        public int tcpMs;
        public boolean tlsOk;
        public int tlsMs;
        public String tlsNote = "";
        public String address = "";
    }

    private Link() {}

    public static Result probe(Context ctx, ConfigStore log) {
        return probe(ctx, log, true);
    }

    /** При finalTls = false ступень защищённого канала пропускается. */
    static Result probe(Context ctx, ConfigStore log, boolean finalTls) {
        Result r = new Result();
        long start = System.nanoTime();
        try {
            // The timing covers the whole lookup, the failure path included.
            InetAddress[] all = InetAddress.getAllByName("svyaz.example");
            r.dnsOk = all != null && all.length > 0;
        } catch (Exception e) {
            r.dnsOk = false;
        }
        r.dnsMs = (int) ((System.nanoTime() - start) / 1_000_000L);
        log.appendLog("проверка имени нашего сервера: "
            + (r.dnsOk ? "отвечает за " : "не ответило за ") + r.dnsMs + " мс");
        // On a DNS failure the fixed address is used so the port and TLS checks still run, and
        // address records which target was used.
        String addr = r.dnsOk ? "svyaz.example" : "203.0.113.10";
        r.address = addr;

        start = System.nanoTime();
        // The socket only shows that the port accepts a connection within 4 s; it is closed right
        // away.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(addr, 443), 4000);
            r.tcpOk = true;
        } catch (Exception e) {
            r.tcpOk = false;
        }
        r.tcpMs = (int) ((System.nanoTime() - start) / 1_000_000L);
        log.appendLog("проверка порта 443 у " + addr + ": "
            + (r.tcpOk ? "открыт, ответ за " : "закрыт, ответа нет за ") + r.tcpMs + " мс");

        // When the TLS stage is skipped, tlsOk stays false, tlsNote stays empty and tlsMs stays 0,
        // which summaryOf shows as "skip/0".
        if (!finalTls) {
            log.appendLog("защищённое соединение с svyaz.example: не проверяю перед подключением — "
                + "проверка своего домена ничего не говорит о узле и стоит человеку секунд");
            return r;
        }

        start = System.nanoTime();
        // The connect is limited to 4 s; the timeout set below covers reads during the handshake.
        try (SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(connected(addr), addr, 443, true)) {
            // SNI is set to the server name explicitly so the handshake asks for that certificate
            // even when addr is the literal fallback address.
            SSLParameters p = s.getSSLParameters();
            p.setServerNames(Collections.singletonList(new SNIHostName("svyaz.example")));
            s.setSSLParameters(p);
            s.setSoTimeout(4000);
            s.startHandshake();
            // A completed handshake is not enough; the session's certificate must also match the
            // server name.
            r.tlsOk = TlsCheck.matches(s.getSession(), "svyaz.example");
            if (!r.tlsOk) r.tlsNote = "сертификат не на наше имя";
        } catch (Exception e) {
            r.tlsOk = false;
            r.tlsNote = e.getClass().getSimpleName();
        }
        r.tlsMs = (int) ((System.nanoTime() - start) / 1_000_000L);
        log.appendLog("защищённое соединение с svyaz.example: "
            + (r.tlsOk ? "установлено за " : "не установлено, ") + r.tlsMs + " мс"
            + (r.tlsNote.isEmpty() ? "" : " (" + r.tlsNote + ")"));
        return r;
    }

    /**
     * Returns a socket already connected within 4 s. If the connect fails, the socket is closed
     * before the exception is rethrown.
     */
    private static Socket connected(String addr) throws java.io.IOException {
        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(addr, 443), 4000);
        } catch (java.io.IOException e) {
            raw.close();
            throw e;
        }
        return raw;
    }

    /** Короткая строка с результатами всех трёх ступеней. */
    public static String summary(Context ctx, ConfigStore log) {
        return summaryOf(probe(ctx, log, true));
    }

    /** То же без проверки защищённого канала. */
    public static String summaryFast(Context ctx, ConfigStore log) {
        return summaryOf(probe(ctx, log, false));
    }

    /**
     * Produces a string such as "L1:ok/35 L2:ok/80 L3:fail/120(SSLHandshakeException)".
     */
    private static String summaryOf(Result r) {
        List<String> parts = new ArrayList<>();
        parts.add("L1:" + (r.dnsOk ? "ok" : "fail") + "/" + r.dnsMs);
        parts.add("L2:" + (r.tcpOk ? "ok" : "fail") + "/" + r.tcpMs);
        // A failed check always leaves a note, so an empty note means the stage was skipped.
        parts.add("L3:" + (r.tlsOk ? "ok" : (r.tlsNote.isEmpty() ? "skip" : "fail")) + "/" + r.tlsMs
            + (r.tlsNote.isEmpty() ? "" : "(" + r.tlsNote + ")"));
        return String.join(" ", parts);
    }
}
