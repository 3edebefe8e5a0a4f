/*
 * Works out which chat API base URL and model an API key belongs to by probing HTTP endpoints.
 * detect builds a list of candidate bases: the explicit list, or the one preferred base, or the
 * three KNOWN bases. It calls probe on each candidate in turn and returns the first success. probe
 * first GETs base + "/models" and picks a model from the listed ids through prefer. If that
 * listing fails with a status that is neither an auth rejection nor a connection failure, probe
 * tries one-token chat POSTs with the names from fallbackModels. A one-element int array is passed
 * through probe so every candidate shares one request counter, and failures are folded into one
 * error by priority.
 */
package online.sybevo.vpn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Определяет провайдера и модель по ключу: проверяет заданные адреса или готовый список. */
public final class KeyDetect {
    /**
     * Each row holds a provider name, a base URL and a default model. detect probes the rows in
     * this order when no base is given, and providerOf, fallbackModels and providerIndex match
     * against the URL column.
     */
    public static final String[][] KNOWN = {
        {"DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"},
        {"OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"},
        {"OpenRouter", "https://openrouter.ai/api/v1", "openai/gpt-4o-mini"},
    };
    /**
     * Each row pairs a host suffix with the model that prefer picks first when that host lists it.
     */
    private static final String[][] PREFER = {
        {"api.deepseek.com", "deepseek-chat"},
        {"api.openai.com", "gpt-4o-mini"},
        {"openrouter.ai", "openai/gpt-4o-mini"},
    };
    /**
     * prefer checks these after PREFER, in this order, whatever the host; the first entry found
     * among the listed ids wins.
     */
    private static final String[] KNOWN_CHAT = {
        "deepseek-chat", "gpt-4o-mini", "openai/gpt-4o-mini", "gpt-4o", "gpt-4.1"};
    /**
     * These are lower-case substrings that make chatLike reject an id; for example
     * "text-embedding-3-small" contains "embed".
     */
    private static final String[] NOT_CHAT = {
        "embed", "whisper", "tts", "dall-e", "moderation", "audio", "realtime",
        "image", "transcribe", "speech", "rerank", "clip"};
    public static final String ERR_NET = "нет сети";
    public static final String ERR_KEY = "ключ не принят";
    public static final String ERR_MODEL = "нет модели";
    public static final String ERR_EMPTY = "ключ пустой";
    /**
     * These failure kinds are carried in Result.kind so detect can rank failures. K_OK is the kind
     * of every Result not built through withKind.
     */
    private static final int K_OK = 0;
    private static final int K_DENIED = 1;
    private static final int K_NET = 2;
    private static final int K_NO_MODEL = 3;
    private static final int K_OTHER = 4;

    private KeyDetect() {}

    public static Result detect(String apiKey, String baseUrl) {
        return detect(apiKey, baseUrl, null, null);
    }

    public static Result detect(String apiKey, String baseUrl, String model) {
        return detect(apiKey, baseUrl, model, null);
    }

    static Result detect(String apiKey, String preferredBase, String[] bases) {
        return detect(apiKey, preferredBase, null, bases);
    }

