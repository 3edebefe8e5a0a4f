/*
 * Keeps a JSON snapshot of the app's state in the app's external files directory and also writes a
 * separate config.json there. Each write rebuilds the snapshot whole from ConfigStore and a few
 * other sources. tlsProbe runs a TLS request on a background thread, stores its verdict in
 * ConfigStore and then calls write, so the snapshot includes it. Every file step quietly does
 * nothing when the directory is unavailable or the write throws.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Файл состояния приложения и команды для агента.
 */
public final class AgentBridge {
    private AgentBridge() {}

    public static final String FILE_NAME = "state.json";

    public static final String CMD_START    = "online.sybevo.vpn.CMD_START";
    public static final String CMD_STOP     = "online.sybevo.vpn.CMD_STOP";
    public static final String CMD_SET_CODE = "online.sybevo.vpn.CMD_SET_CODE";
    public static final String CMD_TLS_TEST = "online.sybevo.vpn.CMD_TLS_TEST";

    /** Адрес ключа по коду. */
    public static String keyUrl(String code) {
        // The code is trimmed and upper-cased with the root locale, so " ab12 " ends in
        // "/AB12.key" whatever the device language.
        return "https://keys.example/vpn/c/" + code.trim().toUpperCase(Locale.ROOT) + ".key";
    }

    public static File stateFile(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        // Returns null when external storage is unavailable, so callers must check, as write does.
        return dir == null ? null : new File(dir, FILE_NAME);
    }

    /** Собирает вердикт сайт/пин/сертификат в ConfigStore.setTlsTest и пишет файл состояния. */
    public static void tlsProbe(Context ctx, ConfigStore store) {
        new Thread(() -> {
            Tls.Response r = Tls.get("203.0.113.10", "site.example", "/vpn/app/version.json", 8000);
            String res;
            // A 404 or 409 still means the server answered with the pin accepted, so that text
            // leaves out the certificate details that the 200 branch and the other codes include.
            if (r.code == 200) res = "по IP: 200 — пин принят, сертификат " + r.cert + " (" + r.note + ")";
            else if (r.code == 409 || r.code == 404)
                res = "по IP: " + r.code + " — сервер ответил, пин принят";
            else res = "по IP: " + r.code + " — " + r.note + " · сертификат " + r.cert;
            store.setTlsTest(res);
            write(ctx, store);
        }).start();
    }

    /** Пишет config.json в папку приложения. */
    public static void writeConfig(Context ctx, String json) {
        try {
            File base = ctx.getExternalFilesDir(null);
            if (base == null) return;
            if (!base.exists()) base.mkdirs();
            File f = new File(base, "config.json");
            // Passing false replaces the file rather than appending to it.
            try (FileOutputStream o = new FileOutputStream(f, false)) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }

    public static void write(Context ctx, ConfigStore store) {
        try {
            File f = stateFile(ctx);
            if (f == null) return;
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();

            String log = store.log();
            // Only the last 8000 characters of the log are kept, which bounds the file size. A
            // 10000-character log loses its first 2000.
            if (log.length() > 8000) log = log.substring(log.length() - 8000);

            JSONObject j = new JSONObject();
            // The timestamp is stored in whole seconds, not milliseconds.
            j.put("ts", System.currentTimeMillis() / 1000);
            j.put("vn", "1.306");
            j.put("vc", BuildConfig.VERSION_CODE);
            j.put("state", store.state());
            j.put("code", store.code());
            j.put("hasKey", store.hasKey());
            j.put("dns", store.dnsMode());
            j.put("directCount", store.directCount());
            j.put("cidrCount", store.cidrCount());
            j.put("tlsTest", store.tlsTest());
            j.put("keyVia", KeyResolver.lastVia());
            j.put("err", store.lastError());
            j.put("probe", store.probe());
            j.put("deviceId", Checkin.deviceId(ctx));
            j.put("log", log);

            try (FileOutputStream o = new FileOutputStream(f, false)) {
                o.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }
}
