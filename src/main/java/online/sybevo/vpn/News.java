/*
 * Fetches the announcement feed on a background thread named "news" and hands the parsed items to
 * a callback. It makes up to two attempts. The first goes to the domain. The second, made only if
 * the first threw, goes to the fixed IP with the domain in the Host header, and the HTTPS
 * connection is passed to TlsCheck.apply. The callback runs once, on the worker thread, so callers
 * that touch views must switch threads themselves.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Лента объявлений: эндпоинт
 * /vpn/app/news?since=<lastId> → {"items":[{id,ts,title,body,important}]}.
 * Сначала запрос идёт на домен, потом на прямой IP с Host-заголовком
 * и проверкой TLS через TlsCheck.
 */
public final class News {

    /**
     * On success this receives the parsed list and a null error. After both attempts fail it
     * receives the last failure's message, or the exception's simple class name when that message
     * is null.
     */
    public interface Callback {
        void onResult(List<Item> items, String error);
    }

    /**
     * Fields keep these defaults when a key is absent from the JSON: 0 for id and ts, empty
     * strings for text, and false for important.
     */
    public static final class Item {
        public int id;
        public long ts;          // unix-секунды
        public String title = "";
        public String body = "";
        public boolean important;
    }

    private News() {}

    public static void fetch(Context ctx, int since, Callback cb) {
        new Thread(() -> {
            String path = "/vpn/app/news?since=" + since;
            List<Item> items = new ArrayList<>();
            String lastErr = null;
            // The break after a successful parse ends the loop, so the IP request is made only
            // when the domain request threw.
            for (int attempt = 0; attempt < 2; attempt++) {
                boolean domain = (attempt == 0);
                String base = domain ? "https://app-service.example"
                                     : "https://203.0.113.10";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(base + path).openConnection();
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    conn.setRequestProperty("User-Agent", "BPVPN/1.306");
                    if (!domain) {
                        conn.setRequestProperty("Host", "app-service.example");
                        if (conn instanceof HttpsURLConnection)
                            TlsCheck.apply((HttpsURLConnection) conn, "app-service.example");
                    }
                    if (conn.getResponseCode() != 200)
                        throw new Exception("сервер ответил " + conn.getResponseCode());
                    // байты собираются целиком и декодируются один раз, чтобы не рвать UTF-8 на границе буфера
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    // A missing or non-array items key gives an empty list instead of an error.
                    JSONArray arr = json.optJSONArray("items");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            Item it = new Item();
                            it.id        = o.optInt("id", 0);
                            it.ts        = o.optLong("ts", 0);
                            it.title     = o.optString("title", "");
                            it.body      = o.optString("body", "");
                            it.important = o.optBoolean("important", false);
                            items.add(it);
                        }
                    }
                    // Clearing the error marks success even when the earlier attempt failed.
                    lastErr = null;
                    break;
                } catch (Exception e) {
                    lastErr = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                } finally {
                    // This runs after success and failure alike, so the connection is released
                    // before the next attempt or the callback.
                    if (conn != null) conn.disconnect();
                }
            }
            cb.onResult(items, lastErr);
        }, "news").start();
    }
}
