/*
 * Sends a complaint report from a new background thread. The report is a JSON body with the device
 * id, model, version, service, note, and the config's state and last error. It is POSTed to at
 * most two routes, a hostname and a fixed address, stopping at the first response of 200. A DNS
 * check decides which route is tried first. The result is written to the config log and then
 * passed to the callback.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Жалоба на сервис: POST на /vpn/app/report с данными устройства и
 *  состоянием. Сначала по имени хоста, затем по IP (наоборот, если DNS
 *  имя не разрешает). */
public final class Report {
    private static final String PATH = "/vpn/app/report";
    /**
     * ok is true only after an HTTP 200; voice is a user-facing message. done is called on the
     * worker thread, not the main thread.
     */
    public interface Callback { void done(boolean ok, String voice); }

    private Report() {}

    /** service — текущий сервис, note — что случилось. */
    public static void send(Context ctx, ConfigStore config, String service,
                            String note, final Callback cb) {
        new Thread(() -> {
            boolean ok = false; String voice;
            try {
                // JSONObject.put can throw JSONException. The outer catch then sets voice from the
                // exception message, and no request is made.
                JSONObject body = new JSONObject()
                        .put("id", Checkin.deviceId(ctx))
                        .put("model", Build.MODEL)
                        .put("vn", "1.306")
                        .put("vc", BuildConfig.VERSION_CODE)
                        .put("service", service)
                        .put("note", note == null ? "" : note)
                        .put("state", config.state())
                        .put("err", config.lastError());
                byte[] payload = body.toString().getBytes("UTF-8");
                String[] urls = {
                        "https://service.example" + PATH,
                        "https://203.0.113.10" + PATH
                };
                boolean dnsOk = Dns.hostResolves();
                for (int attempt = 0; attempt < urls.length && !ok; attempt++) {
                    // With DNS working, attempt 0 uses urls[0] (the hostname) and attempt 1 uses
                    // urls[1]. Without it, attempt 0 uses urls[1] (the address) and attempt 1 uses
                    // urls[0].
                    String url = dnsOk ? urls[attempt] : urls[urls.length - 1 - attempt];
                    // The address route is matched by its text followed by a slash, so only a URL
                    // that starts with that address gets the Host header and TLS setup below.
                    boolean viaIp = url.contains("//203.0.113.10/");
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        c.setRequestMethod("POST");
                        c.setConnectTimeout(8000); c.setReadTimeout(8000);
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        c.setRequestProperty("User-Agent", "BPVPN/1.306");
                        // When connecting by address, the Host header still names the service host
                        // for the server, and the certificate is checked against that host.
                        if (viaIp) c.setRequestProperty("Host", "service.example");
                        if (viaIp && c instanceof HttpsURLConnection) {
                            TlsCheck.apply((HttpsURLConnection) c, "service.example");
                        }
                        try (OutputStream out = c.getOutputStream()) { out.write(payload); }
                        // Only exactly 200 counts as success; any other status, such as 204, moves
                        // on to the next route.
                        ok = c.getResponseCode() == 200;
                    } catch (Exception ignored) {
                        // канал закрыт — пробуем следующий маршрут
                    } finally { if (c != null) c.disconnect(); }
                }
                voice = ok ? "Спасибо, передал" : "не удалось отправить — проверь интернет";
            } catch (Exception e) {
                voice = "не удалось отправить: " + e.getMessage();
            }
            // This line runs after both the success path and the outer catch, so every send leaves
            // one log line.
            config.appendLog("жалоба: " + service + " → " + (ok ? "отправлена" : "не ушла"));
            final boolean done = ok; final String msg = voice;
            if (cb != null) cb.done(done, msg);
        }).start();
    }
}
