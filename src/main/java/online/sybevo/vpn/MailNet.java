package online.sybevo.vpn;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Вызовы почтового API сайта через SupportNet и под токеном устройства.
 *
 * Вызовы идут С АВТОРИЗАЦИЕЙ — заголовок Authorization: Bearer <токен>.
 * При ответе 401/403 токен заново запрашивается через ChatLogin ОДИН раз,
 * и вызов повторяется.
 *
 * Адресов два (по цифрам и по имени); перебираем по очереди, последний
 * рабочий — первым.
 */
public final class MailNet {

    private MailNet() {}

    /**
     * The read timeout for ordinary API answers. Files use READ_FILE_MS instead.
     */
    private static final int READ_MS = 15000;
    /** Файл — длиннее обычного ответа. */
    private static final int READ_FILE_MS = 45_000;
    /**
     * Short, because after a failed connect the second address is tried.
     */
    private static final int CONNECT_MS = 4000;

    /** Базовый путь почтового API сайта. */
    public static final String PREFIX = "/api/svyaz/mail";

    /** Ответ: код + тело (или текст ошибки, если связи не вышло). */
    public static final class Resp {
        public int code;           // 0 — связи не было вовсе
        public String body = "";
        public String error = "";

        public boolean ok() { return code == 200; }

        /** Человеку: что пошло не так. */
        public String reason() {
            String srv = MailBox.error(body);
            return MailBox.openError(code, srv);
        }
    }

    /** POST (write) — с авторизацией. */
    public static Resp post(Context ctx, ConfigStore cfg, String path, String jsonBody) {
        // A null body becomes "", so this call is still sent as POST. Only a null postBody means
        // GET.
        return call(ctx, cfg, path, jsonBody == null ? "" : jsonBody, READ_MS);
    }

    /** Короткий GET (read) — с авторизацией. */
    public static Resp get(Context ctx, ConfigStore cfg, String path) {
        return call(ctx, cfg, path, null, READ_MS);
    }

    /**
     * Вызов с повтором: при 401/403 заново грузим токен и повторяем один раз.
     */
    private static Resp call(Context ctx, ConfigStore cfg, String path, String postBody,
                             int read) {
        Resp r = once(ctx, cfg, path, postBody, read);
        // Only 401 and 403 trigger one token refresh and one repeat. Nothing is retried more than
        // once.
        if (r.code == 401 || r.code == 403) {
            if (refreshToken(ctx, cfg)) {
                Resp again = once(ctx, cfg, path, postBody, read);
                // If the repeat could not connect at all (code 0), it is dropped in favour of the
                // first 401/403 answer.
                if (again.code != 0) return again;
            }
            // повтор не удался — отдаём первый ответ
        }
        return r;
    }

