package online.sybevo.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real service) for two endpoints of the app's servers:
 * <ul>
 * <li>the announcements feed {@code GET https://app-service.example/vpn/app/news?since=N} →
 * {@code {"items":[{id,ts,title,body,important}]}} with the items newer than N; the direct-IP
 * fallback (https://203.0.113.10 with Host app-service.example) reaches the same route. Tests
 * publish items with {@link #publish};</li>
 * <li>the terminal's agent grant {@code POST https://service.example/vpn/term/agent-grant}
 * {@code {host,port,user,name}}: kept in {@link #GRANTS}; 200 when host, user and port are
 * usable, 400 otherwise.</li>
 * </ul>
 */
public final class TerminalRoutes {

    public static final String NEWS_HOST = "app-service.example";
    public static final String GRANT_HOST = "service.example";

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<JSONObject> NEWS = new ArrayList<>();
    /** Every grant accepted, as sent. */
    public static final List<JSONObject> GRANTS = Collections.synchronizedList(new ArrayList<>());

    private TerminalRoutes() {}

    public static synchronized void install(StubServer s) {
        if (!INSTALLED.add(s)) return;
        s.route(NEWS_HOST, "/vpn/app/news", TerminalRoutes::news);
        s.route(GRANT_HOST, "/vpn/term/agent-grant", TerminalRoutes::grant);
    }

    /** Publishes an announcement; returns its id. */
    public static synchronized int publish(String title, String body, boolean important) throws Exception {
        int id = NEWS.size() + 1;
        NEWS.add(new JSONObject().put("id", id).put("ts", System.currentTimeMillis() / 1000)
                .put("title", title).put("body", body).put("important", important));
        return id;
    }

    private static synchronized StubServer.Reply news(StubServer.Request r) throws Exception {
        if (!"GET".equals(r.method)) return StubServer.Reply.json(405, "{\"error\":\"GET only\"}");
        int since;
        try { since = Integer.parseInt(r.param("since") == null ? "0" : r.param("since")); }
        catch (NumberFormatException e) { return StubServer.Reply.json(400, "{\"error\":\"bad since\"}"); }
        JSONArray items = new JSONArray();
        for (JSONObject o : NEWS) if (o.getInt("id") > since) items.put(o);
        return StubServer.Reply.json(200, new JSONObject().put("items", items));
    }

    private static StubServer.Reply grant(StubServer.Request r) throws Exception {
        if (!"POST".equals(r.method)) return StubServer.Reply.json(405, "{\"error\":\"POST only\"}");
        JSONObject b = new JSONObject(r.text());
        int port = b.optInt("port", 0);
        if (b.optString("host").isEmpty() || b.optString("user").isEmpty() || port < 1 || port > 65535)
            return StubServer.Reply.json(400, "{\"error\":\"нужны host, port и user\"}");
        GRANTS.add(b);
        return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("server", b.optString("name")));
    }
}
