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
 * Старая смена имени: аккаунт узнаём по id и устройству, без токена входа.
 * POST {@link AccountApi#API}/rename {id, device, name} → 200 {account}; 404 — аккаунта нет.
 */
public final class SvyazAccount {

    private SvyazAccount() {}

    public static final class Result {
        public boolean ok;
        public int code;            // HTTP-код; 0 — не достучались
        public String message = "";
    }

    public static Result rename(Context ctx, ConfigStore store, String name) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            JSONObject b = new JSONObject();
            b.put("id", store.accountId());
            b.put("device", Checkin.deviceId(ctx));
            b.put("name", name == null ? "" : name);
            c = (HttpURLConnection) new URL(AccountApi.API + "/rename").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "SVYAZ/1.306");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(b.toString().getBytes(StandardCharsets.UTF_8));
            }
            r.code = c.getResponseCode();
            InputStream is = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) try (InputStream in = is) { in.transferTo(new ByteArrayOutputStream()); }
        } catch (Exception e) {
            r.code = 0;
        } finally {
            if (c != null) c.disconnect();
        }
        r.ok = r.code == 200;
        if (!r.ok) r.message = r.code == 0 ? "Нет сети. Проверь соединение и повтори."
                : r.code == 404 ? "Аккаунт не найден — войди по номеру заново."
                : "Сервер не ответил (код " + r.code + "). Повтори позже.";
        return r;
    }
}
