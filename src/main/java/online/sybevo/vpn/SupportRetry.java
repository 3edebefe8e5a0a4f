package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Досылка отложенных пакетов журнала: как только появляется сеть — и на всякий случай
 * раз в {@link #PERIOD_MS} — вызывает {@link Support#flush}, если в очереди что-то есть.
 * Пауза между попытками — забота {@link Support}; если попали в неё, пробуем сразу
 * после неё.
 */
public final class SupportRetry {

    static final long PERIOD_MS = 15 * 60_000L;

    private static boolean started;

    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "support-retry");
                t.setDaemon(true);
                return t;
            });

    private SupportRetry() {}

    /** Запускается один раз на процесс из {@link VpnApp}; не блокирует и не бросает. */
    public static synchronized void start(Context ctx) {
        if (started) return;
        started = true;
        final Context app = ctx.getApplicationContext();
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        kick(app, 0L);
                    }
                });
            }
        } catch (Exception ignored) { /* без обратного вызова остаётся таймер */ }
        try {
            WORKER.scheduleWithFixedDelay(() -> attempt(app), PERIOD_MS, PERIOD_MS,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ignored) { }
    }

    private static void kick(Context app, long delayMs) {
        try { WORKER.schedule(() -> attempt(app), delayMs, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) { }
    }

    private static void attempt(Context app) {
        try {
            if (Support.pending(app) == 0) return;
            Support.Result r = Support.flush(app);
            // Попали в паузу между попытками — повторим, как только она кончится.
            if (!r.ok && "ждём следующей попытки".equals(r.error)) kick(app, Support.MIN_GAP_MS);
        } catch (Exception ignored) { /* следующая сеть или таймер попробуют снова */ }
    }
}
