package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Этапы установки: «установлено», «первый запуск», «установку отменили».
 * Событие сначала ложится в очередь на телефоне, потом уходит на
 * BuildConfig.STAGE_URL; не ушло — уйдёт при следующем flush (на старте).
 * «Установлено» одной версии шлём один раз: о нём говорят и InstallReceiver,
 * и VpnApp на первом запуске новой версии.
 */
public final class StageReport {

    private static final String TAG = "SVYAZ-STAGE";
    private static final String PREFS = "svyaz_stage";
    private static final String K_QUEUE = "queue";
    private static final String K_INSTALLED = "installed_vc";

    /** Один поток: события уходят по очереди, вызывающий не ждёт. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stage-report");
        t.setDaemon(true);
        return t;
    });

    private StageReport() {}

    public static void installed(Context ctx, int versionCode, String versionName) {
        try {
            SharedPreferences p = prefs(ctx);
            synchronized (StageReport.class) {
                if (p.getInt(K_INSTALLED, 0) == versionCode) return;
                p.edit().putInt(K_INSTALLED, versionCode).apply();
            }
            add(ctx, "installed", versionCode, versionName, "");
        } catch (Throwable t) {
            Log.w(TAG, "установка не отмечена: " + t);
        }
    }

    public static void firstLaunch(Context ctx, int versionCode, String versionName) {
        add(ctx, "first_launch", versionCode, versionName, "");
    }

    public static void installCanceled(Context ctx, int versionCode, String versionName,
                                       String message) {
        add(ctx, "install_canceled", versionCode, versionName, message);
    }

    /** Отправить накопленное. Не бросает и не ждёт сети. */
    public static void flush(Context ctx) {
        try {
            final Context app = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
            SENDER.execute(() -> send(app));
        } catch (Throwable t) {
            Log.w(TAG, "отправка не запущена: " + t);
        }
    }

    private static void add(Context ctx, String event, int vc, String vn, String msg) {
        try {
            JSONObject e = new JSONObject()
                    .put("dev", Checkin.deviceId(ctx))
                    .put("vc", vc)
                    .put("vn", vn == null ? "" : vn)
                    .put("event", event)
                    .put("msg", msg == null ? "" : msg)
                    .put("api", Build.VERSION.SDK_INT)
                    .put("ts", System.currentTimeMillis() / 1000L);
            synchronized (StageReport.class) {
                JSONArray q = queue(ctx);
                q.put(e);
                prefs(ctx).edit().putString(K_QUEUE, q.toString()).commit();
            }
            Log.i(TAG, "этап в очереди: " + event + " " + vn);
        } catch (Throwable t) {
            Log.w(TAG, "этап не записан: " + t);
        }
        flush(ctx);
    }

    /** Шлёт по одному с головы очереди; первый отказ — стоп до следующего раза. */
    private static void send(Context ctx) {
        while (true) {
            JSONObject head;
            synchronized (StageReport.class) {
                JSONArray q = queue(ctx);
                if (q.length() == 0) return;
                head = q.optJSONObject(0);
            }
            int code = head == null ? 200 : post(head.toString());
            if (code != 200) {
                Log.i(TAG, "этап не ушёл (код " + code + "), повторю при следующем старте");
                return;
            }
            synchronized (StageReport.class) {
                JSONArray q = queue(ctx);
                JSONArray rest = new JSONArray();
                for (int i = 1; i < q.length(); i++) rest.put(q.opt(i));
                prefs(ctx).edit().putString(K_QUEUE, rest.toString()).commit();
            }
        }
    }

    private static int post(String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BuildConfig.STAGE_URL).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "SVYAZ/" + BuildConfig.VERSION_NAME);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode();
        } catch (Throwable t) {
            Log.i(TAG, "этап: нет связи с сервером: " + t);
            return 0;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static JSONArray queue(Context ctx) {
        try {
            return new JSONArray(prefs(ctx).getString(K_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
