/*
 * Builds a snapshot of the tunnel, without network calls, from TunnelService's static fields,
 * ConfigStore and a cached external IP, then turns it into Russian text for the chat banner, for
 * state-change messages and for the agent's context line. warmGeo refreshes the IP on a background
 * thread into SharedPreferences, and cachedIp reads it back when snapshot is taken. The IP shows
 * in a snapshot only if a refresh succeeded within the last ten minutes. Each source is read in
 * its own try block, so a failure leaves that field at its Snapshot default instead of aborting
 * the snapshot.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

/**
 * СЛУЖБА СВЯЗИ · понятный снимок состояния туннеля.
 *
 * TunnelService НЕ ТРОГАЕМ — только читаем его статические поля
 * и состояние из ConfigStore. Внешний IP кэшируется в SharedPreferences
 * (адрес и время получения), чтобы не ходить в сеть на каждое сообщение.
 */
public final class TunnelState {

    private static final String TAG = "SVYAZ-TUNNEL";

    /**
     * Keys in a preferences file separate from TunnelWatch's; K_IP_TS holds wall-clock
     * milliseconds of the last successful lookup.
     */
    private static final String PREFS = "bpvpn_tunnel_state";
    private static final String K_IP = "ext_ip";
    private static final String K_IP_TS = "ext_ip_ts";

    /** Внешний IP меняется редко — освежаем не чаще раза в минуту. */
    private static final long IP_TTL_MS = 60_000L;
    /** Старше этого кэшированный адрес считаем неизвестным. */
    private static final long IP_MAX_AGE_MS = 10 * 60_000L;

    /**
     * Set before the lookup thread starts and cleared in its finally block, so repeated warmGeo
     * calls do not start a second lookup while one is running.
     */
    private static volatile boolean geoBusy = false;

    private TunnelState() {}

    /** Снимок состояния на момент вызова. Дёшево, без сети. */
    public static Snapshot snapshot(Context ctx) {
        Snapshot s = new Snapshot();
        s.nowMs = System.currentTimeMillis();
        try {
            String last = TunnelService.lastState;
            // A null or empty service state is reported as "off", so the on()/connecting() checks
            // and the text builders always see a non-null state.
            s.state = last != null && !last.isEmpty() ? last : "off";
        } catch (Throwable e) {
            s.state = "off";
        }
        try {
            s.pingMs = TunnelService.lastProbeMs;
            s.stable = TunnelService.healthOk();
            s.note = TunnelService.keepNoteText();
        } catch (Throwable ignored) {}
        try {
            ConfigStore cfg = new ConfigStore(ctx);
            String err = cfg.lastError();
            s.error = err == null ? "" : err.trim();
            // The node name comes from a cached node list keyed by the stored node id; a missing
            // node leaves an empty string, which the text builders render as "неизвестен" or omit.
            Nodes.Node n = Nodes.cachedCurrent(ctx, cfg.nodeId());
            s.node = n != null ? trim(n.place()) : "";
        } catch (Throwable ignored) {}
        // sinceMs is copied only while the state is "on"; otherwise it stays 0, so durationMs()
        // returns 0.
        if (s.on()) {
            try {
                s.sinceMs = TunnelService.connectedAt;
            } catch (Throwable ignored) {}
        }
        s.ip = cachedIp(ctx);
        return s;
    }

    /** ── тексты под три потребителя ─────────────────────────────────── */

    /** Плашка под заголовком чата. Коротко, одной строкой. */
    public static String banner(Snapshot s) {
        if (s == null) return "не подключён";
        if (s.on()) {
            StringBuilder b = new StringBuilder("туннель поднят");
            if (!s.node.isEmpty()) b.append(" · ").append(s.node);
            b.append(" · ").append(s.stable ? "сигнал устойчив" : "проверяю сигнал");
            return b.toString();
        }
        if (s.connecting()) {
            // While connecting, the service's note text takes priority over the generic
            // "подключаемся" line.
            if (s.note != null && !s.note.isEmpty()) return s.note + "…";
            return "подключаемся" + (s.node.isEmpty() ? "" : " · " + s.node) + "…";
        }
        if ("error".equals(s.state)) {
            return "не подключён · " + (s.error.isEmpty() ? "ошибка связи" : s.error);
        }
        return "не подключён";
    }

    /**
     * Строка про смену состояния — описывает момент ПОСЛЕ смены.
     * Вызывается из TunnelWatch.
     */
    public static String changeText(String oldState, Snapshot s) {
        if (s == null) return "";
        if (s.on()) {
            StringBuilder b = new StringBuilder("сейчас туннель поднят");
            if (!s.node.isEmpty()) b.append(" · ").append(s.node);
            b.append(s.stable ? " · сигнал устойчив" : " · сигнал проверяю");
            // The ping is appended only when the signal is stable and the value is positive; the
            // default -1 or 0 means no measurement.
            if (s.stable && s.pingMs > 0) b.append(", ").append(s.pingMs).append(" мс");
            b.append(" — всё работает, лечить нечего");
            return b.toString();
        }
        if (s.connecting()) {
            if (s.note != null && !s.note.isEmpty()) return s.note + "…";
            return "связь переподключается" + (s.node.isEmpty() ? "" : " · " + s.node);
        }
        StringBuilder b = new StringBuilder("туннель отключился");
        if (!s.error.isEmpty()) b.append(" · ").append(s.error);
        return b.toString();
    }

