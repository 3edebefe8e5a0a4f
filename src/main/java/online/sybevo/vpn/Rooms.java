/*
 * Registers the app with a rooms host under room "svyaz" and exposes three tools that report
 * tunnel, agent and app state as JSON built fresh on each call. start is synchronized and returns
 * the stored host while it reports running. Otherwise it builds the tools bound to the application
 * context and starts a new host, named from the device build.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import online.sybevo.rooms.Json;
import online.sybevo.rooms.RoomHost;
import online.sybevo.rooms.RoomResult;
import online.sybevo.rooms.RoomTool;
import online.sybevo.rooms.RoomsAndroid;

/** Регистрация приложения «Связь» в rooms (комната "svyaz").
 *
 * Хост один на приложение: повторный вызов возвращает уже запущенный. */
public final class Rooms {
    public static final String ROOM = "svyaz";
    private static final String VERSION = "1.307.0";
    private static final String NAME = "Связь";

    /**
     * Volatile so other threads see the latest host; it is written only inside the synchronized
     * start.
     */
    private static volatile RoomHost host;

    private Rooms() {}

    public static synchronized RoomHost start(Context context) {
        // Only a running host is reused; a stopped one is replaced.
        if (host != null && host.isRunning()) return host;
        // Handlers capture the application context rather than the caller's, so the host keeps no
        // reference to a shorter-lived context.
        final Context app = context.getApplicationContext();
        List<RoomTool> tools = new ArrayList<>();

        tools.add(new RoomTool("vpn.status", "Состояние связи",
                RoomTool.schemaObject(), "low", new RoomTool.Handler() {
                    @Override
                    public RoomResult run(Map<String, Object> args) {
                        // Takes a fresh snapshot on each call; pingMs is widened to long and a
                        // null error becomes an empty string.
                        TunnelState.Snapshot s = TunnelState.snapshot(app);
                        return RoomResult.of(Json.obj(
                                "state", s.state, "on", s.on(),
                                "connecting", s.connecting(),
                                "node", s.node, "ip", s.ip, "stable", s.stable,
                                "pingMs", (long) s.pingMs,
                                "durationMs", s.durationMs(),
                                "error", s.error == null ? "" : s.error,
                                "line", TunnelState.banner(s)));
                    }
                }));

        tools.add(new RoomTool("agent.status", "Свой агент",
                RoomTool.schemaObject(), "low", new RoomTool.Handler() {
                    @Override
                    public RoomResult run(Map<String, Object> args) {
                        AgentConfig cfg = AgentConfig.load(app);
                        boolean hasKey = AgentConfig.hasKey(app);
                        // A missing config or field gives empty strings, so the line falls back to
                        // the not-configured text.
                        String base = cfg == null || cfg.base == null ? "" : cfg.base;
                        String model = cfg == null || cfg.model == null ? "" : cfg.model;
                        // Ключ наружу не отдаётся; из URL убираем учётные данные.
                        String shown = base.isEmpty() ? "" :
                                base.replaceAll("//[^@/]*@", "//***@");
                        return RoomResult.of(Json.obj(
                                "hasKey", hasKey, "model", model, "base", shown,
                                "line", "агент: " + (model.isEmpty() ? "не настроен" : model)));
                    }
                }));

        tools.add(new RoomTool("app.status", "О приложении",
                RoomTool.schemaObject(), "low", new RoomTool.Handler() {
                    @Override
                    public RoomResult run(Map<String, Object> args) {
                        String ver = "";
                        long code = 0;
                        try {
                            PackageInfo pi = app.getPackageManager()
                                    .getPackageInfo(app.getPackageName(), 0);
                            ver = pi.versionName == null ? "" : pi.versionName;
                            // getLongVersionCode needs API 28; older devices use the int
                            // versionCode. If lookup fails, version stays empty and code stays 0.
                            code = Build.VERSION.SDK_INT >= 28
                                    ? pi.getLongVersionCode() : pi.versionCode;
                        } catch (Exception ignored) {}
                        int sw = app.getResources().getConfiguration().screenWidthDp;
                        return RoomResult.of(Json.obj(
                                "package", app.getPackageName(),
                                "version", ver, "versionCode", code,
                                "android", Build.VERSION.RELEASE,
                                "sdk", (long) Build.VERSION.SDK_INT,
                                "model", Build.MODEL != null ? Build.MODEL : "",
                                "widthDp", (long) sw));
                    }
                }));

        // The new host replaces the stored one, and later calls return it while it runs.
        host = RoomsAndroid.start(
                app, ROOM, NAME, VERSION, устройство(), tools);
        return host;
    }

    /** Имя устройства: "phone-<model>-<last4-of-fingerprint>". */
    private static String устройство() {
        String model = Build.MODEL == null ? "android" : Build.MODEL;
        String fp = Build.FINGERPRINT == null ? "0000" : Build.FINGERPRINT;
        // Example: model "Tab S" with a fingerprint ending "1/ab" gives "phone-Tab S-1/ab"; every
        // character outside letters, digits, dot, underscore and hyphen becomes a hyphen, then
        // lowercasing gives "phone-tab-s-1-ab".
        String last = fp.length() >= 4 ? fp.substring(fp.length() - 4) : "0000";
        return ("phone-" + model + "-" + last).replaceAll("[^A-Za-z0-9._-]", "-").toLowerCase();
    }
}
