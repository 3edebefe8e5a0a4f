package online.sybevo.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real services) for what the places, passport and traffic screens ask the
 * outside world:
 * <ul>
 * <li>Cloudflare's trace, {@code https://1.1.1.1/cdn-cgi/trace} (1.1.1.1 is on the namespace's
 * loopback): key=value lines computed from the request and from the address at which this
 * stand-in "sees" the phone ({@link #outsideIp}, {@link #outsideLoc});</li>
 * <li>the app server's {@code https://app.example/vpn/app/whoami}: {"ip"} of the same address,
 * after {@link #whoamiRttMs} (a server a network away; loopback answers in under a millisecond);</li>
 * <li>the access policy {@code https://app.example/vpn/app/access.json}: {"excluded"} with
 * the packages that go past the VPN ({@link #policy}); {@link #policyDown} makes it answer 503.</li>
 * </ul>
 */
public final class PlacesRoutes {

    public static final String TRACE_HOST = "1.1.1.1";
    public static final String APP_HOST = "app.example";

    /** The phone's address as the outside sees it, and its country code. */
    public static volatile String outsideIp = "198.51.100.23";
    public static volatile String outsideLoc = "RU";
    /** Packages that the server's access policy sends past the VPN. */
    public static final Set<String> policy = Collections.synchronizedSet(new LinkedHashSet<>());
    public static volatile boolean policyDown;
    public static volatile int whoamiRttMs;

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    private PlacesRoutes() {}

    public static synchronized void install(StubServer s) {
        if (!INSTALLED.add(s)) return;
        s.route(TRACE_HOST, "/cdn-cgi/trace", PlacesRoutes::trace);
        s.route(APP_HOST, "/vpn/app/whoami", r -> {
            Thread.sleep(whoamiRttMs);
            return StubServer.Reply.json(200, new JSONObject().put("ip", outsideIp));
        });
        s.route(APP_HOST, "/vpn/app/access.json", PlacesRoutes::access);
    }

    // GET /cdn-cgi/trace: the fields Cloudflare sends, from this request.
    private static StubServer.Reply trace(StubServer.Request r) {
        String ua = r.header("User-Agent");
        String body = "fl=" + (Math.abs(outsideIp.hashCode()) % 900 + 100) + "f1\n"
                + "h=" + r.host + "\n"
                + "ip=" + outsideIp + "\n"
                + "ts=" + (System.currentTimeMillis() / 1000.0) + "\n"
                + "visit_scheme=https\n"
                + "uag=" + (ua == null ? "" : ua) + "\n"
                + "colo=" + colo(outsideLoc) + "\n"
                + "http=http/1.1\n"
                + "loc=" + outsideLoc + "\n"
                + "tls=TLSv1.3\n"
                + "sni=off\n"
                + "warp=off\n";
        return new StubServer.Reply(200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Cloudflare's site code for a country: the busiest one of the few this stand-in knows. */
    private static String colo(String loc) {
        switch (loc) {
            case "RU": return "DME";
            case "DE": return "FRA";
            case "NL": return "AMS";
            case "FI": return "HEL";
            default: return "LHR";
        }
    }

    // GET /vpn/app/access.json
    private static StubServer.Reply access(StubServer.Request r) throws Exception {
        if (policyDown) return StubServer.Reply.json(503, "{\"error\":\"недоступно\"}");
        JSONArray a = new JSONArray();
        synchronized (policy) {
            for (String p : policy) a.put(p);
        }
        return StubServer.Reply.json(200, new JSONObject().put("excluded", a));
    }
}
