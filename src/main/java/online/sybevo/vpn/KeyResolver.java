/*
 * Turns a stored connection setting into a key string. Text without an HTTP(S) scheme passes
 * through unchanged. An address gets any missing dev and node query parameters and is fetched
 * through exchange, which is also what postStatus uses for POSTs to SERVICE. The token and node
 * set by the setters are read on every later request, so they only apply to calls made after they
 * are set. via and trace describe only the most recent exchange.
 */
package online.sybevo.vpn;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Ключ подключения из того, что сохранено: ссылка vless:// или JSON конфига — как есть;
 * адрес (код доступа https://keys.example/vpn/c/&lt;КОД&gt;.key, авто-ключ …/key/auto) — с сервера.
 * К адресу добавляются устройство (dev) и узел (node), к запросу — токен устройства (Bearer).
 * Сперва идём по имени, не вышло — по зашитому адресу с именем в заголовке Host.
 * Отказы сервера — {@link CodeError}: 401 — токен не принят (5), 403 — устройство отозвано (6),
 * 404 — код не найден (1), 410 — код закрыт (3).
 */
public final class KeyResolver {

    private KeyResolver() {}

    /** Сервер регистрации устройства. */
    static final String SERVICE = "https://vpn-service.example";

    /**
     * Only resolve throws it, for the four status codes in its switch. Every other failure there
     * is a plain Exception, so callers must not expect kind on all errors.
     */
    public static final class CodeError extends Exception {
        public final int kind;

        CodeError(int kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    /**
     * An empty string means no Authorization header is sent. The setters store trimmed values and
     * turn null into "". volatile lets a request on another thread see the newest value.
     */
    private static volatile String token = "";
    private static volatile String node = "";
    /**
     * Cleared at the start of resolve and rewritten by exchange. A pass-through key leaves both
     * empty.
     */
    private static volatile String via = "";
    private static volatile String trace = "";

    public static void setDeviceToken(String t) { token = t == null ? "" : t.trim(); }

    public static void setNode(String id) { node = id == null ? "" : id.trim(); }

    /** Каким путём дошли до сервера в последний раз; пусто — сервер не нужен был. */
    public static String lastVia() { return via; }

    /** Все попытки последнего запроса: путь и ответ. */
    public static String lastTrace() { return trace; }

    public static String resolve(String keyOrUrl, String deviceId) throws Exception {
        String k = keyOrUrl == null ? "" : keyOrUrl.trim();
        via = "";
        trace = "";
        if (k.isEmpty()) throw new Exception("нет ключа подключения");
        // Any non-HTTP text is returned as is, with no vless or JSON check, and with via left
        // empty.
        if (!k.startsWith("https://") && !k.startsWith("http://")) return k;
        Uri u = Uri.parse(k);
        Uri.Builder b = u.buildUpon();
        // Parameters already in the address win: an address carrying dev=A keeps A even if
        // deviceId differs.
        if (u.getQueryParameter("dev") == null && deviceId != null && !deviceId.isEmpty())
            b.appendQueryParameter("dev", deviceId);
        if (u.getQueryParameter("node") == null && !node.isEmpty()) b.appendQueryParameter("node", node);
        String[] r = exchange(b.build().toString(), "GET", null);
        // exchange builds r[0] with String.valueOf(code), so it always parses as a number.
        int code = Integer.parseInt(r[0]);
        String body = r[1].trim();
        if (code == 200) {
            if (body.isEmpty()) throw new Exception("пустой ответ сервера");
            // A 200 counts as a key only if the trimmed body starts with a vless link or a JSON
            // object.
            if (!body.startsWith("vless://") && !body.startsWith("{"))
                throw new Exception("сервер ответил не ключом");
            return body;
        }
        // errorOf yields ": reason" or "", so it appends straight onto each message below.
        String why = errorOf(body);
        switch (code) {
            case 401: throw new CodeError(5, "токен устройства не принят" + why);
            case 403: throw new CodeError(6, "устройство отозвано (403)" + why);
            case 404: throw new CodeError(1, "код не найден" + why);
            case 410: throw new CodeError(3, "код закрыт" + why);
            default: throw new Exception("сервер ответил " + code + why);
        }
    }

    /** POST на сервер устройства; {код HTTP, тело}, "0" — не достучались. */
    public static String[] postStatus(String path, String json) {
        // Both attempts in exchange failing surfaces here as {"0", ""} instead of an exception.
        try {
            return exchange(SERVICE + path, "POST", json);
        } catch (Exception e) {
            return new String[]{"0", ""};
        }
    }

    /** Запрос по имени, затем по зашитому адресу; ответ первого, кто ответил. */
    private static String[] exchange(String url, String method, String body) throws Exception {
        String host = Uri.parse(url).getHost();
        String byIp = url.replaceFirst("//" + host, "//" + Dns.IP);
        StringBuilder tr = new StringBuilder();
        Exception last = null;
        // Only a thrown exception moves on to the IP target. Any HTTP status, even 404, is an
        // answer and ends the loop.
        for (String target : new String[]{url, byIp}) {
            boolean ip = !target.equals(url);
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(target).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(8000);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                // The IP URL no longer contains the name, so the Host header carries it.
                // TlsCheck.apply is also given the name for HTTPS.
                if (ip) {
                    c.setRequestProperty("Host", host);
                    if (c instanceof HttpsURLConnection) TlsCheck.apply((HttpsURLConnection) c, host);
                }
                // The body has to be written before getResponseCode, because that call sends the
                // request.
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
                }
                int code = c.getResponseCode();
                // Statuses of 400 and up are read from the error stream, which can be null, hence
                // the null check below.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = "";
                if (in != null) try (InputStream s = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    s.transferTo(out);
                    text = out.toString("UTF-8");
                }
                // trace grows per attempt. For example, a timed-out name followed by a working IP
                // gives "name: SocketTimeoutException → IP <Dns.IP>: 200".
                tr.append(tr.length() == 0 ? "" : " → ").append(ip ? "IP " + Dns.IP : host).append(": ").append(code);
                via = ip ? "по адресу " + Dns.IP : "по имени " + host;
                trace = tr.toString();
                return new String[]{String.valueOf(code), text};
            } catch (Exception e) {
                last = e;
                tr.append(tr.length() == 0 ? "" : " → ").append(ip ? "IP " + Dns.IP : host).append(": ")
                  .append(e.getClass().getSimpleName());
                trace = tr.toString();
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // This is reached only when both attempts threw, so last is non-null.
        throw last;
    }

    /**
     * Pulls the "error" field from a JSON body. A non-JSON body or a missing field gives "".
     */
    private static String errorOf(String body) {
        try {
            String e = new JSONObject(body).optString("error", "");
            return e.isEmpty() ? "" : ": " + e;
        } catch (Exception ignored) {
            return "";
        }
    }
}
