package online.sybevo.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real service) for two endpoints of the app's start:
 * - the UI registry, GET https://api.site.example/ui: the registry is kept here as elements
 *   (id, action, url) and the allowed elements per screen, and each answer is built from them;
 * - install-stage events, POST https://files.example/vpn/app/stage: each event
 *   {dev, vc, vn, event, msg, api, ts} is checked and stored per device.
 */
public final class HomeRoutes {

    private static final Map<StubServer, HomeRoutes> INSTALLED = new WeakHashMap<>();

    private final Map<String, String[]> elements = new LinkedHashMap<>();
    private final Map<String, List<String>> screens = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> stages = new LinkedHashMap<>();
    /** While set, the registry answers 503 (a server that is down). */
    public volatile boolean registryDown;
    /** While set, the stage endpoint answers 503; refused counts those answers. */
    public volatile boolean stageDown;
    public volatile int refused;

    private HomeRoutes() {}

    /** Adds the routes once per server and returns their state. */
    public static synchronized HomeRoutes install(StubServer s) {
        HomeRoutes h = INSTALLED.get(s);
        if (h != null) return h;
        HomeRoutes routes = new HomeRoutes();
        s.route("api.site.example", "/ui", routes::registry);
        s.route("files.example", "/vpn/app/stage", routes::stage);
        INSTALLED.put(s, routes);
        return routes;
    }

    public synchronized HomeRoutes element(String id, String action, String url) {
        elements.put(id, new String[] { action, url });
        return this;
    }

    public synchronized HomeRoutes screen(String name, String... allowed) {
        screens.put(name, new ArrayList<>(List.of(allowed)));
        return this;
    }

    public synchronized void clear() {
        elements.clear();
        screens.clear();
        stages.clear();
        registryDown = false;
        stageDown = false;
        refused = 0;
    }

    /** Events stored for a device, in arrival order. */
    public synchronized List<JSONObject> stages(String dev) {
        List<JSONObject> l = stages.get(dev);
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    private synchronized StubServer.Reply registry(StubServer.Request r) throws Exception {
        if (!"GET".equals(r.method)) return StubServer.Reply.json(405, "{\"error\":\"method\"}");
        if (registryDown) return StubServer.Reply.json(503, "{\"error\":\"unavailable\"}");
        JSONArray els = new JSONArray();
        for (Map.Entry<String, String[]> e : elements.entrySet()) {
            els.put(new JSONObject().put("id", e.getKey())
                    .put("action", e.getValue()[0]).put("url", e.getValue()[1]));
        }
        JSONObject scr = new JSONObject();
        for (Map.Entry<String, List<String>> e : screens.entrySet()) {
            scr.put(e.getKey(), new JSONArray(e.getValue()));
        }
        return StubServer.Reply.json(200, new JSONObject().put("elements", els).put("screens", scr));
    }

    private synchronized StubServer.Reply stage(StubServer.Request r) throws Exception {
        if (!"POST".equals(r.method)) return StubServer.Reply.json(405, "{\"error\":\"method\"}");
        if (stageDown) {
            refused++;
            return StubServer.Reply.json(503, "{\"error\":\"unavailable\"}");
        }
        JSONObject e;
        try {
            e = new JSONObject(r.text());
        } catch (Exception bad) {
            return StubServer.Reply.json(400, "{\"error\":\"json\"}");
        }
        String dev = e.optString("dev", "");
        String event = e.optString("event", "");
        if (dev.isEmpty() || event.isEmpty() || e.optInt("vc", 0) <= 0) {
            return StubServer.Reply.json(400, "{\"error\":\"dev, event and vc are required\"}");
        }
        List<JSONObject> l = stages.computeIfAbsent(dev, k -> new ArrayList<>());
        l.add(e);
        return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("count", l.size()));
    }
}
