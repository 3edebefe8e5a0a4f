/*
 * Wraps the server's social endpoints (profile, people search, friends, messages) in static calls
 * that never throw and instead report the outcome through return values and a shared last-error
 * string. Each public method builds a JSON body or query path, sends it through callWithToken,
 * turns the raw [code, body] pair into an Answer with answer(), and maps the JSON into Person,
 * Friends or Message objects. callUrlH is the one place that opens a connection, attaches the
 * device token and reads the reply. When the server answers 403, the request is sent once more,
 * but only after a silent re-login has stored a different token.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Клиент соц-API {@code /api/svyaz/soc/*}: профиль, поиск людей, друзья,
 * сообщения. Запросы идут с токеном устройства
 * ({@code Authorization: Bearer ...}); при 403 — один тихий перелогин и
 * повтор.
 */
public final class SocApi {

    public static final String API = "https://api.example";

    /** Префикс блока соц-API. */
    public static final String PREFIX = "/api/svyaz/soc";
    /**
     * Shared across all calls and overwritten by each method that sets it, so it describes only
     * the most recent such call. profile and markRead leave it unchanged.
     */
    private static String lastError = "";

    public static final int MAX_TEXT  = 4096;

    private SocApi(){}

    /** [HTTP-код, тело] по относительному пути; 0 = не достучались, тело — имя исключения. */
    static String[] call(Context ctx, String method, String path, String body) {
        return callUrl(ctx, API + PREFIX + path, method, body);
    }

    /**
     * Default timeouts are 8000 ms to connect and 15000 ms to read.
     */
    static String[] callUrl(Context ctx, String url, String method, String body) {
        return callUrl(ctx, url, method, body, 8000, 15000);
    }
    static String[] callUrl(Context ctx, String url, String method, String body, int ct, int rt) {
        return callUrlH(ctx, url, method, body, ct, rt, null);
    }

    /** Вызов с заголовком {@code X-Graph-Token}: при 403 — перелогиниться и
     *  перепробовать, не больше одного раза и только если токен сменился. */
    static String[] callWithGraphTokenUrl(Context ctx, String url, String method, String body, String graphTok) {
        // The request carries the graph token as a header, while the device token is read from
        // ConfigStore inside callUrlH. This means a retry automatically picks up a token that was
        // saved after the first attempt.
        String[] a = callUrlH(ctx, url, method, body, 8000, 15000, graphTok);
        if ("403".equals(a[0])) {
            // The current token is captured before re-login so it can be compared afterwards. For
            // example, with stored token A, a 403 triggers a login that stores B, and the retry
            // sends B. If the login fails, the store still holds A, the two match, and the 403
            // answer is returned without a retry.
            String t = new ConfigStore(ctx).devToken();
            String fresh = reLogin(ctx, new ConfigStore(ctx));
            if (!fresh.isEmpty() && !fresh.equals(t))
                a = callUrlH(ctx, url, method, body, 8000, 15000, graphTok);
        }
        return a;
    }

