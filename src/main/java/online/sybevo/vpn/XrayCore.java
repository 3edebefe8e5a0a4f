package online.sybevo.vpn;

import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import online.sybevo.libxray.Libxray;
import online.sybevo.libxray.Protector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ядро Xray, встроенное в приложение (libxray).
 *
 * Порядок запуска:
 *  1. Libxray.init(filesDir);
 *  2. Libxray.setProtector(...) — до start, чтобы исходящие сокеты ядра
 *     выводились из VPN через VpnService.protect(int) (см. TunnelService);
 *  3. Libxray.start(config, tunFd).
 * stop останавливает ядро.
 */
public class XrayCore implements VpnCore {

    private static final String TAG = "SVYAZ-XRAY";

    private final TunnelService service;
    private final ConfigStore store;
    private final AtomicLong gen = new AtomicLong();
    private volatile boolean started, everStarted;

    public XrayCore(TunnelService service, ConfigStore store) {
        this.service = service;
        this.store = store;
    }

    @Override
    public void start(String why) throws Exception {
        String key = store.key() == null ? "" : store.key().trim();
        // A null key and a blank key both fail here with the same message.
        if (key.isEmpty()) throw new IllegalStateException("нет ключа подключения");

        String cfg;
        try {
            cfg = XrayConfigBuilder.build(key, service.coreMtu());
            cfg = withCoreLog(cfg, coreLogFile());
        } catch (JSONException e) {
            String m = e.getMessage() == null ? "ключ не подходит для ядра xray" : e.getMessage();
            // Key problems reach callers as IllegalStateException carrying the builder's message.
            throw new IllegalStateException(m);
        }

        // init and setProtector must both run before Libxray.start.
        Libxray.init(service.getFilesDir().getAbsolutePath());
        // protect(fd) выводит исходящий сокет ядра из VPN, иначе трафик
        // пошёл бы петлёй в TUN
        Libxray.setProtector(new Protector() {
            @Override
            public boolean protect(long fd) {
                try {
                    // Any Throwable is turned into false, so a failed protect is reported to the
                    // core and does not propagate into it.
                    return service.protect((int) fd);
                } catch (Throwable t) {
                    Log.w(TAG, "protect(" + fd + ")", t);
                    return false;
                }
            }
        });

        // The TUN is opened only after the config has been built, so a bad key never opens a TUN.
        int tunFd = service.openTunXray();
        store.appendLog("ядро xray " + Libxray.version() + ": старт, TUN fd " + tunFd);
        Libxray.start(cfg, tunFd);
        // The flags are set only if Libxray.start returns without throwing.
        started = true;
        everStarted = true;
        // Each successful start bumps the generation, so callers can tell a restarted core apart
        // from the old one.
        gen.incrementAndGet();

        String state = Libxray.state();
        store.appendLog("ядро xray запущено: " + state);
        Log.i(TAG, "state " + state);
    }

    /** Файл лога ядра в filesDir; сбрасывается при > 512 КБ,
     *  чтобы не рос до бесконечности. */
    private File coreLogFile() {
        File f = new File(service.getFilesDir(), "xray-core.log");
        try {
            // Example: a log over 524288 bytes is deleted before the start. Errors are ignored so
            // they cannot block startup.
            if (f.exists() && f.length() > (512 * 1024)) f.delete();
        } catch (Throwable ignored) { }
        return f;
    }

    /** Дописать путь лога ядра в его конфиг, не трогая остальное. */
    private static String withCoreLog(String cfg, File logFile) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(cfg);
            org.json.JSONObject log = o.optJSONObject("log");
            if (log == null) { log = new org.json.JSONObject(); o.put("log", log); }
            log.put("error", logFile.getAbsolutePath());
            // This replaces the builder's "warning" level.
            log.put("loglevel", "info");   // в файл пишем подробно
            return o.toString(2);
        } catch (Exception e) {
            // On any failure, the builder's config is used unchanged.
            return cfg;            // не вышло — конфиг как есть
        }
    }

    @Override
    public void stop(String why) {
        // Libxray.stop() зовём, только если ядро хоть раз запускалось
        if (!everStarted) {
            started = false;
            return;
        }
        // started is cleared before the stop call, so isRunning reports false even if Libxray.stop
        // throws.
        started = false;
        try {
            Libxray.stop();
            store.appendLog("ядро xray остановлено: "
                    + (why != null && !why.trim().isEmpty() ? why.trim() : "причина не передана"));
        } catch (Throwable t) {
            Log.w(TAG, "stop", t);
        }
    }

    @Override
    public boolean isRunning() {
        // The core is queried only while our own flag is set, and any error counts as not running.
        if (!started) return false;
        try {
            return Libxray.running();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public long generation() {
        return gen.get();
    }

    @Override
    public String name() {
        return "xray";
    }
}