    /** Строка состояния связи для контекста агента. */
    public static String agentLine(Snapshot s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder("[связь сейчас: ");
        if (s.on()) b.append("подключён");
        else if (s.connecting()) b.append("подключается");
        else if ("error".equals(s.state)) b.append("ошибка");
        else b.append("не подключён");
        b.append("; узел: ").append(s.node.isEmpty() ? "неизвестен" : s.node);
        b.append("; внешний адрес: ").append(s.ip.isEmpty() ? "неизвестен" : s.ip);
        b.append("; длительность: ").append(s.on() ? durationText(s.durationMs()) : "—");
        b.append("; сигнал: ");
        if (!s.on()) b.append("—");
        else if (s.stable) b.append("устойчив") .append(s.pingMs > 0 ? ", " + s.pingMs + " мс" : "");
        else b.append("проверяется");
        b.append("; последняя ошибка: ").append(s.error.isEmpty() ? "нет" : s.error);
        b.append("]");
        return b.toString();
    }

    public static String durationText(long ms) {
        // Example: 3,720,000 ms gives 3720 s, then 62 min, then hr=1 and mm=2, so the result is "1
        // ч 2 мин"; exactly 7,200,000 ms gives "2 ч".
        if (ms <= 0) return "только что";
        long sec = ms / 1000;
        if (sec < 60) return sec + " с";
        long min = sec / 60;
        if (min < 60) return min + " мин";
        long hr = min / 60;
        long mm = min % 60;
        return mm == 0 ? hr + " ч" : hr + " ч " + mm + " мин";
    }

    /* ───────────────────── внешний IP (кэш) ───────────────────── */

    /**
     * Освежить кэш внешнего IP в фоне, если он протух. Сеть — только в
     * отдельном потоке, поэтому звать можно с главного.
     */
    public static void warmGeo(Context ctx) {
        if (ctx == null) return;
        // Captures the application context when available, so the background thread does not hold
        // an Activity.
        final Context c = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // With no stored timestamp the default 0 makes age huge, so the first call always starts a
        // lookup.
        long age = System.currentTimeMillis() - prefs(c).getLong(K_IP_TS, 0);
        if (age < IP_TTL_MS) return;
        if (geoBusy) return;
        geoBusy = true;
        new Thread(() -> {
            try {
                NetInfo.Geo g = NetInfo.geo(c);
                // Null, empty or "—" results are rejected, so a failed lookup keeps the previous
                // address and timestamp, and the next warmGeo call retries.
                if (g != null && g.ip != null && !g.ip.isEmpty() && !"—".equals(g.ip)) {
                    prefs(c).edit()
                            .putString(K_IP, g.ip)
                            .putLong(K_IP_TS, System.currentTimeMillis())
                            .apply();
                    Log.i(TAG, "внешний адрес: " + g.ip
                            + (g.place() == null || g.place().isEmpty() ? "" : " · " + g.place()));
                } else {
                    Log.i(TAG, "внешний адрес: сервисы не ответили — оставляю прежний");
                }
            } catch (Throwable t) {
                Log.w(TAG, "внешний адрес не получен: " + t);
            } finally {
                // Cleared in finally, so an exception from the lookup does not block later
                // refreshes.
                geoBusy = false;
            }
        }, "tunnel-geo").start();
    }

    /** Внешний IP из кэша — если ещё не протух. Читает только память/диск, не сеть. */
    static String cachedIp(Context ctx) {
        if (ctx == null) return "";
        SharedPreferences p = prefs(ctx);
        String ip = p.getString(K_IP, "");
        if (ip == null || ip.isEmpty()) return "";
        long age = System.currentTimeMillis() - p.getLong(K_IP_TS, 0);
        // The display limit (10 min) is longer than the refresh interval (1 min). An address
        // fetched 5 minutes ago is still shown, while warmGeo would already refetch it. After 10
        // minutes without a successful refresh, the address becomes unknown.
        if (age <= IP_MAX_AGE_MS) return ip;
        return "";
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Короткая строка фактов: key=value через "; ".
     */
    public static String factLine(Context ctx) {
        // Takes a fresh snapshot on every call and returns its asFields() text; Locale.US keeps
        // the formatting independent of the device locale.
        return String.format(Locale.US, "%s", snapshot(ctx).asFields());
    }

    /** Снимок состояния связи. */
    public static final class Snapshot {
        /**
         * Any value other than "on" or "connecting" is treated as not connected; "error"
         * additionally selects the error wording in banner and agentLine.
         */
        public String state = "off";   // on / off / connecting / error
        public String node = "";
        public String ip = "";         // внешний адрес (кэш), "" — если не знаем
        public long sinceMs = 0;       // момент подъёма
        public long nowMs = 0;
        public String error = "";
        /**
         * -1 marks "no probe yet"; every renderer treats values of 0 or below as unknown.
         */
        public int pingMs = -1;
        public boolean stable = false;
        public String note = "";       // keepNoteText сервиса — «переподключаемся…»

        public boolean on() { return "on".equals(state); }
        public boolean connecting() { return "connecting".equals(state); }
        /**
         * Returns 0 unless sinceMs is set and lies before nowMs. For example, sinceMs=1,000 and
         * nowMs=61,000 give 60,000 ms, which durationText renders as "1 мин".
         */
        public long durationMs() { return sinceMs > 0 && nowMs > sinceMs ? nowMs - sinceMs : 0; }

        /** Факты через "; ". */
        public String asFields() {
            StringBuilder b = new StringBuilder();
            b.append("state=").append(state);
            b.append("; node=").append(node.isEmpty() ? "—" : node);
            b.append("; ip=").append(ip.isEmpty() ? "—" : ip);
            // Duration is shown only while the tunnel is on; otherwise "—", matching agentLine.
            b.append("; duration=").append(on() ? durationText(durationMs()) : "—");
            b.append("; ping=").append(pingMs > 0 ? pingMs + "ms" : "—");
            b.append("; stable=").append(stable ? "да" : "нет");
            b.append("; error=").append(error.isEmpty() ? "нет" : error);
            return b.toString();
        }
    }
}
