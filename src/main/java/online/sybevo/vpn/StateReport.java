package online.sybevo.vpn;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Репорт состояния на сервер: {@code POST /vpn/app/state} с Bearer-токеном устройства.
 * При 401 устройство перерегистрируется и пакет пересылается со свежим токеном.
 *
 * <p>Любой переход состояния сразу уходит на сервер. Плюс heartbeat каждые 10 минут —
 * по полю {@code since} сервер видит, как долго держится текущее состояние. Heartbeat
 * не пишет успешную отправку в журнал.</p>
 *
 * <p>Сеть — в отдельном потоке поверх одного {@link ScheduledExecutorService}.</p>
 */
public final class StateReport {

    /**
     * The state endpoint is on the same host that send() matches when it falls back to the direct
     * IP, so changing the host here also disables that fallback.
     */
    private static final String URL_STATE =
            "https://status.example/vpn/app/state";
    /** Регистрация устройства — отсюда берётся новый токен. */
    private static final String URL_REGISTER =
            "https://status.example/vpn/device/register";

    /** Период heartbeat — 10 минут. */
    private static final long HEARTBEAT_MS = 600_000L;
    /** Минимум между повторными отправками того же состояния. */
    private static final long RETRY_MS = 60_000L;

    /**
     * Base pause for follow-up sends, multiplied by the attempt number: 10 s, then 20 s, then 30
     * s.
     */
    private static final long RETRY_DELAY_MS = 10_000L;
    private static final int RETRIES = 3;

    /**
     * A single thread runs all posts, heartbeats and retries one after another, so two posts never
     * overlap.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "state-report");
                // A daemon thread does not keep the process alive while only this reporter has
                // work.
                t.setDaemon(true);
                return t;
            });

    /** Последнее опубликованное состояние, его ошибка и момент, когда оно наступило
     *  (поле {@code since}). Читаются вместе под монитором класса. */
    private static String lastState = "";
    private static String lastError = "";
    private static long since = 0L;
    /** Когда последний раз отправляли это состояние — для {@link #RETRY_MS}. */
    private static long lastTryAt = 0L;
    /**
     * Counts scheduled follow-ups after a failed post. It is reset on a state transition and on a
     * 200 reply.
     */
    private static int attempts = 0;
    /**
     * Set once so that only one heartbeat is ever scheduled per process.
     */
    private static boolean subscribed = false;
    /** Контекст приложения — от него device-id. */
    private static Context appCtx;
    /** Хранилище настроек: узел, токен, журнал. */
    private static ConfigStore appStore;

    private StateReport() {}

    /**
     * Опубликовать состояние. Переход отправляется сразу; то же состояние — не чаще
     * раза в {@link #RETRY_MS}. Успешная отправка перехода пишется в журнал.
     */
    public static synchronized void publish(Context ctx, ConfigStore store,
                                            String state, String error) {
        // Only the application context is kept in the static field, so a short-lived caller
        // context is not held.
        if (ctx != null) appCtx = ctx.getApplicationContext();
        if (store != null) appStore = store;
        // Context and store are captured even when the state is null or empty, but nothing is
        // sent.
        if (state == null || state.isEmpty()) return;
        if (error == null) error = "";
        long now = System.currentTimeMillis();
        boolean sameState = state.equals(lastState);
        // Repeats of the same state, including ones that only refresh the error text, are sent
        // without a success entry in the log.
        boolean worthLogging = !sameState; // пишем журнал только для переходов, не для error-refresh
        if (!sameState) {
            lastState = state;
            lastError = error;
            since = now;
            // Переход — сразу шлём, лимит на повтор не действует.
            lastTryAt = 0L;
            attempts = 0;
        } else if (!error.equals(lastError)) {
            // Тот же тип, но текст ошибки сменился — обновляем, чтобы не слать устаревший.
            lastError = error;
        }
        // This is cheap to call on every publish. The first publish starts the heartbeat, and the
        // first beat comes one period later.
        startHeartbeat();
        // То же состояние, что слали недавно, — не пересылаем.
        if (!sameState || now - lastTryAt >= RETRY_MS) {
            // The timestamp is taken before the send finishes, so a failed send still blocks
            // resending the same state for RETRY_MS.
            lastTryAt = now;
            postAsync(worthLogging);
        }
    }

