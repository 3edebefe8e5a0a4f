package online.sybevo.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real service) for three APIs of the app's servers, keeping their state in
 * memory; every caller is known by its device token (Authorization: Bearer):
 * <ul>
 * <li>mail, https://app-server.example/api/svyaz/mail (also by the IP 203.0.113.10 with that Host):
 * {@code GET /me} → {address}; {@code POST /send} {to, subject, text, file_name?, file_base64?} →
 * {ok, id}; {@code GET /inbox} → {letters:[{id, from, subject, text, file_name, file}]};
 * {@code GET /file/<id>} → the attachment with Content-Disposition and X-Sha256;</li>
 * <li>social, https://api.example/api/svyaz/soc: profile, search, friends, messages and read, as
 * SocApi sends them;</li>
 * <li>graph memory, https://graph-host.example/api/svyaz/graph: search, around, node, undo, revoke
 * (pair token in X-Graph-Token) and list. A test pairs a graph with {@link #pairGraph}, since the
 * app has no pairing route.</li>
 * </ul>
 */
public final class ProvidersRoutes {

    public static final String MAIL_HOST = "app-server.example", SOC_HOST = "api.example",
            GRAPH_HOST = "graph-host.example";
    private static final String MAIL = "/api/svyaz/mail", SOC = "/api/svyaz/soc", GRAPH = "/api/svyaz/graph";

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Mail: device token → address; letters by id. */
    private static final Map<String, String> ADDRESSES = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> LETTERS = new LinkedHashMap<>();
    private static final Map<Integer, byte[]> FILES = new LinkedHashMap<>();

    /** Social: device token → person {id, nickname, avatar}; friendship requests "from>to"; messages. */
    private static final Map<String, JSONObject> PEOPLE = new LinkedHashMap<>();
    private static final Set<String> REQUESTS = new LinkedHashSet<>();
    private static final List<JSONObject> MESSAGES = new ArrayList<>();

    /** Graph memory: graphs by id {graph_id, space, name, token, exp, revoked, owner}; nodes per graph. */
    private static final Map<String, JSONObject> GRAPHS = new LinkedHashMap<>();
    public static final Map<String, Map<String, JSONObject>> NODES = new LinkedHashMap<>();

    private static int seq;

    private ProvidersRoutes() {}

    public static synchronized void install(StubServer s) {
        if (!INSTALLED.add(s)) return;
        s.route(MAIL_HOST, MAIL + "/", r -> handle(r, MAIL, ProvidersRoutes::mail));
        s.route(SOC_HOST, SOC + "/", r -> handle(r, SOC, ProvidersRoutes::soc));
        s.route(GRAPH_HOST, GRAPH + "/", r -> handle(r, GRAPH, ProvidersRoutes::graph));
    }

    /** Pairs a new graph for the device token; returns what a pairing hands the phone. */
    public static synchronized JSONObject pairGraph(String devToken, String space, String name) throws Exception {
        String id = "g" + (++seq);
        JSONObject g = new JSONObject().put("graph_id", id).put("space", space).put("name", name)
                .put("token", "pair-" + id + "-" + Long.toHexString(System.nanoTime()))
                .put("exp", System.currentTimeMillis() / 1000 + 86400).put("revoked", false).put("owner", devToken);
        GRAPHS.put(id, g);
        NODES.put(id, new LinkedHashMap<>());
        JSONObject out = new JSONObject(g.toString());
        out.remove("owner");
        return out;
    }

    private interface Api { StubServer.Reply on(StubServer.Request r, String me, String path) throws Exception; }

    private static StubServer.Reply handle(StubServer.Request r, String prefix, Api api) throws Exception {
        String auth = r.header("authorization");
        String me = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        synchronized (ProvidersRoutes.class) {
            return api.on(r, me, r.path.substring(prefix.length()));
        }
    }

    private static StubServer.Reply err(int code, String text) throws Exception {
        return StubServer.Reply.json(code, new JSONObject().put("error", text));
    }

    // ---- mail ----

    private static StubServer.Reply mail(StubServer.Request r, String me, String path) throws Exception {
        if (me.isEmpty()) return err(401, "нужен токен устройства");
        String addr = ADDRESSES.computeIfAbsent(me, t -> "u" + (ADDRESSES.size() + 1) + "@mail.example");
        if (path.equals("/me")) return StubServer.Reply.json(200, new JSONObject().put("address", addr));
        if (path.equals("/send") && r.method.equals("POST")) {
            JSONObject in = new JSONObject(r.text());
            if (!ADDRESSES.containsValue(in.optString("to"))) return err(404, "нет такого адреса");
            int id = ++seq;
            JSONObject l = new JSONObject().put("id", id).put("from", addr).put("to", in.optString("to"))
                    .put("subject", in.optString("subject")).put("text", in.optString("text"))
                    .put("file_name", in.optString("file_name"));
            if (!in.optString("file_base64").isEmpty()) {
                FILES.put(id, Base64.getDecoder().decode(in.getString("file_base64")));
                l.put("file", MAIL + "/file/" + id);
            }
            LETTERS.put(id, l);
            return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("id", id));
        }
        if (path.equals("/inbox")) {
            JSONArray out = new JSONArray();
            for (JSONObject l : LETTERS.values()) if (addr.equals(l.optString("to"))) out.put(l);
            return StubServer.Reply.json(200, new JSONObject().put("letters", out));
        }
        if (path.startsWith("/file/")) {
            JSONObject l = LETTERS.get(Integer.parseInt(path.substring(6)));
            if (l == null || !addr.equals(l.optString("to")) || !FILES.containsKey(l.getInt("id"))) {
                return err(404, "файла нет");
            }
            byte[] b = FILES.get(l.getInt("id"));
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
            return new StubServer.Reply(200, "application/octet-stream", b)
                    .header("Content-Disposition", "attachment; filename*=UTF-8''"
                            + java.net.URLEncoder.encode(l.getString("file_name"), StandardCharsets.UTF_8).replace("+", "%20"))
                    .header("X-Sha256", hex.toString());
        }
        return err(404, "нет такого пути");
    }

    // ---- social ----

    private static JSONObject person(JSONObject p, String viewerToken) throws Exception {
        JSONObject viewer = PEOPLE.get(viewerToken);
        String me = viewer == null ? "" : viewer.getString("id"), him = p.getString("id");
        String rel = REQUESTS.contains(me + ">" + him) && REQUESTS.contains(him + ">" + me) ? "friends"
                : REQUESTS.contains(me + ">" + him) ? "outgoing" : REQUESTS.contains(him + ">" + me) ? "incoming" : "none";
        int unread = 0;
        for (JSONObject m : MESSAGES) if (m.getString("from").equals(him) && m.getString("to").equals(me) && !m.getBoolean("read")) unread++;
        return new JSONObject().put("id", him).put("nickname", p.optString("nickname")).put("avatar", p.optString("avatar"))
                .put("relation", me.equals(him) ? "self" : rel).put("online", true).put("last_seen", p.optLong("last_seen"))
                .put("unread", unread);
    }

    private static String tokenOf(String id) {
        for (Map.Entry<String, JSONObject> e : PEOPLE.entrySet()) if (e.getValue().optString("id").equals(id)) return e.getKey();
        return null;
    }

    private static StubServer.Reply soc(StubServer.Request r, String me, String path) throws Exception {
        if (me.isEmpty()) return err(403, "устройство не подтверждено");
        JSONObject self = PEOPLE.computeIfAbsent(me, t -> new JSONObject(Map.of("id", "p" + (PEOPLE.size() + 1))));
        self.put("last_seen", System.currentTimeMillis() / 1000);
        String myId = self.getString("id");
        JSONObject in = r.method.equals("POST") ? new JSONObject(r.text()) : new JSONObject();
        switch (path) {
            case "/profile":
                if (r.method.equals("POST")) {
                    String nick = in.optString("nickname", null);
                    for (JSONObject p : PEOPLE.values()) {
                        if (p != self && nick != null && nick.equalsIgnoreCase(p.optString("nickname"))) {
                            return StubServer.Reply.json(409, new JSONObject().put("error", "ник занят").put("code", "nick_taken"));
                        }
                    }
                    if (nick != null) self.put("nickname", nick);
                    if (in.has("avatar")) self.put("avatar", in.getString("avatar"));
                }
                return StubServer.Reply.json(200, new JSONObject().put("profile", person(self, me)));
            case "/search": {
                String q = String.valueOf(r.param("q")).toLowerCase(Locale.ROOT);
                JSONArray out = new JSONArray();
                for (JSONObject p : PEOPLE.values()) {
                    if (p != self && !q.isEmpty() && p.optString("nickname").toLowerCase(Locale.ROOT).contains(q)) out.put(person(p, me));
                }
                return StubServer.Reply.json(200, new JSONObject().put("results", out));
            }
            case "/friends": {
                JSONObject out = new JSONObject().put("friends", new JSONArray()).put("incoming", new JSONArray())
                        .put("outgoing", new JSONArray());
                for (JSONObject p : PEOPLE.values()) {
                    JSONObject v = person(p, me);
                    String rel = v.getString("relation");
                    if (out.has(rel)) out.getJSONArray(rel).put(v);
                }
                return StubServer.Reply.json(200, out);
            }
            case "/friends/request": case "/friends/accept": case "/friends/decline": case "/friends/remove": {
                String him = in.optString("id");
                if (tokenOf(him) == null || him.equals(myId)) return err(404, "нет такого человека");
                boolean add = path.endsWith("request") || path.endsWith("accept");
                if (path.endsWith("accept") && !REQUESTS.contains(him + ">" + myId)) return err(409, "запроса нет");
                if (add) REQUESTS.add(myId + ">" + him);
                else { REQUESTS.remove(myId + ">" + him); REQUESTS.remove(him + ">" + myId); }
                return StubServer.Reply.json(200, new JSONObject().put("state",
                        person(PEOPLE.get(tokenOf(him)), me).getString("relation")));
            }
            case "/messages":
                if (r.method.equals("POST")) {
                    if (tokenOf(in.optString("to")) == null) return err(404, "нет такого человека");
                    if (in.optString("text").length() > 4096) return err(413, "длинно");
                    JSONObject m = new JSONObject().put("id", MESSAGES.size() + 1).put("from", myId).put("to", in.getString("to"))
                            .put("text", in.getString("text")).put("ts", System.currentTimeMillis() / 1000)
                            .put("read", false).put("delivered", true);
                    MESSAGES.add(m);
                    return StubServer.Reply.json(200, new JSONObject().put("id", m.getLong("id")).put("ts", m.getLong("ts")));
                } else {
                    String with = String.valueOf(r.param("with"));
                    long since = r.param("since") == null ? 0 : Long.parseLong(r.param("since"));
                    int limit = r.param("limit") == null ? 50 : Integer.parseInt(r.param("limit"));
                    JSONArray out = new JSONArray();
                    for (JSONObject m : MESSAGES) {
                        boolean ours = m.getString("from").equals(myId) && m.getString("to").equals(with)
                                || m.getString("from").equals(with) && m.getString("to").equals(myId);
                        if (ours && m.getLong("id") > since && out.length() < limit) out.put(m);
                    }
                    return StubServer.Reply.json(200, new JSONObject().put("messages", out));
                }
            case "/read": {
                int marked = 0;
                for (JSONObject m : MESSAGES) {
                    if (m.getString("from").equals(in.optString("from")) && m.getString("to").equals(myId)
                            && m.getLong("id") <= in.optLong("up_to") && !m.getBoolean("read")) {
                        m.put("read", true);
                        marked++;
                    }
                }
                return StubServer.Reply.json(200, new JSONObject().put("marked", marked));
            }
            default:
                return err(404, "нет такого пути");
        }
    }

    // ---- graph memory ----

    private static StubServer.Reply graph(StubServer.Request r, String me, String path) throws Exception {
        if (me.isEmpty()) return err(403, "устройство не подтверждено");
        if (path.equals("/list")) {
            JSONArray out = new JSONArray();
            for (JSONObject g : GRAPHS.values()) {
                if (me.equals(g.optString("owner"))) {
                    out.put(new JSONObject().put("graph_id", g.get("graph_id")).put("space", g.get("space"))
                            .put("name", g.get("name")).put("exp", g.get("exp")).put("revoked", g.get("revoked")));
                }
            }
            return StubServer.Reply.json(200, new JSONObject().put("graphs", out));
        }
        JSONObject g = null;
        for (JSONObject x : GRAPHS.values()) if (x.getString("token").equals(r.header("x-graph-token"))) g = x;
        if (g == null || g.getBoolean("revoked")) return err(401, "граф отвязан");
        Map<String, JSONObject> nodes = NODES.get(g.getString("graph_id"));
        JSONObject out = new JSONObject().put("graph_id", g.get("graph_id")).put("space", g.get("space"))
                .put("name", g.get("name")).put("error", "");
        JSONObject in = r.method.equals("POST") ? new JSONObject(r.text()) : new JSONObject();
        switch (path) {
            case "/search": {
                JSONArray hits = new JSONArray();
                List<String> words = new ArrayList<>();
                for (String w : fold(String.valueOf(r.param("q"))).split("[^\\p{L}\\p{N}-]+")) if (w.length() >= 3) words.add(w);
                int limit = Integer.parseInt(r.param("limit") == null ? "5" : r.param("limit"));
                for (JSONObject n : nodes.values()) {
                    String hay = fold(n.optString("title") + " " + n.optString("body"));
                    for (String w : words) {
                        if (hay.contains(w)) { if (hits.length() < limit) hits.put(n); break; }
                    }
                }
                return StubServer.Reply.json(200, out.put("nodes", hits));
            }
            case "/around": {
                JSONObject n = nodes.get(String.valueOf(r.param("id")));
                if (n == null) return StubServer.Reply.json(404, out.put("error", "узла нет"));
                return StubServer.Reply.json(200, out.put("node", n).put("edges", new JSONArray()).put("neighbours", new JSONArray()));
            }
            case "/node": {
                String id = in.optString("id");
                if (id.isEmpty() || in.optString("title").isEmpty()) return StubServer.Reply.json(400, out.put("error", "нет id или заголовка"));
                nodes.put(id, new JSONObject().put("id", id).put("type", in.optString("type")).put("title", in.optString("title"))
                        .put("body", in.optString("body")).put("tags", in.optJSONArray("tags")));
                return StubServer.Reply.json(200, out.put("ok", true).put("node_id", id));
            }
            case "/undo":
                return StubServer.Reply.json(200, out.put("removed", nodes.remove(in.optString("node_id")) != null));
            case "/revoke":
                g.put("revoked", true);
                return StubServer.Reply.json(200, out.put("ok", true));
            default:
                return err(404, "нет такого пути");
        }
    }

    private static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }
}
