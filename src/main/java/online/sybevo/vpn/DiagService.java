package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Канал удалённой диагностики: служба переднего плана, которая, пока диагностика
 * включена, спрашивает сервер ({@link BuildConfig#DIAG_URL}), нет ли вопросов, и отвечает
 * журналом, logcat или снимком экрана ({@link DiagShot}). Каждый запрос подписан
 * по {@link DiagContract}: ключ — секрет устройства, переданный при привязке.
 * Всё, что уходит, очищено от секретов и обрезано по пределам контракта.
 */
public class DiagService extends Service {
    private static final String PREFS = "svyaz_diag";

    /** Как часто спрашивать сервер. */
    static final long POLL_MS = 30_000L;

    /** Заголовки подписи. */
    static final String H_DEVICE = "X-Diag-Device";
    static final String H_TS = "X-Diag-Ts";
    static final String H_NONCE = "X-Diag-Nonce";
    static final String H_SIGN = "X-Diag-Sign";

    /** Итог привязки. */
    public static final class Reg {
        public boolean ok;
        public String name = "";
        public String why = "";
    }

    /** Ответ сервера; code 0 — ответа нет, text — тогда причина. */
    public static final class Reply {
        public int code;
        public String text = "";

        public boolean ok() { return code == 200; }
    }

    private Thread worker;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context ctx) { return prefs(ctx).getBoolean("enabled", false); }

    /** Включить или выключить канал; служба поднимается или останавливается сразу. */
    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("enabled", on).commit();
        Intent i = new Intent(ctx, DiagService.class);
        try {
            if (on) ctx.startForegroundService(i); else ctx.stopService(i);
        } catch (Exception e) {
            setError(ctx, "служба не поднялась: " + e);
        }
    }

    public static boolean registered(Context ctx) { return prefs(ctx).getBoolean("registered", false); }

    public static String lastError(Context ctx) { return prefs(ctx).getString("error", ""); }

    public static String deviceName(Context ctx) { return prefs(ctx).getString("name", ""); }

    /** Последний ответ сервера, секунды эпохи; 0 — ещё не было. */
    public static long lastSeen(Context ctx) { return prefs(ctx).getLong("seen", 0L); }

    private static void setError(Context ctx, String err) {
        prefs(ctx).edit().putString("error", err == null ? "" : err).apply();
    }

    private static void seen(Context ctx) {
        prefs(ctx).edit().putString("error", "")
                .putLong("seen", System.currentTimeMillis() / 1000L).apply();
    }

    /**
     * Привязать телефон к серверу: передать секрет устройства, получить имя.
     * Блокирует — только из рабочего потока.
     */
    public static synchronized Reg bind(Context ctx) {
        Reg r = new Reg();
        SharedPreferences p = prefs(ctx);
        if (registered(ctx)) {
            r.ok = true;
            r.name = deviceName(ctx);
            return r;
        }
        String secret = p.getString("secret", "");
        if (secret.isEmpty()) {
            secret = DiagContract.nonce() + DiagContract.nonce()
                    + DiagContract.nonce() + DiagContract.nonce();
            p.edit().putString("secret", secret).commit();
        }
        Reply rep;
        try {
            JSONObject o = new JSONObject()
                    .put("dev", Checkin.deviceId(ctx))
                    .put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("vc", BuildConfig.VERSION_CODE)
                    .put("vn", "1.306")
                    .put("secret", secret);
            rep = call(ctx, "/bind", o.toString(), secret);
        } catch (Exception e) {
            rep = new Reply();
            rep.text = e.toString();
        }
        String name = "";
        if (rep.ok()) {
            try {
                JSONObject a = new JSONObject(rep.text);
                if (a.optBoolean("ok", false)) {
                    r.ok = true;
                    name = a.optString("name", "");
                } else {
                    r.why = a.optString("error", "сервер не принял привязку");
                }
            } catch (Exception e) {
                r.why = "сервер ответил непонятно";
            }
        } else {
            r.why = rep.code == 0 ? "нет связи с сервером: " + rep.text : "сервер ответил " + rep.code;
        }
        if (r.ok) {
            r.name = name;
            p.edit().putBoolean("registered", true).putString("name", name).commit();
            seen(ctx);
        } else {
            setError(ctx, r.why);
        }
        return r;
    }

    /** Подписанный POST на {@code DIAG_URL + path}. Блокирует. */
    public static Reply post(Context ctx, String path, String body) {
        return call(ctx, path, body, prefs(ctx).getString("secret", ""));
    }

    private static Reply call(Context ctx, String path, String body, String secret) {
        Reply r = new Reply();
        HttpURLConnection c = null;
        try {
            URL url = new URL(BuildConfig.DIAG_URL + path);
            long ts = System.currentTimeMillis() / 1000L;
            String b = body == null ? "" : body;
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "BPVPN/1.306");
            c.setRequestProperty(H_DEVICE, Checkin.deviceId(ctx));
            c.setRequestProperty(H_TS, String.valueOf(ts));
            c.setRequestProperty(H_NONCE, DiagContract.nonce());
            c.setRequestProperty(H_SIGN, DiagContract.sign(secret, "POST", ts, url.getPath(), b));
            try (OutputStream os = c.getOutputStream()) {
                os.write(b.getBytes(StandardCharsets.UTF_8));
            }
            r.code = c.getResponseCode();
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                try (InputStream is = in) {
                    r.text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            r.code = 0;
            r.text = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    // ----- служба -----

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService обязывает поднять уведомление, даже если канал уже выключен.
        foreground(false);
        if (!enabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::loop, "diag-channel");
            worker.setDaemon(true);
            worker.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (worker != null) worker.interrupt();
        worker = null;
        super.onDestroy();
    }

    private void loop() {
        Context ctx = getApplicationContext();
        while (enabled(ctx) && !Thread.currentThread().isInterrupted()) {
            if (!registered(ctx)) bind(ctx);
            if (registered(ctx)) pollOnce(ctx);
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Один опрос: забрать вопросы и ответить на каждый. */
    private void pollOnce(Context ctx) {
        Reply q = post(ctx, "/poll", "{}");
        if (q.code == 401) {
            // Сервер не узнал подпись — привязываемся заново на следующем круге.
            prefs(ctx).edit().putBoolean("registered", false).apply();
            setError(ctx, "сервер не узнал телефон, привязываю заново");
            return;
        }
        if (!q.ok()) {
            setError(ctx, q.code == 0 ? "нет связи с сервером" : "сервер ответил " + q.code);
            return;
        }
        seen(ctx);
        try {
            JSONArray asks = new JSONObject(q.text).optJSONArray("ask");
            for (int i = 0; asks != null && i < asks.length(); i++) {
                JSONObject a = asks.getJSONObject(i);
                JSONObject ans = answer(ctx, a.optString("what", ""));
                ans.put("id", a.optString("id", ""));
                Reply sent = post(ctx, "/answer", ans.toString());
                new ConfigStore(ctx).appendLog("диагностика: ответ «" + a.optString("what", "")
                        + "» → " + (sent.ok() ? "ушёл" : "не ушёл (" + sent.code + ")"));
            }
        } catch (Exception e) {
            setError(ctx, "вопрос не разобран: " + e.getMessage());
        }
    }

    /** Ответ на вопрос сервера: журнал, logcat или снимок экрана. */
    private JSONObject answer(Context ctx, String what) throws Exception {
        JSONObject o = new JSONObject().put("what", what);
        switch (what) {
            case "journal": {
                ConfigStore store = new ConfigStore(ctx);
                store.flushNow();
                o.put("text", DiagContract.cut(DiagContract.redact(Passport.scrub(store.log()),
                        store.key(), store.code(), store.devToken()), DiagContract.JOURNAL_LIMIT));
                break;
            }
            case "logcat":
                o.put("text", DiagContract.cut(DiagContract.redact(Passport.scrub(logcat())),
                        DiagContract.REPORT_LIMIT));
                break;
            case "shot":
                try {
                    if (Build.VERSION.SDK_INT >= 34) foreground(true);
                    byte[] jpeg = DiagShot.take(ctx);
                    o.put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP));
                    notifyShot();
                } catch (Exception e) {
                    o.put("error", "снимок не получился: " + e.getMessage());
                } finally {
                    if (Build.VERSION.SDK_INT >= 34) foreground(false);
                }
                break;
            default:
                o.put("error", "не знаю такого вопроса");
        }
        return o;
    }

    /** Последние строки logcat с разрешёнными тегами. */
    private static String logcat() {
        StringBuilder sb = new StringBuilder();
        try {
            Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t",
                    String.valueOf(DiagContract.LOGCAT_LINES * 4)).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (DiagContract.logcatLineAllowed(line)) sb.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            return "logcat недоступен: " + e.getMessage();
        }
        return DiagContract.tailLines(sb.toString(), DiagContract.LOGCAT_LINES);
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(Notify.CH_DIAG) == null) {
            NotificationChannel ch = new NotificationChannel(Notify.CH_DIAG,
                    "СВЯЗЬ — диагностика", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification note(String text) {
        ensureChannel();
        Notification.Builder b = new Notification.Builder(this, Notify.CH_DIAG)
                .setContentTitle("Связь: удалённая диагностика").setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_svyaz).setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    /** Уведомление переднего плана; withShot — на время снимка экрана (тип mediaProjection). */
    private void foreground(boolean withShot) {
        Notification n = note("канал открыт — поддержка может запросить журнал");
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(Notify.SLOT_DIAG, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        | (withShot ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0));
            } else {
                startForeground(Notify.SLOT_DIAG, n);
            }
        } catch (Throwable t) {
            new ConfigStore(this).appendLog("диагностика: уведомление не поднялось — " + t);
        }
    }

    private void notifyShot() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = new Notification.Builder(this, Notify.CH_DIAG)
                .setContentTitle("Связь: снимок экрана ушёл поддержке")
                .setContentText("разрешение действует до перезапуска приложения")
                .setSmallIcon(R.drawable.ic_stat_svyaz).setAutoCancel(true).build();
        nm.notify(Notify.SLOT_DIAG_SHOT, n);
    }
}
