/*
 * Imitates the HTTP side of OpenAI-compatible providers. Each host's API prefix goes to handle,
 * which checks the bearer key, then either lists models or passes the chat body to answer. answer
 * plans tool calls from the last user message with plan and args, or builds a text reply, and
 * returns it as one JSON reply or as server-sent events.
 */
package online.sybevo.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for OpenAI-compatible model providers (api.openai.com, api.deepseek.com, openrouter.ai):
 * not a model. GET …/models lists the host's models; POST …/chat/completions answers from the
 * request itself: when the request offers tools and the last user message names some of them,
 * it calls them one per turn, in the order named, with arguments taken from the words after each
 * name (a JSON object, or the text given to the first required parameter); otherwise it answers
 * with text built from the question or from the tool results of this turn. Keys are accepted only
 * after {@link #issueKey}; {@code stream:true} is answered as server-sent events.
 */
public final class ModelRoutes {

    /** Host → path prefix of the API and its models. */
    private static final Map<String, String[]> HOSTS = new LinkedHashMap<>();
    static {
        HOSTS.put("api.openai.com", new String[]{"/v1", "gpt-4o-mini", "gpt-4o"});
        HOSTS.put("api.deepseek.com", new String[]{"/v1", "deepseek-chat", "deepseek-reasoner"});
        HOSTS.put("openrouter.ai", new String[]{"/api/v1", "openai/gpt-4o-mini"});
    }

    /** Keys each host accepts. */
    private static final Map<String, Set<String>> KEYS = new LinkedHashMap<>();
    /** Every chat request body seen, in order. */
    public static final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<StubServer, Boolean> INSTALLED = new WeakHashMap<>();

    private ModelRoutes() {}

    public static synchronized void install(StubServer s) {
        if (INSTALLED.put(s, true) != null) return;
        for (Map.Entry<String, String[]> h : HOSTS.entrySet()) {
            s.route(h.getKey(), h.getValue()[0] + "/", r -> handle(h.getKey(), r));
        }
    }

    /** The provider at [host] starts accepting [key] (as if issued in its dashboard). */
    public static synchronized void issueKey(String host, String key) {
        KEYS.computeIfAbsent(host, k -> new HashSet<>()).add(key);
    }

    private static StubServer.Reply handle(String host, StubServer.Request r) throws Exception {
        String auth = r.header("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        boolean known;
        synchronized (ModelRoutes.class) {
            known = KEYS.getOrDefault(host, Collections.emptySet()).contains(key);
        }
        if (!known) {
            return error(401, "Incorrect API key provided", "invalid_request_error");
        }
        String[] spec = HOSTS.get(host);
        // Lists only the fixed models in HOSTS, while the real providers list many more and
        // include fields such as created.
        if (r.method.equals("GET") && r.path.endsWith("/models")) {
            JSONArray data = new JSONArray();
            for (int i = 1; i < spec.length; i++) {
                data.put(new JSONObject().put("id", spec[i]).put("object", "model").put("owned_by", host));
            }
            return StubServer.Reply.json(200, new JSONObject().put("object", "list").put("data", data));
        }
        if (!r.method.equals("POST") || !r.path.endsWith("/chat/completions")) {
            return error(404, "unknown path " + r.path, "invalid_request_error");
        }
        JSONObject req = new JSONObject(r.text());
        requests.add(req);
        String model = req.optString("model");
        boolean served = false;
        for (int i = 1; i < spec.length; i++) served |= spec[i].equals(model);
        if (!served) return error(404, "The model `" + model + "` does not exist", "invalid_request_error");
        return answer(req, model);
    }

    /**
     * Unlike a real provider, no model runs here: the reply is computed deterministically from the
     * request's own messages and tools.
     */
    private static StubServer.Reply answer(JSONObject req, String model) throws Exception {
        JSONArray msgs = req.optJSONArray("messages");
        if (msgs == null) msgs = new JSONArray();
        int lastUser = -1;
        for (int i = 0; i < msgs.length(); i++) {
            if ("user".equals(msgs.optJSONObject(i).optString("role"))) lastUser = i;
        }
        String question = lastUser < 0 ? "" : msgs.optJSONObject(lastUser).optString("content");

        // This turn so far: the calls already made and their results, by call id.
        int made = 0;
        Map<String, String> names = new LinkedHashMap<>();
        List<String> results = new ArrayList<>();
        for (int i = lastUser + 1; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            JSONArray calls = m.optJSONArray("tool_calls");
            if (calls != null) {
                for (int k = 0; k < calls.length(); k++) {
                    JSONObject c = calls.optJSONObject(k);
                    names.put(c.optString("id"), c.optJSONObject("function").optString("name"));
                    made++;
                }
            }
            if ("tool".equals(m.optString("role"))) {
                String first = m.optString("content").split("\n", 2)[0];
                results.add(names.getOrDefault(m.optString("tool_call_id"), "?") + ": "
                        + (first.length() > 200 ? first.substring(0, 200) : first));
            }
        }

        JSONArray tools = req.optJSONArray("tools");
        List<JSONObject> plan = tools == null ? new ArrayList<>() : plan(question, tools);
        JSONObject call = made < plan.size() ? plan.get(made).put("id", "call_" + (lastUser + 1) + "_" + made) : null;

        String text = "";
        if (call == null) {
            text = results.isEmpty()
                    ? "Ответ на «" + question + "»: слов " + words(question) + ", инструментов предложено "
                      + (tools == null ? 0 : tools.length()) + "."
                    : "Итог (" + results.size() + "): " + String.join("; ", results);
            // max_tokens cuts the text to that many whitespace-separated words, and finish_reason
            // stays "stop". The real API counts tokens and reports "length" when the cap cuts the
            // answer.
            int cap = req.optInt("max_tokens", 0);
            if (cap > 0) text = firstWords(text, cap);
        }
        // Usage figures here are word counts, not the tokenizer counts the real API reports.
        int prompt = 0;
        for (int i = 0; i < msgs.length(); i++) prompt += words(msgs.optJSONObject(i).optString("content"));
        JSONObject usage = new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", words(text))
                .put("total_tokens", prompt + words(text));
        return req.optBoolean("stream") ? sse(model, text, call) : whole(model, text, call, usage);
    }

    /** The offered tools the user names, in the order named, each with its arguments. */
    static List<JSONObject> plan(String text, JSONArray tools) throws Exception {
        List<int[]> at = new ArrayList<>();
        List<JSONObject> fns = new ArrayList<>();
        for (int i = 0; i < tools.length(); i++) {
            JSONObject fn = tools.optJSONObject(i).optJSONObject("function");
            // A name counts as a word of its own: not inside a path, an address or another name.
            Matcher m = Pattern.compile("(?<=^|[\\s,;:«\"(])" + Pattern.quote(fn.optString("name"))
                    + "(?=$|[\\s,;:.!?»\")])").matcher(text);
            while (m.find()) {
                at.add(new int[]{m.start(), m.end(), fns.size()});
            }
            fns.add(fn);
        }
        at.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<JSONObject> out = new ArrayList<>();
        for (int k = 0; k < at.size(); k++) {
            int end = k + 1 < at.size() ? at.get(k + 1)[0] : text.length();
            JSONObject fn = fns.get(at.get(k)[2]);
            JSONObject args = args(text.substring(at.get(k)[1], end).trim(), fn.optJSONObject("parameters"), text);
            out.add(new JSONObject().put("name", fn.optString("name")).put("arguments", args.toString()));
        }
        return out;
    }

    private static JSONObject args(String after, JSONObject schema, String whole) throws Exception {
        if (after.startsWith("{")) {
            int depth = 0;
            for (int i = 0; i < after.length(); i++) {
                if (after.charAt(i) == '{') depth++;
                if (after.charAt(i) == '}' && --depth == 0) return new JSONObject(after.substring(0, i + 1));
            }
        }
        JSONObject out = new JSONObject();
        JSONObject props = schema == null ? null : schema.optJSONObject("properties");
        if (props == null || props.length() == 0) return out;
        JSONArray req = schema.optJSONArray("required");
        String name = req != null && req.length() > 0 ? req.optString(0) : props.keys().next();
        JSONObject p = props.optJSONObject(name);
        String type = p == null ? "string" : p.optString("type", "string");
        JSONArray choices = p == null ? null : p.optJSONArray("enum");
        if ("boolean".equals(type)) {
            String w = whole.toLowerCase();
            out.put(name, !(w.contains("выключ") || w.contains("off") || w.contains("false")));
        } else if ("integer".equals(type) || "number".equals(type)) {
            Matcher m = Pattern.compile("\\d+").matcher(after);
            if (m.find()) out.put(name, Integer.parseInt(m.group()));
        } else if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                if (after.toLowerCase().contains(choices.optString(i))) {
                    out.put(name, choices.optString(i));
                    break;
                }
            }
        } else if (!after.isEmpty()) {
            out.put(name, after);
        }
        return out;
    }

    private static StubServer.Reply whole(String model, String text, JSONObject call, JSONObject usage) throws Exception {
        JSONObject msg = new JSONObject().put("role", "assistant").put("content", call == null ? text : JSONObject.NULL);
        if (call != null) msg.put("tool_calls", new JSONArray().put(toolCall(call)));
        JSONObject choice = new JSONObject().put("index", 0).put("message", msg)
                .put("finish_reason", call == null ? "stop" : "tool_calls");
        return StubServer.Reply.json(200, new JSONObject().put("id", "chatcmpl-" + Math.abs(text.hashCode()))
                .put("object", "chat.completion").put("model", model)
                .put("choices", new JSONArray().put(choice)).put("usage", usage));
    }

    /** The same answer as server-sent events: text in small pieces, a tool call in two. */
    private static StubServer.Reply sse(String model, String text, JSONObject call) throws Exception {
        // The whole stream is built in memory and returned as one body, and no chunk carries a
        // role or a finish_reason. The real API sends chunks as they are produced and ends with a
        // finish_reason.
        StringBuilder b = new StringBuilder();
        if (call == null) {
            for (int i = 0; i < text.length(); i += 16) {
                b.append(chunk(model, new JSONObject().put("content", text.substring(i, Math.min(text.length(), i + 16)))));
            }
        } else {
            String a = call.optString("arguments");
            int half = a.length() / 2;
            JSONObject first = toolCall(call).put("index", 0);
            first.getJSONObject("function").put("arguments", a.substring(0, half));
            b.append(chunk(model, new JSONObject().put("tool_calls", new JSONArray().put(first))));
            b.append(chunk(model, new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject()
                    .put("index", 0).put("function", new JSONObject().put("arguments", a.substring(half)))))));
        }
        b.append("data: [DONE]\n\n");
        return new StubServer.Reply(200, "text/event-stream", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String chunk(String model, JSONObject delta) throws Exception {
        JSONObject c = new JSONObject().put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)));
        return "data: " + c + "\n\n";
    }

    private static JSONObject toolCall(JSONObject call) throws Exception {
        return new JSONObject().put("id", call.optString("id")).put("type", "function")
                .put("function", new JSONObject().put("name", call.optString("name"))
                        .put("arguments", call.optString("arguments")));
    }

    private static StubServer.Reply error(int status, String message, String type) throws Exception {
        return StubServer.Reply.json(status, new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", type)));
    }

    private static int words(String s) {
        String t = s == null ? "" : s.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    private static String firstWords(String s, int n) {
        String[] w = s.trim().split("\\s+");
        return w.length <= n ? s : String.join(" ", java.util.Arrays.copyOf(w, n));
    }
}
