package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Аккаунт по номеру телефона: код приходит в Макс, по коду — вход.
 * Запросы — JSON на {@link #API}:
 * <ul>
 *   <li>POST /code {phone, device} → {code_len, phone_mask, retry_after}; 429 {retry_after}</li>
 *   <li>POST /verify {phone, code, device, name} → {token, created, account}; 401 {tries_left}</li>
 *   <li>POST /phone/code, /phone/verify — то же для смены номера (с токеном)</li>
 *   <li>POST /profile {name?, about?, avatar?} (с токеном) → {account}</li>
 * </ul>
 * account = {id, name, phone_mask, avatar}.
 */
public final class AccountApi {

    public static final String API = "https://api.example/api/svyaz/account";

    private AccountApi() {}

    /** Ответ на запрос кода. */
    public static final class Sent {
        public boolean ok;
        public int code;            // HTTP-код; 0 — не достучались
        public String error = "";
        public int codeLen;
        public String phoneMask = "";
        public int retryAfter;      // секунд до следующего кода
    }

    /** Аккаунт, как его вернул сервер. */
    public static final class Account {
        public String id = "", name = "", phoneMask = "", avatar = "";
    }

    /** Ответ на проверку кода и на запись профиля. */
    public static final class Out {
        public boolean ok;
        public int code;
        public String error = "";
        public boolean created;
        public int triesLeft = -1;  // -1 — сервер не сказал
        public Account account;
    }

    /** Вошли ли по номеру на этом устройстве. */
    public static boolean signedIn(ConfigStore store) {
        return store != null && !store.accountId().isEmpty() && !store.accountToken().isEmpty();
    }

    /** Прислать код входа на номер (+7XXXXXXXXXX). */
    public static Sent request(Context ctx, String phone) {
        JSONObject b = new JSONObject();
        put(b, "phone", phone);
        put(b, "device", Checkin.deviceId(ctx));
        return sent(call("/code", b, null));
    }

    /** Прислать код на новый номер текущего аккаунта. */
    public static Sent phoneRequest(Context ctx, ConfigStore store, String phone) {
        JSONObject b = new JSONObject();
        put(b, "phone", phone);
        return sent(call("/phone/code", b, store.accountToken()));
    }

    /** Проверить код и войти. name — имя для нового аккаунта, может быть пустым. */
    public static Out verify(Context ctx, ConfigStore store, String phone, String code, String name) {
        JSONObject b = new JSONObject();
        put(b, "phone", phone);
        put(b, "code", code);
        put(b, "device", Checkin.deviceId(ctx));
        put(b, "name", name == null ? "" : name);
        Object[] r = call("/verify", b, null);
        Out o = out(r);
        if (o.ok) {
            JSONObject j = (JSONObject) r[1];
            store.setAccountId(o.account.id);
            store.setAccountToken(j.optString("token", ""));
            store.setUserPhone(phone);
            if (!o.account.name.isEmpty()) store.setUserName(o.account.name);
            store.setAvatarId(o.account.avatar);
            store.setUserSince(System.currentTimeMillis());
            store.appendLog("аккаунт: вход по номеру " + Phone.mask(phone)
                    + (o.created ? " (новый)" : ""));
        }
        return o;
    }

    /** Проверить код с нового номера — номер аккаунта меняется. */
    public static Out phoneVerify(Context ctx, ConfigStore store, String phone, String code) {
        JSONObject b = new JSONObject();
        put(b, "phone", phone);
        put(b, "code", code);
        Out o = out(call("/phone/verify", b, store.accountToken()));
        if (o.ok) store.setUserPhone(phone);
        return o;
    }

    /** Записать профиль; null-поля не трогаем. */
    public static Out profile(Context ctx, ConfigStore store, String name, String about, String avatar) {
        JSONObject b = new JSONObject();
        if (name != null) put(b, "name", name);
        if (about != null) put(b, "about", about);
        if (avatar != null) put(b, "avatar", avatar);
        Out o = out(call("/profile", b, store.accountToken()));
        if (o.ok) store.setAvatarId(o.account.avatar);
        return o;
    }

    // ──────── транспорт ────────

    /** {HTTP-код, JSON-ответ (пустой при ошибке)}. */
    private static Object[] call(String path, JSONObject body, String token) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SVYAZ/1.306");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) try (InputStream in = is) { in.transferTo(buf); }
            String text = buf.toString("UTF-8").trim();
            JSONObject j;
            try { j = text.startsWith("{") ? new JSONObject(text) : new JSONObject(); }
            catch (Exception e) { j = new JSONObject(); }
            return new Object[]{code, j};
        } catch (Exception e) {
            return new Object[]{0, new JSONObject()};
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static Sent sent(Object[] r) {
        Sent s = new Sent();
        s.code = (Integer) r[0];
        JSONObject j = (JSONObject) r[1];
        s.ok = s.code == 200;
        s.codeLen = j.optInt("code_len", 0);
        s.phoneMask = j.optString("phone_mask", "");
        s.retryAfter = j.optInt("retry_after", 0);
        if (!s.ok) s.error = s.code == 429
                ? "Код уже отправлен. Новый — через " + Math.max(1, s.retryAfter) + " с."
                : s.code == 400 ? "Сервер не принял номер. Проверь его и повтори."
                : error(s.code);
        return s;
    }

    private static Out out(Object[] r) {
        Out o = new Out();
        o.code = (Integer) r[0];
        JSONObject j = (JSONObject) r[1];
        o.ok = o.code == 200;
        o.created = j.optBoolean("created", false);
        o.triesLeft = j.optInt("tries_left", -1);
        JSONObject a = j.optJSONObject("account");
        if (a != null) {
            o.account = new Account();
            o.account.id = a.optString("id", "");
            o.account.name = a.optString("name", "");
            o.account.phoneMask = a.optString("phone_mask", "");
            o.account.avatar = a.optString("avatar", "");
        }
        if (o.ok && o.account == null) o.ok = false;   // 200 без аккаунта — не вход
        if (!o.ok) {
            if (o.triesLeft > 0) o.error = "Код не подошёл. Осталось попыток: " + o.triesLeft + ".";
            else if (o.triesLeft == 0) o.error = "Код больше не действует.";
            else if (o.code == 401) o.error = "Вход устарел — войди по номеру заново.";
            else o.error = error(o.code);
        }
        return o;
    }

    private static String error(int code) {
        if (code == 0) return "Нет сети. Проверь соединение и повтори.";
        if (code == 429) return "Слишком часто: подожди минуту и повтори.";
        return "Сервер не ответил (код " + code + "). Повтори позже.";
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception ignored) {}
    }
}
