package online.sybevo.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not the real service) for what the harness library talks to:
 * <ul>
 * <li>the bridge at BuildConfig.AGENT_URL (https://api.site.example/agent), a server that hands
 * the phone's questions to other machines and brings back their answers: {@code GET /profiles},
 * {@code POST /send} + {@code GET /get?id=}, and the council {@code POST /council},
 * {@code GET /council/get?id=}, {@code POST /council/stop}. Every call needs a Bearer token.
 * Answers are computed from the question; a job or council moves one stage on each poll;</li>
 * <li>a file host (https://files.example/models/…) serving the model files that a test puts here
 * with {@link #putFile}, with Range requests answered 206 for resumed downloads.</li>
 * </ul>
 */
public final class HarnessRoutes {

    public static final String BRIDGE_HOST = "api.site.example";
    public static final String FILES_HOST = "files.example";

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** The bridge's profile roster: id → {title, brain, scope, limits, tools}. */
    private static final Map<String, JSONObject> PROFILES = new LinkedHashMap<>();
    /** Questions sent with /send, by id. */
    private static final Map<String, Job> JOBS = new LinkedHashMap<>();
    /** Councils by id. */
    private static final Map<String, JSONObject> COUNCILS = new LinkedHashMap<>();
    /** Model files by path, and how many bytes of each were served. */
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    public static final Map<String, Long> SERVED = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Job {
        final String id, text, profile;
        final List<String> tools;
        int polls;
        Job(String id, String text, String profile, List<String> tools) {
            this.id = id; this.text = text; this.profile = profile; this.tools = tools;
        }
    }

    private HarnessRoutes() {}

    public static synchronized void install(StubServer s) throws Exception {
        if (!INSTALLED.add(s)) return;
        if (PROFILES.isEmpty()) {
            profile("lama", "Лама", "hermes", 10, 900, false, "app_state", "version", "set_task");
            profile("platform", "Платформа", "hermes", 12, 1200, true, "app_state", "version", "signature");
        }
        s.route(BRIDGE_HOST, "/agent/profiles", HarnessRoutes::profiles);
        s.route(BRIDGE_HOST, "/agent/send", HarnessRoutes::send);
        s.route(BRIDGE_HOST, "/agent/get", HarnessRoutes::get);
        s.route(BRIDGE_HOST, "/agent/council", HarnessRoutes::council);
        s.route(FILES_HOST, "/models/", HarnessRoutes::file);
    }

    /** Puts a model file on the file host; returns its URL. */
    public static synchronized String putFile(String name, byte[] data) {
        FILES.put("/models/" + name, data);
        SERVED.remove("/models/" + name);
        return "https://" + FILES_HOST + "/models/" + name;
    }

    private static void profile(String id, String title, String brain, int steps, int seconds,
                                boolean dangerous, String... tools) throws Exception {
        PROFILES.put(id, new JSONObject().put("id", id).put("title", title).put("brain", brain)
                .put("scope", title + ": " + String.join(", ", tools))
                .put("limits", new JSONObject().put("steps", steps).put("seconds", seconds).put("dangerous", dangerous))
                .put("tools", new JSONArray(List.of(tools))));
    }

    private static StubServer.Reply unauthorized(StubServer.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank())
            return StubServer.Reply.json(401, "{\"error\":\"нужен токен устройства\"}");
        return null;
    }

    // GET /profiles: the roster; a profile with a question in work is "busy".
    private static synchronized StubServer.Reply profiles(StubServer.Request r) throws Exception {
        StubServer.Reply no = unauthorized(r);
        if (no != null) return no;
        JSONArray arr = new JSONArray();
        for (JSONObject p : PROFILES.values()) {
            boolean busy = false;
            for (Job j : JOBS.values()) busy |= j.profile.equals(p.getString("id")) && j.polls < 2;
            arr.put(new JSONObject(p.toString()).put("state", busy ? "busy" : "online"));
        }
        return StubServer.Reply.json(200, new JSONObject().put("default", "lama").put("profiles", arr));
    }

    // POST /send {app, dev, text, agent, profile, tools} → {id, brain}
    private static synchronized StubServer.Reply send(StubServer.Request r) throws Exception {
        StubServer.Reply no = unauthorized(r);
        if (no != null) return no;
        JSONObject b = new JSONObject(r.text());
        String text = b.optString("text").trim();
        if (text.isEmpty()) return StubServer.Reply.json(400, "{\"error\":\"пустой вопрос\"}");
        String profile = b.optString("profile", "lama");
        if (!PROFILES.containsKey(profile)) return StubServer.Reply.json(404, "{\"error\":\"нет профиля " + profile + "\"}");
        List<String> tools = new ArrayList<>();
        JSONArray ta = b.optJSONArray("tools");
        for (int i = 0; ta != null && i < ta.length(); i++) tools.add(ta.getString(i));
        Job j = new Job("q" + (JOBS.size() + 1), text, profile, tools);
        JOBS.put(j.id, j);
        return StubServer.Reply.json(200, new JSONObject().put("id", j.id).put("brain", PROFILES.get(profile).getString("brain")));
    }

    // GET /get?id= → queued, then thinking, then done with the answer and its trace.
    private static synchronized StubServer.Reply get(StubServer.Request r) throws Exception {
        StubServer.Reply no = unauthorized(r);
        if (no != null) return no;
        Job j = JOBS.get(r.param("id"));
        if (j == null) return StubServer.Reply.json(404, "{\"error\":\"нет вопроса\"}");
        j.polls++;
        JSONObject o = new JSONObject().put("id", j.id).put("profile", j.profile).put("brain", "hermes");
        if (j.polls == 1) return StubServer.Reply.json(200, o.put("status", "queued"));
        if (j.polls == 2) return StubServer.Reply.json(200, o.put("status", "thinking"));
        List<String> named = new ArrayList<>();
        for (String t : j.tools) if (j.text.contains(t)) named.add(t);
        String[] words = j.text.split("\\s+");
        String answer = j.profile + " ответил на «" + j.text + "»: " + words.length + " слов"
                + (named.isEmpty() ? "" : ", инструменты: " + String.join(", ", named));
        return StubServer.Reply.json(200, o.put("status", "done").put("text", answer)
                .put("trace", new JSONArray().put("принял: " + j.profile).put("ответил: " + words.length + " слов")));
    }

    // POST /council, GET /council/get?id=, POST /council/stop
    private static synchronized StubServer.Reply council(StubServer.Request r) throws Exception {
        StubServer.Reply no = unauthorized(r);
        if (no != null) return no;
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
        String id = r.path.endsWith("/stop") ? new JSONObject(r.text()).optString("id") : r.param("id");
        JSONObject c = COUNCILS.get(id);
        if (c == null) return StubServer.Reply.json(404, "{\"error\":\"нет совета\"}");
        String status = c.getString("status");
        boolean open = status.equals("queued") || status.equals("running");
        JSONArray ps = c.getJSONArray("participants");
        if (r.path.endsWith("/stop")) {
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

    // GET /models/<name>: the whole file, or from "Range: bytes=N-" with 206 and Content-Range.
    private static StubServer.Reply file(StubServer.Request r) {
        byte[] data;
        synchronized (HarnessRoutes.class) { data = FILES.get(r.path); }
        if (data == null) return StubServer.Reply.text(404, "нет файла");
        String range = r.header("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= data.length) return StubServer.Reply.text(416, "за концом файла");
        byte[] body = java.util.Arrays.copyOfRange(data, from, data.length);
        SERVED.merge(r.path, (long) body.length, Long::sum);
        StubServer.Reply reply = new StubServer.Reply(range == null ? 200 : 206, "application/octet-stream", body);
        return range == null ? reply : reply.header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    }
}
