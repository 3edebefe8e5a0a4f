package online.sybevo.stubs;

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
 * Stand-in (not the real service) for the agent bridge at BuildConfig.AGENT_URL
 * (https://api.site.example/agent), a server that hands the phone's questions to other machines
 * and brings back their answers. It commands other machines in reality; here every answer is
 * computed from the question. One handler for all its callers: the chat (AgentLink, AgentWord,
 * ProfilesClient) and the harness (ProfilesClient, RemoteRuntime, CouncilClient).
 * <ul>
 * <li>{@code GET /profiles}: the roster, in mode "owner" for a device the operator marked as the
 * owner ({@link #owners}), else "user"; {@code GET /word}: the call word;</li>
 * <li>{@code POST /send} {text, profile, tools, dev…} → {id, brain}; {@code GET /get?id=}: queued,
 * thinking, then done with the answer and its trace. A tool offered as an object {name,
 * description} can be called back: when the question's last line names it, the job asks for it
 * (need_tool) until {@code POST /tools/answer} brings its result. Tools offered by id only are
 * named in the answer;</li>
 * <li>the council: {@code POST /council}, {@code GET /council/get?id=}, {@code POST /council/stop};
 * a council moves one stage on each poll.</li>
 * </ul>
 * Every call needs a Bearer token. Tests may flip {@link #down}, set {@link #word} or mark owners.
 */
public final class BridgeRoutes {
    private BridgeRoutes() {}

    public static final String HOST = "api.site.example";

    /** The bridge answers 503 (the chat then uses the older path). */
    public static volatile boolean down;
    /** Call word the bridge hands out. */
    public static volatile String word = "Дака";
    /** Device tokens that the operator marked as the owner's. */
    public static final Set<String> owners = Collections.synchronizedSet(new HashSet<>());
    /** Every question text the bridge received, in order. */
    public static final List<String> questions = Collections.synchronizedList(new ArrayList<>());
    /** Tool answers the bridge received: "tool=result|отказ: error". */
    public static final List<String> toolAnswers = Collections.synchronizedList(new ArrayList<>());

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<String, JSONObject> PROFILES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> JOBS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> COUNCILS = new LinkedHashMap<>();

    public static synchronized void install(StubServer s) throws Exception {
        if (!INSTALLED.add(s)) return;
        if (PROFILES.isEmpty()) {
            profile("lama", "Лама — оркестратор", "hermes", "online", "оркестрация и ответы в чате", 10, 900, false,
                    "app_state", "version", "diag", "set_task");
            profile("platform", "Платформа — сборка", "codex", "busy", "сборка и проверка", 12, 1200, true,
                    "app_state", "version", "signature");
            profile("local", "Телефон — офлайн", "local", "online", "ответ на самом телефоне", 0, 0, false,
                    "app_state", "version");
        }
        for (String p : new String[]{"profiles", "word", "send", "get", "tools/answer", "council"}) {
            s.route(HOST, "/agent/" + p, BridgeRoutes::handle);
        }
    }

    private static void profile(String id, String title, String brain, String state, String scope, int steps,
                                int seconds, boolean dangerous, String... tools) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("title", title).put("brain", brain).put("state", state)
                .put("scope", scope).put("tools", new JSONArray(List.of(tools)));
        if (steps > 0) p.put("limits", new JSONObject().put("steps", steps).put("seconds", seconds).put("dangerous", dangerous));
        PROFILES.put(id, p);
    }

    private static synchronized StubServer.Reply handle(StubServer.Request r) throws Exception {
        if (down) return StubServer.Reply.json(503, "{\"error\":\"мост перегружен\"}");
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            return StubServer.Reply.json(401, "{\"error\":\"устройство не заведено\"}");
        }
        switch (r.path) {
            case "/agent/profiles":
                return StubServer.Reply.json(200, new JSONObject().put("default", "lama")
                        .put("mode", owners.contains(auth.substring(7).trim()) ? "owner" : "user")
                        .put("profiles", new JSONArray(PROFILES.values())));
            case "/agent/word":
                return StubServer.Reply.json(200, new JSONObject().put("word", word));
            case "/agent/send":
                return send(new JSONObject(r.text()));
            case "/agent/get":
                return get(JOBS.get(r.param("id")));
            case "/agent/tools/answer":
                return toolAnswer(new JSONObject(r.text()));
            default:
                return council(r);
        }
    }

    // POST /send → {id, brain}; the job keeps what the question names.
    private static StubServer.Reply send(JSONObject in) throws Exception {
        String text = in.optString("text").trim();
        if (text.isEmpty()) return StubServer.Reply.json(400, "{\"error\":\"пустой вопрос\"}");
        JSONObject profile = PROFILES.get(in.optString("profile", "lama"));
        if (profile == null) return StubServer.Reply.json(404, "{\"error\":\"нет профиля " + in.optString("profile") + "\"}");
        questions.add(text);
        String q = lastLine(text), lower = q.toLowerCase();
        JSONArray offered = in.optJSONArray("tools");
        List<String> named = new ArrayList<>();
        String wants = "";
        for (int i = 0; offered != null && i < offered.length(); i++) {
            JSONObject callable = offered.optJSONObject(i);
            String name = callable != null ? callable.optString("name") : offered.optString(i);
            boolean asked = lower.contains(name) || lower.contains(name.replace('_', ' '))
                    || ("version".equals(name) && lower.contains("верси"));
            if (!asked) continue;
            if (callable == null) named.add(name);
            else if (wants.isEmpty()) wants = name;
        }
        String id = "a" + (JOBS.size() + 1);
        JOBS.put(id, new JSONObject().put("id", id).put("dev", in.optString("dev")).put("question", q)
                .put("profile", profile.getString("id")).put("brain", profile.getString("brain"))
                .put("named", new JSONArray(named)).put("wants", wants).put("polls", 0));
        return StubServer.Reply.json(200, new JSONObject().put("id", id).put("brain", profile.getString("brain")));
    }

    // GET /get?id= → need_tool while a called tool has no result, else queued, thinking, done.
    private static StubServer.Reply get(JSONObject job) throws Exception {
        if (job == null) return StubServer.Reply.json(404, "{\"error\":\"нет вопроса\"}");
        int polls = job.getInt("polls") + 1;
        job.put("polls", polls);
        String wants = job.getString("wants"), q = job.getString("question");
        JSONObject out = new JSONObject().put("id", job.getString("id")).put("profile", job.getString("profile"))
                .put("brain", job.getString("brain"));
        JSONArray trace = new JSONArray().put("принял: " + job.getString("profile"));
        if (!wants.isEmpty()) trace.put("попросил у телефона: " + wants);
        out.put("trace", trace);
        if (!wants.isEmpty() && !job.has("result")) {
            return StubServer.Reply.json(200, out.put("status", "need_tool")
                    .put("tool", new JSONObject().put("name", wants).put("args", new JSONObject())));
        }
        if (polls < 3) return StubServer.Reply.json(200, out.put("status", polls == 1 ? "queued" : "thinking"));
        int words = q.split("\\s+").length;
        JSONArray named = job.getJSONArray("named");
        String text = !wants.isEmpty() ? "По данным телефона (" + wants + "): " + job.getString("result")
                : job.getString("profile") + " ответил на «" + q + "»: " + words + " слов"
                        + (named.length() == 0 ? "" : ", инструменты: " + String.join(", ", strings(named)));
        trace.put("ответил: " + words + " слов");
        return StubServer.Reply.json(200, out.put("status", "done").put("text", text));
    }

    // POST /tools/answer {dev, tool, result|error}: goes to the device's job that asked for it.
    private static StubServer.Reply toolAnswer(JSONObject in) throws Exception {
        String tool = in.optString("tool");
        String value = in.has("error") ? "отказ: " + in.optString("error") : in.optString("result");
        toolAnswers.add(tool + "=" + value);
        for (JSONObject job : JOBS.values()) {
            if (tool.equals(job.getString("wants")) && in.optString("dev").equals(job.getString("dev"))
                    && !job.has("result") && job.getInt("polls") > 0) {
                job.put("result", value);
                break;
            }
        }
        return StubServer.Reply.json(200, "{\"ok\":true}");
    }

    // POST /council, GET /council/get?id=, POST /council/stop
    private static StubServer.Reply council(StubServer.Request r) throws Exception {
        if (r.path.equals("/agent/council") && "POST".equals(r.method)) {
            JSONObject b = new JSONObject(r.text());
            JSONArray advisers = b.optJSONArray("advisers");
            if (b.optString("text").isBlank() || advisers == null || advisers.length() == 0)
                return StubServer.Reply.json(400, "{\"error\":\"нужны вопрос и советники\"}");
            String id = "c" + (COUNCILS.size() + 1);
            JSONArray ps = new JSONArray();
            for (int i = 0; i < advisers.length(); i++)
                ps.put(new JSONObject().put("id", advisers.getString(i)).put("title", advisers.getString(i)).put("state", "ждёт"));
            JSONObject c = new JSONObject().put("id", id).put("question", b.getString("text")).put("status", "queued")
                    .put("stage", "вопрос принят").put("host", new JSONObject().put("id", b.optString("host")).put("state", "ждёт"))
                    .put("participants", ps).put("turns", new JSONArray()).put("rounds", 0)
                    .put("tokens", new JSONObject().put("advisers", 0).put("host", 0).put("total", 0).put("source", "счёт моста"));
            COUNCILS.put(id, c);
            return StubServer.Reply.json(200, c);
        }
        boolean stop = r.path.equals("/agent/council/stop");
        if (!stop && !r.path.equals("/agent/council/get")) return StubServer.Reply.json(404, "{\"error\":\"нет такого пути\"}");
        String id = stop ? new JSONObject(r.text()).optString("id") : r.param("id");
        JSONObject c = COUNCILS.get(id);
        if (c == null) return StubServer.Reply.json(404, "{\"error\":\"нет совета\"}");
        String status = c.getString("status");
        boolean open = status.equals("queued") || status.equals("running");
        JSONArray ps = c.getJSONArray("participants");
        if (stop) {
            if (open) {
                for (int i = 0; i < ps.length(); i++)
                    if (!ps.getJSONObject(i).getString("state").equals("ответил")) ps.getJSONObject(i).put("state", "не ответил");
                c.put("status", "stopped").put("stage", "остановлен").put("stop", true);
            }
            return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("id", id));
        }
        if (open) step(c, ps);
        return StubServer.Reply.json(200, c);
    }

    /** One poll: the next adviser answers; after the last one the host gives the verdict. */
    private static void step(JSONObject c, JSONArray ps) throws Exception {
        String q = c.getString("question");
        String[] words = q.split("\\s+");
        String longest = "";
        for (String w : words) if (w.length() > longest.length()) longest = w;
        JSONArray turns = c.getJSONArray("turns");
        JSONObject tk = c.getJSONObject("tokens");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (p.getString("state").equals("ответил")) continue;
            int tokens = q.length() + p.getString("id").length();
            String thesis = p.getString("id") + ": главное в вопросе — «" + longest + "»";
            p.put("state", "ответил").put("thesis", thesis).put("reason", words.length + " слов").put("tokens", tokens).put("rounds", 1);
            turns.put(new JSONObject().put("adviser", p.getString("id")).put("round", 1).put("state", "ответил")
                    .put("thesis", thesis).put("tokens", tokens).put("tools", 0).put("tool_calls", 0)
                    .put("started", (double) i).put("finished", i + 1.0));
            tk.put("advisers", tk.getInt("advisers") + tokens).put("total", tk.getInt("total") + tokens);
            c.put("status", "running").put("stage", "советники отвечают").put("rounds", 1);
            return;
        }
        int hostTokens = ps.length() * 10;
        c.put("status", "done").put("stage", "итог").put("disagreements", "нет")
                .put("verdict", ps.length() + " из " + ps.length() + " советников: главное — «" + longest + "»");
        c.getJSONObject("host").put("state", "ответил");
        tk.put("host", hostTokens).put("total", tk.getInt("total") + hostTokens);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static String lastLine(String text) {
        int nl = text.lastIndexOf('\n');
        return nl < 0 ? text : text.substring(nl + 1).trim();
    }
}
