/*
 * Runs a separate VPN tunnel whose only route is the friend's single /32 address, with its own
 * interface and core. A start intent posts a foreground notification and spawns one setup thread.
 * That thread loads the tunnel parameters from a JSON file, establishes the interface, then
 * creates and starts the core with a config built from those parameters. The core reaches the
 * interface through openTun and gets the network exit through startInterfaceMonitor. The upThread
 * field serves as a cancellation token, checked under the service lock after each slow step. Stop
 * intents, revocation and destruction all end in shutdown, and the static fields expose the result
 * to other code.
 */
package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.TunOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Отдельный тоннель до друга: своя служба, свой VPN-интерфейс, своё ядро. Маршрут только до
 * адреса друга, весь остальной трафик идёт своей дорогой.
 *
 * Старт/стоп — за action интента; повторный старт при живом тоннеле не делает ничего. Данные
 * тоннеля берёт из {@link FriendTunnelStore}.
 */
public class FriendTunnelService extends VpnService implements TunHost {

    /** Имена intent-action для старта и остановки тоннеля. */
    public static final String ACTION_START = "online.sybevo.vpn.FRIEND_TUNNEL_START";
    public static final String ACTION_STOP = "online.sybevo.vpn.FRIEND_TUNNEL_STOP";

    /**
     * One notification id is used both by startForeground and by the cancel in shutdown.
     */
    private static final int NOTIFY_ID = 7441;

    /** Состояние для UI/координатора. Снимки volatile, писатель — служба. */
    public static volatile boolean running = false;
    /**
     * Wall-clock milliseconds of the last successful start; shutdown resets it to 0.
     */
    public static volatile long upAt = 0L;
    /**
     * Cleared after a successful start; set by fail and onRevoke.
     */
    public static volatile String lastProblem = "";

    private ConfigStore store;
    private FriendTunnel.View view;
    private VpnCore core;
    private ParcelFileDescriptor tun;
    /**
     * Set by the core via startInterfaceMonitor and cleared by stopInterfaceMonitor; while it is
     * null, reportDefaultIface does nothing.
     */
    private InterfaceUpdateListener netListener;
    /** Поток подъёма тоннеля, пока он идёт; null, когда подъёма нет или он отменён. */
    private volatile Thread upThread;

