/*
 * Runs the VPN as an Android foreground service. A start resolves the connection key, tries a
 * short ladder of core configurations and then confirms the tunnel with TLS probes before it
 * reports "on". A health-watch thread then keeps probing through the tunnel; on loss it hands off
 * to loseConnection, which waits for the network, restarts the same node, switches node or fetches
 * the key again. Start and stop run on worker threads serialized by lifecycleLock, and the core
 * object, TUN descriptor and status fields are shared across those threads and read by static
 * helpers through the instance field. Drop statistics, interface reporting to the core,
 * notifications and the periodic update check all hang off the same state.
 */
package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The running service is published in the static field instance from onCreate until onDestroy.
 * Static helpers such as protectSocket, coreRunningNow, keepNoteText, refreshNotification and
 * reconcileStatus reach the service through that field and treat null as "no service".
 */
public class TunnelService extends VpnService implements TunHost {
    /**
     * Any action other than ACTION_STOP, including a null intent, starts the tunnel. ACTION_STATE
     * is broadcast, restricted to this package, after every setState call.
     */
    public static final String ACTION_START = "online.sybevo.vpn.START";
    public static final String ACTION_STOP = "online.sybevo.vpn.STOP";
    public static final String ACTION_STATE = "online.sybevo.vpn.STATE";

    /**
     * These values are stored through store.setState and kept in lastState. reconcileStatus
     * compares store.state() with the literals "on" and "connecting", so STATE_ON and
     * STATE_CONNECTING must keep exactly those values.
     */
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";
    public static final String STATE_ERROR = "error";

    private static final String CHANNEL = "bpvpn";
    private static final String UPDATE_CHANNEL = "bpvpn-update";
    private static final int NOTIFY_ID = 1001;
    private static final int UPDATE_NOTIFY_ID = 1002;
    /**
     * MTU is the fallback when TunOptions reports no MTU and is the fixed MTU of the Xray TUN.
     * TUN_ADDRESS with prefix /30 is used whenever the core supplies no IPv4 address.
     */
    static final int MTU = 1280;
    static final String TUN_ADDRESS = "172.19.0.1";
    /**
     * This host and port are the target of every tunnel probe and of the plain TCP check in
     * linkUsable. The node parsed from the key is probed as a second target when it can be parsed.
     */
    static final String PROBE_IP = "1.1.1.1";
    static final int PROBE_PORT = 443;
    /**
     * PROBE_MS caps one verify probe and VERIFY_MS caps the whole verify loop. For example, with
     * 7000 ms already spent, the next probe gets max(500, min(5000, 10000 - 7000)) = 3000 ms.
     */
    private static final int PROBE_MS = 5000;
    private static final long VERIFY_MS = 10000L;
    private static final long UPDATE_FIRST_DELAY_MS = 60_000;
    private static final long UPDATE_EVERY_MS = 6 * 3600_000L;
    /**
     * Restarts caused by interface changes are at least 20 s apart. The core counts as dead only
     * after CORE_CONFIRM_TRIES failed checks spaced CORE_CONFIRM_GAP_MS apart, which takes about 1
     * s in total.
     */
    private static final long BIND_RESTART_MIN_GAP_MS = 20000L;
    private static final long CORE_CONFIRM_GAP_MS = 500L;
    private static final int CORE_CONFIRM_TRIES = 3;
    /**
     * stopTunnelBlocking delays a core stop that comes within 15 s of the previous one.
     * CORE_STOP_WAIT_MS bounds both the join on the starter thread and the wait for the VPN
     * transport to disappear.
     */
    private static final long CORE_STOP_MIN_GAP_MS = 15000L;
    private static final long CORE_STOP_WAIT_MS = 3000;
    /**
     * A drop counts toward the streak when it comes within 10 minutes of the previous drop. At a
     * streak of 2 the saved key is logged as suspect, and keyRefreshDue may ask for a new key.
     */
    private static final int DROP_STREAK_LIMIT = 2;
    private static final long DROP_STREAK_WINDOW_MS = 600000L;
    /**
     * The watcher sleeps HEALTH_GAP_MS between rounds and raises the alarm path after HEALTH_FAILS
     * consecutive rounds in which both targets fail. The per-probe timeout depends on the network
     * type, as chosen by healthProbeMs.
     */
    private static final int HEALTH_FAILS = 5;
    private static final long HEALTH_GAP_MS = 1500L;
    private static final int HEALTH_PROBE_DEFAULT_MS = 3000;
    private static final int HEALTH_PROBE_MOBILE_MS = 4000;
    private static final int HEALTH_PROBE_WIFI_MS = 2500;
    /**
     * After five failures the watcher makes up to HEALTH_RECHECK_TRIES more attempts,
     * HEALTH_RECHECK_MS apart, before it declares the connection lost.
     */
    private static final long HEALTH_RECHECK_MS = 2000L;
    private static final int HEALTH_RECHECK_TRIES = 3;
    /**
     * The key is fetched again at most once per 10 minutes. Recovery waits up to 2 minutes for the
     * network to return. A "one target silent" line is logged at most once per 10 minutes. A drop
     * that heals within 2 minutes is classed as false.
     */
    private static final long KEY_REFRESH_MIN_GAP_MS = 600000L;
    private static final long NET_WAIT_MS = 120000L;
    private static final long ONE_SILENT_EVERY_MS = 600000L;
    private static final long OUTFALL_FALSE_MS = 120000L;
    /**
     * instance is volatile because worker threads read it. lastCoreStopAt is static and holds the
     * elapsedRealtime of the last core stop, used to space stops out. tlsReason holds the
     * exception text of the last failed tlsHandshakeMs call.
     */
    private static volatile TunnelService instance;
    private static volatile long lastCoreStopAt;
    private static volatile String tlsReason = "неизвестно";

    /** true — сторож работает и последняя проверка прошла. */
    public static boolean healthOk() { return healthOn && healthFails == 0; }
    /**
     * These are static mirrors that the UI can read without the service. healthOn follows
     * startHealthWatch and stopHealthWatch. healthFails is the current run of failed rounds.
     * connectedAt is the wall-clock time of the first STATE_ON since the last other state, and 0
     * otherwise.
     */
    public static volatile boolean healthOn;
    public static volatile int healthFails;
    public static volatile long connectedAt;
    /** Последнее измеренное время ответа (мс); -1 = не измеряли. */
    public static volatile int lastProbeMs = -1;
    /** Время (epoch ms) последней удачной пробы; 0 — не было. */
    public static volatile long lastProbeAt;

    /** Самый свежий статус службы. */
    public static volatile String lastState = STATE_OFF;

    /**
     * Returns false when the service object does not exist yet, even if the system still shows a
     * VPN.
     */
    public static boolean coreRunningNow() {
        TunnelService s = instance;
        return s != null && s.coreAlive();
    }

    /**
     * Returns 0 whenever the state is anything other than on, because setState clears connectedAt
     * for every other state.
     */
    public static long connectedSince() { return connectedAt; }

    /** Пометка к статусу при восстановлении или переключении; иначе пусто. */
    public static String keepNoteText() {
        TunnelService s = instance;
        return s != null && s.keepNote != null ? s.keepNote : "";
    }

