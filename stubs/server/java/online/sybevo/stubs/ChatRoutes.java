package online.sybevo.stubs;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real services) for what the support chat talks to:
 * - the support chat server (chat-front.example by IP, support.example): messages the app sends are
 *   stored per device; {@link #reply} posts an operator's answer, which the app then polls;
 * - the attachment upload (upload.example) and the older "Связь" bridge under /vpn/app/hermes,
 *   which answers each question with a text computed from it and from the uploaded files; its
 *   /state counts what is still unanswered and running, and the time since the operator wrote.
 * The agent profile bridge is {@link BridgeRoutes}, installed with these routes; the phone
 * profile's model is {@link ModelRoutes}. State lives in memory; tests may flip {@link #down} or
 * revoke tokens.
 */
public final class ChatRoutes {
    private ChatRoutes() {}

    /** Chat, hermes and upload answer 503. */
    public static volatile boolean down;
    /** Tokens that the servers refuse with 401. */
    public static final Set<String> revoked = Collections.synchronizedSet(new HashSet<>());

    private static final Map<String, List<JSONObject>> chat = new LinkedHashMap<>();
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static final Map<String, String> fileNames = new LinkedHashMap<>();
    private static final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private static final Set<StubServer> installed = Collections.newSetFromMap(new WeakHashMap<>());
    private static int seq;

    public static synchronized void install(StubServer s) throws Exception {
        if (!installed.add(s)) return;
        BridgeRoutes.install(s);
        for (String host : new String[]{"chat-front.example", "support.example"}) {
            s.route(host, "/vpn/app/chat/", ChatRoutes::chat);
            s.route(host, "/vpn/app/hermes/", ChatRoutes::hermes);
        }
        s.route("upload.example", "/vpn/app/hermes/upload", ChatRoutes::hermes);
    }

    /** The operator answers the device in the support chat. */
    public static synchronized void reply(String dev, String text) {
        try {
            messages(dev).add(new JSONObject().put("ts_ms", System.currentTimeMillis())
                    .put("text", text).put("from", "operator").put("model", "Поддержка").put("mine", false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Texts the device has sent to support. */
    public static synchronized List<String> sent(String dev) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : messages(dev)) if (m.optBoolean("mine")) out.add(m.optString("text"));
        return out;
    }

    /** Bytes of an uploaded file by its name (last upload wins), or null. */
    public static synchronized byte[] uploaded(String name) {
        byte[] found = null;
        for (Map.Entry<String, String> e : fileNames.entrySet()) if (e.getValue().equals(name)) found = files.get(e.getKey());
        return found;
    }

    private static List<JSONObject> messages(String dev) {
        return chat.computeIfAbsent(dev == null ? "" : dev, k -> new ArrayList<>());
    }

    private static String bearer(StubServer.Request r) {
        String a = r.header("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
    }

    private static StubServer.Reply chat(StubServer.Request r) throws Exception {
        if (down) return StubServer.Reply.json(503, "{\"detail\":\"сервер на обслуживании\"}");
        String tok = bearer(r);
        if (!tok.isEmpty() && revoked.contains(tok)) return StubServer.Reply.json(401, "{\"detail\":\"вход устарел\"}");
        synchronized (ChatRoutes.class) {
            if (r.path.equals("/vpn/app/chat/send") && r.method.equals("POST")) {
                JSONObject in = new JSONObject(r.text());
                messages(in.optString("id")).add(new JSONObject().put("ts_ms", System.currentTimeMillis())
                        .put("text", in.optString("text")).put("from", "user").put("mine", true));
                return StubServer.Reply.json(200, "{\"ok\":true}");
            }
            if (r.path.equals("/vpn/app/chat/messages")) {
                // The cursor handed out is the newest message's ts_ms; a cursor in seconds (an app
                // that never got next_cursor) means "after that second".
                long since = Long.parseLong(r.param("since") == null ? "0" : r.param("since"));
                long sinceMs = since > 100_000_000_000L ? since : since * 1000 + 999;
                JSONArray out = new JSONArray();
                long next = since;
                for (JSONObject m : messages(r.param("id"))) {
                    long ts = m.getLong("ts_ms");
                    if (ts <= sinceMs) continue;
                    out.put(m);
                    next = Math.max(next, ts);
                }
                return StubServer.Reply.json(200, new JSONObject().put("messages", out).put("next_cursor", next));
            }
        }
        return StubServer.Reply.json(404, "{\"detail\":\"нет такого пути\"}");
    }

    private static StubServer.Reply hermes(StubServer.Request r) throws Exception {
        if (down) return StubServer.Reply.json(503, "{\"detail\":\"сервер на обслуживании\"}");
        synchronized (ChatRoutes.class) {
            switch (r.path) {
                case "/vpn/app/hermes/upload": {
                    String id = "f" + (++seq);
                    files.put(id, r.body);
                    fileNames.put(id, r.param("name"));
                    return StubServer.Reply.json(200, new JSONObject().put("id", id));
                }
                case "/vpn/app/hermes/send": {
                    JSONObject in = new JSONObject(r.text());
                    String id = "h" + (++seq);
                    jobs.put(id, in.put("polls", 0));
                    return StubServer.Reply.json(200, new JSONObject().put("id", id));
                }
                case "/vpn/app/hermes/get": {
                    JSONObject job = jobs.get(r.param("id"));
                    if (job == null) return StubServer.Reply.json(404, "{\"error\":\"нет вопроса\"}");
                    int polls = job.getInt("polls") + 1;
                    job.put("polls", polls);
                    JSONArray steps = new JSONArray().put(new JSONObject().put("text", "вопрос принят агентом " + job.optString("agent")));
                    if (polls < 2) return StubServer.Reply.json(200, new JSONObject().put("status", "taken").put("steps", steps));
                    return StubServer.Reply.json(200, new JSONObject().put("status", "done").put("brain", "hermes")
                            .put("agent", job.optString("agent")).put("steps", steps).put("answer", legacyAnswer(job)));
                }
                case "/vpn/app/hermes/state":
                    return StubServer.Reply.json(200, state());
                default:
                    return StubServer.Reply.json(404, "{\"detail\":\"нет такого пути\"}");
            }
        }
    }

    /**
     * The bridge's state from what it holds: pending, the users' messages after the operator's last
     * answer to their device and the questions the agent has not answered; busy, the questions
     * taken (polled once) and not answered yet; ago, seconds since the operator last wrote (absent
     * until the operator has written).
     */
    private static JSONObject state() throws Exception {
        int pending = 0, busy = 0;
        long lastOperator = 0;
        for (List<JSONObject> ms : chat.values()) {
            int unanswered = 0;
            for (JSONObject m : ms) {
                if (m.optBoolean("mine")) {
                    unanswered++;
                } else {
                    unanswered = 0;
                    lastOperator = Math.max(lastOperator, m.getLong("ts_ms"));
                }
            }
            pending += unanswered;
        }
        for (JSONObject job : jobs.values()) {
            int polls = job.getInt("polls");
            if (polls < 2) pending++;
            if (polls == 1) busy++;
        }
        JSONObject out = new JSONObject().put("online", true).put("pending", pending).put("busy", busy);
        if (lastOperator > 0) out.put("ago", (System.currentTimeMillis() - lastOperator) / 1000);
        return out;
    }

    /** The legacy bridge's answer: the question's last line, then what it found of each file. */
    private static String legacyAnswer(JSONObject job) throws Exception {
        StringBuilder b = new StringBuilder("Агент " + job.optString("agent") + " получил: «" + lastLine(job.optString("text")) + "»");
        JSONArray fs = job.optJSONArray("files");
        for (int i = 0; fs != null && i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            byte[] data = files.get(f.optString("id"));
            b.append("\nфайл ").append(f.optString("name")).append(": ")
                    .append(data == null ? "не найден на сервере" : data.length + " байт, sha256 " + sha256(data).substring(0, 12));
        }
        return b.toString();
    }

    private static String lastLine(String text) {
        String t = text == null ? "" : text.trim();
        int nl = t.lastIndexOf('\n');
        return nl < 0 ? t : t.substring(nl + 1).trim();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