    /**
     * A null or blank key fails at once with zero requests. A non-null bases array replaces
     * preferredBase entirely, so an array of only blank entries leaves no candidates and ends with
     * ERR_NET.
     */
    static Result detect(String apiKey, String preferredBase, String preferredModel, String[] bases) {
        String key = apiKey == null ? "" : apiKey.trim();
        long started = System.nanoTime();
        // The count lives in an array so probe can increment it, and the result reports the total
        // across all candidates tried.
        int[] requests = {0};
        if (key.isEmpty()) {
            return fail(ERR_EMPTY, 0, requests[0], started, "", "");
        }
        List<String> candidates = new ArrayList<>();
        String base = preferredBase == null ? "" : preferredBase.trim();
        if (bases != null) {
            for (String item : bases) {
                if (item != null && !item.trim().isEmpty()) {
                    candidates.add(AgentForm.base(item));
                }
            }
        } else if (!base.isEmpty()) {
            candidates.add(AgentForm.base(base));
        } else {
            for (String[] known : KNOWN) {
                candidates.add(known[1]);
            }
        }
        if (candidates.isEmpty()) {
            return fail(ERR_NET, 0, requests[0], started, "", "");
        }
        boolean denied = false;
        boolean net = false;
        boolean noModel = false;
        boolean answered = false;
        int lastCode = 0;
        // Candidates are tried one after another. The first ok result is returned at once with the
        // running request count, and later candidates are never contacted.
        for (String candidate : candidates) {
            Result found = probe(candidate, key, preferredModel, started, requests);
            if (found.ok) {
                return found;
            }
            // Only the last candidate's HTTP code survives, and it is the code reported with a
            // model error.
            lastCode = found.httpCode;
            if (found.kind == K_DENIED) {
                denied = true;
            } else if (found.kind == K_NET) {
                net = true;
            } else if (found.kind == K_NO_MODEL) {
                noModel = true;
                answered = true;
            } else {
                answered = true;
            }
        }
        // A rejection from any candidate outranks every other outcome; for example a 403 from one
        // base and a timeout from another gives ERR_KEY with code 401.
        if (denied) {
            return fail(ERR_KEY, 401, requests[0], started, "", "");
        }
        if (noModel) {
            return fail(ERR_MODEL, lastCode, requests[0], started, "", "");
        }
        // A candidate that answered with an error other than an auth rejection still proves the
        // network works, so the result is a model error rather than a network error.
        if (answered) {
            return fail(ERR_MODEL, lastCode, requests[0], started, "", "");
        }
        // By this point every candidate ended in a connection failure, since at least one
        // candidate ran.
        if (net) {
            return fail(ERR_NET, 0, requests[0], started, "", "");
        }
        return fail(ERR_NET, 0, requests[0], started, "", "");
    }

    /**
     * Each call adds one request for the model listing plus one for each chat attempt. A 401 or
     * 403 on the listing ends the probe as a rejected key.
     */
    private static Result probe(String base, String key, String preferredModel, long started, int[] requests) {
        requests[0]++;
        Answer models = get(base + "/models", key);
        if (models.code == 401 || models.code == 403) {
            return denied(base, models.code, requests[0], started);
        }
        // On a 2xx listing the model comes only from the listed ids. An empty or unparseable
        // listing fails as K_NO_MODEL without any chat attempt.
        if (models.code >= 200 && models.code < 300) {
            List<String> ids = ids(models.body);
            if (ids.isEmpty()) {
                return bad(K_NO_MODEL, ERR_MODEL, base, models.code, requests[0], started);
            }
            String model = prefer(base, ids);
            return ok(base, model, requests[0], started);
        }
        // Code 0 means get threw, for example on a timeout or an unknown host, so chat is not
        // attempted.
        if (models.code == 0) {
            return bad(K_NET, ERR_NET, base, 0, requests[0], started);
        }
        // Any other listing status, such as 404 or 500, falls back to chat probes.
        List<String> models2 = fallbackModels(base, preferredModel);
        for (String model : models2) {
            requests[0]++;
            Answer chat = postChat(base, key, model);
            if (chat.code >= 200 && chat.code < 300) {
                return ok(base, model, requests[0], started);
            }
            if (chat.code == 401 || chat.code == 403) {
                return denied(base, chat.code, requests[0], started);
            }
            if (chat.code == 0) {
                return bad(K_NET, ERR_NET, base, 0, requests[0], started);
            }
            // Only 400 and 404 move on to the next model. For example a 429 on the first model
            // stops the probe as K_OTHER and carries the code 429.
            if (chat.code != 400 && chat.code != 404) {
                return bad(K_OTHER, ERR_MODEL, base, chat.code, requests[0], started);
            }
        }
        // This is reached when every fallback model got 400 or 404, or when there were no fallback
        // models. It reports the listing's status code, not the chat code.
        return bad(K_NO_MODEL, ERR_MODEL, base, models.code, requests[0], started);
    }

