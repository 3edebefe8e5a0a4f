/*
 * Keeps a foreground service running while the auto-connect setting is on and the tunnel is idle,
 * and turns network events into one delayed check at a time. sync reads ConfigStore to decide
 * whether the service should run at all. The network callback and each start command both go
 * through scheduleCheck, which reposts a single Runnable on a main-looper handler. Each check
 * gathers device facts, passes them to NetAuto.decide, stores the manual-off and attempt markers
 * that the decision asks for, logs without repeating itself and may start TunnelService. Wi-Fi
 * security comes back as 0 (open), 1 (protected) or 2 (unknown).
 */
package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.BitSet;
import java.util.List;

/**
 * Служба, которая следит за сетью, пока включено авто-подключение.
 *
 * <p>Слушает смену сети ({@link android.net.ConnectivityManager.NetworkCallback}):
 * {@code onAvailable} — подключился к сети, {@code onCapabilitiesChanged} —
 * сеть прошла проверку интернета, {@code onLost} — отвалился, — и на любое из
 * этих событий один раз проверяет всё (см. {@link NetAuto#decide}).</p>
 */
public class NetWatchService extends Service {

    /** Действие, с которым {@link #sync} поднимает службу для проверки сети. */
    static final String ACTION_CHECK = "online.sybevo.vpn.NETAUTO_CHECK";

    /** Пауза между событием сети и проверкой, чтобы сеть успела устояться. */
    private static final long SETTLE_MS = 1200;

    static final String TAG = "SVYAZ-NETAUTO";

    /**
     * Ведёт службу в нужное положение для текущего тоггла: поднимает её или
     * останавливает.
     *
     * <p>Поднимает службу только когда туннель не включён и не поднимается.</p>
     */
    static void sync(Context context) {
        // A null context makes sync do nothing.
        if (context == null) return;
        // The application context lets the intents and the store outlive a short-lived caller such
        // as an Activity.
        Context app = context.getApplicationContext();
        ConfigStore store = new ConfigStore(app);

        // Example: toggle on and state "connecting" makes busy true and shouldRun false, so the
        // watcher is stopped and never runs next to a tunnel that is starting.
        boolean shouldRun = store.netAuto() && !busy(store.state());
        // Starting a foreground service can throw when the platform forbids it at that moment; the
        // failure goes to the user log and Logcat and is not passed to the caller.
        try {
            if (shouldRun) {
                app.startForegroundService(new Intent(app, NetWatchService.class)
                        .setAction(ACTION_CHECK));
            } else {
                // Stopping a service that is not running has no effect, so sync can be called as
                // often as needed.
                app.stopService(new Intent(app, NetWatchService.class));
            }
        } catch (Throwable t) {
            store.appendLog("авто-подключение: служба слежения не запустилась — " + t);
            Log.w(TAG, "sync: " + t);
        }
    }

    /** Туннель стоит или поднимается. */
    static boolean busy(String state) {
        // Any other value, null included, counts as idle; calling equals on the literal keeps null
        // from throwing.
        return "on".equals(state) || "connecting".equals(state);
    }

