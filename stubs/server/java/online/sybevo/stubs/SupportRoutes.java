package online.sybevo.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real service) for the support and diagnostics servers, written from what the
 * app sends and reads:
 * - journal intake {@code /vpn/app/support/journal}: checks the packet's code against its pid,
 *   keeps each packet and hands out ticket numbers (the same pid keeps its ticket);
 * - remote diagnostics under {@code files.example/vpn/app/diag} (BuildConfig.DIAG_URL): every
 *   request is checked against the HMAC signature of DiagContract with the secret the phone gave
 *   at {@code /bind}; {@code /poll} hands out queued questions, {@code /answer} keeps answers;
 *   {@code /rst/start} opens a TCP listener in the test namespace for the RST probe,
 *   {@code /rst/report} gives the verdict from what that listener saw;
 * - complaint reports {@code service.example/vpn/app/report} and the state report
 *   {@code status.example/vpn/app/state} (Bearer token from {@code /vpn/device/register}, which is
 *   {@link VpnRoutes}' one device registry).
 */
public final class SupportRoutes {

    /** The journal intake answers 503 while this is set (the server is out of reach). */
    public static volatile boolean journalDown;
    /** What the RST listener does with a hello: "answer" (a TLS alert) or "reset" (RST). */
    public static volatile String rstMode = "answer";

    /** pid → packet as received (with its ticket); ticket numbers by pid. */
    public static final Map<String, JSONObject> journals = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Integer> tickets = new LinkedHashMap<>();

    /** Diagnostics: device → {secret, name}; queued questions; answers by question id. */
    private static final Map<String, String[]> devices = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> asks = new LinkedHashMap<>();
    public static final Map<String, JSONObject> answers = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<String> nonces = new HashSet<>();
    private static final Map<String, Attempt> attempts = new LinkedHashMap<>();

    /** Complaints received; last state per device. */
    public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, JSONObject> states = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final Set<StubServer> installed = Collections.newSetFromMap(new WeakHashMap<>());
    private static int seq;

    private SupportRoutes() {}

    public static synchronized void install(StubServer s) {
        if (!installed.add(s)) return;
        s.route("*", "/vpn/app/support/journal", SupportRoutes::journal);
        s.route("files.example", "/vpn/app/diag", SupportRoutes::diag);
        s.route("service.example", "/vpn/app/report", SupportRoutes::report);
        VpnRoutes v = VpnRoutes.install(s);
        s.route("status.example", "/vpn/app/state", r -> state(v, r));
        s.route("status.example", "/vpn/device/register", v::register);
    }

    /** Queue a diagnostics question for a device; returns its id. */
    public static synchronized String ask(String dev, String what) throws Exception {
        String id = "q" + (++seq);
        asks.computeIfAbsent(dev, k -> new ArrayList<>()).add(new JSONObject().put("id", id).put("what", what));
        return id;
    }

    // ----- journal -----

    private static StubServer.Reply journal(StubServer.Request r) throws Exception {
        if (journalDown) return StubServer.Reply.json(503, "{\"error\":\"unavailable\"}");
        JSONObject p = new JSONObject(r.text());
        String pid = p.optString("pid", "");
        if (pid.isEmpty() || p.optString("journal", null) == null) {
            return StubServer.Reply.json(200, new JSONObject().put("ok", false).put("error", "пакет без pid или журнала"));
        }
        if (!codeOf(pid).equals(p.optString("code", ""))) {
            return StubServer.Reply.json(200, new JSONObject().put("ok", false).put("error", "код пакета не совпал с pid"));
        }
        int ticket;
        synchronized (SupportRoutes.class) {
            Integer t = tickets.get(pid);
            ticket = t != null ? t : 1000 + tickets.size() + 1;
            tickets.put(pid, ticket);
        }
        journals.put(pid, p.put("ticket", ticket));
        return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("ticket", ticket));
    }

    /** The support code: first 40 bits of SHA-256(pid) in Crockford Base32, XXXX-XXXX. */
    static String codeOf(String pid) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(pid.getBytes(StandardCharsets.UTF_8));
        long bits = 0;
        for (int i = 0; i < 5; i++) bits = bits << 8 | (d[i] & 0xFF);
        String abc = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append(abc.charAt((int) (bits >>> (i * 5) & 31)));
            if (i == 4) sb.append('-');
        }
        return sb.toString();
    }

    // ----- diagnostics -----

    private static StubServer.Reply diag(StubServer.Request r) throws Exception {
        String sub = r.path.substring("/vpn/app/diag".length());
        JSONObject body = r.body.length == 0 ? new JSONObject() : new JSONObject(r.text());
        String dev = r.header("X-Diag-Device");
        String secret;
        synchronized (SupportRoutes.class) {
            String[] d = dev == null ? null : devices.get(dev);
            secret = "/bind".equals(sub) ? body.optString("secret", "") : d == null ? "" : d[0];
        }
        if (dev == null || secret.isEmpty() || !signed(r, secret)) {
            return StubServer.Reply.json(401, "{\"error\":\"подпись не сошлась\"}");
        }
        if ("/rst/report".equals(sub)) {
            Attempt a;
            synchronized (SupportRoutes.class) { a = attempts.remove(body.optString("id", "")); }
            if (a == null) return StubServer.Reply.json(404, "{\"error\":\"нет такой проверки\"}");
            a.thread.join(5000);
            return StubServer.Reply.json(200, new JSONObject().put("verdict", a.verdict(body))
                    .put("hello_bytes", a.helloBytes).put("sni", a.sni));
        }
        synchronized (SupportRoutes.class) {
            switch (sub) {
                case "/bind": {
                    String[] d = devices.get(dev);
                    String name = d != null ? d[1] : body.optString("model", "телефон") + " №" + (devices.size() + 1);
                    devices.put(dev, new String[]{secret, name});
                    return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("name", name));
                }
                case "/poll": {
                    List<JSONObject> q = asks.remove(dev);
                    return StubServer.Reply.json(200, new JSONObject().put("ask", new JSONArray(q == null ? List.of() : q)));
                }
                case "/answer":
                    answers.put(body.optString("id", ""), body.put("dev", dev));
                    return StubServer.Reply.json(200, "{\"ok\":true}");
                case "/rst/start": {
                    Attempt a = new Attempt(rstMode);
                    String id = "rst" + (++seq);
                    attempts.put(id, a);
                    return StubServer.Reply.json(200, new JSONObject().put("id", id).put("port", a.port));
                }
                default:
                    return StubServer.Reply.json(404, "{\"error\":\"not found\"}");
            }
        }
    }

    /** DiagContract: HMAC-SHA256 of "POST\nts\npath\nsha256hex(body)", key = UTF-8 of sha256hex(secret). */
    private static boolean signed(StubServer.Request r, String secret) throws Exception {
        String ts = r.header("X-Diag-Ts"), nonce = r.header("X-Diag-Nonce"), sign = r.header("X-Diag-Sign");
        if (ts == null || nonce == null || sign == null) return false;
        if (Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(ts)) > 300) return false;
        synchronized (SupportRoutes.class) {
            if (!nonces.add(nonce)) return false;
        }
        String canonical = r.method + "\n" + ts + "\n" + r.path + "\n" + hex(sha(r.body));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hex(sha(secret.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return MessageDigest.isEqual(hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8));
    }

    /** One RST check: a listener on a free port that takes one connection and notes what it saw. */
    static final class Attempt {
        final int port;
        final Thread thread;
        volatile boolean accepted, serverRst, clientClosed;
        volatile int helloBytes;
        volatile String sni = "";

        Attempt(String mode) throws Exception {
            ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress("0.0.0.0", 0));
            ss.setSoTimeout(15000);
            port = ss.getLocalPort();
            thread = new Thread(() -> {
                try (ServerSocket l = ss; Socket s = l.accept()) {
                    accepted = true;
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    byte[] head = in.readNBytes(5);
                    int len = head.length == 5 && head[0] == 0x16 ? (head[3] & 0xFF) << 8 | head[4] & 0xFF : 0;
                    byte[] rec = in.readNBytes(len);
                    helloBytes = head.length + rec.length;
                    sni = sniOf(rec);
                    if ("reset".equals(mode)) {
                        s.setSoLinger(true, 0);
                        serverRst = true;
                        return;
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(new byte[]{0x15, 3, 3, 0, 2, 2, 40}); // alert: handshake_failure
                    out.flush();
                    clientClosed = in.read() < 0;
                } catch (Exception ignored) {
                    // no connection in time, or it broke: the verdict says so
                }
            }, "stub-rst-" + port);
            thread.setDaemon(true);
            thread.start();
        }

        String verdict(JSONObject report) {
            String err = report.optString("err", "").toLowerCase();
            if (!accepted) return "blocked";
            if (serverRst) return "server";
            if (helloBytes > 0 && report.optInt("recv", 0) > 0 && clientClosed) return "client";
            if (helloBytes > 0 && err.contains("reset")) return "filter_no_rst";
            return "no_data";
        }
    }

    /** The host name from a ClientHello's server_name extension ("" if none). */
    static String sniOf(byte[] rec) {
        try {
            int i = 4 + 2 + 32;                         // handshake header, version, random
            i += 1 + (rec[i] & 0xFF);                   // session id
            i += 2 + ((rec[i] & 0xFF) << 8 | rec[i + 1] & 0xFF);   // cipher suites
            i += 1 + (rec[i] & 0xFF);                   // compression
            int end = i + 2 + ((rec[i] & 0xFF) << 8 | rec[i + 1] & 0xFF);
            i += 2;
            while (i + 4 <= end) {
                int type = (rec[i] & 0xFF) << 8 | rec[i + 1] & 0xFF, len = (rec[i + 2] & 0xFF) << 8 | rec[i + 3] & 0xFF;
                if (type == 0) {
                    int n = (rec[i + 7] & 0xFF) << 8 | rec[i + 8] & 0xFF;
                    return new String(rec, i + 9, n, StandardCharsets.US_ASCII);
                }
                i += 4 + len;
            }
        } catch (RuntimeException ignored) { }
        return "";
    }

    // ----- reports -----

    private static StubServer.Reply report(StubServer.Request r) throws Exception {
        JSONObject o = new JSONObject(r.text());
        if (o.optString("id", "").isEmpty() || o.optString("service", "").isEmpty()) {
            return StubServer.Reply.json(400, "{\"error\":\"нужны id и service\"}");
        }
        reports.add(o);
        return StubServer.Reply.json(200, "{\"ok\":true}");
    }

    private static StubServer.Reply state(VpnRoutes v, StubServer.Request r) throws Exception {
        String auth = r.header("Authorization");
        String dev = auth == null || !auth.startsWith("Bearer ") ? null : v.deviceOf(auth.substring(7));
        JSONObject o = new JSONObject(r.text());
        if (dev == null || !dev.equals(o.optString("id", ""))) {
            return StubServer.Reply.json(401, "{\"error\":\"токен не принят\"}");
        }
        states.put(dev, o);
        return StubServer.Reply.json(200, "{\"ok\":true}");
    }

    private static byte[] sha(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
