package online.sybevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own servers (not the real service): one HTTPS server on port 443 of the
 * test network namespace, where stubs/hosts points every host name of the code at 127.0.0.1.
 * Requests are routed by Host and path prefix to the handlers that each part registers; the
 * handlers keep real state in memory. The certificate is made by keytool at build time
 * (target/stub.jks, SAN = every name in stubs/hosts), and the test JVM trusts it.
 */
public final class StubServer {

    /** One request as the handler sees it. */
    public static final class Request {
        public final String method, host, path, query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.body = body;
        }

        public String text() { return new String(body, StandardCharsets.UTF_8); }

        public String header(String name) { return headers.get(name.toLowerCase()); }

        /** Query parameter, URL-decoded; null when absent. */
        public String param(String name) {
            if (query == null) return null;
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                if (k.equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** The answer: status, content type, bytes and extra headers. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    public interface Handler { Reply handle(Request r) throws Exception; }

    private static final class Route {
        final String host, prefix; final Handler handler;
        Route(String host, String prefix, Handler handler) { this.host = host; this.prefix = prefix; this.handler = handler; }
    }

    private static StubServer running;

    private final List<Route> routes = new ArrayList<>();
    /** Every request seen, "METHOD host path", for tests that check what the app sent. */
    public final List<String> log = new ArrayList<>();

    /** Stops this server; kept in the system properties while it holds the port. */
    private AutoCloseable stopper;

    /**
     * Starts the server once per class loader (port 443 of the namespace) and returns it. Each
     * Robolectric sandbox loads this class anew, so a server left by another sandbox is stopped
     * first, and a loader whose server another sandbox stopped since starts a new one; the
     * handle is kept in the system properties, which every loader shares.
     */
    public static synchronized StubServer start() throws Exception {
        Object old = System.getProperties().get("stub.server");
        if (running != null && running.stopper == old) return running;
        if (old instanceof AutoCloseable) ((AutoCloseable) old).close();
        StubServer s = new StubServer();
        s.listen(443);
        running = s;
        return s;
    }

    /** Adds a handler for a host ("*" = any) and a path prefix; the longest prefix wins. */
    public synchronized StubServer route(String host, String prefix, Handler h) {
        routes.add(new Route(host, prefix, h));
        return this;
    }

    private void listen(int port) throws Exception {
        String store = System.getProperty("stub.keystore", "target/stub.jks");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("0.0.0.0", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
        stopper = () -> server.stop(0);
        System.getProperties().put("stub.server", stopper);
    }

    private void serve(HttpExchange ex) {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buf);
            Request req = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), buf.toByteArray());
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            Route best = null;
            synchronized (this) {
                log.add(req.method + " " + host + " " + req.path);
                for (Route r : routes) {
                    if (!r.host.equals("*") && !r.host.equalsIgnoreCase(host)) continue;
                    if (!req.path.startsWith(r.prefix)) continue;
                    if (best == null || r.prefix.length() > best.prefix.length()) best = r;
                }
            }
            Reply reply;
            try {
                reply = best == null ? Reply.json(404, "{\"error\":\"not found\"}") : best.handler.handle(req);
            } catch (Exception e) {
                reply = Reply.json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean empty = reply.body.length == 0 || "HEAD".equals(req.method);
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) ex.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        }
    }
}