    /**
     * Reads the id list from a JSON object holding a "data" array, or else a "models" array,
     * taking each item's "id" or else its "name". Order is kept and blank or duplicate ids are
     * dropped. A body that is not a JSON object yields an empty list.
     */
    static List<String> ids(String body) {
        List<String> out = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return out;
        }
        try {
            JSONObject json = new JSONObject(body);
            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                data = json.optJSONArray("models");
            }
            if (data == null) {
                return out;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                String id = item == null ? "" : item.optString("id", item.optString("name", "")).trim();
                if (!id.isEmpty() && !out.contains(id)) {
                    out.add(id);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Chooses in four steps: the host-specific PREFER model, then the first KNOWN_CHAT entry
     * present, then the first chatLike id, then the first id. For example openrouter.ai listing
     * ["text-embedding-3-small", "gpt-4o"] lacks "openai/gpt-4o-mini", so the KNOWN_CHAT step
     * returns "gpt-4o".
     */
    static String prefer(String base, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        String host = host(base);
        for (String[] item : PREFER) {
            // The suffix test lets any host ending in the listed name match.
            if (host.endsWith(item[0])) {
                for (String id : ids) {
                    if (id.equals(item[1])) {
                        return id;
                    }
                }
            }
        }
        for (String item : KNOWN_CHAT) {
            for (String id : ids) {
                if (id.equals(item)) {
                    return id;
                }
            }
        }
        for (String id : ids) {
            if (chatLike(id)) {
                return id;
            }
        }
        // Every id looked non-chat, so the first listed id is used anyway.
        return ids.get(0);
    }

    /**
     * Tests case-insensitively for any NOT_CHAT substring. A null or empty id never counts as
     * chat-like.
     */
    static boolean chatLike(String id) {
        String value = id == null ? "" : id.toLowerCase(Locale.US);
        if (value.isEmpty()) {
            return false;
        }
        for (String item : NOT_CHAT) {
            if (value.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string when no URL can be built, so a malformed base matches no KNOWN row.
     */
    static String host(String base) {
        try {
            return new URL(AgentForm.base(base)).getHost().toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Matches the host exactly against KNOWN first, then by domain suffix; for example
     * "eu.api.deepseek.com" gives DeepSeek. Any other host gets the generic label.
     */
    public static String providerOf(String base) {
        String host = host(base);
        for (String[] item : KNOWN) {
            if (host.equals(host(item[1]))) {
                return item[0];
            }
        }
        if (host.endsWith("deepseek.com")) {
            return "DeepSeek";
        }
        if (host.endsWith("openai.com")) {
            return "OpenAI";
        }
        if (host.endsWith("openrouter.ai")) {
            return "OpenRouter";
        }
        return "свой адрес";
    }

    /**
     * Orders the names as the caller's model, then the KNOWN default for an exactly matching host,
     * then one extra per provider. For example api.deepseek.com with "deepseek-chat" preferred
     * gives [deepseek-chat, deepseek-reasoner]. Hosts outside KNOWN get only the caller's model,
     * or nothing.
     */
    static List<String> fallbackModels(String base, String preferredModel) {
        List<String> out = new ArrayList<>();
        String preferred = preferredModel == null ? "" : preferredModel.trim();
        if (!preferred.isEmpty()) {
            out.add(preferred);
        }
        String host = host(base);
        for (String[] item : KNOWN) {
            if (host.equals(host(item[1]))) {
                if (!out.contains(item[2])) {
                    out.add(item[2]);
                }
                String extra = "";
                if (host.endsWith("api.openai.com")) {
                    extra = "gpt-4o";
                } else if (host.endsWith("openrouter.ai")) {
                    extra = "openai/gpt-4o";
                } else if (host.endsWith("api.deepseek.com")) {
                    extra = "deepseek-reasoner";
                }
                if (!extra.isEmpty() && !out.contains(extra)) {
                    out.add(extra);
                }
                return out;
            }
        }
        return out;
    }

    /**
     * Any exception, including the 8 s connect and 12 s read timeouts, becomes code 0 with an
     * empty body, which callers treat as a network failure. On a non-2xx status the error stream
     * is read, so the status code still reaches probe.
     */
    private static Answer get(String url, String key) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("Authorization", "Bearer " + key);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "close");
            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            return new Answer(code, read(stream));
        } catch (Exception ignored) {
            return new Answer(0, "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends one user message with max_tokens 1 so a successful reply stays as small as possible.
     * The URL comes from AgentForm.endpoint rather than from base + "/models".
     */
    private static Answer postChat(String base, String key, String model) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(AgentForm.endpoint(base)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + key);
            conn.setRequestProperty("Connection", "close");
            JSONObject body = new JSONObject();
            body.put("model", model);
            body.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", "связь")));
            body.put("max_tokens", 1);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            return new Answer(code, read(stream));
        } catch (Exception ignored) {
            return new Answer(0, "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates. A read error keeps the
     * text read so far.
     */
    private static String read(InputStream stream) {
        if (stream == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /**
     * A success always reports code 200, whatever 2xx code the server sent.
     */
    private static Result ok(String base, String model, int requests, long started) {
        return new Result(true, base, model, providerOf(base), "", 200, requests, ms(started));
    }

    private static Result denied(String base, int code, int requests, long started) {
        return new Result(false, base, "", providerOf(base), ERR_KEY, code, requests, ms(started))
            .withKind(K_DENIED);
    }

    private static Result bad(int kind, String error, String base, int code, int requests, long started) {
        return new Result(false, base, "", providerOf(base), error, code, requests, ms(started))
            .withKind(kind);
    }

    /**
     * Only detect uses this, for its combined outcomes; the kind stays K_OK.
     */
    private static Result fail(String error, int code, int requests, long started, String base, String provider) {
        return new Result(false, base, "", provider, error, code, requests, ms(started));
    }

    /**
     * Gives the whole milliseconds elapsed since started, clamped at zero.
     */
    private static long ms(long started) {
        return Math.max(0L, (System.nanoTime() - started) / 1000000L);
    }

    /**
     * Holds the immutable outcome of detection, and its string fields are never null.
     */
    public static final class Result {
        public final boolean ok;
        public final String base;
        public final String model;
        public final String provider;
        public final String error;
        public final int httpCode;
        public final int requests;
        public final long ms;
        private final int kind;

        private Result(boolean ok, String base, String model, String provider, String error, int httpCode, int requests, long ms) {
            this(ok, base, model, provider, error, httpCode, requests, ms, K_OK);
        }

        private Result(boolean ok, String base, String model, String provider, String error, int httpCode, int requests, long ms, int kind) {
            this.ok = ok;
            this.kind = kind;
            this.base = base == null ? "" : base;
            this.model = model == null ? "" : model;
            this.provider = provider == null ? "" : provider;
            this.error = error == null ? "" : error;
            this.httpCode = httpCode;
            this.requests = requests;
            this.ms = ms;
        }

        /**
         * Builds a copy with the new kind, because every field is final.
         */
        private Result withKind(int kind) {
            return new Result(ok, base, model, provider, error, httpCode, requests, ms, kind);
        }

        public String line() {
            return AgentForm.resultLine(provider, model, ms);
        }

        /**
         * Gives the index of the KNOWN row whose base equals this base after both pass through
         * AgentForm.base. Otherwise it returns the last index of AgentConfig.PROVIDERS.
         */
        public int providerIndex() {
            int count = 0;
            while (count < KNOWN.length) {
                if (AgentForm.base(KNOWN[count][1]).equals(AgentForm.base(base))) {
                    return count;
                }
                count++;
            }
            return AgentConfig.PROVIDERS.length - 1;
        }
    }

    /**
     * Holds the status code and body of one HTTP exchange; code 0 marks a request that threw.
     */
    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }
}
