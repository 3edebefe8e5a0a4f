package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

// Сетевая статистика для HUD: счётчики туннеля, пинг, гео и ключ текущей сети.
public final class NetInfo {
    private NetInfo() {}

    /** Всего принято по туннелю, байт (если tun0 не читается — по всему устройству). */
    public static long tunnelRx() {
        Long v = sysfs("rx_bytes");
        // Zero is treated like an unreadable file, so a tunnel with no traffic yet reports
        // device-wide totals instead.
        return (v != null && v > 0) ? v : TrafficStats.getTotalRxBytes();
    }

    /** Всего отправлено по туннелю, байт (если tun0 не читается — по всему устройству). */
    public static long tunnelTx() {
        Long v = sysfs("tx_bytes");
        return (v != null && v > 0) ? v : TrafficStats.getTotalTxBytes();
    }

    /** Состояние чтения счётчиков из /sys/class/net — для диагностики на HUD. */
    public static String sysfsState() {   // сохранённая причина закрытия (без I/O)
        return sysfsDenied ? "закрыт системой · " + sysfsDeniedWhy : "читается";
    }

    private static Long sysfs(String name) {   // null → читаем через TrafficStats
        // Once set, the flag holds for the life of the process; the file is not tried again until
        // a restart.
        if (sysfsDenied) return null;          // раз закрыто — больше не пытаемся
        try (RandomAccessFile f = new RandomAccessFile(
                "/sys/class/net/tun0/statistics/" + name, "r")) {
            // An empty file makes readLine return null and this line throw. That is not a
            // permission denial, so the next call tries again.
            return Long.parseLong(f.readLine().trim());
        } catch (Exception e) {
            // Навсегда закрываем путь только при отказе в доступе; прочие ошибки
            // считаем временными.
            String why = String.valueOf(e.getMessage() == null ? e.toString() : e.getMessage());
            if (isPermissionDenial(why)) {
                sysfsDenied = true;
                sysfsDeniedWhy = why;
            }
            return null;
        }
    }

    /**
     * Case-insensitive: matches either the errno name or the message text of an access failure.
     */
    static boolean isPermissionDenial(String why) {
        if (why == null) return false;
        String normalized = why.toLowerCase(Locale.US);
        return normalized.contains("eacces") || normalized.contains("permission denied");
    }

    // Выставляется на весь процесс после отказа в доступе к /sys/class/net.
    private static volatile boolean sysfsDenied = false;
    private static volatile String sysfsDeniedWhy = "";