    /** null graphTok — без заголовка. Локальные адреса открываются напрямую,
     *  остальные — через {@code SupportNet.open}. */
    static String[] callUrlH(Context ctx, String url, String method, String body,
                             int ct, int rt, String graphTok) {
        HttpURLConnection c = null;
        try {
            boolean direct = url.contains("//127.0.0.1") || url.contains("//localhost");
            c = direct ? (HttpURLConnection) new URL(url).openConnection()
                       : SupportNet.open(ctx, url);
            c.setConnectTimeout(ct); c.setReadTimeout(rt);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SVYAZ/1.306");
            // token() may itself run a silent login when no token is stored. Because of this, any
            // request can first cause a login round trip.
            String tok = token(ctx);
            if (!tok.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tok);
            if (graphTok != null && !graphTok.isEmpty())
                c.setRequestProperty("X-Graph-Token", graphTok);
            // A null body means no output stream is opened, so a GET sends no Content-Type header.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (java.io.OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are concatenated with no separator, so newlines disappear. JSON parsing in
                // answer() is unaffected by this.
                String l; while ((l = br.readLine()) != null) sb.append(l);
            }
            return new String[]{String.valueOf(code), sb.toString().trim()};
        } catch (Exception e) {
            // Any failure, including a timeout or DNS error, becomes code "0". answer() treats
            // this code as offline and maps it to the no-network phrase.
            return new String[]{"0", e.getClass().getSimpleName()};
        } finally { if (c != null) c.disconnect(); }
    }

    /** Токен устройства; нет — один тихий перелогин из сохранённых учёток. */
    private static String token(Context ctx) {
        ConfigStore cfg = new ConfigStore(ctx);
        String t = cfg.devToken();
        if (!t.isEmpty()) return t;
        return reLogin(ctx, cfg);
    }
    /** Тихий перелогин из сохранённых учёток; возвращает свежий токен. */
    private static String reLogin(Context ctx, ConfigStore cfg) {
        // Login errors are swallowed, so the result is whatever the store holds afterwards. That
        // may be the old token or an empty string.
        try { ChatLogin.loginNow(ctx, cfg, new ChatCredentialStore(ctx), Checkin.deviceId(ctx)); }
        catch (Exception ignored){}
        return cfg.devToken();
    }

    /** Вызов по относительному пути; при 403 — один перелогин и повтор. */
    static String[] callWithToken(Context ctx, String method, String path, String body) {
        return callWithTokenUrl(ctx, API + PREFIX + path, method, body);
    }
    /** Как {@link #callWithToken}, но по готовому URL. */
    static String[] callWithTokenUrl(Context ctx, String url, String method, String body) {
        return callWithTokenUrl(ctx, url, method, body, 8000, 15000);
    }
    static String[] callWithTokenUrl(Context ctx, String url, String method, String body,
                                     int ct, int rt) {
        // The retry reuses the same timeouts, so a request that times out twice can take up to
        // double the timeout.
        String[] a = callUrl(ctx, url, method, body, ct, rt);
        if ("403".equals(a[0])) {
            String t = new ConfigStore(ctx).devToken();
            String fresh = reLogin(ctx, new ConfigStore(ctx));
            if (!fresh.isEmpty() && !fresh.equals(t)) a = callUrl(ctx, url, method, body, ct, rt);
        }
        return a;
    }

    // ──────── модели ────────

    public static final class Answer {
        /**
         * code holds the HTTP status, with 0 meaning the server was not reached. error is either
         * the server's "error" field or a fallback phrase from ruError.
         */
        public int code; public boolean ok; public String error = ""; public String codeName = "";
        public String state = "";   // состояние из ответа сервера
        public org.json.JSONObject json;
        public boolean offline() { return code == 0; }
    }

    /** Собеседник; relation — отношение к нему, как его вернул сервер. */
    public static final class Person {
        public String nickname = "", id = "", avatar = "";
        public String relation = "none";
        public boolean online; public long lastSeen; public int unread;

        /**
         * A null object yields a blank Person with relation "none", so callers never receive null
         * from this method.
         */
        static Person from(org.json.JSONObject j) {
            Person p = new Person();
            if (j == null) return p;
            p.nickname = j.optString("nickname", "");
            p.id = j.optString("id", "");
            p.avatar = j.optString("avatar", "");
            p.relation = j.optString("relation", "none");
            p.online = j.optBoolean("online", false);
            p.lastSeen = j.optLong("last_seen", 0);
            p.unread = j.optInt("unread", 0);
            return p;
        }
        public String title() {
            if (!nickname.isEmpty()) return nickname;
            // The fallback order is nickname first, then id, then a fixed placeholder when both
            // are empty.
            return id.isEmpty() ? "Без имени" : id;
        }
    }

    public static final class Friends {
        public final List<Person> friends = new ArrayList<>();
        public final List<Person> incoming = new ArrayList<>(); // мне предложили дружбу
        public final List<Person> outgoing = new ArrayList<>(); // я предложил — жду
        public boolean ok; public String error = "";
    }

    public static final class Message {
        public long id; public String from = ""; public String text = ""; public long ts;
        public boolean read; public boolean delivered;
        static Message from(org.json.JSONObject j) {
            Message m = new Message();
            m.id = j.optLong("id", 0);
            m.from = j.optString("from", "");
            m.text = j.optString("text", "");
            m.ts = j.optLong("ts", 0);
            m.read = j.optBoolean("read", false);
            m.delivered = j.optBoolean("delivered", false);
            return m;
        }
        /**
         * Writes the same keys that from() reads, so a Message survives a round trip through JSON.
         * Put errors are ignored and leave a partial object.
         */
        org.json.JSONObject json() {
            org.json.JSONObject j = new org.json.JSONObject();
            try { j.put("id", id); j.put("from", from); j.put("text", text);
                  j.put("ts", ts); j.put("read", read); j.put("delivered", delivered); }
            catch (Exception ignored){}
            return j;
        }
    }

    static Answer answer(String[] ca) {
        Answer a = new Answer();
        // A non-numeric code string parses to 0. ok is true only for exactly 200, so a 201 or 204
        // counts as a failure.
        a.code = parseInt(ca[0], 0);
        a.ok = a.code == 200;
        String body = ca[1] == null ? "" : ca[1];
        try {
            // Only bodies that start with "{" are parsed. A JSON array or plain text leaves json
            // null and the fields empty, and malformed JSON is ignored the same way.
            if (!body.isEmpty() && body.startsWith("{")) {
                a.json = new org.json.JSONObject(body);
                a.state = a.json.optString("state", "");
                a.error = a.json.optString("error", "");
                a.codeName = a.json.optString("code", "");
            }
        } catch (Exception ignored){}
        // A server-provided error message always takes precedence. The fixed phrase is used only
        // when the reply had none, for example a 404 with an empty body.
        if (!a.ok && a.error.isEmpty()) a.error = ruError(a.code);
        return a;
    }

    /** HTTP-код -> понятная фраза. */
    public static String ruError(int code) {
        switch (code) {
            case 0:   return "Нет сети. Проверь соединение и повтори.";
            case 429: return "Слишком часто: подожди минуту и повтори.";
            case 413: return "Слишком длинный текст — сократи сообщение.";
            case 409: return "Никнейм уже занят.";
            case 404: return "Пользователь не найден.";
            case 403: return "Нужен вход: устройство не подтверждено. Открой приложение ещё раз.";
            default:  return "Сервер не ответил (код " + code + "). Повтори позже.";
        }
    }

    // ──────── профиль ────────

    /** Свой профиль; null при ошибке. */
    public static Person profile(Context ctx) {
        Answer a = answer(callWithToken(ctx, "GET", "/profile", null));
        return a.ok ? Person.from(a.json == null ? null : a.json.optJSONObject("profile")) : null;
    }

    /** Ошибка последнего вызова; "" — успех. */
    public static String lastError(){ return lastError; }

    /** Сохранить профиль; поле с null не трогаем. null при ошибке (причина — {@link #lastError}). */
    public static Person saveProfile(Context ctx, String nickname, String avatar) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            // Fields passed as null are left out of the body entirely, so the server receives only
            // the fields being changed.
            if (nickname != null) body.put("nickname", nickname);
            if (avatar != null) body.put("avatar", avatar);
        } catch (Exception ignored){}
        Answer a = answer(callWithToken(ctx, "POST", "/profile", body.toString()));
        if (!a.ok) { lastError = a.error; return null; }
        lastError = "";
        return a.ok ? Person.from(a.json == null ? null : a.json.optJSONObject("profile")) : null;
    }

    // ──────── поиск ────────

    /** Найти людей по запросу; пусто при ошибке. */
    public static List<Person> search(Context ctx, String q) {
        // enc() URL-encodes the query and turns null into an empty string. For example, "ann lee"
        // is sent as q=ann+lee.
        Answer a = answer(callWithToken(ctx, "GET", "/search?q=" + enc(q), null));
        List<Person> out = new ArrayList<>();
        lastError = a.ok ? "" : a.error;
        if (!a.ok || a.json == null) return out;
        org.json.JSONArray arr = a.json.optJSONArray("results");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(Person.from(o));
        }
        return out;
    }

    // ──────── друзья ────────

    public static Friends friends(Context ctx) {
        Answer a = answer(callWithToken(ctx, "GET", "/friends", null));
        Friends f = new Friends();
        f.ok = a.ok;
        f.error = a.ok ? "" : a.error;
        // On failure all three lists stay empty. A missing array in a successful reply also leaves
        // its list empty, because readList skips null.
        if (!a.ok || a.json == null) return f;
        readList(a.json.optJSONArray("friends"), f.friends);
        readList(a.json.optJSONArray("incoming"), f.incoming);
        readList(a.json.optJSONArray("outgoing"), f.outgoing);
        return f;
    }
    private static void readList(org.json.JSONArray arr, List<Person> into) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null) into.add(Person.from(o));
        }
    }

    /** Предложить дружбу; вернёт состояние сервера, "" при ошибке. */
    public static String request(Context ctx, String userId) {
        // The returned state is passed through exactly as the server sent it. An empty string
        // signals failure, and the reason is in lastError.
        Answer a = answer(callWithToken(ctx, "POST", "/friends/request", idBody(userId)));
        lastError = a.ok ? "" : a.error;
        return a.ok ? a.state : "";
    }
    public static boolean accept(Context ctx, String userId) {
        Answer a = answer(callWithToken(ctx, "POST", "/friends/accept", idBody(userId)));
        lastError = a.ok ? "" : a.error;
        // A 200 response alone is not enough. The server must also report the state "friends".
        return a.ok && "friends".equals(a.state);
    }
    public static boolean decline(Context ctx, String userId) {
        Answer a = answer(callWithToken(ctx, "POST", "/friends/decline", idBody(userId)));
        lastError = a.ok ? "" : a.error;
        return a.ok;
    }
    public static boolean remove(Context ctx, String userId) {
        Answer a = answer(callWithToken(ctx, "POST", "/friends/remove", idBody(userId)));
        lastError = a.ok ? "" : a.error;
        return a.ok;
    }
    private static String idBody(String userId) {
        org.json.JSONObject j = new org.json.JSONObject();
        // A null userId is sent as an empty id, so no request is ever built with a JSON null.
        try { j.put("id", userId == null ? "" : userId); } catch (Exception ignored){}
        return j.toString();
    }

    // ──────── сообщения ────────

    /** Отправить; возвращает отправленное (id, ts) или null при ошибке
     *  (причина — {@link #lastError}). */
    public static Message send(Context ctx, String to, String text) {
        JSONObject body = new JSONObject();
        try { body.put("to", to == null ? "" : to); body.put("text", text == null ? "" : text); }
        catch (Exception ignored){}
        Answer a = answer(callWithToken(ctx, "POST", "/messages", body.toString()));
        if (!a.ok) { lastError = a.error; return null; }
        lastError = "";
        // The result is built locally. from stays empty, text is what was sent, and id and ts come
        // from the reply, defaulting to 0 when missing.
        Message m = new Message();
        m.from = "";
        m.text = text == null ? "" : text;
        if (a.json != null) {
            m.id = a.json.optLong("id", 0);
            m.ts = a.json.optLong("ts", 0);
        }
        return m;
    }

    /** Сообщения с собеседником; since и limit добавляются, только если больше нуля. */
    public static List<Message> messages(Context ctx, String with, long sinceId, int limit) {
        // For example, with="ann", sinceId 0 and limit 50 produce /messages?with=ann&limit=50,
        // because zero or negative values are omitted.
        StringBuilder path = new StringBuilder("/messages?with=" + enc(with));
        if (sinceId > 0) path.append("&since=").append(sinceId);
        if (limit > 0) path.append("&limit=").append(limit);
        Answer a = answer(callWithToken(ctx, "GET", path.toString(), null));
        List<Message> out = new ArrayList<>();
        lastError = a.ok ? "" : a.error;
        if (!a.ok || a.json == null) return out;
        JSONArray arr = a.json.optJSONArray("messages");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(Message.from(o));
        }
        return out;
    }

    /** Пометить прочитанным до up_to; вернёт число помеченных. */
    public static int markRead(Context ctx, String with, long maxId) {
        JSONObject body = new JSONObject();
        try { body.put("from", with == null ? "" : with); body.put("up_to", maxId); }
        catch (Exception ignored){}
        Answer a = answer(callWithToken(ctx, "POST", "/read", body.toString()));
        // Both a failed call and a reply with nothing marked return 0, so the two cases cannot be
        // told apart. lastError is not updated here.
        return a.ok && a.json != null ? a.json.optInt("marked", 0) : 0;
    }

    private static int parseInt(String s, int def){
        try { return Integer.parseInt(s); } catch (Exception e){ return def; }
    }
    private static String enc(String s){
        // Uses UTF-8 form encoding, so spaces become "+". If encoding fails, an empty string is
        // returned.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e){ return ""; }
    }
}