    /**
     * store is created in onCreate, and every method below dereferences it without a null check,
     * so all the work assumes onCreate has already run.
     */
    private ConfigStore store;
    /**
     * The current core bridge; null means there is no core. startTunnelBlocking and holdBlocked
     * assign it. stopCoreSync, stopTunnelBlocking, restartCore, fail and onDestroy clear it, each
     * from its own thread.
     */
    private CoreBridge core;
    /**
     * This flag is true while the core-start thread is resolving the key and trying
     * configurations. startTunnelBlocking uses it to avoid a second core and reconcileStatus uses
     * it to leave the status alone.
     */
    private volatile boolean coreStartingUp;
    /**
     * The TUN descriptor is opened only by the synchronized openTun or openTunXray, both of which
     * reuse an existing descriptor. closeTun releases it and sets the field to null, so the next
     * open builds a new interface.
     */
    private ParcelFileDescriptor tunFd;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * These fields hold the last default interface and index reported to the core. Starting the
     * monitor or restarting the core resets them to null and 0, so the next report is logged as a
     * first report and does not count as a change.
     */
    private volatile String lastInterface;
    /** Индекс выхода, последний раз сообщённый ядру. 0 — ещё не сообщали. */
    private volatile int lastReportedIndex;
    /**
     * lastBindRestartAt holds the elapsedRealtime of the last restart triggered by an interface
     * change. coreIfaceSignature holds the previous interface-list signature, so the list is
     * logged only when it changes.
     */
    private volatile long lastBindRestartAt;
    private volatile String coreIfaceSignature = "";
    /**
     * The core-start thread. Stop paths join it for up to CORE_STOP_WAIT_MS, except when they run
     * on that thread themselves.
     */
    private Thread starter;
    /**
     * Loop flag for the health thread. loseConnection returns at once when it is false, so only a
     * watcher that is still running can trigger recovery.
     */
    private volatile boolean healthRun;
    private Thread healthThread;
    /**
     * Serializes startTunnelBlocking against stopTunnelBlocking. The core-start thread spawned by
     * a start keeps running after the lock is released, which is why stop paths also join that
     * thread.
     */
    private final Object lifecycleLock = new Object();
    /**
     * keepNote is the extra line shown under the status during recovery or a node switch; it is
     * empty otherwise. lastKey is the last resolved key; onCreate seeds it from the cached key so
     * nodeProbeHost has a host before the first resolve.
     */
    private volatile String keepNote = "";
    private volatile String lastKey = "";
    /**
     * lastOneSilentLog throttles the "one target silent" log line. recoveryFails counts restarts
     * of the same node, reaching 2 before a switch, and is reset on a user start, on success, on a
     * switch and in fail.
     */
    private volatile long lastOneSilentLog = 0L;
    private volatile int recoveryFails = 0;
    /**
     * updateTick runs the quiet update check and re-posts itself every 6 hours. Every scheduler
     * removes the pending tick before posting a new one, so only one chain of ticks exists on the
     * main-looper handler.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private final Runnable updateTick = new Runnable() {
        @Override public void run() {
            checkUpdateQuietly();
            updateHandler.postDelayed(this, UPDATE_EVERY_MS);
        }
    };

    @Override
    public void onCreate() {
        // instance is published first so that static callers such as protectSocket find the
        // service as soon as it exists. lastKey is loaded before any start so the probes have a
        // host.
        super.onCreate();
        instance = this;
        store = new ConfigStore(this);
        lastKey = store.cachedKey();
        createChannel();
    }

    /**
     * Excludes the given socket from the VPN through VpnService.protect. Returns false when there
     * is no service instance, when the socket is null or when protect throws. tlsHandshakeMs calls
     * it so the node is measured outside the tunnel.
     */
    static boolean protectSocket(Socket socket) {
        TunnelService s = instance;
        if (s != null && socket != null) {
            try {
                boolean protect = s.protect(socket);
                Log.i("SVYAZ-PING", "protect: " + protect);
                return protect;
            } catch (Exception e) {
                Log.i("SVYAZ-PING", "protect отказ: " + e);
                return false;
            }
        }
        Log.i("SVYAZ-PING", "protect: служба не найдена (instance="
            + (s == null ? "null" : "есть") + ")");
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start. A stop first stores the current network key through
        // setNetAutoOffKey, then stops on a worker thread. Both paths return START_NOT_STICKY.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            store.setNetAutoOffKey(NetInfo.networkKey(this));
            keepNote = "";
            stopTunnel("человек выключил защиту (кнопка в приложении или в шторке)");
            return START_NOT_STICKY;
        }
        // A user start clears any recovery note and resets the same-node restart budget, so each
        // manual start gets the full two recoveries.
        keepNote = "";
        recoveryFails = 0;
        startTunnel();
        scheduleUpdateCheck();
        return START_NOT_STICKY;
    }

    /**
     * On SDK 34 and later the special-use foreground type must be passed. Any failure is only
     * logged, so the start continues even without the persistent notification.
     */
    private void startForegroundTyped(String status) {
        Notification n = notification(status);
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Throwable t) {
            Log.w("SVYAZ-FGS", "startForeground отказ", t);
            ConfigStore st = store;
            if (st != null) {
                st.appendLog("постоянное уведомление не поднялось: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /** Строка-замер состояния службы для журнала. */
    String factLine() {
        // The core and descriptor are read into locals once because other threads may set the
        // fields to null while the line is being built. The traffic counters stay at -1 when
        // TrafficStats throws.
        CoreBridge c = core;
        ParcelFileDescriptor fd = tunFd;
        int fdNum = fd == null ? -1 : fd.getFd();
        long tx = -1;
        long rx = -1;
        try {
            int uid = android.os.Process.myUid();
            rx = TrafficStats.getUidRxBytes(uid);
            tx = TrafficStats.getUidTxBytes(uid);
        } catch (Throwable ignore) {}
        return "замер: pid " + android.os.Process.myPid()
            + ", ядро " + (c == null ? "нет объекта"
                : (c.isRunning() ? "жив" : "не запущено") + " (поколение " + c.generation() + ")")
            + ", tunFd " + (fdNum < 0 ? "закрыт" : "открыт fd " + fdNum)
            + ", VPN-транспорт " + (isTunnelActive(this) ? "есть" : "нет")
            + ", процесс ↑" + tx + " ↓" + rx + " байт";
    }

    /**
     * This flag is true only while startTunnelBlocking holds lifecycleLock. reconcileStatus reads
     * it to avoid overwriting the status in the middle of a start.
     */
    private volatile boolean startBusy;

    /** Старт идёт под блокировкой: запуск и остановка не пересекаются. */
    private void startTunnel() {
        // The start runs on its own thread so callers on the main looper, such as onStartCommand
        // and handler posts, never block while a stop holds lifecycleLock for several seconds.
        new Thread(() -> {
            synchronized (lifecycleLock) {
                startBusy = true;
                try { startTunnelBlocking(); } finally { startBusy = false; }
            }
        }, "tunnel-start").start();
    }

    /** Настоящий запуск — только под lifecycleLock. Новое ядро поверх живого не поднимаем. */
    private void startTunnelBlocking() {
        // A core still in memory is handled first. If a start is already running, nothing is done.
        // Otherwise the old core is stopped synchronously, and if it does not die within 3 s the
        // old core is verified again instead of creating a second one.
        if (core != null) {
            if (coreStartingUp) {
                store.appendLog("подключение уже идёт — второе ядро не запускаю · " + factLine());
                return;
            }
            store.appendLog("подключение: предыдущее ядро в памяти — сбрасываю перед новым · " + factLine());
            if (!stopCoreSync("перед новым подключением")) {
                store.appendLog("подключение: ядро не погасло за 3000 мс — новое не создаю, проверяю это ядро · " + factLine());
                verifyTunnel();
                return;
            }
        }
        // The current keepNote is passed through so that a recovery or switching note stays
        // visible during the new attempt.
        setState(STATE_CONNECTING, "Подключение…", keepNote);
        startForegroundTyped("Подключение…");
        // NodeAuto may pick a different node. With an automatic key, refreshKeyAfterSwitch sends a
        // key request and returns true, and the restart comes from its callback, so this start
        // ends here. With any other key source it returns false and the start goes on with the new
        // node.
        if (store.nodeAuto() && NodeAuto.apply(this, store)) {
            if (refreshKeyAfterSwitch()) return; // «Авто» сменил узел — ключ будет другим
        }
        // The same rule applies when the current node is dead and NodeSwitch moves to another one
        // before connecting.
        if (NodeSwitch.switchIfCurrentDead(this, store, "перед подключением")) {
            if (refreshKeyAfterSwitch()) return; // новый узел — ключ будет другим
        }
        String nodeId = store.nodeId();
        // свой сервер: ключ — его ссылка на телефоне, как у AutoKey
        String built = (Byos.isMyNode(nodeId) ? Byos.linkFor(this, nodeId) : store.key()).trim();
        if (Byos.isMyNode(nodeId) && built.isEmpty()) {
            fail("свой сервер: ключ не найден на телефоне — нужна повторная настройка");
            return;
        }
        // авто-ключ выдан для другого узла — берём ключ нового места, через прежний узел не идём
        if (!Byos.isMyNode(nodeId) && ConfigStore.SRC_AUTO.equals(store.keySrc())
                && PlaceKey.needsRefetch(built, store.getS("key_node", ""), Nodes.cachedCurrent(this, nodeId))) {
            AutoKey.request(this, store, true, true, (ok, err) -> {
                if (ok) updateHandler.post(() -> restartCore("ключ нового места получен, узел " + nodeId));
                else fail(HumanError.PLACE_KEY.title + ". " + HumanError.PLACE_KEY.text);
            });
            return;
        }
        // core is assigned before the thread starts, so a concurrent start sees a non-null core
        // and takes the path that checks or stops it.
        CoreBridge bridge = core = new CoreBridge(this, store);
        // All network input and output of the start happens on this thread: resolving the key, TCP
        // and TLS checks, and the core attempts.
        starter = new Thread(() -> {
                // Between the assignment of core and this line, core is non-null while
                // coreStartingUp is still false.
                coreStartingUp = true;
                String key;
                String netKey;
                boolean tunSrv;
                List<String> dirDom;
                List<String> dirCidr;
                List<String> include;
                List<String> exclude;
                try {
                    store.appendLog("подключение №" + store.nextAttempt()
                        + ": сеть " + netType()
                        + ", узел " + (store.nodeId().isEmpty() ? "по умолчанию" : store.nodeId())
                        + ", версия 1.281 (281)");
                    // ключ берём с сервера; не достучались — берём сохранённый
                    String resolved;
                    try {
                        // KeyResolver holds the device token and node in static state, so they are
                        // set before every resolve.
                        KeyResolver.setDeviceToken(store.devToken());
                        KeyResolver.setNode(store.nodeId());
                        long kt0 = SystemClock.elapsedRealtime();
                        // A CodeError of kind 5 triggers a new device registration and a single
                        // retry with the new token. An empty token, or any other kind, lets the
                        // original error reach the outer handlers.
                        try {
                            resolved = KeyResolver.resolve(built, Checkin.deviceId(TunnelService.this));
                        } catch (KeyResolver.CodeError ce) {
                            if (ce.kind != 5) throw ce;
                            // токен устройства не принят — регистрируемся заново и повторяем
                            String tok = refreshDevToken();
                            if (tok.isEmpty()) throw ce;
                            store.setDevToken(tok);
                            KeyResolver.setDeviceToken(tok);
                            store.appendLog("токен устройства обновлён");
                            resolved = KeyResolver.resolve(built, Checkin.deviceId(TunnelService.this));
                        }
                        // A resolved key equal to the built key means it was local, and nothing is
                        // cached. A different key came from the server and becomes the cached
                        // fallback.
                        if (!resolved.equals(built)) store.setCachedKey(resolved);
                        lastKey = resolved;
                        store.appendLog("ключ: получен за " + ms(kt0) + " мс"
                            + (resolved.equals(built) ? " (ключ локальный, сервер не нужен)" : " (с сервера)")
                            + (KeyResolver.lastVia().isEmpty() ? "" : ", заход: " + KeyResolver.lastVia()));
                    } catch (KeyResolver.CodeError ce) {
                        // Kinds 1 and 3 wipe the cached key, the key and the code, and end the
                        // start with no fallback. Other kinds use the cached key when one exists
                        // and fail when none does.
                        if (ce.kind == 1 || ce.kind == 3) {
                            store.setCachedKey("");
                            store.setKey("");
                            store.setCode("");
                            store.appendLog("ключ: отказ, код " + ce.kind + " — " + ce.getMessage() + trace());
                            throw ce;
                        }
                        String cached = store.cachedKey();
                        if (cached.isEmpty()) {
                            store.appendLog("ключ: отказ, код " + ce.kind + " — " + ce.getMessage() + trace());
                            throw ce;
                        }
                        store.appendLog("ключ: отказ, код " + ce.kind + " — " + ce.getMessage() + trace() + " · беру сохранённый ключ");
                        resolved = cached;
                    } catch (Exception e) {
                        // Any other error, such as a network failure, falls back to the cached key
                        // in the same way, and is rethrown to fail the start when nothing is
                        // cached.
                        String cached = store.cachedKey();
                        store.appendLog("ключ: ошибка — " + full(e) + trace());
                        if (cached.isEmpty()) throw e;
                        store.appendLog("ключ: сервер недоступен, беру сохранённый ключ");
                        resolved = cached;
                    }
                    // имя узла не резолвится — идём на вшитый адрес
                    if (resolved != null && resolved.startsWith("vless://") && !Dns.hostResolves(3000L)) {
                        resolved = Dns.pinIp(resolved);
                        store.appendLog("имя не резолвится — иду на адрес 203.0.113.10");
                    }
                    key = resolved;
                    // When the chosen chain is a chain, Chain.apply rewrites the key. The log line
                    // states whether Chain.usable accepted the key or the chain was skipped.
                    String chain = store.chainId();
                    if (Chain.isChain(chain)) {
                        store.appendLog(Chain.usable(key) ? Chain.line(chain) : Chain.skipLine(chain));
                        key = Chain.apply(key, chain);
                    }
                    // The host and port come from the final key, after the chain is applied. The
                    // checks run only when both were parsed, and the TLS timing is attempted only
                    // after TCP answered.
                    String nh = hostOf(key);
                    int np = portOf(key);
                    store.appendLog("узел: " + (nh.isEmpty() ? "не разобран из ключа" : nh + ":" + np));
                    if (!nh.isEmpty() && np > 0) {
                        long tp = SystemClock.elapsedRealtime();
                        int rtt = Nodes.ping(TunnelService.this, nh, np);
                        if (rtt > 0) {
                            store.appendLog("проверка TCP " + nh + ":" + np + ": " + rtt + " мс");
                            int hs = tlsHandshakeMs(nh, np);
                            if (hs > 0) store.appendLog("рукопожатие TLS " + nh + ":" + np + ": " + hs + " мс");
                            else store.appendLog("рукопожатие TLS " + nh + ":" + np + ": не удалось — " + tlsReason);
                        } else {
                            store.appendLog("проверка TCP " + nh + ":" + np + ": нет ответа (" + ms(tp) + " мс, 3 попытки)");
                            store.appendLog("рукопожатие TLS " + nh + ":" + np + ": не проверялось — узел не отвечает по TCP");
                        }
                    }
                    // defaultInterfaceName returns null when no usable non-VPN network exists, and
                    // that null goes into the log and into the config builder as it is.
                    String defaultInterface = defaultInterfaceName();
                    store.appendLog("внешний интерфейс: " + defaultInterface);
                    // netKey identifies the current network. It is used to look up and save the
                    // DNS and binding profile that last worked there.
                    netKey = NetInfo.networkKey(TunnelService.this);
                    store.appendLog("сеть: " + (!"?".equals(netKey) && !netKey.isEmpty() ? netKey : netType()));
                    store.setProbe(Link.summary(TunnelService.this, store));
                    String saved = store.profileFor(netKey);
                    if (!saved.isEmpty()) {
                        store.appendLog("в этой сети раньше сработало: " + saved);
                    }
                    // A server mode of "tunnel" sends DNS through the tunnel; any other value
                    // means direct DNS.
                    final String dnsMode = NetCfg.dnsMode(TunnelService.this);
                    tunSrv = "tunnel".equals(dnsMode);
                    store.appendLog("режим с сервера: DNS " + (tunSrv ? "через туннель" : "прямой"));
                    dirDom = DirectList.domains(TunnelService.this);
                    dirCidr = DirectList.cidrs(TunnelService.this);
                    store.setDirectCount(dirDom.size());
                    store.setCidrCount(dirCidr.size());
                    store.appendLog("мимо туннеля: адресов " + dirDom.size() + ", российских подсетей " + dirCidr.size());
                    // Both app lists are filtered to installed packages. A non-empty include list
                    // means "only selected" mode. Only when include is empty and the
                    // Russian-direct option is on are the access-policy apps added to the exclude
                    // list and the result cleaned.
                    String mode = store.splitMode();
                    List<String> splitApps = store.splitPackages();
                    include = SplitApps.installedOnly(TunnelService.this, SplitTunnel.include(mode, splitApps));
                    exclude = SplitApps.installedOnly(TunnelService.this, SplitTunnel.exclude(mode, splitApps));
                    // «Российские напрямую»: приложения из списка сервера — мимо туннеля (не в режиме «только выбранные»).
                    if (include.isEmpty() && store.russianDirect()) {
                        List<String> away = new ArrayList<>(exclude);
                        away.addAll(SplitApps.installedOnly(TunnelService.this, store.accessPolicy().excluded));
                        exclude = SplitTunnel.clean(away);
                    }
                    if (!include.isEmpty() || !exclude.isEmpty()) {
                        if (!include.isEmpty()) {
                            store.appendLog("раздельный туннель: только выбранные, приложений " + include.size());
                        } else {
                            store.appendLog("раздельный туннель: все, кроме выбранных, приложений " + exclude.size());
                        }
                    } else if (SplitTunnel.tunnelsAll(mode, splitApps)) {
                        store.appendLog("раздельный туннель: через VPN идут все приложения");
                    } else {
                        store.appendLog("раздельный туннель: выбранные приложения не найдены — через VPN идут все");
                    }
                    // пробная сборка: ошибка ключа или списков — отказ конфига
                    ConfigBuilder.build(key, MTU, defaultInterface,
                            tunSrv, true, dirDom, dirCidr, include, exclude);
                    store.appendLog("конфиг собран, запускаю ядро");
                } catch (Exception e) {
                    fail("конфиг: " + (e.getMessage() == null ? e.toString() : e.getMessage()),
                        "конфиг: " + full(e));
                    return;
                }
                // Ступени: сперва то, что сработало в этой сети в прошлый раз, потом запасные.
                List<boolean[]> tries = new ArrayList<>();
                String savedProf = store.profileFor(netKey);
                if (savedProf.contains("|")) {
                    String[] parts = savedProf.split("\\|");
                    tries.add(new boolean[]{ "tunnel".equals(parts[0]),
                        parts.length > 1 && "1".equals(parts[1]) });
                }
                tries.add(new boolean[]{ tunSrv, true });
                tries.add(new boolean[]{ tunSrv, false });
                tries.add(new boolean[]{ false, false });
                boolean[] dnsSeq = new boolean[tries.size()];
                boolean[] boundSeq = new boolean[tries.size()];
                for (int i = 0; i < tries.size(); i++) {
                    dnsSeq[i] = tries.get(i)[0];
                    boundSeq[i] = tries.get(i)[1];
                }
                // The interface is read once for every attempt. Binding is requested only when
                // CoreIface.pinnable accepts it, so on other interfaces every attempt runs
                // unbound.
                String iface0 = defaultInterfaceName();
                boolean pinnable = CoreIface.pinnable(iface0);
                boolean started = false;
                Throwable lastError = null;
                boolean usedTunDns = tunSrv;
                boolean usedBinding = true;
                // Each attempt builds the config, records the DNS mode, stops the bridge,
                // refreshes the interface list and then starts the core. The first attempt that
                // does not throw wins and records the DNS mode and binding it used.
                for (int step = 0; step < dnsSeq.length; step++) {
                    boolean wantBound = boundSeq[step] && pinnable;
                    try {
                        String builtAttempt = ConfigBuilder.build(key, MTU, iface0,
                            dnsSeq[step], wantBound, dirDom, dirCidr, include, exclude);
                        store.setDnsMode(dnsSeq[step] ? "tunnel" : "direct");
                        store.appendLog("попытка " + (step + 1) + ": DNS "
                            + (dnsSeq[step] ? "через туннель" : "прямой")
                            + ", интерфейс " + (wantBound ? "закреплён" : "авто"));
                        // Stopping before every attempt clears what a previous failed attempt may
                        // have left half started.
                        bridge.stop("перед попыткой " + (step + 1) + " — в этой точке ядро ещё не поднималось");
                        // The core is handed the current interface list right before it starts, so
                        // its binding uses up-to-date indexes.
                        refreshCoreInterfaces();
                        long t = SystemClock.elapsedRealtime();
                        bridge.start(builtAttempt);
                        AgentBridge.writeConfig(TunnelService.this, builtAttempt);
                        started = true;
                        coreStartingUp = false;
                        store.appendLog("ядро: запущено за " + ms(t) + " мс");
                        usedTunDns = dnsSeq[step];
                        usedBinding = wantBound;
                        break;
                    } catch (Throwable start) {
                        lastError = start;
                        store.appendLog("ядро: попытка " + (step + 1) + " не вышла — " + full(start));
                    }
                }
                // The flag is cleared on both success and failure, so a later start never waits on
                // a finished thread.
                coreStartingUp = false;
                if (!started) {
                    fail("ядро: " + (lastError == null ? "неизвестная ошибка" : lastError.toString()),
                        "ядро: " + full(lastError));
                    return;
                }
                store.setLastError("");
                // The winning combination is saved, for example direct and unbound as "direct|0",
                // so the next connection on this network tries it first.
                store.setProfileFor(netKey, (usedTunDns ? "tunnel" : "direct") + "|" + (usedBinding ? "1" : "0"));
                store.appendLog("ядро запущено — проверяю туннель контрольным запросом (до 10 с)");
                // Verification starts its own thread, so this thread ends here.
                verifyTunnel();
        }, "core-start");
        starter.start();
    }

    private Probe probeTunnel(int timeoutMs) {
        return probeTunnel(PROBE_IP, PROBE_PORT, timeoutMs);
    }

    /** TLS-рукопожатие с целью через туннель (сокет не защищён — идёт в VPN). */
    private Probe probeTunnel(String host, int port, int timeoutMs) {
        // The raw socket is not protected, so while the VPN is up the connection goes through the
        // tunnel. The same timeout applies to the connect and to reads during the handshake.
        long t0 = SystemClock.elapsedRealtime();
        Socket raw = null;
        SSLSocket tls = null;
        try {
            raw = new Socket();
            raw.connect(new InetSocketAddress(host, port), timeoutMs);
            raw.setSoTimeout(timeoutMs);
            // The TLS socket wraps the raw socket with autoClose set to true, so closing the TLS
            // socket also closes the raw one; that is why the cleanup closes only one of them.
            tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(raw, host, port, true);
            tls.setSoTimeout(timeoutMs);
            tls.startHandshake();
            return new Probe(true, "", "", SystemClock.elapsedRealtime() - t0);
        } catch (SocketTimeoutException e) {
            return new Probe(false, "E-PROBE-TIMEOUT", "нет ответа за " + timeoutMs + " мс",
                SystemClock.elapsedRealtime() - t0);
        } catch (ConnectException e) {
            return new Probe(false, "E-PROBE-REFUSED", "контрольный адрес отказал",
                SystemClock.elapsedRealtime() - t0);
        } catch (SSLException e) {
            return new Probe(false, "E-PROBE-TLS", "рукопожатие не прошло: " + e.getMessage(),
                SystemClock.elapsedRealtime() - t0);
        } catch (Exception e) {
            return new Probe(false, "E-PROBE-NET", String.valueOf(e),
                SystemClock.elapsedRealtime() - t0);
        } finally {
            try {
                if (tls != null) tls.close();
                else if (raw != null) raw.close();
            } catch (Exception ignore) {}
        }
    }

    /** До 10 с ждём ответа через туннель; нет — восстанавливаем, переключаем узел или сдаёмся. */
    private void verifyTunnel() {
        // t0 is taken before the thread starts, so the 10 s budget includes thread startup. The
        // loop ends on the first answered probe or after three consecutive checks that find no
        // core.
        long t0 = SystemClock.elapsedRealtime();
        new Thread(() -> {
            String why = "ядро не подтвердилось";
            long lastMs = 0;
            String code = "E-CORE-DOWN";
            int probes = 0;
            int coreMisses = 0;
            boolean ok = false;
            String target = "";
            while (SystemClock.elapsedRealtime() - t0 < VERIFY_MS) {
                if (coreAlive()) {
                    // The timeout shrinks as the budget runs out but never goes below 500 ms. With
                    // 9800 ms spent it is max(500, min(5000, 200)) = 500.
                    int timeout = (int) Math.max(500L,
                        Math.min(PROBE_MS, VERIFY_MS - (SystemClock.elapsedRealtime() - t0)));
                    probes++;
                    Probe p = probeTunnel(timeout);
                    lastMs = p.ms;
                    if (p.ok) {
                        target = PROBE_IP;
                        ok = true;
                        break;
                    }
                    String nodeHost = nodeProbeHost();
                    Probe np;
                    // The node is probed only when the key gave a host, and only after the main
                    // probe target failed. Either success confirms the tunnel.
                    if (!nodeHost.isEmpty() && (np = probeTunnel(nodeHost, nodeProbePort(), timeout)).ok) {
                        lastMs = np.ms;
                        target = nodeHost;
                        ok = true;
                        break;
                    }
                    // On failure the code and reason of the main probe are kept, not those of the
                    // node probe, and they are what fail reports later.
                    code = p.code;
                    why = p.why;
                    if (SystemClock.elapsedRealtime() - t0 >= VERIFY_MS) break;
                    // An interrupt during the pause ends verification without any change of state.
                    try { Thread.sleep(400); } catch (InterruptedException e) { return; }
                    coreMisses = 0;
                    continue;
                }
                coreMisses++;
                store.appendLog("проверка туннеля: ядра нет, подтверждение " + coreMisses + "/3 · " + factLine());
                if (coreMisses < CORE_CONFIRM_TRIES) {
                    try { Thread.sleep(CORE_CONFIRM_GAP_MS); } catch (InterruptedException e) { return; }
                    continue;
                }
                why = "ядро не подтвердилось 3 раза по 500 мс";
                code = "E-CORE-DOWN";
                break;
            }
            long took = ms(t0);
            // On success the recovery note and counter are reset, any open drop is closed as
            // healed (classed by its duration), the state becomes on and the health watch begins.
            if (ok) {
                keepNote = "";
                recoveryFails = 0;
                outfallClose(true);
                store.appendLog("проверка туннеля: ответ получен за " + took + " мс (запросов " + probes
                    + ", последний " + lastMs + " мс, цель " + target
                    + ") — подтверждено, ставлю «Подключено» · " + factLine());
                setState(STATE_ON, "туннель подтверждён, трафик идёт через "
                    + (countryName().isEmpty() ? "узел" : countryName()));
                startHealthWatch();
                return;
            }
            keepNote = "";
            store.appendLog("проверка туннеля: за " + took + " мс подтверждения нет (запросов " + probes + ") · " + factLine());
            store.appendLog("диагностика отказа подключения: " + bindingDiagnostics());
            // rawMobile only changes the log wording. TunnelResilience.afterVerify decides between
            // another restart of the same node and a switch.
            boolean rawMobile = rawMobileExit();
            if (TunnelResilience.afterVerify(netAvailable(), recoveryFails) == TunnelResilience.Action.RECOVER) {
                recoveryFails++;
                keepNote = TunnelResilience.recoveringNote();
                setState(STATE_CONNECTING, "нет ответа — пробую поднять тот же узел (попытка "
                    + recoveryFails + " из 2)", keepNote);
                store.appendLog("подъём не подтвердился: восстановление " + recoveryFails + " из 2"
                    + (rawMobile && recoveryFails == 1
                        ? " — мобильная сеть: пересобираю привязку к интерфейсу, узел не меняю"
                        : " — узел не меняю, пробую снова"));
                restartCore("восстановление " + recoveryFails + " из 2 после неподтверждённого подъёма ("
                    + code + ")" + (rawMobile ? ", привязка пересобрана" : ""));
                return;
            }
            // A switch resets the same-node budget. With an automatic key the restart comes from
            // the key callback; with any other key it happens here. When no node is left to switch
            // to, the connection fails.
            recoveryFails = 0;
            keepNote = TunnelResilience.switchingNote();
            setState(STATE_CONNECTING, "узел не поднялся — переключаюсь на другой сервер", keepNote);
            if (NodeSwitch.switchAfterFailedVerify(this, store)) {
                if (!refreshKeyAfterSwitch()) {
                    restartCore("автопереключение: туннель не поднялся на прежнем узле");
                }
                return;
            }
            keepNote = "";
            fail("не удалось подключиться (" + code + ")",
                "проверка туннеля: " + code + " — " + why + " · за " + took + " мс, запросов " + probes
                    + "; переключаться не на что (все узлы не отвечали)");
        }, "tunnel-verify").start();
    }

    /** Порог ожидания пробы: мобильной сети даём больше, Wi-Fi и кабелю меньше. */
    private int healthProbeMs() {
        // Only non-VPN networks with internet are counted. Mobile wins over Wi-Fi: with both Wi-Fi
        // and mobile up, the result is 4000 ms. When no network is found, or the query throws, the
        // interface-name prefix decides, and the default is 3000 ms.
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) {
                boolean cellular = false;
                boolean wifi = false;
                boolean ethernet = false;
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            wifi = true;
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            cellular = true;
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            ethernet = true;
                        }
                    }
                }
                if (cellular) return HEALTH_PROBE_MOBILE_MS;
                if (wifi || ethernet) return HEALTH_PROBE_WIFI_MS;
            }
        } catch (Exception ignore) {}
        String iface = defaultInterfaceName();
        if (iface != null) {
            if (iface.startsWith("wlan") || iface.startsWith("eth")) return HEALTH_PROBE_WIFI_MS;
            if (iface.startsWith("rmnet") || iface.startsWith("ccmni")
                || iface.startsWith("pdp") || iface.startsWith("ppp")) return HEALTH_PROBE_MOBILE_MS;
        }
        return HEALTH_PROBE_DEFAULT_MS;
    }

    /** Адрес узла из текущего ключа (ссылка или JSON-конфиг); пусто — не разобран. */
    private String nodeProbeHost() {
        // A raw JSON config yields the server of the first vless outbound that has a non-empty
        // server; a parse failure yields empty. A link goes through hostOf.
        String k = lastKey;
        if (k == null || k.isEmpty()) return "";
        if (ConfigBuilder.isRawJson(k)) {
            try {
                JSONArray outbounds = new JSONObject(k).optJSONArray("outbounds");
                if (outbounds != null) {
                    for (int i = 0; i < outbounds.length(); i++) {
                        JSONObject o = outbounds.optJSONObject(i);
                        if (o != null && "vless".equals(o.optString("type"))) {
                            String server = o.optString("server", "");
                            if (!server.isEmpty()) return server;
                        }
                    }
                }
            } catch (Exception ignore) {}
            return "";
        }
        return hostOf(k);
    }

    private int nodeProbePort() {
        // A port that is missing or unparsed, read as 0, falls back to the probe port 443.
        int port = portOf(lastKey);
        return port <= 0 ? PROBE_PORT : port;
    }

    private void logWatchSetup() {
        String host = nodeProbeHost();
        // The log records the targets, the current timeout and the network type when the watch
        // starts.
        store.appendLog("сторож: цели 1.1.1.1:443"
            + (host.isEmpty() ? " (узел в ключе не разобран)" : " и " + host + ":" + nodeProbePort())
            + ", порог " + healthProbeMs() + " мс, сеть " + netType()
            + ", тревога после 5 отказов подряд, повтор через 2.0 с");
    }

    private synchronized void startHealthWatch() {
        // startHealthWatch and stopHealthWatch are synchronized, and the previous watcher is
        // stopped first, so at most one watcher thread is ever registered. The static counters are
        // reset before the new thread starts.
        stopHealthWatch();
        healthRun = true;
        lastOneSilentLog = 0;
        healthOn = true;
        healthFails = 0;
        logWatchSetup();
        healthThread = new Thread(() -> {
            int fails = 0;
            long trafficAtFirstFail = -1;
            // Each round sleeps, confirms that the core is alive, and then probes the main target.
            // A success resets every counter. A failure checks the network, then the node, and
            // only then counts as a failed round.
            while (healthRun) {
                try { Thread.sleep(HEALTH_GAP_MS); } catch (InterruptedException e) { break; }
                if (!healthRun) break;
                // A core that fails the confirmation, which takes about 1 s, ends the watch with
                // E-CORE-DOWN.
                if (!coreAliveConfirmed()) {
                    loseConnection("E-CORE-DOWN", "ядро не подтвердилось " + CORE_CONFIRM_TRIES + " раза по " + CORE_CONFIRM_GAP_MS + " мс · " + factLine());
                    break;
                }
                int probeMs = healthProbeMs();
                Probe p = probeTunnel(PROBE_IP, PROBE_PORT, probeMs);
                if (p.ok) {
                    if (fails > 0) store.appendLog("проверка: связь снова есть (" + p.ms + " мс)");
                    lastProbeMs = (int) p.ms;
                    lastProbeAt = System.currentTimeMillis();
                    healthFails = 0;
                    fails = 0;
                    trafficAtFirstFail = -1;
                    continue;
                }
                // No physical network ends the watch at once with E-NO-NETWORK, without the
                // five-failure wait.
                if (!netAvailable()) {
                    loseConnection("E-NO-NETWORK", "сети нет (авиарежим или пропал сигнал)");
                    break;
                }
                String targetHost = nodeProbeHost();
                int targetPort = nodeProbePort();
                Probe nodeProbe = targetHost.isEmpty() ? null : probeTunnel(targetHost, targetPort, probeMs);
                // An answer from the node alone counts as a healthy round. The silent main target
                // is logged only on the first such round of a healthy run, and at most every 10
                // minutes.
                if (nodeProbe != null && nodeProbe.ok) {
                    if (fails > 0) store.appendLog("проверка: связь снова есть (узел "
                        + targetHost + ":" + targetPort + " ответил за " + nodeProbe.ms + " мс)");
                    else {
                        // молчание одной цели пишем не чаще раза в 10 минут
                        long now0 = SystemClock.elapsedRealtime();
                        if (now0 - lastOneSilentLog > ONE_SILENT_EVERY_MS) {
                            lastOneSilentLog = now0;
                            store.appendLog("проверка: одна цель молчит, связь есть (1.1.1.1 " + p.code + ", " + p.ms + " мс; узел " + targetHost + ":" + targetPort + " — " + nodeProbe.ms + " мс)");
                        }
                    }
                    lastProbeMs = (int) nodeProbe.ms;
                    lastProbeAt = System.currentTimeMillis();
                    healthFails = 0;
                    fails = 0;
                    trafficAtFirstFail = -1;
                    continue;
                }
                fails++;
                long trafficNow = 0;
                // The traffic baseline is taken at the first failure of a run. At the fifth
                // failure, trafficNow is the number of bytes this app moved during the run, and
                // that goes to TunnelResilience.afterFailures.
                if (trafficAtFirstFail < 0) {
                    trafficAtFirstFail = appTrafficBytes();
                }
                healthFails = fails;
                store.appendLog("проверка: контроля нет (1.1.1.1 " + p.code + " " + p.ms
                    + " мс; узел " + (nodeProbe == null ? "не разобран в ключе" : nodeProbe.code + " " + nodeProbe.ms + " мс") + "; порог " + probeMs + " мс) — подряд " + fails);
                // The alarm path starts at five consecutive failed rounds, each round taking 1.5 s
                // plus up to two probe timeouts.
                if (fails >= HEALTH_FAILS) {
                    if (trafficAtFirstFail >= 0) {
                        trafficNow = appTrafficBytes() - trafficAtFirstFail;
                    }
                    // HOLD keeps the tunnel and resets the run. The log reads it as "traffic is
                    // flowing" when at least 8192 bytes moved, and as "waiting for the network"
                    // otherwise.
                    if (TunnelResilience.afterFailures(fails, netAvailable(),
                            trafficNow) == TunnelResilience.Action.HOLD) {
                        store.appendLog(trafficNow >= 8192L
                            ? "проверка: пробы молчат, но трафик идёт +" + trafficNow + " Б — туннель держу, не перезапускаю"
                            : "проверка: отказов " + fails + ", сети нет — туннель держу и жду сеть");
                        healthFails = 0;
                        fails = 0;
                        trafficAtFirstFail = -1;
                        continue;
                    }
                    String anyCode = p.code;
                    String anyWhy = p.why;
                    boolean got = false;
                    // Up to three rechecks run 2 s apart. A core that is no longer confirmed stops
                    // the rechecks and leads straight to loseConnection. An answer from either
                    // target cancels the alarm.
                    for (int k = 0; k < HEALTH_RECHECK_TRIES && healthRun; k++) {
                        try { Thread.sleep(HEALTH_RECHECK_MS); } catch (InterruptedException e) { return; }
                        if (!healthRun) return;
                        if (!coreAliveConfirmed()) break;
                        p = probeTunnel(PROBE_IP, PROBE_PORT, probeMs);
                        Probe againNode = targetHost.isEmpty() ? null : probeTunnel(targetHost, targetPort, probeMs);
                        anyCode = p.code;
                        anyWhy = p.why;
                        if (p.ok || (againNode != null && againNode.ok)) { got = true; break; }
                    }
                    if (got) {
                        store.appendLog("проверка: повтор №3 через 2.0 с ответил — тревогу не поднимаю");
                        // When only the node answered the recheck, lastProbeMs is set to -1 rather
                        // than the node's time.
                        lastProbeMs = p.ok ? (int) p.ms : -1;
                        lastProbeAt = System.currentTimeMillis();
                        healthFails = 0;
                        fails = 0;
                        trafficAtFirstFail = -1;
                        continue;
                    }
                    // loseConnection runs on this watcher thread and stops the watcher itself,
                    // which interrupts this thread; the break then ends the loop.
                    loseConnection(anyCode, anyWhy);
                    break;
                }
            }
        }, "tunnel-health");
        healthThread.start();
    }

    private synchronized void stopHealthWatch() {
        // Clearing the flags and interrupting the thread wakes a watcher that is sleeping. The
        // field is set to null first, so a second call does nothing more.
        healthRun = false;
        healthOn = false;
        Thread t = healthThread;
        healthThread = null;
        if (t != null) t.interrupt();
    }

    /** Связь потеряна: ждём сеть, поднимаем тот же узел или переключаемся. */
    private void loseConnection(String code, String why) {
        // The healthRun check means only a watcher that is still running can start recovery, once.
        // The drop is recorded before any recovery decision is made.
        if (!healthRun) return;
        stopHealthWatch();
        outfallStart(code, why);
        store.appendLog("соединение потеряно (" + code + ": " + why + ") — снимаю «Подключено» и восстанавливаю");
        // Without a network the core is left as it is, and a separate thread waits up to 120 s for
        // the network to come back.
        if (!netAvailable()) {
            keepNote = TunnelResilience.recoveringNote();
            setState(STATE_CONNECTING, "сети нет, жду возврата", keepNote);
            store.appendLog("сети нет — жду возврата до 120 с, подключение не бросаю");
            waitNetworkThenRestart();
            return;
        }
        // TunnelResilience.afterFailedVerify decides whether to restart the same node again, using
        // the number of restarts already made.
        if (TunnelResilience.afterFailedVerify(recoveryFails) == TunnelResilience.Action.RECOVER) {
            recoveryFails++;
            keepNote = TunnelResilience.recoveringNote();
            setState(STATE_CONNECTING, "связь пропала — поднимаю тот же узел (попытка "
                + recoveryFails + " из 2)", keepNote);
            store.appendLog("восстановление " + recoveryFails
                + " из 2: поднимаю тот же узел, не меняю");
            restartCore("восстановление " + recoveryFails + " из 2 после обрыва " + code);
            return;
        }
        recoveryFails = 0;
        keepNote = TunnelResilience.switchingNote();
        setState(STATE_CONNECTING, "текущий узел не поднялся 2 раза подряд — переключаюсь", keepNote);
        // When no other node is available, the same node is restarted anyway and the note says so.
        boolean swapped = NodeSwitch.switchIfCurrentDead(this, store, "обрыв " + code);
        if (!swapped) {
            keepNote = TunnelResilience.recoveringNote();
            store.appendLog("переключаться не на что — поднимаю прежний узел ещё раз");
            setState(STATE_CONNECTING, "другого узла нет — пробую снова", keepNote);
        }
        // A switch with an automatic key waits for the new key. Otherwise a run of drops may
        // trigger a key refetch, and if it does not, the core restarts at once.
        if (swapped && refreshKeyAfterSwitch()) return;
        if (keyRefreshDue()) {
            refreshKeyThenRestart(code, why);
            return;
        }
        restartCore("потеря связи " + code + " (" + why + ")");
    }

    /** Пора ли запросить ключ заново: обрывы идут подряд, ключ выдан автоматически,
     *  и с прошлого запроса прошло достаточно времени. */
    private boolean keyRefreshDue() {
        // For example: a streak of 2, key source "auto" and the last refresh 15 minutes ago gives
        // true; with the last refresh 5 minutes ago it gives false. A stored time of 0 or less
        // means no refresh has happened yet.
        if (store.getI("drop_streak", 0) < DROP_STREAK_LIMIT) return false;
        if (!"auto".equals(store.keySrc())) return false;
        long last = store.getL("key_refresh_at", 0);
        return last <= 0 || System.currentTimeMillis() - last > KEY_REFRESH_MIN_GAP_MS;
    }

    private void refreshKeyThenRestart(String code, String why) {
        // The refresh time and the streak reset are written before the request, so a request that
        // fails or hangs cannot start another refetch within 10 minutes.
        int streak = store.getI("drop_streak", 0);
        store.putL("key_refresh_at", System.currentTimeMillis());
        store.putI("drop_streak", 0);
        store.appendLog("обрывов подряд " + streak + ": запрашиваю ключ заново (" + code + ": " + why + ")");
        AutoKey.request(this, store, true, true, (ok, err) -> {
            store.appendLog(ok
                ? "ключ получен заново после обрывов — поднимаю туннель с ним"
                : "ключ заново не получен (" + (err == null || err.isEmpty() ? "?" : err) + ") — поднимаю туннель со старым");
            // After a new key arrives the cached key is cleared, so the next resolve cannot fall
            // back to the old one. The restart is posted to the main looper in both outcomes.
            if (ok) store.setCachedKey("");
            updateHandler.post(() -> restartCore("обрывов " + streak + " подряд, ключ "
                + (ok ? "обновлён" : "прежний")));
        });
    }

    /** После смены узла запрашиваем его ключ заново (только для автоматического ключа).
     *  true — запрос отправлен, перезапуск будет из ответа. */
    private boolean refreshKeyAfterSwitch() {
        // Keys that are not automatic return false, so the caller restarts on its own. Once the
        // request is sent this returns true, and the restart comes only from the callback.
        if (!"auto".equals(store.keySrc())) return false;
        store.appendLog("автопереключение: запрашиваю ключ узла "
            + store.nodeId() + " заново — ссылка прежнего узла для нового не годится");
        AutoKey.request(this, store, true, true, (ok, code) -> {
            // The callback restarts whatever happens; even when logging or clearing the cache
            // throws, the catch still posts the restart.
            try {
                store.appendLog(ok
                    ? "автопереключение: ключ нового узла получен — поднимаю туннель"
                    : "автопереключение: ключ нового узла не получен (" + (code == null || code.isEmpty() ? "?" : code) + ") — через прежний узел не подключаюсь");
                if (ok) store.setCachedKey("");
            } catch (Throwable t) {
                updateHandler.post(() -> restartCore("автопереключение: узел " + store.nodeId()));
                return;
            }
            updateHandler.post(() -> restartCore("автопереключение: узел " + store.nodeId()));
        });
        return true;
    }

    private static String dayKey() {
        // The date key is in yyyyMMdd form in the device's local time zone. dayHuman gives the
        // short day.month form of the current date.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String dayHuman() {
        return new SimpleDateFormat("dd.MM", Locale.US).format(new Date());
    }

    private static String dayHumanOf(String key) {
        try {
            // Characters 6 to 8 become the day and 4 to 6 the month. Any key that is not exactly 8
            // characters gives empty text.
            if (key == null || key.length() != 8) return "";
            return key.substring(6, 8) + "." + key.substring(4, 6);
        } catch (Exception e) {
            return "";
        }
    }

    /** Новый день — итог прошлого в журнал, счётчики отвалов в ноль. */
    private void outfallRollDay() {
        // The very first call only records today's date. On a change of day, the previous day's
        // totals are logged if there were any drops, and the three counters are set to zero.
        // outfallStart is its only caller, so the rollover happens at the first drop of a new day.
        String today = dayKey();
        String loaded = store.getS("out_day", "");
        if (loaded.isEmpty()) { store.putS("out_day", today); return; }
        if (loaded.equals(today)) return;
        int total = store.getI("out_total", 0);
        int falseCount = store.getI("out_false", 0);
        int realCount = store.getI("out_real", 0);
        if (total > 0) {
            store.appendLog("ИТОГ ЗА ДЕНЬ: отвалов " + total + " (ложных " + falseCount
                + ", настоящих " + realCount + ") за " + dayHumanOf(loaded));
        }
        store.putI("out_total", 0);
        store.putI("out_false", 0);
        store.putI("out_real", 0);
        store.putS("out_day", today);
    }

    private String netLabel() {
        // Turns the "none" value of netType into "no network" for drop records; other values pass
        // through.
        String t = netType();
        if ("нет".equals(t)) return "нет сети";
        return t;
    }

    private void outfallStart(String code, String why) {
        // The day rolls over first, so the drop number n counts drops within the current day. The
        // open drop's number, start time, code, node and network are stored for outfallClose or
        // outfallAbandon.
        outfallRollDay();
        int n = store.getI("out_total", 0) + 1;
        String node = store.nodeId().isEmpty() ? "по умолчанию" : store.nodeId();
        String net = netLabel();
        store.putI("out_total", n);
        store.putI("out_open", n);
        store.putL("out_open_at", System.currentTimeMillis());
        store.putS("out_open_code", code);
        store.putS("out_open_node", node);
        store.putS("out_open_net", net);
        // обрывы в пределах окна считаются подряд
        long now = System.currentTimeMillis();
        long lastDropAt = store.getL("drop_last_at", 0);
        // For example: the previous drop 4 minutes ago with a streak of 1 gives 2; the previous
        // drop 12 minutes ago gives 1. A stored time of 0, meaning no earlier drop, always starts
        // a new streak of 1.
        int streak = (lastDropAt > 0 && now - lastDropAt <= DROP_STREAK_WINDOW_MS)
            ? store.getI("drop_streak", 0) + 1 : 1;
        store.putL("drop_last_at", now);
        store.putI("drop_streak", streak);
        if (streak >= DROP_STREAK_LIMIT) {
            store.appendLog("обрывов подряд " + streak + " — сохранённый ключ под подозрением");
        }
        store.appendLog("ОТВАЛ #" + n + ": причина " + code + " (" + why
            + "), узел " + node + ", сеть " + net + " — снимаю «Подключено», поднимаю заново");
    }

    /** Закрыть открытый отвал. fine — туннель поднялся снова: быстро — ложный, долго — настоящий. */
    private void outfallClose(boolean fine) {
        // Nothing happens when no drop is open, so a success with no prior drop leaves the
        // counters alone. A missing start time counts as a duration of 0.
        int n = store.getI("out_open", 0);
        if (n <= 0) return;
        long since = store.getL("out_open_at", 0);
        long durationMs = since <= 0 ? 0 : Math.max(0, System.currentTimeMillis() - since);
        String code = store.getS("out_open_code", "?");
        String node = store.getS("out_open_node", "?");
        String net = store.getS("out_open_net", "?");
        store.putI("out_open", 0);
        store.putL("out_open_at", 0);
        String verdict;
        // A failure counts as a real drop. A recovery within 120 s counts as false; for example 90
        // s is false and 150 s is real.
        if (!fine) {
            store.putI("out_real", store.getI("out_real", 0) + 1);
            verdict = "не поднялся — настоящий";
        } else if (durationMs <= OUTFALL_FALSE_MS) {
            store.putI("out_false", store.getI("out_false", 0) + 1);
            verdict = "ложный (поднялся сам за ≤120 с)";
        } else {
            store.putI("out_real", store.getI("out_real", 0) + 1);
            verdict = "настоящий (поднимался дольше 120 с)";
        }
        store.appendLog("ОТВАЛ #" + n + ": причина " + code + ", длительность " + durationMs / 1000
            + " с, узел " + node + ", сеть " + net + " — " + verdict);
        store.appendLog("ИТОГ ЗА ДЕНЬ: отвалов " + store.getI("out_total", 0)
            + " (ложных " + store.getI("out_false", 0) + ", настоящих "
            + store.getI("out_real", 0) + ") за " + dayHuman());
    }

    /** Защиту выключили при открытом отвале — закрываем его без оценки и не считаем в итоге. */
    private void outfallAbandon() {
        // A drop still open when protection is switched off is logged and closed without a
        // verdict, and one is taken off the day total, never below 0, so it does not appear in the
        // totals.
        if (store.getI("out_open", 0) <= 0) return;
        long since = store.getL("out_open_at", 0);
        long durationMs = since <= 0 ? 0 : Math.max(0, System.currentTimeMillis() - since);
        store.appendLog("ОТВАЛ #" + store.getI("out_open", 0) + ": причина "
            + store.getS("out_open_code", "?") + ", длительность " + durationMs / 1000
            + " с, узел " + store.getS("out_open_node", "?") + ", сеть "
            + store.getS("out_open_net", "?") + " — закрыт вручную (защиту выключили, оценивать нечем)");
        store.putI("out_open", 0);
        store.putL("out_open_at", 0);
        int total = store.getI("out_total", 0);
        store.putI("out_total", Math.max(0, total - 1));
    }

    /** Есть ли физическая сеть с интернетом (не VPN). Ошибка опроса — считаем, что есть. */
    private boolean netAvailable() {
        // Only non-VPN networks with internet over Wi-Fi, mobile or ethernet count. An error while
        // querying returns true, so a failed query never leads to the "no network" recovery path.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            for (android.net.Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null) continue;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return true;
            }
            return false;
        } catch (Exception e) { return true; }
    }

    /** Проходит ли TCP до контрольного адреса за 2 с. */
    private boolean linkUsable() {
        // A plain TCP connect to the probe address with a 2 s limit, without TLS. The socket is
        // not protected and follows the device's normal routing.
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(PROBE_IP, PROBE_PORT), 2000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignore) {}
        }
    }

    /** Ждём возврата сети до 120 с; не вернулась — показываем отказ. */
    private void waitNetworkThenRestart() {
        // Polls once a second for up to 120 s and needs both a physical network and a successful
        // TCP connect. For example, a network that comes back after 7 s restarts the core then. A
        // timeout ends with fail.
        new Thread(() -> {
            long t0 = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - t0 < NET_WAIT_MS) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                if (netAvailable() && linkUsable()) {
                    store.appendLog("сеть вернулась и годится через "
                        + ((SystemClock.elapsedRealtime() - t0) / 1000) + " с — поднимаю туннель");
                    if (keyRefreshDue()) {
                        refreshKeyThenRestart("E-NO-NETWORK", "сеть вернулась после потери");
                        return;
                    }
                    restartCore("сеть вернулась после потери (E-NO-NETWORK)");
                    return;
                }
            }
            store.appendLog("сеть не вернулась за " + (NET_WAIT_MS / 1000) + " с — показываю отказ, жду нажатия");
            keepNote = "";
            fail("не удалось подключиться (E-NO-NETWORK)",
                "сеть не вернулась за " + (NET_WAIT_MS / 1000) + " с — подключение прекращено");
        }, "wait-network").start();
    }

    /** Перерегистрация устройства: свежий токен или пусто, если не вышло. */
    private String refreshDevToken() {
        // The JSON is built by hand, so quotes are removed from the model name to keep it well
        // formed. Only a "200" status is accepted, and then the token field is returned; every
        // other outcome returns empty text.
        try {
            String[] reg = KeyResolver.postStatus("/vpn/device/register",
                "{\"dev\":\"" + Checkin.deviceId(this) + "\",\"model\":\""
                    + Build.MODEL.replace("\"", "") + "\"}");
            if (!"200".equals(reg[0])) return "";
            return new JSONObject(reg[1]).optString("token", "");
        } catch (Exception ignore) {
            return "";
        }
    }

    /** Сверка статуса на экране с фактическим состоянием службы и VPN-транспорта. */
    static void reconcileStatus(Context context, ConfigStore store) {
        // Three cases are handled. A screen showing on with no core and no VPN becomes off. A
        // screen showing connecting with no service and no VPN becomes off. A screen showing
        // neither, while service, core and VPN are all up, becomes on after a 2.5 s probe
        // succeeds. Nothing changes during a start.
        new Thread(() -> {
            try {
                String state = store.state();
                boolean onScreen = "on".equals(state);
                boolean wantCore = onScreen || "connecting".equals(state);
                TunnelService svc = instance;
                boolean alive = svc != null && svc.coreAlive();
                boolean vpnUp = TunnelService.isTunnelActive(context);
                // пока идёт запуск, статус не трогаем
                boolean starting = svc != null && (svc.startBusy || svc.coreStartingUp);
                if (!starting && onScreen && !alive && !vpnUp) {
                    String fact = svc == null ? "замер: службы нет, VPN-транспорт нет" : svc.factLine();
                    store.setState(STATE_OFF);
                    store.setStatusText("");
                    store.appendLog("сверка статуса: на экране «" + state
                        + "», а по замеру защиты нет (" + fact + ") — ставлю «Выключено»");
                    return;
                }
                if (!starting && STATE_CONNECTING.equals(state) && svc == null && !vpnUp) {
                    store.setState(STATE_OFF);
                    store.setStatusText("");
                    store.appendLog("сверка статуса: службы нет, а экран остался «Подключаемся…» — ставлю «Выключено»");
                    return;
                }
                if (!starting && !wantCore && svc != null && alive && vpnUp) {
                    TunnelService.Probe pr = svc.probeTunnel(PROBE_IP, PROBE_PORT, 2500);
                    String fact = svc.factLine();
                    if (pr.ok) {
                        svc.store.appendLog("сверка статуса: на экране «" + state + "», а запрос через туннель прошёл за "
                            + pr.ms + " мс — ставлю «Подключено» · " + fact);
                        svc.setState(STATE_ON, "туннель подтверждён замером", "");
                        svc.startHealthWatch();
                    } else {
                        svc.store.appendLog("сверка статуса: транспорт есть, но запрос не прошёл ("
                            + pr.code + ", " + pr.ms + " мс) — надпись не меняю · " + fact);
                    }
                }
            } catch (Throwable t) {
                // Any error is only logged, so a failed check never changes the status.
                store.appendLog("сверка статуса: " + t);
            }
        }, "status-reconcile").start();
    }

    private void stopTunnel(String reason) {
        // The stop waits for lifecycleLock, so it never overlaps startTunnelBlocking; it runs on a
        // thread so the caller is not blocked.
        new Thread(() -> {
            synchronized (lifecycleLock) {
                stopTunnelBlocking(reason);
            }
        }, "tunnel-stop").start();
    }

    private static long appTrafficBytes() {
        try {
            int uid = android.os.Process.myUid();
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            // A negative counter from TrafficStats turns the total into 0 rather than a negative
            // number.
            return (rx < 0 || tx < 0) ? 0 : rx + tx;
        } catch (Throwable t) {
            return 0;
        }
    }

    private boolean coreAlive() {
        // The field is read once, so a concurrent reset to null between the check and the call
        // cannot throw.
        CoreBridge c = core;
        return c != null && c.isRunning();
    }

    /** Ядро считается мёртвым, только если не подтвердилось несколько раз подряд с паузой. */
    private boolean coreAliveConfirmed() {
        // Up to three checks, with a pause only between them, so the worst case is about 1 s. An
        // interrupt during a pause returns the result of one final check.
        for (int i = 0; i < CORE_CONFIRM_TRIES; i++) {
            if (coreAlive()) return true;
            if (i + 1 < CORE_CONFIRM_TRIES)
                try { Thread.sleep(CORE_CONFIRM_GAP_MS); } catch (InterruptedException e) { return coreAlive(); }
        }
        return coreAlive();
    }

    /**
     * Синхронно гасит текущее ядро и ждёт, пока пропадёт VPN-транспорт.
     *
     * @return true — ядра больше нет (или не было)
     */
    private boolean stopCoreSync(String reason) {
        // Returns true at once when there is no core. The starter thread is joined first, unless
        // this call runs on it, so the core is not stopped halfway through an attempt.
        final CoreBridge c = core;
        if (c == null) return true;
        Thread s = starter;
        if (s != null && s.isAlive() && s != Thread.currentThread()) {
            try { s.join(CORE_STOP_WAIT_MS); } catch (InterruptedException ignore) {}
        }
        coreStartingUp = false;
        // A core that is already stopped is simply dropped, provided no other path has replaced
        // it.
        if (!c.isRunning()) {
            if (core == c) core = null;
            store.appendLog("предыдущее ядро уже погашено (" + reason + ") · " + factLine());
            return true;
        }
        long t0 = SystemClock.elapsedRealtime();
        lastCoreStopAt = t0;
        try {
            c.stop(reason);
        } catch (Throwable t) {
            store.appendLog("остановка предыдущего ядра: " + t);
        }
        // Polls every 100 ms for up to 3 s, until the core has stopped and no VPN network is left.
        // isTunnelActive counts any VPN on the device, not only this one.
        long deadline = SystemClock.elapsedRealtime() + CORE_STOP_WAIT_MS;
        while (SystemClock.elapsedRealtime() < deadline
                && (c.isRunning() || isTunnelActive(this))) {
            try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
        }
        closeTun();
        boolean clean = !c.isRunning() && !isTunnelActive(this);
        // The reference is dropped only when the stop was clean and core still points to this
        // object. When it returns false, the caller keeps the old core and does not build a new
        // one.
        if (core == c && clean) core = null;
        long waited = SystemClock.elapsedRealtime() - t0;
        store.appendLog("остановка предыдущего ядра: " + (clean ? "погашено" : "НЕ погашено")
            + " за " + waited + " мс (" + reason + ") · " + factLine());
        return clean;
    }

    /** Ждёт исчезновения VPN-транспорта не дольше budgetMs; возвращает, сколько ждал. */
    private long waitTunGone(long budgetMs) {
        // Polls every 100 ms and returns the time actually waited, which stays within budgetMs
        // plus one poll. An interrupt ends the wait early.
        long t0 = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - t0 < budgetMs
                && isTunnelActive(this)) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        return SystemClock.elapsedRealtime() - t0;
    }

    private void stopTunnelBlocking(String reason) {
        // The watcher is stopped before anything else so it cannot call loseConnection during
        // teardown, and an open drop is closed without a verdict.
        store.appendLog("останов службы: " + reason + " · " + factLine());
        stopHealthWatch();
        outfallAbandon();
        CoreBridge c = core;
        if (c != null) {
            Thread s = starter;
            if (s != null && s.isAlive() && s != Thread.currentThread()) {
                try { s.join(CORE_STOP_WAIT_MS); } catch (InterruptedException ignore) {}
            }
            coreStartingUp = false;
            // две остановки ядра подряд выдерживаем с паузой
            long since = SystemClock.elapsedRealtime() - lastCoreStopAt;
            if (c.isRunning() && since < CORE_STOP_MIN_GAP_MS) {
                long wait = CORE_STOP_MIN_GAP_MS - since;
                store.appendLog("ядро гашу не сразу: прошлая остановка " + since
                    + " мс назад — жду " + wait + " мс (защита от падения нативного выхода)");
                try { Thread.sleep(wait); } catch (InterruptedException ignore) {}
            }
            // core is cleared before stop is called, so other threads see "no core" during the
            // native stop.
            core = null;
            lastCoreStopAt = SystemClock.elapsedRealtime();
            try {
                c.stop(reason);
            } catch (Throwable t) {
                store.appendLog("остановка ядра: " + t);
            }
        }
        // The TUN is closed first, then the code waits up to 3 s for the VPN network to disappear,
        // before the state becomes off and the service stops itself.
        closeTun();
        long gone = waitTunGone(CORE_STOP_WAIT_MS);
        store.appendLog("останов завершён за " + gone + " мс · " + factLine());
        setState(STATE_OFF, "Отключено");
        store.flushNow();
        stopForeground(true);
        stopSelf();
    }

    private void fail(String shown) {
        fail(shown, shown);
    }

    /**
     * shown is what the user sees and is stored as the last error; description goes to the log
     * only. Any open drop is closed as real, and the core and TUN are released before the
     * kill-switch decision.
     */
    private void fail(String shown, String description) {
        stopHealthWatch();
        recoveryFails = 0;
        outfallClose(false);
        store.appendLog("туннель не поднялся: " + description);
        store.appendLog("диагностика привязки (отказ): " + bindingDiagnostics());
        store.setLastError(shown);
        CoreBridge c = core;
        core = null;
        if (c != null) {
            c.stop("после отказа подключения: " + shown);
        }
        closeTun();
        // With the kill switch held, the state is still error, but the service keeps running in
        // the foreground with the blocking core; otherwise it stops itself.
        boolean blocked = holdBlocked();
        setState(STATE_ERROR, shown);
        store.flushNow();
        if (blocked) return;
        stopForeground(true);
        stopSelf();
    }

    /** Kill switch: туннель не поднялся — держим TUN с ядром, которое всё блокирует. true — держим. */
    private boolean holdBlocked() {
        // Returns false when the kill switch is off or the blocking core fails to start. The
        // blocking config uses the same installed-only include and exclude lists as a normal
        // connection.
        if (!store.killSwitch()) return false;
        try {
            String mode = store.splitMode();
            List<String> apps = store.splitPackages();
            CoreBridge b = new CoreBridge(this, store);
            b.start(ConfigBuilder.buildBlock(MTU,
                SplitApps.installedOnly(this, SplitTunnel.include(mode, apps)),
                SplitApps.installedOnly(this, SplitTunnel.exclude(mode, apps))));
            core = b;
            store.appendLog("kill switch: трафик заблокирован до выключения защиты");
            return true;
        } catch (Throwable t) {
            store.appendLog("kill switch: блокировка не поднялась — " + t);
            return false;
        }
    }

    private static long ms(long t0) {
        // Milliseconds elapsed since t0, both on the elapsedRealtime clock.
        return SystemClock.elapsedRealtime() - t0;
    }

    /** Секунды для строки журнала. */
    static String seconds(long s) {
        return String.valueOf(s);
    }

    /** Понятное название текущей сети для журнала. */
    private String netType() {
        // The default interface name decides by prefix: wlan is Wi-Fi, rmnet, ccmni, pdp and ppp
        // are mobile, eth is cable, and any other name is returned as it is. Without an interface
        // the NetInfo key is used, and an error gives "undetermined".
        try {
            String iface = defaultInterfaceName();
            if (iface == null || iface.isEmpty()) {
                String net = NetInfo.networkKey(this);
                return net == null || net.isEmpty() ? "нет сети" : net;
            }
            if (iface.startsWith("wlan")) return "Wi-Fi (" + iface + ")";
            if (iface.startsWith("rmnet") || iface.startsWith("ccmni")
                || iface.startsWith("pdp") || iface.startsWith("ppp")) return "мобильная (" + iface + ")";
            if (iface.startsWith("eth")) return "кабель (" + iface + ")";
            return iface;
        } catch (Exception e) {
            return "не определена";
        }
    }

    /** Полный текст ошибки со стеком. */
    static String full(Throwable t) {
        // Returns the stack trace text, trimmed, and a fixed phrase for null, so callers can log a
        // throwable without checking it.
        if (t == null) return "неизвестная ошибка";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString().trim();
    }

    private static String trace() {
        // Adds the last KeyResolver path to a log line, or nothing when there is none.
        String t = KeyResolver.lastTrace();
        return t == null || t.isEmpty() ? "" : " · путь: " + t;
    }

    /** Хост из ссылки-ключа; для JSON-конфига — пусто. */
    static String hostOf(String key) {
        if (key == null || key.startsWith("{")) return "";
        try {
            int at = key.indexOf('@');
            int start = at >= 0 ? at + 1 : key.indexOf("//") + 2;
            if (start <= 0) return "";
            if (key.charAt(start) == '[') {
                int close = key.indexOf(']', start);
                return close > start ? key.substring(start + 1, close) : "";
            }
            int end = key.length();
            for (int i = start; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c == ':' || c == '/' || c == '?' || c == '#') {
                    end = i;
                    break;
                }
            }
            return key.substring(start, Math.max(start, end));
        } catch (Exception e) {
            return "";
        }
    }

    /** Порт из ссылки-ключа; 0 — не разобран. */
    static int portOf(String key) {
        if (key == null || key.startsWith("{")) return 0;
        try {
            int at = key.indexOf('@');
            int start = at >= 0 ? at + 1 : key.indexOf("//") + 2;
            if (start <= 0) return 0;
            int colon;
            if (key.charAt(start) == '[') {
                int close = key.indexOf(']', start);
                if (close < 0) return 0;
                colon = key.indexOf(':', close);
            } else {
                colon = key.indexOf(':', start);
            }
            if (colon < 0) return 0;
            int from = colon + 1;
            int end = from;
            while (end < key.length() && Character.isDigit(key.charAt(end))) end++;
            return Integer.parseInt(key.substring(from, end));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Время TLS-рукопожатия с узлом в обход туннеля; -1 — не удалось (причина в tlsReason). */
    private int tlsHandshakeMs(String host, int port) {
        // tlsReason is cleared first, so after a success it is empty, and after a failure it holds
        // that exception.
        tlsReason = "";
        SSLSocket s = null;
        try {
            SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
            s = (SSLSocket) f.createSocket();
            // The socket is protected so the handshake goes to the node outside the tunnel. The
            // result of protect is ignored, so without a service the socket follows normal
            // routing.
            protectSocket(s);
            // The timing covers the TCP connect and the TLS handshake but not socket creation.
            // Both the connect and the reads are limited to 3 s.
            long t0 = SystemClock.elapsedRealtime();
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(3000);
            s.startHandshake();
            return (int) (SystemClock.elapsedRealtime() - t0);
        } catch (Exception e) {
            tlsReason = String.valueOf(e);
            return -1;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Вернуть дескриптор TUN-интерфейса для ядра. Адреса и маршруты берём из {@link TunOptions}.
     *
     * <p>Повторный вызов при живом туннеле отдаёт тот же fd.
     */
    public synchronized int openTun(TunOptions opts) throws Exception {
        // A second call while the descriptor is open returns the same fd and ignores the new
        // options. The builder is blocking and uses the MTU from the options, or 1280 when they
        // give none.
        if (tunFd != null) return tunFd.getFd();
        Builder b = new Builder()
            .setSession("BP VPN")
            .setBlocking(true);
        int mtu = opts.getMTU() > 0 ? opts.getMTU() : MTU;
        b.setMtu(mtu);

        boolean hasIpv4 = false;
        RoutePrefixIterator v4 = opts.getInet4Address();
        while (v4 != null && v4.hasNext()) {
            RoutePrefix p = v4.next();
            b.addAddress(p.address(), p.prefix());
            hasIpv4 = true;
        }
        // Without any IPv4 address from the core the interface still gets the fixed /30 address,
        // since the builder needs at least one address.
        if (!hasIpv4) b.addAddress(TUN_ADDRESS, 30);

        String dnsAddress = null;
        try {
            StringBox dns = opts.getDNSServerAddress();
            if (dns != null) dnsAddress = dns.getValue();
        } catch (Exception ignore) {}
        // The DNS server comes from the options, or the probe address when they give none or
        // reading them throws.
        b.addDnsServer(dnsAddress == null || dnsAddress.isEmpty() ? "1.1.1.1" : dnsAddress);

        // Весь IPv4 через туннель.
        b.addRoute("0.0.0.0", 0);

        // Несуществующие пакеты пропускаем молча.
        boolean routed = false;
        StringIterator incl = opts.getIncludePackage();
        // Each package is added on its own, and a failing package is skipped. routed becomes true
        // only when at least one package was accepted.
        while (incl != null && incl.hasNext()) {
            try { b.addAllowedApplication(incl.next()); routed = true; }
            catch (Exception ignore) {}
        }
        StringIterator excl = opts.getExcludePackage();
        while (excl != null && excl.hasNext()) {
            try { b.addDisallowedApplication(excl.next()); routed = true; }
            catch (Exception ignore) {}
        }
        if (!routed) {
            store.appendLog("туннель для всех приложений, включая это");
        }

        if (Build.VERSION.SDK_INT >= 29) b.setMetered(false);

        // The builder returns null when the system gives no interface, and that becomes an
        // exception for the core instead of a null fd.
        tunFd = b.establish();
        if (tunFd == null) {
            throw new IllegalStateException("VpnService не дал интерфейс");
        }
        store.appendLog("TUN поднят: mtu " + mtu + ", fd " + tunFd.getFd());
        return tunFd.getFd();
    }

    /** MTU туннеля для ядра. */
    int coreMtu() {
        // The Xray path asks for the MTU through this method; it always returns the fixed MTU.
        return MTU;
    }

    /** TUN для ядра Xray, которое открывает его не само: адрес, DNS и маршрут как у sing-box. */
    synchronized int openTunXray() throws Exception {
        // Same reuse rule as openTun, but with fixed values: the /30 address, the probe address as
        // DNS, and the IPv4 default route, with no per-app rules.
        if (tunFd != null) return tunFd.getFd();
        tunFd = new Builder()
            .setSession("BP VPN")
            .setBlocking(true)
            .setMtu(coreMtu())
            .addAddress(TUN_ADDRESS, 30)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
            .establish();
        if (tunFd == null) {
            throw new IllegalStateException("VpnService не дал интерфейс");
        }
        store.appendLog("TUN поднят для xray: mtu " + coreMtu() + ", fd " + tunFd.getFd());
        return tunFd.getFd();
    }

    private void closeTun() {
        // Closing releases this process's TUN descriptor. Setting the field to null lets the next
        // openTun build a new interface.
        if (tunFd != null) {
            try { tunFd.close(); } catch (Exception ignore) {}
            tunFd = null;
        }
    }

    // --- внешний интерфейс для ядра ---

    public void startInterfaceMonitor(final InterfaceUpdateListener listener) {
        // The reported interface is reset, so the first report after a start is logged and is not
        // treated as a change. The first report is posted 50 ms later on the main looper.
        lastInterface = null;
        lastReportedIndex = 0;
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                reportDefaultInterface(listener);
            }
        }, 50);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The callback is registered once. A later call with a callback already registered only
        // schedules the delayed report, and every callback keeps reporting to the listener it was
        // registered with.
        if (cm == null || networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Every network event posts a report with that network as the preferred candidate.
            // defaultNetwork uses it only when it is usable, so a lost network falls back to the
            // active one.
            @Override public void onAvailable(android.net.Network network) {
                handler.post(new Runnable() {
                    @Override public void run() { reportDefaultInterface(listener, network); }
                });
            }

            @Override public void onCapabilitiesChanged(android.net.Network network,
                    NetworkCapabilities networkCapabilities) {
                handler.post(new Runnable() {
                    @Override public void run() { reportDefaultInterface(listener, network); }
                });
            }

            @Override public void onLinkPropertiesChanged(android.net.Network network,
                    LinkProperties linkProperties) {
                handler.post(new Runnable() {
                    @Override public void run() { reportDefaultInterface(listener, network); }
                });
            }

            @Override public void onLost(android.net.Network network) {
                handler.post(new Runnable() {
                    @Override public void run() { reportDefaultInterface(listener, network); }
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback, handler);
        } catch (Exception e) {
            store.appendLog("монитор сети: " + e);
        }
    }

    public void stopInterfaceMonitor() {
        // The callback is unregistered and cleared, so the next startInterfaceMonitor registers it
        // again.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignore) {}
            networkCallback = null;
        }
    }

    String defaultInterfaceName() {
        try {
            // Returns null when there is no connectivity service, no usable non-VPN network, no
            // link properties or no interface name, or when any call throws.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            android.net.Network network = defaultNetwork(cm, null);
            if (network == null) return null;
            LinkProperties properties = cm.getLinkProperties(network);
            return properties == null || properties.getInterfaceName() == null
                ? null : properties.getInterfaceName();
        } catch (Exception e) {
            return null;
        }
    }

    private android.net.Network defaultNetwork(ConnectivityManager cm, android.net.Network preferred) {
        // The preferred network comes first, then the active network, then the first usable one in
        // getAllNetworks. When none passes usableNetwork the result is null.
        if (cm == null) return null;
        if (usableNetwork(cm, preferred)) return preferred;
        try {
            android.net.Network active = cm.getActiveNetwork();
            if (usableNetwork(cm, active)) return active;
            for (android.net.Network net : cm.getAllNetworks()) {
                if (usableNetwork(cm, net)) return net;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    private static boolean usableNetwork(ConnectivityManager cm, android.net.Network network) {
        // The network must not be a VPN, must have internet and must use Wi-Fi, mobile or
        // ethernet. Any error counts as unusable.
        if (cm == null || network == null) return false;
        try {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception ignore) {
            return false;
        }
    }

    /** Список внешних интерфейсов для ядра; интерфейсы без адреса — только если других нет. */
    synchronized void refreshCoreInterfaces() {
        // Interfaces that are up, not loopback and not named tun are collected. Link-local and
        // scoped addresses are skipped, and a negative prefix defaults to 32 for IPv4 and 128 for
        // IPv6.
        List<io.nekohasekai.libbox.NetworkInterface> acceptable = new ArrayList<>();
        List<CoreIface.Entry> acceptableMeta = new ArrayList<>();
        List<io.nekohasekai.libbox.NetworkInterface> rejected = new ArrayList<>();
        List<CoreIface.Entry> rejectedMeta = new ArrayList<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface == null || !iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName();
                if (name == null || name.startsWith("tun")) continue;
                io.nekohasekai.libbox.NetworkInterface box = new io.nekohasekai.libbox.NetworkInterface();
                box.setIndex(iface.getIndex());
                int mtu = 1500;
                try { mtu = iface.getMTU(); } catch (Exception ignore) {}
                box.setMTU(mtu);
                box.setName(name);
                List<String> addresses = new ArrayList<>();
                for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                    InetAddress inet = addr.getAddress();
                    if (inet == null || inet.isLinkLocalAddress()) continue;
                    String host = inet.getHostAddress();
                    if (host == null || host.contains("%")) continue;
                    int prefix = addr.getNetworkPrefixLength();
                    if (prefix < 0) prefix = inet instanceof Inet4Address ? 32 : 128;
                    addresses.add(host + "/" + prefix);
                }
                box.setAddresses(new Lists.Strings(addresses));
                // флаги как в Linux: UP=0x1, BROADCAST=0x2, POINTOPOINT=0x10, RUNNING=0x40, MULTICAST=0x1000
                int flags = (iface.isUp() ? 0x1 : 0) | 0x40
                    | (iface.isPointToPoint() ? 0x10 : 0x2);
                if (iface.supportsMulticast()) flags |= 0x1000;
                box.setFlags(flags);
                // The type comes from CoreIface.typeOf, and only type 1 is marked metered.
                // CoreIface.usable, given the address count, decides whether the interface is
                // acceptable or rejected.
                int type = CoreIface.typeOf(name);
                box.setType(type);
                box.setMetered(type == 1);
                CoreIface.Entry meta = new CoreIface.Entry(name, iface.getIndex(),
                    type, addresses.size(), type == 1);
                if (CoreIface.usable(addresses.size())) {
                    acceptable.add(box);
                    acceptableMeta.add(meta);
                } else {
                    rejected.add(box);
                    rejectedMeta.add(meta);
                }
            }
        } catch (Exception e) {
            store.appendLog("список интерфейсов для ядра: " + e);
        }
        List<io.nekohasekai.libbox.NetworkInterface> list = acceptable;
        List<CoreIface.Entry> meta = acceptableMeta;
        // Interfaces without addresses are handed to the core only when no acceptable interface
        // exists at all.
        if (list.isEmpty() && !rejected.isEmpty()) {
            store.appendLog("ядру отдаю интерфейсы без адреса: других нет — иначе ядро останется без выхода");
            list = rejected;
            meta = rejectedMeta;
        }
        // The list and its metadata are published to the shared caches in Cores for the core and
        // for later index lookups. The signature comparison keeps the log to one line per actual
        // change.
        Cores.cachedInterfaces = list;
        Cores.cachedIfaces = meta;
        String armed = CoreIface.signature(meta);
        boolean changed = !armed.equals(coreIfaceSignature);
        coreIfaceSignature = armed;
        if (changed) {
            store.appendLog("ядру отдано интерфейсов: " + meta.size()
                + (meta.isEmpty() ? " — выходить наружу нечем" : " (" + CoreIface.summary(meta) + ")"));
        } else {
            Log.i("SVYAZ-CORE", "ядру отдано интерфейсов: "
                + CoreIface.summary(meta) + " (без изменений)");
        }
    }

    private void reportDefaultInterface(InterfaceUpdateListener listener) {
        reportDefaultInterface(listener, null);
    }

    private void reportDefaultInterface(InterfaceUpdateListener listener, android.net.Network preferred) {
        try {
            // The interface list is refreshed on every event, so the index looked up below matches
            // what the core was given.
            refreshCoreInterfaces();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            android.net.Network network = defaultNetwork(cm, preferred);
            if (network == null) return;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            LinkProperties properties = cm.getLinkProperties(network);
            if (capabilities == null || properties == null
                    || properties.getInterfaceName() == null) {
                return;
            }

            String iface = properties.getInterfaceName();
            boolean expensive = !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // An index of 0 or less means the name is not in the cached list. One more refresh is
            // tried, and if the name is still missing nothing is reported until the next network
            // event.
            int index = CoreIface.indexOf(Cores.cachedIfaces, iface);
            if (index <= 0) {
                refreshCoreInterfaces();
                index = CoreIface.indexOf(Cores.cachedIfaces, iface);
            }
            if (index <= 0) {
                store.appendLog("внешний интерфейс " + iface + ": в списке для ядра его нет — индекс не сообщаю, жду следующего события сети");
                return;
            }
            String previous = lastInterface;
            int previousIndex = lastReportedIndex;
            // A change of interface needs an earlier report with a different name. A change of
            // index needs the same name with an unknown or different index. The first report after
            // a reset counts as neither.
            boolean ifaceChanged = previous != null && !previous.equals(iface);
            boolean indexChanged = iface.equals(previous)
                && (previousIndex <= 0 || previousIndex != index);
            if (previous == null || ifaceChanged || indexChanged) {
                store.appendLog("внешний интерфейс для ядра: " + iface
                    + " #" + index + (expensive ? ", лимитная" : ", безлимит")
                    + "; ядру отдано: " + CoreIface.summary(Cores.cachedIfaces));
            }

            // The listener is told the name, the index and whether the network is metered. The
            // last field of the call is always false here.
            listener.updateDefaultInterface(iface, index, expensive, false);
            lastInterface = iface;
            lastReportedIndex = index;

            // смена сети или индекса при живом ядре — перезапуск, не чаще раза в 20 с
            long now = SystemClock.elapsedRealtime();
            CoreBridge c = core;
            if (c != null && c.isRunning() && (ifaceChanged || indexChanged)
                    && now - lastBindRestartAt > BIND_RESTART_MIN_GAP_MS) {
                lastBindRestartAt = now;
                String why = ifaceChanged
                    ? "смена сети: " + previous + " → " + iface
                    : "привязка пересобрана: " + iface + " #" + index
                        + (previousIndex > 0 ? " (было #" + previousIndex + ")" : " (индекс был неизвестен)");
                store.appendLog(why + ", перезапуск");
                restartCore(why);
            }
        } catch (Exception e) {
            store.appendLog("интерфейс по умолчанию: " + e);
        }
    }

    boolean rawMobileExit() {
        // Uses the last reported interface when there is one, and the current default name
        // otherwise.
        return CoreIface.rawMobileName(
            lastInterface == null ? defaultInterfaceName() : lastInterface);
    }

    /** Сводка привязки ядра к внешнему интерфейсу для журнала. */
    String bindingDiagnostics() {
        // Summarises the interfaces handed to the core, the reported exit, the transport of the
        // current network and the last core error, for failure logs.
        StringBuilder sb = new StringBuilder();
        List<CoreIface.Entry> view = Cores.cachedIfaces;
        sb.append("привязка: ядру отдано ")
          .append(view == null ? 0 : view.size())
          .append(" — ").append(CoreIface.summary(view));
        String iface = lastInterface;
        if (iface == null || iface.isEmpty()) {
            sb.append("; выход: ядру не сообщён");
        } else {
            // CoreIface.indexMatched compares the reported index with the list the core was given,
            // and the log says whether binding to the interface is needed.
            boolean matched = CoreIface.indexMatched(view, iface, lastReportedIndex);
            sb.append("; выход ").append(iface).append(" #").append(lastReportedIndex)
              .append(matched ? " (индекс совпал с ядром — bind не нужен)"
                              : " (индекс НЕ совпал с ядром — bind на интерфейс)");
        }
        NetworkCapabilities caps = null;
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            android.net.Network current = defaultNetwork(cm, null);
            if (current != null) caps = cm.getNetworkCapabilities(current);
        } catch (Exception ignore) {}
        if (caps != null) {
            sb.append("; сеть: ").append(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? "Wi-Fi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "мобильная" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? "кабель" : "прочее");
        }
        String fail = CoreBridge.lastCoreError();
        sb.append("; ядро ответило: ").append(fail == null || fail.isEmpty() ? "ничего не писало" : fail);
        return sb.toString();
    }

    /** Есть ли в системе сеть с транспортом VPN. */
    static boolean isTunnelActive(Context srv) {
        // Looks for a network with VPN transport on the device, whichever app owns it. An error or
        // a missing service returns false.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                srv.getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (android.net.Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void restartCore(final String reason) {
        // The watcher is stopped first so it cannot start its own recovery during teardown. core
        // is cleared before stop so the new start does not try to stop it again.
        stopHealthWatch();
        CoreBridge c = core;
        core = null;
        if (c != null) {
            c.stop("перезапуск: " + reason);
        }
        closeTun();
        // The monitor is stopped and the reported interface reset, so the new start registers a
        // fresh callback and its first report is not taken as a change.
        stopInterfaceMonitor();
        lastInterface = null;
        lastReportedIndex = 0;
        // The next update check is pushed back a full minute, then startTunnel runs a normal start
        // on its own thread.
        handlerStopTickerForRestart();
        startTunnel();
    }

    private void handlerStopTickerForRestart() {
        // Removing the pending tick before posting keeps exactly one tick chain alive.
        updateHandler.removeCallbacks(updateTick);
        updateHandler.postDelayed(updateTick, UPDATE_FIRST_DELAY_MS);
    }

    private void setState(String state, String status) {
        // With no note, the notification shows the status text.
        setState(state, status, "");
    }

    static void refreshNotification() {
        // Rebuilds the connection notification with empty status text. Nothing happens without a
        // service or a notification manager.
        TunnelService s = instance;
        if (s == null) return;
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFY_ID, s.notification(""));
        }
    }

    @Override
    public void onRevoke() {
        // The stop is queued on a worker thread before the platform's own revoke handling runs.
        stopTunnel("система отозвала разрешение VPN (onRevoke: подключился другой VPN или разрешение снято)");
        super.onRevoke();
    }

    private void setState(String state, String status, String note) {
        // Entering on sets connectedAt only if it is not already set, so repeated on states keep
        // the first time. Any other state clears the connection time and the probe statistics.
        lastState = state;
        if (STATE_ON.equals(state)) {
            if (connectedAt <= 0) connectedAt = System.currentTimeMillis();
        } else {
            connectedAt = 0;
            lastProbeMs = -1;
            healthFails = 0;
        }
        Log.i("SVYAZ-STATE", state + " | " + status
            + (note == null || note.isEmpty() ? "" : " | " + note));
        // The note, not the status, is stored as the status text, while the status goes to the
        // log. The error text is published only for the error state.
        store.setState(state);
        store.setStatusText(note);
        store.appendLog(status);
        StateReport.publish(this, store, state, STATE_ERROR.equals(state) ? status : "");

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // The notification shows the note when there is one and the status otherwise. The
            // broadcast is limited to this package.
            nm.notify(NOTIFY_ID, notification(note == null || note.isEmpty() ? status : note));
        }
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));
    }

    private void createChannel() {
        // Channels are created in onCreate, before any startForeground call that uses them.
        applyChannels(this, store);
    }

    /** Каналы уведомлений: подключение (тихий), обновления, чат поддержки. */
    static void applyChannels(Context ctx, ConfigStore store) {
        // channelFor copies the importance of an existing channel, so creating it again updates
        // the name, description and sound without trying to override the importance already set.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel ch = channelFor(nm, CHANNEL, "СВЯЗЬ — подключение",
            "Защита включена или выключена: состояние и место подключения",
            NotificationManager.IMPORTANCE_LOW);
        // The connection channel is low importance with no badge, sound or vibration, because its
        // notification is updated on every state change.
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);

        NotificationChannel u = channelFor(nm, UPDATE_CHANNEL, "СВЯЗЬ — обновления",
            "Новая версия приложения готова к установке", NotificationManager.IMPORTANCE_DEFAULT);
        u.setShowBadge(true);
        u.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notify_upd),
            new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(u);

        NotificationChannel c = channelFor(nm, "chat", "СВЯЗЬ — поддержка",
            "Ответы поддержки и агента в чате", NotificationManager.IMPORTANCE_HIGH);
        c.setShowBadge(true);
        c.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notify_chat),
            new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(c);
    }

    /** Новый канал с важностью, уже выбранной для существующего канала, иначе — с заданной. */
    private static NotificationChannel channelFor(NotificationManager nm,
            String id, String name, String desc, int defaultImportance) {
        // A new channel object is always returned; only its importance comes from an existing
        // channel with the same id.
        NotificationChannel existing = nm.getNotificationChannel(id);
        int importance = existing != null
            ? existing.getImportance() : defaultImportance;
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setDescription(desc);
        return ch;
    }

    /** Первая проверка обновлений через минуту, дальше — каждые 6 часов. */
    private void scheduleUpdateCheck() {
        // Any pending tick is removed first, so repeated start commands never stack several check
        // chains.
        updateHandler.removeCallbacks(updateTick);
        updateHandler.postDelayed(updateTick, UPDATE_FIRST_DELAY_MS);
    }

    /** Тихая проверка обновления: уведомляем о каждой новой версии один раз. */
    private void checkUpdateQuietly() {
        Updater.check(this, (info, err) -> {
            // A notification is sent only for a real update, with update notifications enabled,
            // and once per version code. For example, with last notified N and a new code of N+1
            // it notifies and stores N+1; the next check with N+1 does nothing.
            if (info == null || !info.hasUpdate) return;

            if (!store.notifUpd()) return;
            if (store.lastNotifiedVersion() >= info.versionCode) return;
            store.setLastNotifiedVersion(info.versionCode);
            notifyUpdate(info);
        });
    }

    private void notifyUpdate(Updater.Info info) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        Intent open = new Intent(this, MainActivity.class)
            .putExtra("update", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 differs from the 0, 2 and 3 used in notification(), so these
        // PendingIntents do not replace each other.
        PendingIntent tap = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, UPDATE_CHANNEL)
            .setContentTitle("Обновление " + info.versionName)
            .setContentText("Готово к установке — нажми, чтобы обновить")
            .setStyle(new Notification.BigTextStyle().bigText(
                info.notes.isEmpty() ? "Новая версия приложения" : info.notes))
            .setSmallIcon(R.drawable.ic_stat_svyaz)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_large))
            .setContentIntent(tap)
            .setColor(Notify.ACCENT)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_update_arrow),
                "Обновить", tap).build());

        nm.notify(UPDATE_NOTIFY_ID, b.build());
        store.appendLog("доступно обновление " + info.versionName);
    }

    /** Страна текущего узла для уведомления; нет страны — место узла. */
    private String countryName() {
        // An empty result means the node is not in the cache. A blank country falls back to the
        // node's place.
        Nodes.Node n = Nodes.cachedCurrent(this, store.nodeId());
        if (n == null) return "";
        return n.country != null && !n.country.trim().isEmpty() ? n.country : n.place();
    }

    private Notification notification(String status) {
        // The three PendingIntents use distinct request codes. The stop action sends ACTION_STOP
        // back to onStartCommand.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, TunnelService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE);
        PendingIntent changeLoc = PendingIntent.getActivity(this, 3,
            new Intent(this, MainActivity.class).putExtra("chooseLocation", true),
            PendingIntent.FLAG_IMMUTABLE);

        String st = store.state();
        // кнопки и время — только при включённой защите
        boolean on = Notify.isOn(st);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
            .setContentTitle(Notify.title(st, countryName()))
            .setContentText(Notify.body(st, status))
            .setSmallIcon(R.drawable.ic_stat_svyaz)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_large))
            .setContentIntent(open)
            .setColor(Notify.ACCENT)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(on)
            .setWhen(System.currentTimeMillis());
        if (on) {
            b.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_power), "Выключить", stop).build());
            b.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_place_pin), "Изменить место", changeLoc).build());
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // On SDK 31 and later the notification is shown right away rather than after the
            // platform's usual delay for foreground services.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    @Override
    public void onDestroy() {
        // The watcher and the update tick are stopped and instance is cleared first, so static
        // helpers stop finding this service.
        stopHealthWatch();
        updateHandler.removeCallbacks(updateTick);
        instance = null;
        CoreBridge c = core;
        core = null;
        store.appendLog("служба закрыта системой (onDestroy), состояние было " + lastState
            + ", ядро " + (c == null ? "не создано" : "останавливаю"));
        // The core is stopped without waiting for the VPN network to go, then the TUN is closed
        // and the log is flushed.
        if (c != null) {
            c.stop("служба закрыта системой (onDestroy), состояние " + lastState);
        }
        closeTun();
        store.flushNow();
        super.onDestroy();
    }

    /**
     * A probe result. code is empty on success. why is readable text. ms is the elapsed time,
     * measured for failures too.
     */
    private static final class Probe {
        final boolean ok;
        final String code;
        final String why;
        final long ms;

        Probe(boolean ok, String code, String why, long ms) {
            this.ok = ok;
            this.code = code;
            this.why = why;
            this.ms = ms;
        }
    }
}
