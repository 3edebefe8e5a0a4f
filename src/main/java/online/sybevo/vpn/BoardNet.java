/*
 * Reads and answers the task board over HTTP. apiUrl asks the bridge via AgentLink for a board
 * link, normalizes it with apiFrom and keeps it in static fields for twenty minutes. get and
 * answer build a URL from that link and pass it to call, which opens the connection through
 * SupportNet. call returns a Resp whose error text comes from BoardScreen. override returns an
 * empty string, so the bridge is the only source of the link, and failures come back as an empty
 * string or a Resp error rather than as exceptions.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Сеть доски задач: ссылка на API доски выпрашивается у моста через
 * AgentLink и кешируется, дальше запросы идут напрямую через SupportNet.
 */
public final class BoardNet {

    private BoardNet() {}

    /**
     * Cache lifetime of the bridge link: 20 * 60 * 1000 = 1,200,000 ms.
     */
    private static final long LINK_MS = 20 * 60 * 1000L;

    public static final String PREF_URL = "board.url";

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("svyaz_board", Context.MODE_PRIVATE);
    }

    /** Ссылка, заданная вручную; сейчас всегда пусто. */
    static String override(Context c) {
        return "";
    }

    public static void setOverride(Context c, String url) {}

    /** Из ссылки на доску делает адрес json-всхода доски (.../api);
     *  query-часть откладывается и дописывается обратно. */
    public static String apiFrom(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        String query = "";
        int q = u.indexOf('?');
        if (q >= 0) { query = u.substring(q); u = u.substring(0, q); }
        int slash = u.lastIndexOf('/');
        String tail = slash >= 0 ? u.substring(slash + 1) : u;
        String root;
        if (tail.isEmpty()) root = u;
        else if (tail.indexOf('.') >= 0
                && !(u.indexOf("://") >= 0 && slash == u.indexOf("://") + 2))
            root = u.substring(0, slash + 1);
        else root = u + "/";
        // A link already ending in /api or /api/reply is returned as is, with its query, so
        // calling apiFrom on an API or reply URL does not add a second "api".
        if (!u.endsWith("/api") && !u.endsWith("/api/reply"))
            return root + "api" + query;
        return u + query;
    }

    /** Из ссылки на доску делает адрес для ответа (.../api/reply);
     *  query-часть сохраняется. */
    public static String replyFrom(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        String query = "";
        int q = u.indexOf('?');
        if (q >= 0) { query = u.substring(q); u = u.substring(0, q); }
        if (u.endsWith("/api/reply")) return u + query;
        if (u.endsWith("/api")) return u + "/reply" + query;
        return u + "/api/reply" + query;
    }

    /**
     * Written only after the bridge returns a non-empty link, and not under a lock. Callers
     * running at the same time may each ask the bridge before one of them fills the cache.
     */
    private static volatile String cachedApi = "";
    private static volatile long cachedAt = 0;

    /** Ссылка на API доски. Пусто — не добились. */
    public static String apiUrl(Context c) {
        String o = override(c);
        if (!o.isEmpty()) return apiFrom(o);
        long now = System.currentTimeMillis();
        // A cached link is reused while it is less than LINK_MS old. Otherwise a fresh link is
        // requested.
        if (cachedApi != null && !cachedApi.isEmpty()
                && now - cachedAt < LINK_MS) return cachedApi;
        try {
            AgentLink.R r = AgentLink.post(c, "/miniapp/token", "{}");
            // A non-200 reply from the bridge leaves the old cache untouched and yields an empty
            // link.
            if (r.code != 200) {
                Log.i("SVYAZ-BOARD", "доска: мост не выдал ссылку, код " + r.code);
                return "";
            }
            JSONObject o2 = new JSONObject(r.body);
            String api = apiFrom(o2.optString("url", ""));
            // An empty link is not cached, so the next call asks the bridge again.
            if (!api.isEmpty()) { cachedApi = api; cachedAt = now; }
            return api;
        } catch (Throwable t) {
            Log.w("SVYAZ-BOARD", "доска: ссылку не получил: " + t);
            return "";
        }
    }

    /**
     * Calls apiUrl, so it may trigger a bridge request. It returns an error phrase only when no
     * link is obtained.
     */
    public static String apiUrlExplain(Context c) {
        return apiUrl(c).isEmpty() ? "мост не выдал ссылку на доску" : "";
    }

    /** Ответ сервера доски. */
    public static final class Resp {
        public int code;
        public String body = "";
        public String error = "";
        public boolean ok() { return code == 200; }
    }

    public static Resp get(Context c) {
        String u = apiUrl(c);
        Resp r = new Resp();
        if (u.isEmpty()) { r.error = "мост не выдал ссылку на доску"; return r; }
        // A null body makes call send a GET, with a 12 s read timeout.
        return call(c, u, null, 12000);
    }

    public static Resp answer(Context c, String taskId, String text) {
        Resp r = new Resp();
        // Input is checked before any network use. A bad card ID or text gives a local 400 without
        // a request.
        if (!BoardScreen.answerReady(taskId, text)) {
            r.code = 400;
            r.error = "нужны карточка и текст ответа";
            return r;
        }
        String u = apiUrl(c);
        if (u.isEmpty()) { r.error = "мост не выдал ссылку на доску"; return r; }
        // The reply URL is derived from the API URL, so it keeps the same host, path and query.
        u = replyFrom(u);
        return call(c, u, BoardScreen.answerBody(taskId, text.trim()), 15000);
    }

    private static Resp call(Context c, String url, String jsonBody, int readTimeout) {
        Resp r = new Resp();
        r.error = "нет связи с сервером доски";
        HttpURLConnection con = null;
        try {
            con = SupportNet.open(c, url);
            con.setConnectTimeout(5000);
            con.setReadTimeout(readTimeout);
            con.setRequestProperty("User-Agent", "SVYAZ/1.306");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Cache-Control", "no-cache");
            if (jsonBody != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The output stream is closed before getResponseCode, which then reads the
                // server's answer.
                try (OutputStream os = con.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // For status 400 and above, the body is read from the error stream. That stream may be
            // null, and readAll turns null into "".
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            r.code = code;
            r.body = readAll(is);
            r.error = code == 200 ? "" : BoardScreen.errorText(code, r.body);
            // The query is masked in the log: "…/api?k=1" is logged as "…/api?…".
            Log.i("SVYAZ-BOARD", "доска: " + url.replaceAll("[?].*", "?…")
                    + " → " + code + " " + r.body.length() + " байт");
        } catch (Exception e) {
            r.code = 0;
            r.error = "нет связи с сервером доски: " + SupportNet.shortReason(e);
        } finally {
            // Runs on both success and failure, so every opened connection is released.
            if (con != null) con.disconnect();
        }
        return r;
    }

    static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        // Bytes are decoded only after all have been read, so a UTF-8 character split across two
        // 16 KB reads still decodes correctly.
        return bos.toString("UTF-8");
    }
}
