/*
 * Runs the sing-box core through libbox for the VPN service. start does the one-time Libbox.setup
 * for the process, then builds a BoxService from the JSON config with a new Platform and starts
 * it; stop detaches the service, closes it and writes the reason to the journal. Platform answers
 * the core's callbacks through the TunHost: socket protect, opening the TUN, the interface
 * monitor, and connection-owner and package lookups through ConnectivityManager and
 * PackageManager. Core lines starting with ERROR, WARN or FATAL go to the ConfigStore journal,
 * with repeats collapsed, and into the process-wide lastCoreError; all other lines go to logcat.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Обвязка над libbox.BoxService: запускает и останавливает ядро sing-box,
 * отдаёт ему TUN и protect() через Platform.
 */
public class CoreBridge implements VpnCore {

    private final TunHost service;
    private final ConfigStore store;
    private BoxService box;
    /**
     * Volatile, so a thread calling isRunning sees what start or stop last wrote.
     */
    private volatile boolean started;

    /** Текст последней строки ERROR/WARN/FATAL ядра (из Platform.writeLog). Общий на процесс. */
    private static volatile String lastCoreError = "";
    /**
     * Any Platform's writeLog sets this value, so it holds the latest core error from any bridge
     * in the process, not only from this one.
     */
    static String lastCoreError() { return lastCoreError; }

    /** Поколение ядра: у каждого экземпляра свой номер из общего на процесс счётчика. */
    private static final AtomicLong GEN = new AtomicLong();
    /**
     * Each instance takes the next counter value when it is built: the first bridge gets 1, the
     * next 2, so a newer bridge always has a larger number.
     */
    private final long gen = GEN.incrementAndGet();
    public long generation() { return gen; }

    // Снимок сетевых интерфейсов, общий на процесс, — Cores.cachedInterfaces; отдаётся ядру в getInterfaces().

    public CoreBridge(TunHost service, ConfigStore store) {
        this.service = service;
        this.store = store;
    }

    // Libbox.setup выполняется один раз на процесс.
    private static boolean setupDone;

    /** Зажечь ядро. config — готовый JSON sing-box; бросит исключение при ошибке. */
    public void start(String config) throws Exception {
        Context app = service.getApplicationContext();
        // Only the first start in the process runs setup. Later starts, including those on new
        // bridges, reuse the files dir as base and working path and the cache dir as temp path.
        if (!setupDone) {
            SetupOptions so = new SetupOptions();
            so.setBasePath(app.getFilesDir().getAbsolutePath());
            so.setWorkingPath(app.getFilesDir().getAbsolutePath());
            so.setTempPath(app.getCacheDir().getAbsolutePath());
            so.setUsername("");
            so.setFixAndroidStack(true);
            Libbox.setup(so);
            setupDone = true;
        }

        // Each start gets a new Platform, so the repeat count for core errors begins at zero for
        // every core.
        Platform platform = new Platform(service, store);
        box = Libbox.newService(config, platform);
        box.start();
        // started is set only after box.start returns. If start throws, started stays false while
        // box still holds the created service, so a later stop can still close it.
        started = true;
        store.appendLog("ядро sing-box запущено");
    }

    public void stop(String reason) {
        // The service is detached before closing, so isRunning turns false at once and a second
        // stop finds null and does nothing.
        BoxService b = box;
        box = null;
        started = false;
        if (b != null) {
            try {
                b.close();
                // Причина остановки пишется в журнал.
                String why = reason == null || reason.trim().isEmpty()
                        ? "причина не передана" : reason.trim();
                store.appendLog("ядро остановлено: " + why);
            } catch (Exception e) {
                // On a close failure the raw reason, which may be null, goes into the journal
                // together with the exception, and the exception also goes to logcat under the tag
                // BPVPN.
                store.appendLog("ядро остановлено с ошибкой (" + reason + "): " + e);
                Log.w("BPVPN", "close", e);
            }
        }
    }

    public boolean isRunning() {
        return started && box != null;
    }

    @Override
    public String name() {
        return "sing-box";
    }

    /** Платформенный мост между libbox и Android. */
    static final class Platform implements PlatformInterface {

        private final TunHost service;
        private final ConfigStore store;
        // Дедуп подряд идущих одинаковых строк ошибок ядра: в журнал идёт первая,
        // повторы считаются и подытоживаются, когда придёт другая строка.
        private String lastCoreLine = "";
        private int coreRepeat;

        Platform(TunHost service, ConfigStore store) {
            this.service = service;
            this.store = store;
        }

        // ---- VPN: protect и TUN ----

        @Override
        public void autoDetectInterfaceControl(int fd) throws Exception {
            // Throwing reports the failure to the core instead of letting it use a socket that was
            // not excluded from the VPN.
            if (!service.protect(fd)) throw new Exception("protect(" + fd + ") не удался");
        }

