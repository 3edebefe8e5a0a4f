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
 *   which answers each question with a text computed from it and from the uploaded files;
 * - the agent profile bridge (api.site.example/agent): registry, call word, jobs, phone tools.
 *   It commands another machine in reality; here it takes the job and answers from its text;
 * - an OpenAI-compatible model (api.deepseek.com, api.openai.com) for the phone profile.
 * State lives in memory; tests may flip {@link #down}, {@link #bridgeDown} or revoke tokens.
 */
public final class ChatRoutes {
    private ChatRoutes() {}

    /** Chat, hermes and upload answer 503. */
    public static volatile boolean down;
    /** The profile bridge answers 503 (the app then uses the older path). */
    public static volatile boolean bridgeDown;
    /** Call word the bridge hands out. */
    public static volatile String word = "Дака";
    /** Tokens that the servers refuse with 401. */
    public static final Set<String> revoked = Collections.synchronizedSet(new HashSet<>());
    /** Every question text a bridge received, in order. */
    public static final List<String> questions = Collections.synchronizedList(new ArrayList<>());
    /** Tool answers the profile bridge received: "tool=result|error". */
    public static final List<String> toolAnswers = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, List<JSONObject>> chat = new LinkedHashMap<>();
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static final Map<String, String> fileNames = new LinkedHashMap<>();
    private static final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private static final Set<StubServer> installed = Collections.newSetFromMap(new WeakHashMap<>());
    private static int seq;

    static final String REGISTRY = "{\"default\":\"lama\",\"mode\":\"user\",\"profiles\":["
            + "{\"id\":\"lama\",\"title\":\"Лама — оркестратор\",\"brain\":\"hermes\",\"state\":\"online\","
            + "\"scope\":\"оркестрация и ответы в чате\",\"tools\":[\"app_state\",\"version\",\"diag\"]},"
            + "{\"id\":\"platform\",\"title\":\"Платформа — сборка\",\"brain\":\"codex\",\"state\":\"busy\","
            + "\"scope\":\"сборка и проверка\",\"tools\":[\"version\"]},"
            + "{\"id\":\"local\",\"title\":\"Телефон — офлайн\",\"brain\":\"local\",\"state\":\"online\","
            + "\"scope\":\"ответ на самом телефоне\",\"tools\":[\"app_state\",\"version\"]}]}";

    public static synchronized void install(StubServer s) {
        if (!installed.add(s)) return;
        for (String host : new String[]{"chat-front.example", "support.example"}) {
            s.route(host, "/vpn/app/chat/", ChatRoutes::chat);
            s.route(host, "/vpn/app/hermes/", ChatRoutes::hermes);
        }
        s.route("upload.example", "/vpn/app/hermes/upload", ChatRoutes::hermes);
        s.route("api.site.example", "/agent/", ChatRoutes::bridge);
        for (String host : new String[]{"api.deepseek.com", "api.openai.com"}) {
            s.route(host, "/v1/chat/completions", ChatRoutes::model);
        }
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
                    questions.add(in.optString("text"));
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
                    return StubServer.Reply.json(200, "{\"online\":true,\"pending\":0,\"busy\":0,\"ago\":3}");
                default:
                    return StubServer.Reply.json(404, "{\"detail\":\"нет такого пути\"}");
            }
        }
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

    private static StubServer.Reply bridge(StubServer.Request r) throws Exception {
        if (bridgeDown) return StubServer.Reply.json(503, "{\"error\":\"мост перегружен\"}");
        String tok = bearer(r);
        if (tok.isEmpty() || revoked.contains(tok)) return StubServer.Reply.json(401, "{\"error\":\"устройство не заведено\"}");
        synchronized (ChatRoutes.class) {
            switch (r.path) {
                case "/agent/profiles":
                    return StubServer.Reply.json(200, REGISTRY);
                case "/agent/word":
                    return StubServer.Reply.json(200, new JSONObject().put("word", word));
                case "/agent/send": {
                    JSONObject in = new JSONObject(r.text());
                    String id = "a" + (++seq);
                    questions.add(in.optString("text"));
                    JSONObject profile = profile(in.optString("profile"));
                    in.put("polls", 0).put("brain", profile == null ? "" : profile.optString("brain"));
                    JSONArray offered = in.optJSONArray("tools");
                    String q = lastLine(in.optString("text")).toLowerCase();
                    for (int i = 0; offered != null && i < offered.length(); i++) {
                        String name = offered.getJSONObject(i).optString("name");
                        if (q.contains(name.replace('_', ' ')) || ("version".equals(name) && q.contains("верси"))) {
                            in.put("wants", name);
                            break;
                        }
                    }
                    jobs.put(id, in);
                    return StubServer.Reply.json(200, new JSONObject().put("id", id).put("brain", in.optString("brain")));
                }
                case "/agent/get": {
                    JSONObject job = jobs.get(r.param("id"));
                    if (job == null) return StubServer.Reply.json(404, "{\"error\":\"нет вопроса\"}");
                    int polls = job.getInt("polls") + 1;
                    job.put("polls", polls);
                    JSONObject out = new JSONObject().put("brain", job.optString("brain")).put("profile", job.optString("profile"));
                    JSONArray trace = new JSONArray().put(new JSONObject().put("line", "профиль " + job.optString("profile") + " взял вопрос"));
                    out.put("trace", trace);
                    String wants = job.optString("wants");
                    if (!wants.isEmpty() && !job.has("result")) {
                        return StubServer.Reply.json(200, out.put("status", "need_tool")
                                .put("tool", new JSONObject().put("name", wants).put("args", new JSONObject())));
                    }
                    if (polls < 2) return StubServer.Reply.json(200, out.put("status", "thinking"));
                    String q = lastLine(job.optString("text"));
                    String text = wants.isEmpty()
                            ? "Профиль " + job.optString("profile") + " отвечает на «" + q + "»: в вопросе "
                                + q.split("\\s+").length + " сл."
                            : "По данным телефона (" + wants + "): " + job.optString("result");
                    return StubServer.Reply.json(200, out.put("status", "done").put("text", text));
                }
                case "/agent/tools/answer": {
                    JSONObject in = new JSONObject(r.text());
                    String tool = in.optString("tool");
                    String value = in.has("error") ? "отказ: " + in.optString("error") : in.optString("result");
                    toolAnswers.add(tool + "=" + value);
                    for (JSONObject job : jobs.values()) {
                        if (tool.equals(job.optString("wants")) && in.optString("dev").equals(job.optString("dev"))
                                && !job.has("result")) {
                            job.put("result", value);
                            break;
                        }
                    }
                    return StubServer.Reply.json(200, "{\"ok\":true}");
                }
                default:
                    return StubServer.Reply.json(404, "{\"error\":\"нет такого пути\"}");
            }
        }
    }

    private static JSONObject profile(String id) throws Exception {
        JSONArray ps = new JSONObject(REGISTRY).getJSONArray("profiles");
        for (int i = 0; i < ps.length(); i++) if (ps.getJSONObject(i).optString("id").equals(id)) return ps.getJSONObject(i);
        return null;
    }

    /** OpenAI-compatible chat completion: the answer names the model and counts the question's words. */
    private static StubServer.Reply model(StubServer.Request r) throws Exception {
        if (bearer(r).isEmpty()) return StubServer.Reply.json(401, "{\"error\":{\"message\":\"no key\"}}");
        JSONObject in = new JSONObject(r.text());
        JSONArray msgs = in.getJSONArray("messages");
        String q = lastLine(msgs.getJSONObject(msgs.length() - 1).optString("content"));
        String answer = "Модель " + in.optString("model") + ": на «" + q + "» — " + q.split("\\s+").length
                + " сл. в вопросе, " + (msgs.length() - 1) + " сообщ. до него.";
        int prompt = r.body.length / 4, completion = answer.length() / 4;
        return StubServer.Reply.json(200, new JSONObject()
                .put("choices", new JSONArray().put(new JSONObject().put("message",
                        new JSONObject().put("role", "assistant").put("content", answer))))
                .put("usage", new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion)
                        .put("total_tokens", prompt + completion)));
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
