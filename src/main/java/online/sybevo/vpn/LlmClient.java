/*
 * Sends chat-completion requests to an OpenAI-compatible endpoint and reports the reply through a
 * Cb callback. testKey and ask build the messages array and hand it to call, which runs the HTTP
 * POST on a shared two-thread pool. It then parses the reply text and token usage, and posts
 * either ok or fail to the main thread through UI. Callbacks therefore run on the main looper
 * whatever thread started the request, and at most two requests run at once while others queue.
 */
package online.sybevo.vpn;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LlmClient {

    public static final String OPENAI = "https://api.openai.com/v1";

    public static final String DEEPSEEK = "https://api.deepseek.com/v1";

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    private static final Handler UI = new Handler(Looper.getMainLooper());

    public interface Cb {

        void ok(String text, AgentUsage.Usage usage, long latencyMs);

        void fail(String message, int httpCode);
    }

    /**
     * A one-message prompt capped at 12 completion tokens, enough to check that the key, model and
     * endpoint answer.
     */
    public static void testKey(String endpoint, String key, String model, final Cb cb) {
        JSONArray msgs = new JSONArray();
        try {
            msgs.put(new JSONObject().put("role", "user").put("content", "ответь одним словом: связь"));
        } catch (Exception ignored) {
        }
        call(endpoint, key, model, msgs, 12, cb);
    }

    /**
     * Each conversation entry is a pair of role then content, appended in order before the
     * question; the reply is capped at 700 tokens.
     */
    public static void ask(String endpoint, String key, String model,
                           List<String[]> conversation, String question, final Cb cb) {
        JSONArray msgs = new JSONArray();
        try {
            for (String[] m : conversation) {
                msgs.put(new JSONObject().put("role", m[0]).put("content", m[1]));
            }
            msgs.put(new JSONObject().put("role", "user").put("content", question));
        } catch (Exception ignored) {
        }
        call(endpoint, key, model, msgs, 700, cb);
    }

    private static void call(final String endpoint, final String key, final String model,
                             final JSONArray msgs, final int maxTokens, final Cb cb) {
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                long t0 = System.nanoTime();
                // A null or blank endpoint falls back to DEEPSEEK; otherwise the trimmed value
                // goes through AgentForm.endpoint to form the request URL.
                String base = endpoint == null || endpoint.trim().isEmpty() ? DEEPSEEK : endpoint.trim();
                URL url = new URL(AgentForm.endpoint(base));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(90000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + key);
                JSONObject body = new JSONObject();
                body.put("model", model);
                body.put("messages", msgs);
                body.put("max_tokens", maxTokens);
                body.put("temperature", 0.3);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                // A 2xx code reads the normal stream and any other code reads the error stream.
                // That stream may be null, so an empty one stands in to keep the read loop the
                // same; lines are joined without their line breaks.
                int code = conn.getResponseCode();
                InputStream is = code >= 200 && code < 300
                        ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) is = new ByteArrayInputStream(new byte[0]);
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                String raw = sb.toString();

                // Auth failures and other non-2xx codes both pass the raw body to fail, cut to 120
                // and 160 characters respectively.
                if (code == 401 || code == 403) {
                    postFail(cb, cut(raw, 120), code);
                    return;
                }
                if (code < 200 || code >= 300) {
                    postFail(cb, cut(raw, 160), code);
                    return;
                }
                JSONObject resp = new JSONObject(raw);
                AgentUsage.Usage usage = AgentUsage.Usage.none();
                String content = "";
                JSONArray choices = resp.optJSONArray("choices");
                if (choices != null && choices.length() > 0) {
                    JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
                    if (msg != null) content = msg.optString("content", "");
                }
                JSONObject u = resp.optJSONObject("usage");
                if (u != null) {
                    // Cached prompt tokens come from prompt_tokens_details.cached_tokens, falling
                    // back to prompt_cache_hit_tokens when that is missing or zero; without a
                    // usage object the result keeps Usage.none().
                    int cached = 0;
                    JSONObject details = u.optJSONObject("prompt_tokens_details");
                    if (details != null) cached = details.optInt("cached_tokens", 0);
                    if (cached <= 0) cached = u.optInt("prompt_cache_hit_tokens", 0);
                    usage = new AgentUsage.Usage(
                            u.optInt("prompt_tokens", 0),
                            u.optInt("completion_tokens", 0),
                            u.optInt("total_tokens", 0),
                            cached, true);
                }
                post(cb, content.trim(), usage, ms(t0));
            } catch (Exception e) {
                // Network, parse and stream errors all end here with httpCode 0, so callers can
                // tell them from HTTP failures.
                postFail(cb, cut(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), 120), 0);
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Newlines become spaces before trimming; a 200-character body with max 120 yields its first
     * 120 characters plus an ellipsis, and null yields an empty string.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        s = s.replace("\n", " ").trim();
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    private static long ms(long t0) {
        // Converts elapsed nanoseconds to milliseconds, clamped at zero.
        return Math.max(0L, (System.nanoTime() - t0) / 1000000L);
    }

    private static void post(final Cb cb, final String text, final AgentUsage.Usage usage, final long ms) {
        UI.post(() -> cb.ok(text, usage, ms));
    }

    private static void postFail(final Cb cb, final String msg, final int code) {
        UI.post(() -> cb.fail(msg, code));
    }
}
