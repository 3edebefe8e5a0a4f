package online.sybevo.vpn;

import java.net.InetAddress;

/** Куда ходит приложение. */
public final class Dns {
    private Dns() {}

    /** Основной домен. */
    public static final String HOST = "main.example";

    /** Зашитая IP: для запросов в обход DNS. */
    public static final String IP = "203.0.113.10";

    /** Прежний домен. */
    public static final String LEGACY_HOST = "legacy.example";

    /**
     * Наш домен: «свой» ли это канал (проверка без сети).
     */
    public static boolean isOwnHost(String host) {
        if (host == null) return false;
        String h = host.trim();
        return h.equalsIgnoreCase(HOST) || h.equalsIgnoreCase(LEGACY_HOST) || h.equalsIgnoreCase(ORIGIN_NAME);
    }

    /** Резолвится ли основной домен за millis; по таймауту или прерыванию считаем, что да. */
    public static boolean hostResolves(long millis) {
        final boolean[] ok = {true};
        // The lookup runs on a daemon thread, so a hung resolver neither blocks the caller past
        // millis nor keeps the process alive.
        Thread t = new Thread(() -> ok[0] = hostResolves(), "dns-check");
        t.setDaemon(true);
        t.start();
        try { t.join(millis); } catch (InterruptedException ignored) { return true; }
        // A thread still running means the wait timed out. This is treated like interruption, as
        // resolving, so only a completed failed lookup returns false.
        return t.isAlive() ? true : ok[0];
    }

    public static boolean hostResolves() {
        try {
            InetAddress[] a = InetAddress.getAllByName(HOST);
            return a != null && a.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Резерв по TCP. */
    public static final String RESERVE_HOST = "reserve.example";
    public static final String RESERVE = RESERVE_HOST + ":9443";

    /** Имя сервера для сертификата. */
    public static final String SERVER_NAME = "server.example";

    public static final String ORIGIN_NAME = "origin.example";

    /**
     * Запасные адреса для скачивания файловых пакетов: в порядке от основного к адресу по IP.
     */
    public static String[] fileTargets(String primary) {
        if (primary == null) return new String[0];
        // Replacement matches a host only between "//" and "/". A URL with a port, no path or
        // another host stays unchanged.
        String byIp = primary.replace("//" + Dns.HOST + "/", "//" + Dns.IP + "/")
                .replace("//" + Dns.LEGACY_HOST + "/", "//" + Dns.IP + "/");
        String reserve = primary.replace("//" + Dns.HOST + "/", "//" + Dns.RESERVE + "/");
        String legacy = primary.replace("//" + Dns.HOST + "/", "//" + Dns.LEGACY_HOST + "/");
        if (legacy.equals(primary)) return new String[]{primary, byIp};
        if (byIp.equals(primary)) return new String[]{primary};
        // IP всегда последним.
        return new String[]{primary, reserve, legacy, byIp};
    }

    /** Тот же адрес, но на прежнем домене. */
    public static String legacyUrl(String primary) {
        if (primary == null) return null;
        return primary.replace("//" + Dns.HOST + "/", "//" + Dns.LEGACY_HOST + "/");
    }

    /** Тот же адрес, но по зашитой IP: для запросов, которые должны дойти и без DNS. */
    public static String pinIp(String primary) {
        if (primary == null) return null;
        // Matches hosts written as user@host:port. Both ORIGIN_NAME and HOST map to IP.
        return primary.replace("@" + Dns.ORIGIN_NAME + ":", "@" + Dns.IP + ":")
                .replace("@" + Dns.HOST + ":", "@" + Dns.IP + ":");
    }
}
