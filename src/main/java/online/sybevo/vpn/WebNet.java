/*
 * Sends JSON POST requests for web search and page reading to a server, and turns the answers into
 * plain text for a language model. search and page build the request body and hand it to post.
 * post asks MailNet.haveNetwork first, then tries the IP-based base with a Host header and exact
 * name check, then the name-based base. postOnce performs one request and fills a Resp with the
 * status, the raw body and a readable error. reason, searchText and pageText then turn a Resp or
 * its JSON body into text.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Клиент к серверу поиска и чтения страниц: POST с JSON-телом, ответ — код,
 * тело и понятная человеку причина ошибки.
 */
public final class WebNet {

    /** Первый адрес: по IP, с заголовком Host и строгой проверкой имени. */
    private static final String FALLBACK = "https://203.0.113.10";
    /** Второй адрес: по имени. */
    private static final String NAME = "https://search-host.example";

    /**
     * Relative paths that post appends to each base URL.
     */
    public static final String PATH_SEARCH = "/api/svyaz/web/search";
    public static final String PATH_PAGE = "/api/svyaz/web/page";

    /**
     * Applied to every attempt separately, so a request that fails on both bases can wait through
     * two connect timeouts.
     */
    private static final int CONNECT_MS = 5_000;
    private static final int READ_MS = 20_000;

    /** Ключи настроек стенда. */
    public static final String PREF_URL = "web.url";
    public static final String PREF_TOKEN = "web.token";

    private WebNet() {
    }

    /**
     * Result of one request. A code of 0 means no HTTP status was obtained. body holds the
     * response or error-stream text, or "" if unreadable. error stays empty only for status 200.
     */
    public static final class Resp {
        public int code;
        public String body = "";
        public String error = "";

        /**
         * Only exactly 200 counts as success, so another 2xx status such as 204 is treated as a
         * failure.
         */
        public boolean ok() {
            return code == 200;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return AgentConfig.prefs(c.getApplicationContext());
    }

    /** Стенд в этой сборке не задан — запросы идут на основные адреса. */
    static String standUrl(Context c) {
        // post treats this empty result as "no stand" and goes on to the main bases.
        return "";
    }

    static String standToken(Context c) {
        return "";
    }

    /** В этой сборке стенд не задаётся. */
    public static void setStand(Context c, String url, String token) {
    }

    /** Токен устройства из хранилища чата; при любой ошибке — пустой. */
    static String token(Context c) {
        // With no context there is no token, so postOnce sends no Authorization header.
        if (c == null) {
            return "";
        }
        try {
            // Any Throwable from the store, including an Error, also yields an empty token.
            return new ChatCredentialStore(c.getApplicationContext()).token();
        } catch (Throwable e) {
            return "";
        }
    }

    /** Поиск: 1–5 коротких результатов (название, адрес, дата), затем — страница. */
    public static Resp search(Context c, String query, int limit) {
        try {
            JSONObject body = new JSONObject();
            body.put("query", query);
            // Non-positive limits become 5 and larger ones are capped at 5: 0 gives 5, 3 gives 3,
            // 9 gives 5.
            body.put("limit", Math.min(limit > 0 ? limit : 5, 5));
            return post(c, PATH_SEARCH, body);
        } catch (Exception e) {
            // A body that fails to build gives a Resp with code 0, so ok() is false and reason()
            // reports this message.
            Resp r = new Resp();
            r.error = "запрос не собрался: " + e.getMessage();
            return r;
        }
    }

    /** Страница: текст одной интернет-страницы, прочитанный сервером. */
    public static Resp page(Context c, String url, int maxChars) {
        try {
            JSONObject body = new JSONObject();
            body.put("url", url);
            // Non-positive maxChars falls back to 12000; unlike limit in search, there is no upper
            // cap here.
            body.put("max_chars", maxChars > 0 ? maxChars : 12000);
            return post(c, PATH_PAGE, body);
        } catch (Exception e) {
            Resp r = new Resp();
            r.error = "запрос не собрался: " + e.getMessage();
            return r;
        }
    }

    private static Resp post(Context c, String path, JSONObject body) {
        String stand = standUrl(c);
        if (!stand.isEmpty()) {
            return postOnce(stand + path, standToken(c), body, false);
        }
        String token = token(c);
        // The no-network error is preset so that the early return below carries code 0 and a
        // readable message.
        Resp last = new Resp();
        last.error = "нет сети — проверь соединение";
        if (!MailNet.haveNetwork(c)) {
            // Сети нет — попытки заведомо бесполезны.
            Log.i("SVYAZ-WEB", "поиск: сети нет вовсе — запрос не отправляю");
            return last;
        }
        // Сначала по IP со строгой проверкой имени, затем по имени; любой ответ сервера прекращает перебор.
        String[] bases = {FALLBACK, NAME};
        // Only the first base is pinned. Code 0 means a transport failure, so the next base is
        // tried. Any real status, even 500, stops the loop because the server was reached. If both
        // attempts fail, the second attempt's error is returned.
        for (int i = 0; i < bases.length; i++) {
            last = postOnce(bases[i] + path, token, body, i == 0);
            if (last.code != 0) {
                break;
            }
        }
        return last;
    }

