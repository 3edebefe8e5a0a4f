package online.sybevo.vpn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Support passport: one paste-ready block of version + node + ping + exit IP + core
 * + key age + tokens + last error + split apps. The caller gathers the fields; the
 * passport composes and scrubs.
 */
public final class Passport {
    private Passport() {
    }

    /**
     * Mutable holder with defaults meaning "unknown": empty strings, ping -1 and times 0. A
     * freshly made Fields therefore prints every fallback.
     */
    public static final class Fields {
        public String versionName = "";
        public String versionCode = "";
        public String node = "";
        public int pingMs = -1;
        public String exitViaVpn = "";
        public String exitDirect = "";
        public boolean coreRunning;
        public String coreState = "";
        public long coreUptimeMs;
        /** Last key fetch time; 0 = unknown. */
        public long keyAtMs;
        public String keyProfile = "";
        public boolean chatToken;
        public boolean deviceToken;
        public String lastError = "";
        public long lastErrorAtMs;
        /** The apps-around-VPN line as shown; empty prints "все приложения". */
        public String split = "";
        /** Connection probe result, or "" when none. */
        public String probe = "";
    }

    /** Multi-line plain text - the paste body. */
    public static String text(Fields f) {
        // A null argument still yields a full passport made of fallbacks.
        if (f == null) {
            f = new Fields();
        }
        StringBuilder sb = new StringBuilder("Паспорт Связи\n\n");
        sb.append("1. Версия: ").append(or(f.versionName, "неизвестно"));
        if (!f.versionCode.isEmpty()) {
            sb.append(" (код сборки ").append(f.versionCode).append(')');
        }
        // Ping prints only when positive; both the default -1 and 0 print "не измерен".
        sb.append("\n2. Узел: ").append(or(f.node, "не выбран"))
                .append(" · пинг: ").append(f.pingMs > 0 ? f.pingMs + " мс" : "не измерен")
                .append("\n3. Выход через туннель: ").append(or(f.exitViaVpn, "не измерен"))
                .append("\n   Выход мимо туннеля: ").append(or(f.exitDirect, "не измерен"))
                .append("\n4. Ядро: ").append(coreText(f))
                .append("\n5. Ключ получен: ")
                .append(f.keyAtMs > 0 ? stamp(f.keyAtMs) + " (" + ago(f.keyAtMs) + ")" : "неизвестно");
        if (!f.keyProfile.isEmpty()) {
            sb.append(", профиль ").append(f.keyProfile);
        }
        sb.append("\n6. Токен чата: ").append(f.chatToken ? "есть" : "нет")
                .append(" · токен устройства: ").append(f.deviceToken ? "есть" : "нет")
                .append("\n7. Последняя ошибка: ");
        if (f.lastError.isEmpty()) {
            sb.append("нет");
        } else {
            sb.append(f.lastError);
            if (f.lastErrorAtMs > 0) {
                sb.append(" · ").append(stamp(f.lastErrorAtMs)).append(" (").append(ago(f.lastErrorAtMs)).append(')');
            }
        }
        sb.append("\n8. Мимо VPN: ").append(or(f.split, "все приложения"));
        // Probe is the only field null-checked here; it is trimmed and added only when it has
        // text.
        if (f.probe != null && !f.probe.trim().isEmpty()) {
            sb.append(" · замер связи: ").append(f.probe.trim());
        }
        sb.append('\n');
        return scrub(sb.toString());
    }

    /**
     * Short inline form: version, ring, Android, ABI and the latest tunnel error,
     * not a full passport. Ends with a blank line.
     */
    public static String supportIntro(String version, String versionCode, String ring,
                                      String android, String abi, String lastTunnelError) {
        StringBuilder b = new StringBuilder("Связь ");
        b.append(or(version, "версия неизвестна"));
        if (versionCode != null && !versionCode.trim().isEmpty()) {
            b.append(" (").append(versionCode.trim()).append(')');
        }
        b.append(" · кольцо: ").append(or(ring, "неизвестно"));
        b.append(" · ").append(or(android, "Android неизвестен"));
        b.append(" · ").append(or(abi, "ABI неизвестен"));
        b.append("\nПоследняя ошибка туннеля: ").append(or(lastTunnelError, "нет"));
        return scrub(b.append("\n\n").toString());
    }

    private static String coreText(Fields f) {
        // Example: running, state "connected", uptime 3725000 ms gives "работает (connected) · 1 ч
        // 2 мин".
        String base = f.coreRunning ? "работает" : "остановлено";
        if (!f.coreState.isEmpty()) {
            base += " (" + f.coreState + ")";
        }
        if (f.coreUptimeMs > 0) {
            base += " · " + uptime(f.coreUptimeMs);
        }
        return base;
    }

    /** Human uptime: "4 мин" / "3 ч 12 мин" / "2 ч". */
    public static String uptime(long ms) {
        if (ms <= 0) {
            return "только что";
        }
        // Trace: 11520000 ms gives s 11520, m 192, h 3 and rm 12, so "3 ч 12 мин"; 7200000 ms
        // gives "2 ч".
        long s = ms / 1000;
        if (s < 60) {
            return "меньше минуты";
        }
        long m = s / 60;
        if (m < 60) {
            return m + " мин";
        }
        long h = m / 60;
        long rm = m % 60;
        return rm == 0 ? h + " ч" : h + " ч " + rm + " мин";
    }

    /** Human age: "только что" / "12 мин назад" / "3 ч назад" / "2 дн назад". */
    public static String ago(long thenMs) {
        long d = System.currentTimeMillis() - thenMs;
        // A time in the future clamps to 0 and prints "только что". Example: 90000000 ms ago gives
        // m 1500 and h 25, so "1 дн назад".
        if (d < 0) {
            d = 0;
        }
        long m = d / 60000;
        if (m < 1) {
            return "только что";
        }
        if (m < 60) {
            return m + " мин назад";
        }
        long h = m / 60;
        if (h < 24) {
            return h + " ч назад";
        }
        return (h / 24) + " дн назад";
    }

    private static String stamp(long ms) {
        // A new formatter is built on each call, in the device's default time zone; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("dd.MM HH:mm", Locale.US).format(new Date(ms));
    }

    private static String or(String v, String fallback) {
        // The value is returned trimmed, and whitespace-only input counts as missing.
        return v == null || v.trim().isEmpty() ? fallback : v.trim();
    }

    /** Never ship credentials: defensive scrub over any assembled text. */
    static String scrub(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("vless://\\S+", "ключ скрыт")
                .replaceAll("(?i)bearer\\s+\\S+", "вход скрыт")
                .replaceAll("dv1\\.[0-9A-Za-z.]+", "токен скрыт");
    }
}