    private static Resp once(Context ctx, ConfigStore cfg, String path, String postBody,
                             int read) {
        Resp out = new Resp();
        // The text is preset so that both the no-network return and the all-addresses-failed
        // return carry an explanation.
        out.error = "нет сети — проверь соединение";

        // Сети нет — запрос не отправляем
        if (!haveNetwork(ctx)) {
            Log.i("SVYAZ-MAIL", "почта: сети нет вовсе — запрос не отправляю");
            return out;
        }

        // The token is read once, before the loop. Both addresses get the same token.
        String tok = token(ctx, cfg);

        for (int ep : order()) {
            HttpURLConnection c = null;
            try {
                String url = base(ep) + path;
                c = SupportNet.open(ctx, url);
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(read);
                c.setRequestProperty("User-Agent", "SVYAZ/1.306");
                c.setRequestProperty("Accept", "application/json");
                if (!tok.isEmpty())
                    c.setRequestProperty("Authorization", "Bearer " + tok);
                pinIfIp(c, ep);
                if (postBody != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                // The error stream may be null. readAll then returns "".
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String body = readAll(in);
                // Any HTTP answer, even an error code, marks this address as working.
                preferred = ep;
                Resp r = new Resp();
                r.code = code;
                r.body = body;
                if (code != 200) {
                    // В лог — чем ответил сайт.
                    String why = MailBox.error(body);
                    Log.i("SVYAZ-MAIL", "почта: " + path + " → " + code + " " + why);
                }
                return r;
            } catch (Exception e) {
                out.code = 0;
                // Each failure overwrites the last one, so only the reason from the last address
                // tried is kept.
                out.error = addressName(ep) + ": " + SupportNet.shortReason(e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // After every address fails, the next call starts with the address by digits.
        preferred = BY_IP;
        // Ни один адрес не ответил.
        Log.w("SVYAZ-MAIL", "почта: нет связи (" + out.error + ")");
        return out;
    }

    /* ---- файл (вложение) по авторизованному пути ---- */

    public static final class File {
        public int code;            // код ответа сайта; 0 — связи не было
        public byte[] bytes;
        public String name = "";
        public String sha256 = "";   // считали сами
        public String sha256Header = "";
        public boolean shaMatches = false;
        /** Что не вышло — по-человечески (с кодом сайта, если дошли). */
        public String error = "";
    }

    /**
     * Скачать файл по его пути с авторизацией. Байты отдаём целиком.
     */
    public static File file(Context ctx, ConfigStore cfg, String path) {
        File out = new File();
        out.error = "нет сети — проверь соединение";
        if (!haveNetwork(ctx)) return out;
        String tok = token(ctx, cfg);
        for (int ep : order()) {
            HttpURLConnection c = null;
            try {
                c = SupportNet.open(ctx, base(ep) + path);
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_FILE_MS);
                c.setRequestProperty("User-Agent", "SVYAZ/1.306");
                if (!tok.isEmpty())
                    c.setRequestProperty("Authorization", "Bearer " + tok);
                pinIfIp(c, ep);
                int code = c.getResponseCode();
                // Unlike once, a non-200 answer here returns without updating preferred.
                if (code != 200) {
                    out.code = code;
                    out.error = MailBox.openError(code,
                            MailBox.error(readAll(c.getErrorStream())));
                    return out;
                }
                byte[] bytes = readBytes(c.getInputStream());
                preferred = ep;
                out.code = 200;
                out.bytes = bytes;
                out.name = MailBox.fileNameFromDisposition(
                        c.getHeaderField("Content-Disposition"));
                out.sha256 = sha256(bytes);
                String hdr = c.getHeaderField("X-Sha256");
                out.sha256Header = hdr == null ? "" : hdr.trim();
                // A missing header counts as a match. The comparison ignores case because the
                // locally computed hash is lowercase hex.
                out.shaMatches = out.sha256Header.isEmpty()
                        || out.sha256Header.equalsIgnoreCase(out.sha256);
                out.error = "";
                return out;
            } catch (Exception e) {
                out.code = 0;
                out.error = addressName(ep) + ": " + SupportNet.shortReason(e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        preferred = BY_IP;
        return out;
    }

    /* ---- помощники по сети ---- */

    /** ОС сейчас видит сеть вообще? (не «интернет есть», только есть ли интерфейс) */
    public static boolean haveNetwork(Context ctx) {
        // With no context, a network is assumed and the request goes out.
        if (ctx == null) return true;   // без контекста не пугаем
        return SupportNet.physical(ctx) != null;
    }

    /** Порядок попыток: последний рабочий первым, запасной — следом. */
    private static int[] order() {
        int first = preferred;
        // For example, preferred = 1 gives {1, 0}, and preferred = 0 gives {0, 1}.
        int second = first == BY_IP ? BY_NAME : BY_IP;
        return new int[]{first, second};
    }

    /** Базовый адрес по варианту: 0 — по цифрам, 1 — по имени. */
    private static String base(int ep) {
        String host = ep == BY_IP ? "203.0.113.10" : "app-server.example";
        return "https://" + host;
    }

    private static String addressName(int ep) {
        return ep == BY_IP
                ? "адрес сервера 203.0.113.10 (Host app-server.example)"
                : "имя app-server.example";
    }

    /**
     * В режиме по цифрам — ставим Host-заголовок и сверяем сертификат по
     * имени. В режиме по имени ничего не меняем.
     */
    private static void pinIfIp(HttpURLConnection c, int ep) {
        // 0 is BY_IP. The address by name needs no changes.
        if (ep != 0) return;
        // The connection goes to the IP, but the server is shown the name, and the certificate is
        // checked against that name.
        c.setRequestProperty("Host", "app-server.example");
        if (c instanceof HttpsURLConnection)
            TlsCheck.applyExact((HttpsURLConnection) c, "app-server.example");
    }

    /** Токен устройства из настроек. Пустой — вызов уедет без Bearer. */
    static String token(Context ctx, ConfigStore cfg) {
        if (cfg == null) return "";
        String raw = cfg.devToken();
        if (raw == null) raw = "";
        String clean = raw.trim();
        // Непустой токен передаём и KeyResolver
        if (!clean.isEmpty()) KeyResolver.setDeviceToken(clean);
        return clean;
    }

    /**
     * Попросить свежий токен входом через ChatLogin. true — вход вернул
     * пустой результат, вызов можно повторять; false — вернул непустую строку
     * или упал.
     */
    static boolean refreshToken(Context ctx, ConfigStore cfg) {
        if (ctx == null || cfg == null) return false;
        try {
            String result = ChatLogin.loginNow(ctx.getApplicationContext(), cfg,
                    new ChatCredentialStore(ctx.getApplicationContext()), Checkin.deviceId(ctx));
            // A null or empty login result means success. Any text, or an exception, means no
            // retry.
            return result == null || result.isEmpty();
        } catch (Exception e) {
            Log.w("SVYAZ-MAIL", "почта: новый токен не получен: " + e);
            return false;
        }
    }

    /**
     * A null stream gives "", not an exception.
     */
    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(data == null ? new byte[0] : data);
            StringBuilder sb = new StringBuilder(h.length * 2);
            // Two lowercase hex digits per byte. A 32-byte SHA-256 becomes 64 characters.
            // Locale.ROOT keeps the digits ASCII.
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // On failure an empty hash is returned. It then matches only when the header is absent
            // or empty.
            return "";
        }
    }

    /** Строку — в путь/параметр (URL-кодирование UTF-8). */
    public static String q(String s) {
        try {
            // Form encoding: a space becomes '+', and null is treated as an empty string.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Адрес по цифрам (с подстановкой Host). */
    public static final int BY_IP = 0;
    /** Адрес по имени. */
    public static final int BY_NAME = 1;

    /** Последний рабочий вариант. */
    private static volatile int preferred;
}