    private static Resp postOnce(String url, String token, JSONObject body, boolean pinned) {
        HttpURLConnection conn = null;
        Resp r = new Resp();
        try {
            conn = SupportNet.open(null, url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "SVYAZ/1.306");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (pinned) {
                // The URL carries only an IP, so the Host header supplies the server name.
                conn.setRequestProperty("Host", "search-host.example");
                if (conn instanceof HttpsURLConnection) {
                    // Сертификат должен быть выписан на имя, а не на голый IP.
                    TlsCheck.applyExact((HttpsURLConnection) conn, "search-host.example");
                }
            }
            // The body is sent as UTF-8 to match the declared charset. Try-with-resources closes
            // the stream before the response is requested.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            r.code = conn.getResponseCode();
            // For statuses of 400 and above, HttpURLConnection delivers the body on the error
            // stream, and getInputStream would throw. A null error stream becomes "" in readAll.
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            r.body = readAll(in);
            // For example, 403 gives the access message, 429 the wait message, 502 the generic
            // "server answered 502", and 200 leaves error empty.
            if (r.code == 401 || r.code == 403) {
                r.error = "нет доступа к поиску (ответ " + r.code + ")";
            } else if (r.code == 429) {
                r.error = "слишком часто: поиск просит подождать минуту";
            } else if (r.code != 200) {
                r.error = "сервер поиска ответил " + r.code;
            }
        } catch (Exception e) {
            // Code 0 tells post this was a transport failure, so it moves on to the next base.
            r.code = 0;
            r.error = "нет сети: " + SupportNet.shortReason(e);
            // For local addresses, the exception class name replaces the general network reason.
            if (url.startsWith("http://127.0.0.1") || url.contains("://localhost")) {
                // Свой локальный стенд упал: видно, какой именно, а не общее «проверь сеть».
                r.error = "стенд не отвечает: " + e.getClass().getSimpleName();
            }
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on success and on every failure
                // path.
                conn.disconnect();
            }
        }
        return r;
    }

    private static String readAll(InputStream in) {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream. Any read error discards the whole body and returns
            // "".
            while ((n = s.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }

    /* ---------- текст для модели ---------- */

    /** Причина неудачи: ошибка из тела ответа, иначе своя. */
    static String reason(Resp r) {
        // The server's own explanation wins. A body of {"error":"quota"} gives "quota". A non-JSON
        // body such as an HTML page throws, which is ignored, and the fallback is r.error, then a
        // generic message.
        if (r == null) {
            return "нет ответа";
        }
        if (r.body != null && !r.body.isEmpty()) {
            try {
                String e = new JSONObject(r.body).optString("error", "");
                if (!e.isEmpty()) {
                    return e;
                }
            } catch (Exception ignore) {
            }
        }
        return (r.error == null || r.error.isEmpty()) ? "нет ответа от сервера поиска" : r.error;
    }

    /** Результаты поиска — короткими блоками: модель читает их глазами. */
    static String searchText(String json) throws Exception {
        // A body that is not a JSON object throws here, and WebTools turns that into a tool
        // failure.
        JSONObject j = new JSONObject(json);
        JSONArray items = j.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return "поиск ничего не нашёл";
        }
        StringBuilder out = new StringBuilder();
        out.append("нашёл ").append(items.length()).append(" — выбери 1–3 и прочитай (web_page):\n");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            // One item with title "A", url "u" and no date renders as "1. A", then "   u"; the
            // trailing newline is trimmed at the end.
            out.append(i + 1).append(". ")
                    .append(it.optString("title", "без названия")).append("\n");
            out.append("   ").append(it.optString("url", "")).append("\n");
            String date = it.optString("date", "");
            String snippet = it.optString("snippet", "");
            if (!date.isEmpty()) {
                out.append("   дата: ").append(date).append("\n");
            }
            if (!snippet.isEmpty()) {
                out.append("   ").append(snippet).append("\n");
            }
        }
        return out.toString().trim();
    }

    /** Страница: заголовок, адрес, дата (или «не указана» и когда проверено) и текст. */
    static String pageText(String json, int maxChars) throws Exception {
        JSONObject j = new JSONObject(json);
        String title = j.optString("title", "");
        // final_url is preferred when present, then url, then "".
        String url = j.optString("final_url", j.optString("url", ""));
        String date = j.optString("date", "");
        String dateSrc = j.optString("date_source", "");
        String checked = j.optString("checked", "");
        String text = j.optString("text", "");
        StringBuilder out = new StringBuilder();
        if (!title.isEmpty()) {
            out.append("страница: ").append(title).append("\n");
        }
        out.append("адрес: ").append(url).append("\n");
        if (!date.isEmpty()) {
            out.append("дата: ").append(date);
            if (!dateSrc.isEmpty()) {
                out.append(" (").append(dateSrc).append(")");
            }
            out.append("\n");
        } else {
            // Without a date, the "checked" value is printed even when it is empty.
            out.append("дата на странице не указана; проверено: ").append(checked).append("\n");
        }
        out.append("текст").append(maxChars > 0 ? " (до " + maxChars + " знаков)" : "").append(":\n");
        // Текст обрезается до maxChars, если предел задан.
        out.append(maxChars > 0 && text.length() > maxChars ? text.substring(0, maxChars) : text);
        return out.toString();
    }
}