        @Override
        public int openTun(TunOptions options) throws Exception {
            return service.openTun(options);
        }

        @Override
        public LocalDNSTransport localDNSTransport() {
            return null;
        }

        @Override
        public int findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort) {
            // Any failure, such as an address that will not resolve or a call this Android version
            // lacks, gives -1, meaning the owner is unknown.
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        service.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return -1;
                InetSocketAddress src = new InetSocketAddress(InetAddress.getByName(srcAddr), srcPort);
                InetSocketAddress dst = new InetSocketAddress(InetAddress.getByName(dstAddr), dstPort);
                return cm.getConnectionOwnerUid(ipProtocol, src, dst);
            } catch (Throwable t) {
                return -1;
            }
        }

        @Override
        public String packageNameByUid(int uid) {
            try {
                String[] pkgs = service.getPackageManager().getPackagesForUid(uid);
                // If several packages share the uid, the first one in the returned array is used.
                return pkgs != null && pkgs.length > 0 ? pkgs[0] : null;
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public int uidByPackageName(String packageName) {
            try {
                return service.getPackageManager().getPackageUid(packageName, 0);
            } catch (Throwable t) {
                return -1;
            }
        }

        // ---- Сеть ----

        @Override
        public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
            service.startInterfaceMonitor(listener);
        }

        @Override
        public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
            // The listener argument is ignored: the host stops its single monitor.
            service.stopInterfaceMonitor();
        }

        @Override
        public NetworkInterfaceIterator getInterfaces() {
            // Отдаём заранее подготовленный снимок; пустой — null.
            List<NetworkInterface> ir = Cores.cachedInterfaces;
            if (ir == null || ir.isEmpty()) return null;
            // The snapshot is read once into a local, so a concurrent swap of
            // Cores.cachedInterfaces cannot change it between the empty check and the wrap.
            return new Lists.Interfaces(ir);
        }

        @Override
        public boolean underNetworkExtension() {
            return false;
        }

        @Override
        public boolean includeAllNetworks() {
            return false;
        }

        @Override
        public boolean usePlatformAutoDetectInterfaceControl() {
            return true;
        }

        @Override
        public void clearDNSCache() {
        }

        @Override
        public StringIterator systemCertificates() {
            // An empty iterator: the core gets no system certificates from the platform.
            return new StringIterator() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public String next() {
                    return null;
                }

                @Override
                public int len() {
                    return 0;
                }
            };
        }

        // ---- WiFi / прочее ----

        @Override
        public WIFIState readWIFIState() {
            return null;
        }

        @Override
        public boolean useProcFS() {
            // true: ядро определяет владельца соединения по /proc.
            return true;
        }

        @Override
        public void sendNotification(Notification notification) {
        }

        /** Лог ядра: строки ERROR/WARN/FATAL идут в журнал (с дедупликацией повторов),
         *  остальное — в logcat. */
        @Override
        public void writeLog(String message) {
            String line = stripAnsi(message);
            if (line.isEmpty()) return;
            // Only the line prefix decides the level, checked after colour codes are stripped. A
            // coloured "ERROR dial failed" becomes plain text and goes to the journal, while an
            // "INFO" line goes to logcat.
            if (!line.startsWith("ERROR") && !line.startsWith("WARN")
                    && !line.startsWith("FATAL")) {
                Log.i("SVYAZ-CORE", line);
                return;
            }
            // Trace: ERROR A three times, then ERROR B. The journal gets "ядро: ERROR A", nothing
            // for the next two, then a note that it repeated 2 more times, then "ядро: ERROR B".
            if (line.equals(lastCoreLine)) {
                coreRepeat++;
                return;
            }
            if (coreRepeat > 0) {
                store.appendLog("ядро: («" + firstWords(lastCoreLine)
                        + "») повторилось ещё " + coreRepeat + " раз");
                coreRepeat = 0;
            }
            lastCoreLine = line;
            lastCoreError = line;
            store.appendLog("ядро: " + line);
            // The host is told only about each new distinct error line, after it is journaled;
            // repeats never reach it.
            service.onCoreErrorLine(line);
        }

        private String stripAnsi(String s) {
            if (s == null) return "";
            // Removes ANSI colour sequences such as ESC[0;31m and ESC[0m, then trims the result.
            return s.replaceAll("\u001B\\[[0-9;]*m", "").trim();
        }

        private String firstWords(String s) {
            // Keeps the repeat note short: a line over 70 characters is cut to its first 70
            // characters plus an ellipsis.
            return s.length() > 70 ? s.substring(0, 70) + "…" : s;
        }
    }
}