    private static void startHeartbeat() {
        if (subscribed) return;
        subscribed = true;
        try {
            // With a fixed delay, the period is counted from the end of the previous run, so a
            // slow post shifts later beats.
            WORKER.scheduleWithFixedDelay(() -> {
                String s;
                // The heartbeat runs on the worker thread, so the state is read under the same
                // monitor that publish() writes under.
                synchronized (StateReport.class) { s = lastState; }
                if (s.isEmpty()) return;
                // An exception escaping a periodic task would cancel all later runs, so it is
                // swallowed here.
                try { post(false); } catch (Exception ignored) {}
            }, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    private static void postAsync(boolean logSuccess) {
        // If the executor rejects the task, the report is dropped silently.
        try { WORKER.execute(() -> { try { post(logSuccess); } catch (Exception ignored) {} }); }
        catch (Exception ignored) {}
    }

    private static void post(boolean logSuccess) {
        Context ctx = appCtx;
        ConfigStore store = appStore;
        if (ctx == null || store == null) return;
        String state, error;
        long sinceSnap;
        // All three fields are read together so the body never mixes one state with another
        // state's error or start time.
        synchronized (StateReport.class) {
            state = lastState; error = lastError; sinceSnap = since;
        }
        String body;
        try {
            JSONObject o = new JSONObject();
            o.put("id", Checkin.deviceId(ctx));
            o.put("state", state);
            o.put("node", store.nodeId());
            // The server gets whole seconds, for example 90_500 ms becomes 90.
            o.put("since", sinceSnap / 1000L);
            // The error text is capped at 200 characters.
            o.put("error", error.length() > 200 ? error.substring(0, 200) : error);
            o.put("vc", BuildConfig.VERSION_CODE);
            o.put("vn", "1.306");
            body = o.toString();
        } catch (Exception e) { return; }

        // res[0] is the HTTP code as a string, or "0" when no reply arrived.
        String[] res = send(URL_STATE, body, store.devToken());
        // 401 — токен не принят: перерегистрируем устройство, забираем свежий токен и
        // пересылаем этот же пакет с ним.
        if ("401".equals(res[0])) {
            // Registration is sent without a token.
            String fresh = register(ctx);
            if (!fresh.isEmpty()) {
                store.setDevToken(fresh);
                KeyResolver.setDeviceToken(fresh);
                res = send(URL_STATE, body, fresh);
                if ("200".equals(res[0]))
                    store.appendLog("токен устройства обновлён (состояние)");
            }
        }
        if ("200".equals(res[0])) {
            synchronized (StateReport.class) { attempts = 0; }
            // Heartbeats and retries pass false, so only a successful transition is logged.
            // Failures are logged on every path.
            if (logSuccess) store.appendLog("состояние " + state + " → сервер: 200");
        } else {
            store.appendLog("состояние " + state + " не ушло: " + res[0]
                    + (res[1] == null || res[1].isEmpty() ? "" : " " + cut(res[1], 60)));
            // До RETRIES повторов с возрастающей паузой.
            synchronized (StateReport.class) {
                if (attempts < RETRIES) {
                    // The counter is incremented first, so the delays are 10, 20 and 30 s, and at
                    // most RETRIES follow-ups run.
                    attempts++;
                    try {
                        // The retry re-reads the current fields, so it sends the latest state
                        // rather than the one that failed.
                        WORKER.schedule(() -> post(false),
                                RETRY_DELAY_MS * attempts, TimeUnit.MILLISECONDS);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Регистрация устройства: {@code POST /vpn/device/register}
     * с {@code {"dev":<did>,"model":…}} → {@code {"token":"…"}}. Возвращает токен или "" при
     * неудаче.
     */
    private static String register(Context ctx) {
        try {
            JSONObject o = new JSONObject();
            o.put("dev", Checkin.deviceId(ctx));
            // Double quotes are stripped from the model name before it is sent.
            o.put("model", Build.MODEL == null ? "" : Build.MODEL.replace("\"", ""));
            String[] r = send(URL_REGISTER, o.toString(), "");
            if (!"200".equals(r[0])) return "";
            JSONObject resp = new JSONObject(r[1]);
            return resp.optString("token", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * POST JSON на {@code url}, Bearer {@code token} если задан. При сетевой ошибке —
     * повтор на прямой IP с заголовком {@code Host}. Возвращает
     * {@code [http_code, body]}, код "0" — при сетевой ошибке.
     */
    private static String[] send(String url, String body, String token) {
        String[] r = sendOnce(url, body, token, false);
        // The IP fallback runs only when no HTTP reply arrived at all, never on an HTTP error
        // code, and only for this host.
        boolean dnsFail = "0".equals(r[0]) && url.contains("//status.example/");
        return dnsFail ? sendOnce(url, body, token, true) : r;
    }

    private static String[] sendOnce(String url, String body, String token, boolean viaIp) {
        HttpURLConnection conn = null;
        try {
            boolean swapped = false;
            if (viaIp && url.contains("//status.example/")) {
                // The URL now names the IP, so the real host name is passed separately in the Host
                // header and to TlsCheck.apply.
                url = url.replace("//status.example/", "//203.0.113.10/");
                swapped = true;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each attempt can wait up to 8 s to connect plus 8 s to read, and send() may make two
            // attempts.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "BPVPN/1.306");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (swapped) {
                conn.setRequestProperty("Host", "status.example");
                if (conn instanceof HttpsURLConnection) {
                    TlsCheck.apply((HttpsURLConnection) conn, "status.example");
                }
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, because
            // getInputStream throws on such codes. The error stream may be null.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    sb.append(new String(bo.toByteArray(), "UTF-8"));
                }
            }
            return new String[]{String.valueOf(code), sb.toString()};
        } catch (Exception e) {
            // The exception class name stands in for the body, and the caller logs at most 60
            // characters of it.
            return new String[]{"0", e.getClass().getSimpleName()};
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String cut(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }
}