    /**
     * Network callbacks and the delayed check all run on the main thread through this handler, so
     * lastLine is only touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while registered; register uses it to refuse a second registration and
     * unregister uses it to know there is something to remove.
     */
    private ConnectivityManager.NetworkCallback callback;
    /** Последняя строка журнала — чтобы не писать одно и то же на каждый колбэк. */
    private String lastLine = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens once per service instance; later start commands from sync only
        // reschedule a check.
        register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command because a service started with startForegroundService must
        // enter the foreground shortly afterwards.
        startForegroundTyped();
        // Every start, including each repeated sync, leads to a fresh check after the settle
        // delay.
        scheduleCheck();
        // Если систему убьёт службу, она поднимет её снова.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The pending check is dropped first so a delayed evaluate cannot run after the service is
        // gone.
        handler.removeCallbacks(check);
        unregister();
        super.onDestroy();
    }

    private void register() {
        if (callback != null) return;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            new ConfigStore(this).appendLog("авто-подключение: нет службы сетей — следить не могу");
            return;
        }
        // All three events only reschedule; the check reads current state itself, so the network
        // passed in is not used.
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                scheduleCheck();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Capability updates that do not report a validated network are ignored, so
                // frequent non-validated updates do not keep pushing the check back.
                if (caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    scheduleCheck();
                }
            }

            @Override
            public void onLost(Network network) {
                scheduleCheck();
            }
        };
        // Set before registering and reset if registration throws, so unregister never tries to
        // remove a callback the system never accepted.
        callback = cb;
        try {
            // The default-network callback follows only the system default network. With the
            // handler, delivery happens on the main thread, and onAvailable arrives right away
            // when a default network already exists.
            cm.registerDefaultNetworkCallback(cb, handler);
        } catch (Throwable t) {
            callback = null;
            new ConfigStore(this)
                    .appendLog("авто-подключение: слежение за сетью не включилось — " + t);
            Log.w(TAG, "register: " + t);
        }
    }

    private void unregister() {
        // The field is cleared before removal, so a second unregister call returns early even if
        // the first removal threw.
        ConnectivityManager.NetworkCallback cb = callback;
        callback = null;
        if (cb == null) return;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {
            // Уже снят — и ладно.
        }
    }

    /** Переждать, пока сеть устоится, и тогда проверить. */
    private void scheduleCheck() {
        // Removing the pending check before posting debounces bursts: onAvailable followed 300 ms
        // later by a validated capability change yields one check, 1200 ms after the second event.
        handler.removeCallbacks(check);
        handler.postDelayed(check, SETTLE_MS);
    }

    /**
     * A single Runnable instance is what lets removeCallbacks find and cancel the pending check.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            try {
                evaluate();
            } catch (Throwable t) {
                // Ни одна проверка не имеет права свалить службу.
                new ConfigStore(NetWatchService.this)
                        .appendLog("авто-подключение: проверка сети сорвалась — " + t);
                Log.w(TAG, "evaluate: " + t);
            }
        }
    };

    /** Одна проверка: собрать {@link NetAuto.Facts}, спросить {@link NetAuto#decide}. */
    private void evaluate() {
        ConfigStore store = new ConfigStore(this);
        if (!store.netAuto()) {
            // Выключили на ходу.
            stopSelf();
            return;
        }

        NetAuto.Facts facts = facts(this, store);
        NetAuto.Decision decision = NetAuto.decide(facts);

        // An empty key clears the stored network where auto-connect was switched off by hand, as
        // the decision requests.
        if (decision.forgetManualOff) store.setNetAutoOffKey("");
        if (decision.action == NetAuto.Action.START) {
            // Запомнить, в какой сети и когда была попытка, — до старта туннеля.
            store.setNetAutoTriedKey(facts.netKey);
            store.setNetAutoTriedAt(System.currentTimeMillis());
        }

        // Any other action writes nothing to the log.
        if (decision.action == NetAuto.Action.START
                || decision.action == NetAuto.Action.SKIP
                || decision.action == NetAuto.Action.WAIT) {
            line(store, "сеть " + prettyNet(facts.netKey) + " — " + decision.reason);
        }
        // The tunnel is started last, after the attempt marker and the log line are already
        // stored.
        if (decision.action == NetAuto.Action.START) startTunnel();
    }

    /**
     * Не писать «null» и не печатать служебное «unknown ssid» тому, кому
     * журнал и читать.
     */
    static String prettyNet(String netKey) {
        if (netKey == null || netKey.isEmpty()) return "?";
        // Matched by substring, so any key that contains the placeholder gets the readable text
        // instead.
        if (netKey.contains("unknown ssid")) return "Wi-Fi (система не назвала сеть)";
        return netKey;
    }

    /** Записать строку в журнал, но не повторять ту же, что уже последняя. */
    private void line(ConfigStore store, String text) {
        String full = "авто-подключение: " + text;
        // Only consecutive repeats are dropped: lines A, B, A are all written. lastLine belongs to
        // the service instance, so after a restart the first line is logged again.
        if (full.equals(lastLine)) return;
        lastLine = full;
        store.appendLog(full);
        Log.i(TAG, full);
    }

    private void startTunnel() {
        try {
            startForegroundService(new Intent(this, TunnelService.class)
                    .setAction("online.sybevo.vpn.START"));
        } catch (Throwable t) {
            new ConfigStore(this)
                    .appendLog("авто-подключение: туннель не запустился — " + t);
            Log.w(TAG, "startTunnel: " + t);
        }
    }

    /**
     * Читает с устройства всё, что {@link NetAuto#decide} нужно для решения.
     * Каждый шаг защищён отдельно; всё, что не смогли узнать, остаётся
     * безопасным значением по умолчанию.
     */
    static NetAuto.Facts facts(Context context, ConfigStore store) {
        NetAuto.Facts f = new NetAuto.Facts();
        f.toggle = store.netAuto();
        f.tunnelBusy = busy(store.state());
        f.netKey = NetInfo.networkKey(context);
        f.manualOffKey = store.netAutoOffKey();
        f.triedKey = store.netAutoTriedKey();
        long triedAt = store.netAutoTriedAt();
        // Example: triedAt 0 (never tried) gives Long.MAX_VALUE, which reads as "long ago"; if the
        // clock moved back so the difference is negative, it is clamped to 0.
        f.triedAgoMs = triedAt <= 0
                ? Long.MAX_VALUE
                : Math.max(0, System.currentTimeMillis() - triedAt);

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any Wi-Fi network with internet counts, not only the default one; ready reflects
            // validation of that same network.
            Network active = wifiNetwork(cm);
            if (active != null) {
                f.wifi = true;
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                f.ready = caps != null && caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } catch (Throwable t) {
            // ready also keeps its default here, because it is only set after a Wi-Fi network is
            // found.
            f.wifi = false; // нет прав / нет служб — ведём себя как «не Wi-Fi»
        }

        // securityOf catches its own failures and answers 2, so it needs no guard here.
        f.security = securityOf(context);

        try {
            // prepare returns null only when the app already holds VPN consent; any intent it
            // returns, or an exception, means no consent.
            f.consent = VpnService.prepare(context) == null;
        } catch (Throwable t) {
            f.consent = false;
        }
        return f;
    }

    /** Первая Wi-Fi сеть с интернетом — или {@code null}, если такой нет. */
    private static Network wifiNetwork(ConnectivityManager cm) {
        if (cm == null) return null;
        try {
            // The order comes from the system, so with several Wi-Fi networks the first one listed
            // wins; any exception ends the search with null.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null
                        && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return n;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Защита текущей Wi-Fi сети: 0 — открытая, 1 — с паролем, 2 — узнать не
     * удалось.
     */
    static int securityOf(Context context) {
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any missing service or info is reported as 2, unknown.
            if (wm == null) return 2;

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return 2;

            int direct = directSecurity(info);
            // Only an unknown direct answer falls through to the saved configuration.
            if (direct != 2) return direct;

            return savedSecurity(wm, info);
        } catch (Throwable t) {
            return 2;
        }
    }

    /** API 30+: прямой вопрос к системе — открытая сеть или с паролем. */
    private static int directSecurity(WifiInfo info) {
        // Below SDK 30 there is no direct answer; the catch below also turns a missing method into
        // unknown.
        if (Build.VERSION.SDK_INT < 30) return 2;
        int type;
        try {
            type = info.getCurrentSecurityType();
        } catch (Throwable t) {
            // Отсутствие метода не должно сорвать проверку целиком.
            Log.i(TAG, "тип защиты: прямой ответ не отдался — " + t);
            return 2;
        }
        if (type == WifiInfo.SECURITY_TYPE_UNKNOWN) return 2;
        // OWE (enhanced open) encrypts traffic without a password, so it counts as open along with
        // plain open networks; every other known type counts as protected.
        return (type == WifiInfo.SECURITY_TYPE_OPEN
                || type == WifiInfo.SECURITY_TYPE_OWE)
                ? 0
                : 1;
    }

    /**
     * Без прямого ответа смотрим сохранённую конфигурацию текущей сети:
     * открытая — та, где разрешён только ключ NONE и нет WEP-ключей.
     * Сеть не нашлась — 2.
     */
    private static int savedSecurity(WifiManager wm, WifiInfo info) {
        int netId = info.getNetworkId();
        Log.i(TAG, "тип защиты: сеть " + netId
                + ", ssid «" + plainSsid(info.getSSID()) + "»");
        // A negative id means there is no current network to look up, so the answer is unknown.
        if (netId < 0) return 2;

        List<WifiConfiguration> configs;
        try {
            // The call can throw when the app lacks permission; that is treated as unknown, not as
            // open.
            configs = wm.getConfiguredNetworks();
        } catch (Throwable t) {
            Log.i(TAG, "тип защиты: сохранённые сети не отдались — " + t);
            return 2;
        }
        Log.i(TAG, "тип защиты: сохранённых сетей "
                + (configs == null ? "нет" : configs.size()) + ", текущая " + netId);
        if (configs == null) return 2;

        for (WifiConfiguration cfg : configs) {
            if (cfg == null || cfg.networkId != netId) continue;
            // Example: only NONE set gives openKey true and cardinality 1, so anyOtherKey is false
            // and the result is 0. NONE plus WPA_PSK gives cardinality 2 > 1, so the result is 1.
            // No bits set gives openKey false, so the result is 1.
            boolean openKey = cfg.allowedKeyManagement != null
                    && cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
            boolean anyOtherKey = cfg.allowedKeyManagement != null
                    && cfg.allowedKeyManagement.cardinality() > (openKey ? 1 : 0);
            boolean wep = false;
            // WEP networks allow key management NONE but carry a WEP key, so NONE alone does not
            // prove the network is open.
            if (cfg.wepKeys != null) {
                for (String k : cfg.wepKeys) {
                    if (k != null && !k.isEmpty()) { wep = true; break; }
                }
            }
            // The first saved entry whose id matches decides; the remaining entries are not
            // examined.
            return (openKey && !anyOtherKey && !wep)
                    ? 0
                    : 1;
        }
        return 2;
    }

    /**
     * Имя сети без кавычек вокруг; пустая строка, если система его не назвала.
     */
    static String plainSsid(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Example: "\"Cafe\"" becomes Cafe; a lone quote has length 1 and is left as is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        // The system placeholder is compared after quotes are removed and ignoring case, and it
        // counts as no name.
        if (s.isEmpty() || s.equalsIgnoreCase("<unknown ssid>")) return "";
        return s;
    }

    private void startForegroundTyped() {
        Notification n = notification();
        try {
            // From SDK 34 the foreground type must be passed explicitly; special-use is declared
            // here.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(Notify.SLOT_NETAUTO, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(Notify.SLOT_NETAUTO, n);
            }
        } catch (Throwable t) {
            new ConfigStore(this)
                    .appendLog("авто-подключение: уведомление не поднялось — " + t);
            Log.w(TAG, "startForeground: " + t);
        }
    }

    private Notification notification() {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every start.
            NotificationChannel ch = new NotificationChannel("svyaz_netauto",
                    "Слежение за сетью", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Включение защиты на Wi-Fi без пароля, когда человек это разрешил");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; the intent
        // opens the main screen.
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, "svyaz_netauto")
                .setContentTitle("Слежу за сетью")
                .setContentText("Включу защиту сама в Wi-Fi без пароля. "
                        + "Выключается в настройках")
                .setSmallIcon(R.drawable.ic_stat_svyaz)
                .setContentIntent(launch)
                .setColor(Notify.ACCENT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        // Ongoing so the user cannot swipe away the notification while the service runs.
        b.setOngoing(true);
        return b.build();
    }
}
