package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Отчёт об обновлении: на новой версии ждёт до WAIT_SEC секунд подключения
 * туннеля и шлёт результат на сервер.
 *
 * Отметка об отправленной версии ставится, только когда сервер вернул 200 —
 * иначе попытка повторится на следующем запуске.
 */
public final class UpdateReporter {

    private static final String PREFS = "bpvpn";
    private static final String K_DONE = "reported_ver";
    private static final int WAIT_SEC = 30;

    private UpdateReporter() { }

    public static void sendIfNew(Context ctx, ConfigStore store) {
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The check here and the stored mark use BuildConfig.VERSION_CODE; the body below still
        // writes 306 and "1.306" out and must change with the version.
        if (sp.getInt(K_DONE, 0) >= BuildConfig.VERSION_CODE) return;

        // Waiting and network I/O run on a background thread.
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            String tunnel = "fail";
            // This polls once a second, at most WAIT_SEC times. It stops early on connect or on
            // interrupt.
            for (int i = 0; i < WAIT_SEC; i++) {
                if ("on".equals(store.state())) { tunnel = "ok"; break; }
                try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
            }
            // secs is the actual wait, for example 0 if the tunnel was already connected.
            long secs = (System.currentTimeMillis() - t0) / 1000;
            String body = "{\"dev\":\"" + Checkin.deviceId(ctx)
                    + "\",\"ver\":306"
                    + ",\"name\":\"1.306\""
                    + ",\"event\":\"after_update\""
                    + ",\"tunnel\":\"" + tunnel + "\""
                    + ",\"secs\":" + secs
                    + ",\"api\":" + Build.VERSION.SDK_INT + "}";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(
                        "https://updates.example/vpn/app/update/report").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.getOutputStream().write(body.getBytes("UTF-8"));
                int code = c.getResponseCode();
                Log.i("SVYAZ-UPD", "отчёт об обновлении: " + code
                        + " tunnel=" + tunnel + " secs=" + secs);
                // Only 200 counts as sent. Any other code leaves the mark unset, so the report
                // repeats on the next launch.
                if (code == 200) {
                    sp.edit().putInt(K_DONE, BuildConfig.VERSION_CODE).apply();
                }
            } catch (Throwable t) {
                Log.w("SVYAZ-UPD", "отчёт не ушёл: " + t);
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }
}