    public static boolean isRunning() { return running; }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new ConfigStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start request.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            shutdown("человек выключил тоннель с другом");
            return START_NOT_STICKY;
        }
        // The notification is posted on every start intent, even when startUp then ignores the
        // request.
        notifyForeground("Тоннель с другом включён");
        startUp();
        return START_NOT_STICKY;
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so an existing "bpvpn" channel keeps whatever
        // settings it already has.
        if (nm != null && nm.getNotificationChannel("bpvpn") == null) {
            NotificationChannel ch = new NotificationChannel("bpvpn",
                    "СВЯЗЬ — подключение", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    private void notifyForeground(String text) {
        ensureChannel();
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "bpvpn");
        builder.setContentTitle("Связь").setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_svyaz).setContentIntent(open).setOngoing(true);
        try {
            // From API 34 a foreground service type must be given; this service declares special
            // use.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFY_ID, builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, builder.build());
            }
        } catch (Throwable t) {
            // If the service cannot go foreground, this is only logged, and the setup still
            // proceeds.
            if (store != null) store.appendLog("тоннель с другом: уведомление не поднялось — " + t);
        }
    }

    private void startUp() {
        // A start request is ignored while a setup thread is in progress or once running is true,
        // which is set after the core has started.
        if (running || upThread != null) return;
        // Setup runs on its own thread, so onStartCommand returns at once.
        Thread up = new Thread(() -> {
            FriendTunnel.View v = FriendTunnelStore.load(this);
            // A missing, unreadable or incomplete parameter file ends in fail, which clears
            // upThread and stops the service.
            if (v == null || !v.canRise()) {
                fail("Нет данных тоннеля. Включи его ещё раз в чате с другом.");
                return;
            }
            // The view is stored before the interface exists, so view() returns it even if the
            // later steps fail.
            view = v;
            try {
                // Снимок интерфейсов до поднятия tun.
                List<CoreIface.Entry> ifaces = NetworkIfaces.refresh(this, store);

                VpnService.Builder builder = new VpnService.Builder()
                        .setSession("Связь · тоннель с другом")
                        .setMtu(1360)
                        .setBlocking(true);
                builder.addAddress(stripMask(v.myAddress), 32);
                // Маршрут только до друга, /32.
                builder.addRoute(stripMask(v.friendAddress), 32);
                if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);

                ParcelFileDescriptor fd = builder.establish();
                // If shutdown ran during establish, upThread is no longer this thread. The new
                // descriptor is then closed and the thread exits without touching tun. Otherwise
                // tun is stored under the same lock, so openTun can return it.
                synchronized (this) {
                    if (upThread != Thread.currentThread()) {
                        if (fd != null) {
                            try { fd.close(); } catch (Exception ignore) {}
                        }
                        return;
                    }
                    this.tun = fd;
                }
                // The null check comes after the cancellation check, so a cancelled setup never
                // reports this failure.
                if (fd == null) {
                    fail("Система не дала VPN: возможно, включено другое защитное приложение.");
                    return;
                }

                String json = FriendTunnel.buildConfig(v);
                VpnCore c = Cores.createFriend(this, store);
                // The core is published only if the setup is still current, so shutdown can find
                // it and stop it.
                synchronized (this) {
                    if (upThread != Thread.currentThread()) return;
                    core = c;
                }
                // start runs outside the lock, so shutdown may run meanwhile; the check below
                // catches that case.
                c.start(json);
                synchronized (this) {
                    if (upThread != Thread.currentThread()) {
                        // shutdown мог остановить ядро ещё до его старта — гасим его здесь.
                        try { c.stop("служба закрыта"); } catch (Exception ignore) {}
                        return;
                    }
                    // Clearing upThread and setting running in one block leaves no moment where
                    // startUp's guard would let a second setup through.
                    upThread = null;
                    running = true;
                }
                lastProblem = "";
                upAt = System.currentTimeMillis();
                if (store != null) store.appendLog("тоннель с другом: поднят, мой адрес "
                        + v.myAddress + ", друг " + v.friendAddress + " через " + v.hubEndpoint
                        + "; интерфейсов ядру: " + ifaces.size());
                notifyForeground("Тоннель с другом: " + friendTitle(v));
                // This does nothing if the core has not yet registered its listener.
                reportDefaultIface(ifaces);
            } catch (Throwable t) {
                // Any throwable becomes a fail reason made of the class's simple name and, when
                // present, its message.
                fail("Тоннель не поднялся: " + t.getClass().getSimpleName()
                        + (t.getMessage() != null ? " — " + t.getMessage() : ""));
            }
        }, "friend-tunnel-up");
        // upThread is assigned before start, so the thread's identity checks see itself as
        // current.
        upThread = up;
        up.start();
    }

    private static String friendTitle(FriendTunnel.View v) {
        // With an empty or null nick, the text falls back to "включён".
        return (v.friendNick != null && !v.friendNick.isEmpty()) ? "с " + v.friendNick : "включён";
    }

    private static String stripMask(String cidr) {
        String c = cidr == null ? "" : cidr.trim();
        int slash = c.indexOf('/');
        return slash > 0 ? c.substring(0, slash) : c;
    }

    private void reportDefaultIface(List<CoreIface.Entry> fallback) {
        // The listener is read once into a local, so a concurrent stopInterfaceMonitor cannot null
        // it mid-call.
        InterfaceUpdateListener cb = netListener;
        if (cb == null) return;
        // Сообщаем ядру текущий выход в сеть.
        String[] info = NetworkIfaces.defaultIface(this, fallback);
        if (info == null) return;
        try {
            // The second element is parsed as the interface index, and a "1" in the third element
            // becomes true. A parse failure or a core exception is swallowed.
            cb.updateDefaultInterface(info[0], Integer.parseInt(info[1]),
                    "1".equals(info[2]), false);
            if (store != null) store.appendLog("тоннель с другом: выход ядра — "
                    + info[0] + " #" + info[1]);
        } catch (Exception ignore) {}
    }

    /**
     * fail acts only for the current setup thread, so a setup already cancelled by shutdown
     * neither overwrites lastProblem nor stops the service again.
     */
    private void fail(String reason) {
        synchronized (this) {
            if (upThread != Thread.currentThread()) return;
            upThread = null;
        }
        Log.w("SVYAZ-FT", "fail: " + reason);
        // A null reason is stored as an empty string.
        lastProblem = reason == null ? "" : reason;
        running = false;
        if (store != null) store.appendLog("тоннель с другом: отказ — " + lastProblem);
        closeTun();
        stopSelf();
    }

    private void shutdown(String cause) {
        synchronized (this) {
            // Clearing upThread first makes a running setup thread see the cancellation at its
            // next check.
            upThread = null;
        }
        VpnCore c = core;
        if (c != null) {
            try { c.stop(cause); } catch (Exception ignore) {}
            // Both core and tun end up null, so a repeated shutdown, as from onRevoke and then
            // onDestroy, finds nothing left to stop.
            core = null;
        }
        closeTun();
        running = false;
        upAt = 0L;
        // The notification is removed twice over: by stopForeground(true) and by the explicit
        // cancel.
        try { stopForeground(true); } catch (Throwable ignore) {}
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFY_ID);
        stopSelf();
    }

    private void closeTun() {
        ParcelFileDescriptor pfd = tun;
        // The field is cleared before closing, so a later openTun throws instead of returning a
        // closed descriptor.
        tun = null;
        if (pfd != null) {
            try { pfd.close(); } catch (Exception ignore) {}
        }
    }

    /** VPN-слот отнят у нас — тоннель выключается. */
    @Override
    public void onRevoke() {
        if (store != null) store.appendLog("тоннель с другом: система забрала VPN-слот — выключаюсь");
        shutdown("VPN-слот забрало другое приложение");
        // This is set after shutdown because shutdown itself leaves lastProblem untouched.
        lastProblem = "VPN-слот забрало другое приложение — тоннель выключен.";
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        shutdown("служба закрыта");
        super.onDestroy();
    }

    // ---- TunHost -------------------------------------------------------------------------------

    @Override
    public int openTun(TunOptions options) throws Exception {
        // Only the raw descriptor number is handed out; the ParcelFileDescriptor stays here and is
        // closed by closeTun.
        ParcelFileDescriptor pfd = tun;
        if (pfd == null) throw new Exception("VPN-интерфейс не поднят");
        return pfd.getFd();
    }

    @Override
    public void startInterfaceMonitor(InterfaceUpdateListener listener) {
        netListener = listener;
        // Один раз сообщаем ядру выход в сеть, без таймеров.
        new Thread(() -> reportDefaultIface(NetworkIfaces.refresh(this, store)),
                "friend-tunnel-net").start();
    }

    @Override
    public void stopInterfaceMonitor() { netListener = null; }

    /**
     * Returns the last loaded parameters, or null before the first setup.
     */
    public FriendTunnel.View view() { return view; }

    // ---- хранилище параметров тоннеля ----------------------------------------------------------

    /** Файл с параметрами тоннеля в JSON; формат задаёт FriendTunnel.View. */
    static final class FriendTunnelStore {
        private static final String FILE = "friend_tunnel.json";

        static void save(Context ctx, FriendTunnel.View v) {
            // A null view is ignored. Otherwise the whole file is overwritten, and write errors
            // are swallowed.
            if (v == null) return;
            try {
                File f = new File(ctx.getFilesDir(), FILE);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(v.toJson().toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignore) {}
        }

        static FriendTunnel.View load(Context ctx, String viewerId) {
            FriendTunnel.View v = load(ctx);
            if (v == null) return null;
            // Чужая пара не подцепляется.
            if (viewerId != null && !viewerId.isEmpty() && !v.friendId.isEmpty()
                    && !viewerId.equals(v.friendId)) return null;
            return v;
        }

        static FriendTunnel.View load(Context ctx) {
            try {
                File f = new File(ctx.getFilesDir(), FILE);
                if (!f.isFile()) return null;
                String text;
                try (InputStream in = new FileInputStream(f)) {
                    // The buffer is sized to the file length and filled by a single read. Only the
                    // bytes actually read are decoded, and an end-of-stream -1 gives an empty
                    // string through Math.max.
                    byte[] buf = new byte[(int) f.length()];
                    int n = in.read(buf);
                    text = new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8);
                }
                // Blank text returns null, and so does any read or JSON error, through the catch.
                if (text.trim().isEmpty()) return null;
                return FriendTunnel.View.fromJson(new JSONObject(text));
            } catch (Exception e) {
                return null;
            }
        }

        static void clear(Context ctx) {
            // The file is deleted; the result of delete is ignored.
            try { new File(ctx.getFilesDir(), FILE).delete(); } catch (Exception ignore) {}
        }
    }
}
