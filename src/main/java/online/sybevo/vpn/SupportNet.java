package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Сеть до своих серверов поддержки: соединение мимо туннеля и перебор адресов.
 * Чат: 0 — зашитая IP с именем в Host, 1 — основное имя, 2 — резерв; последний
 * рабочий адрес идёт первым. Заливка вложений перебирает свои адреса так же.
 */
public final class SupportNet {
    private SupportNet() {}

    /** Основное имя сервера поддержки. */
    public static final String MAIN = BuildConfig.SUPPORT_MAIN;
    /** Имя сервера заливки вложений. */
    static final String UPLOAD = BuildConfig.UPLOAD_MAIN.isEmpty() ? "upload.example" : BuildConfig.UPLOAD_MAIN;

    private static volatile int preferred = -1;
    private static volatile int preferredUpload = -1;
    private static final Set<String> logged = Collections.synchronizedSet(new HashSet<>());

    /** Соединение по адресу; есть сеть мимо туннеля — через неё. */
    public static HttpURLConnection open(Context ctx, String url) throws IOException {
        URL u = new URL(url);
        Network net = ctx == null ? null : physical(ctx);
        if (net != null) {
            try {
                return (HttpURLConnection) net.openConnection(u);
            } catch (Exception e) {
                Log.w("SVYAZ-NET", "сеть мимо туннеля не открыла соединение: " + shortReason(e));
            }
        }
        return (HttpURLConnection) u.openConnection();
    }

    /** Сеть телефона без VPN (Wi-Fi, мобильная) или null, если её нет. */
    public static Network physical(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return n;
            }
        } catch (Exception e) {
            Log.w("SVYAZ-NET", "сети не прочитаны: " + e);
        }
        return null;
    }

    /** Короткая причина сбоя сети для человека. */
    public static String shortReason(Exception e) {
        if (e == null) return "нет ответа";
        if (e instanceof UnknownHostException) return "имя сервера не найдено";
        if (e instanceof SocketTimeoutException) return "сервер не ответил вовремя";
        if (e instanceof ConnectException) return "соединение не установлено";
        if (e instanceof SSLException) return "защищённое соединение не сложилось";
        String m = e.getMessage();
        m = m == null || m.trim().isEmpty() ? e.getClass().getSimpleName() : m.replace('\n', ' ').trim();
        return m.length() > 80 ? m.substring(0, 80) + "…" : m;
    }

    // ---- адреса чата ----

    /** Порядок адресов: последний рабочий первым, остальные следом. */
    public static int[] order() {
        return orderFrom(preferred);
    }

    public static String baseUrl(int i) {
        if (i == 0) return "https://" + Dns.IP;
        if (i == 1) return "https://" + MAIN;
        return "https://" + Dns.RESERVE;
    }

    public static String addressName(int i) {
        if (i == 0) return "адрес " + Dns.IP;
        if (i == 1) return "основной " + MAIN;
        return "резерв " + Dns.RESERVE;
    }

    /** На резерве этого пути нет (404) — адрес пропускается. */
    public static boolean reserveHasNoPath(int addr, int code) {
        return addr == 2 && code == 404;
    }

    public static void remember(int i) { preferred = i; }

    public static void forget() { preferred = -1; }

    // ---- адреса заливки ----

    public static int[] uploadOrder() {
        return orderFrom(preferredUpload);
    }

    public static String uploadBaseUrl(int i) {
        if (i == 0) return "https://" + Dns.IP;
        if (i == 1) return "https://" + UPLOAD;
        return "https://" + Dns.RESERVE;
    }

    public static String uploadAddressName(int i) {
        if (i == 0) return "адрес " + Dns.IP;
        if (i == 1) return "прямое имя " + UPLOAD;
        return "резерв " + Dns.RESERVE;
    }

    public static void rememberUpload(int i) { preferredUpload = i; }

    public static void forgetUpload() { preferredUpload = -1; }

    private static int[] orderFrom(int first) {
        if (first < 0 || first > 2) return new int[]{0, 1, 2};
        int[] out = new int[3];
        out[0] = first;
        int k = 1;
        for (int i = 0; i < 3; i++) if (i != first) out[k++] = i;
        return out;
    }

    // ---- журнал: каждая строка — один раз, пока память не сброшена ----

    public static void resetLogMemory() { logged.clear(); }

    /** Порядок адресов в журнал — один раз. */
    public static void logOnce(Context ctx, ConfigStore store, String what) {
        StringBuilder sb = new StringBuilder(what).append(": адреса поддержки —");
        for (int i : order()) sb.append(' ').append(addressName(i)).append(';');
        once(store, what + " order", sb.toString());
    }

    public static void logNoPath(Context ctx, ConfigStore store, String what) {
        once(store, what + " nopath", what + ": у резерва " + Dns.RESERVE + " нет этого пути — пропускаю");
    }

    public static void logAddress(Context ctx, ConfigStore store, String what, int i) {
        once(store, what + " addr " + i, what + ": отвечает " + addressName(i));
    }

    public static void logUpload(Context ctx, ConfigStore store, int i) {
        once(store, "upload " + i, "вложение: принял " + uploadAddressName(i));
    }

    private static void once(ConfigStore store, String key, String line) {
        if (!logged.add(key)) return;
        Log.i("SVYAZ-NET", line);
        if (store != null) store.appendLog(line);
    }

    /** POST JSON по адресам поддержки: {код ответа, тело}; "0" — ни один адрес не ответил. */
    public static String[] postStatus(Context ctx, ConfigStore store, String path, String body,
                                      int connectMs, int readMs) {
        String last = "нет ответа";
        String[] answered = null;
        for (int i : order()) {
            HttpURLConnection c = null;
            try {
                c = open(ctx, baseUrl(i) + path);
                c.setConnectTimeout(connectMs);
                c.setReadTimeout(readMs);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("User-Agent", "SVYAZ/" + BuildConfig.VERSION_NAME);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String tok = store == null ? "" : store.devToken();
                if (tok != null && !tok.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tok);
                if (i == 0) {
                    c.setRequestProperty("Host", "chat-front.example");
                    if (c instanceof HttpsURLConnection) TlsCheck.applyExact((HttpsURLConnection) c, "chat-front.example");
                }
                try (OutputStream os = c.getOutputStream()) {
                    os.write((body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                if (reserveHasNoPath(i, code)) {
                    logNoPath(ctx, store, path);
                    continue;
                }
                String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
                if (code == 200) {
                    remember(i);
                    logAddress(ctx, store, path, i);
                }
                // Отказ в доступе — ответ сервера, другие адреса его не изменят.
                if (code == 200 || code == 401 || code == 403) return new String[]{String.valueOf(code), text};
                answered = new String[]{String.valueOf(code), text};
            } catch (Exception e) {
                last = addressName(i) + ": " + shortReason(e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        forget();
        return answered != null ? answered : new String[]{"0", last};
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l);
        }
        return sb.toString();
    }
}
