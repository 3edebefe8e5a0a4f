package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Сервер обратной связи ({@link BuildConfig#FEEDBACK_API}): знает ли он номер этого устройства.
 * GET /vpn/app/feedback/phone?device=&lt;id&gt; → {phone}; пусто — не знает.
 */
public final class Feedback {

    private Feedback() {}

    /** Номер, который сервер связал с устройством; "" — не знает. Назвал — устройство признано. */
    public static String fetchPhone(Context ctx, ConfigStore config) throws Exception {
        String url = BuildConfig.FEEDBACK_API + "/vpn/app/feedback/phone?device="
                + URLEncoder.encode(Checkin.deviceId(ctx), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SVYAZ/1.306");
            int code = c.getResponseCode();
            if (code == 404) return "";
            if (code != 200) throw new java.io.IOException("HTTP " + code);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { in.transferTo(buf); }
            String phone = new JSONObject(buf.toString("UTF-8")).optString("phone", "").trim();
            if (!phone.isEmpty()) config.setRegisteredWithServer(true);
            return phone;
        } finally {
            c.disconnect();
        }
    }
}