    /** Пинг до первой ответившей цели, мс; -1 — не достучались. */
    public static int pingMs() {
        // Несколько лёгких целей — первая ответившая задаёт пинг.
        String[] probes = { "https://www.gstatic.com/generate_204",
                            "https://ipinfo.io/json",
                            "https://app.example/vpn/app/whoami" };
        for (String base : probes) {
            // Timed from before connecting, so the result includes connection and TLS setup, not
            // just the request round trip.
            long t0 = System.nanoTime();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                int code = c.getResponseCode();
                // Any 2xx or 3xx counts as an answer. Other codes and exceptions go to the next
                // probe; -1 only if all three fail.
                if (code >= 200 && code < 400) { // 204 у generate_204 — контракт «жив»
                    return (int) ((System.nanoTime() - t0) / 1_000_000L);
                }
            } catch (Exception ignored) {
                // пробуем следующую цель
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return -1;
    }

    /** Куда выходим наружу: ip, город, страна, организация. */
    public static final class Geo {
        /**
         * ip starts as "—"; geo() treats an ip still equal to "—" as no answer from that source.
         */
        public String ip = "—", city = "", country = "", org = "";
        /** Строка для статус-ряда: «город, страна». */
        public String place() {
            if (city.isEmpty() && country.isEmpty()) return "—";
            if (country.isEmpty()) return city;
            if (city.isEmpty()) return country;
            return city + ", " + country;
        }
    }

    /** Гео по очереди: ipinfo, затем Cloudflare trace, затем свой сервер. */
    public static Geo geo(Context ctx) {
        Geo g = geoIpinfo();
        // geoIpinfo never returns null; a failure shows up as ip left at "—".
        if (g != null && !"—".equals(g.ip)) return g;
        g = geoCloudflare();
        if (g != null && !"—".equals(g.ip)) return g;
        // The result here is final even if its ip is "—"; only null becomes an empty Geo.
        g = geoOwn();   // последний резерв — свой сервер
        return g != null ? g : new Geo();
    }

    // Свой сервер отдаёт только IP; страна — пометка, если это наш адрес.
    private static Geo geoOwn() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    "https://app.example/vpn/app/whoami").openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            c.setRequestProperty("User-Agent", "BPVPN/1.306");
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (InputStream in = c.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) sb.append(l);
            }
            c.disconnect();
            JSONObject j = new JSONObject(sb.toString());
            Geo g = new Geo();
            g.ip = j.optString("ip", "—");
            // Only ip is read. Country is a label when ip equals this address and empty otherwise,
            // so place() then shows "—".
            g.country = "203.0.113.10".equals(g.ip) ? "наш сервер" : "";
            return g;
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    // Резерв: Cloudflare trace — ip, страна по loc и код площадки (colo) вместо города.
    private static Geo geoCloudflare() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    "https://1.1.1.1/cdn-cgi/trace").openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            c.setRequestProperty("User-Agent", "BPVPN/1.306");
            if (c.getResponseCode() != 200) return null;
            Geo g = new Geo();
            try (InputStream in = c.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    // The trace body is key=value lines. colo goes into city, so place() reads
                    // "<colo>, <country>".
                    if (l.startsWith("ip=")) g.ip = l.substring(3).trim();
                    else if (l.startsWith("loc=")) g.country = countryName(l.substring(4).trim());
                    else if (l.startsWith("colo=")) g.city = l.substring(5).trim();
                }
            }
            c.disconnect();
            return g;
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    private static Geo geoIpinfo() {
        Geo g = new Geo();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://ipinfo.io/json").openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent", "BPVPN/1.306");
            // A non-200 answer returns the empty Geo (ip "—"), which sends geo() on to the next
            // source.
            if (c.getResponseCode() != 200) return g;
            StringBuilder sb = new StringBuilder();
            try (InputStream in = c.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) sb.append(l);
            }
            JSONObject j = new JSONObject(sb.toString());
            g.ip = j.optString("ip", "—");
            g.city = j.optString("city", "");
            g.country = countryName(j.optString("country", ""));   // «DE» → «Германия»
            g.org = j.optString("org", "");
        } catch (Exception ignored) {
            // сеть нестабильна — оставляем прочерк
        } finally { if (c != null) c.disconnect(); }
        return g;
    }

    // ISO-код страны → русское название; неизвестный код возвращается как есть.
    private static String countryName(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        // A locale with an empty language carries only the country; its name is rendered in
        // Russian.
        String name = new java.util.Locale("", iso).getDisplayCountry(new java.util.Locale("ru", "RU"));
        return (name == null || name.isEmpty()) ? iso : name;
    }

    /** Скорость потока: «412 Б/с» / «38 КБ/с» / «1.2 МБ/с». */
    public static String speed(long bps) {
        if (bps < 1024) return bps + " Б/с";
        // Example: 1536 gives k=1.5 and "2 КБ/с"; 1572864 gives k=1536 and "1.5 МБ/с". Negative
        // values stay in the bytes branch.
        double k = bps / 1024.0;
        if (k < 1024) return String.format(java.util.Locale.US, "%.0f КБ/с", k);
        return String.format(java.util.Locale.US, "%.1f МБ/с", k / 1024.0);
    }

    /** Ключ текущей сети: "wifi:ИмяСети" / "wifi" / "моб:LTE" / "eth" / "нет" / "?". */
    public static String networkKey(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "?";
            boolean wifi = false, cell = false, eth = false;
            // VPN transports are skipped so the tunnel itself never sets the key. Precedence is
            // Wi-Fi, then cellular, then ethernet.
            for (Network n : cm.getAllNetworks()) {   // сети с интернетом, кроме VPN
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifi = true;
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cell = true;
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) eth = true;
            }
            if (wifi) {
                String ssid = "";
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    ssid = wm.getConnectionInfo().getSSID();
                }
                // Length 2 or less also covers a quoted empty name, which gives plain "wifi".
                if (ssid == null || ssid.length() <= 2) return "wifi";
                // SSID приходит в кавычках — снимаем их
                return "wifi:" + (ssid.startsWith("\"") && ssid.endsWith("\"")
                        ? ssid.substring(1, ssid.length() - 1) : ssid);
            }
            if (cell) {
                String t = mobileType(cm);
                // A null or empty subtype becomes "?", giving "моб:?".
                return "моб:" + ((t == null || t.isEmpty()) ? "?" : t);
            }
            if (eth) return "eth";
            // Запасной путь — активная сеть по старому API.
            NetworkInfo a = cm.getActiveNetworkInfo();
            if (a == null || !a.isConnected()) return "нет";
            if (a.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
            String st = a.getSubtypeName();
            return "моб:" + ((st == null || st.isEmpty()) ? "?" : st);
        } catch (Exception e) { return "?"; }
    }

    /** Подтип мобильной сети (LTE, HSPA…); пусто, если не узнать. */
    private static String mobileType(ConnectivityManager cm) {
        try {
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Any failure here, including an exception, yields "", which the caller shows as "?".
            return ni == null ? "" : ni.getSubtypeName();
        } catch (Exception e) { return ""; }
    }

}
