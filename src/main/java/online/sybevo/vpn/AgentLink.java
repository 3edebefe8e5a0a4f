package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import online.sybevo.harness.profiles.ProfilesClient;

/**
 * Связь с мостом агента (BuildConfig.AGENT_URL): вопросы профилям, ответы
 * инструментов телефона, реестр профилей. Адреса по очереди: имя, зашитая IP
 * с именем в Host, резерв. Устройство предъявляет токен входа в чат.
 */
public final class AgentLink {
    private AgentLink() {}

    /** Ответ моста: code 0 — ни один адрес не ответил; body не бывает null. */
    public static final class R {
        public int code;
        public String body = "";
    }

    private static final String PREFS = "svyaz_agent_link";
    private static final String K_REGISTRY = "registry";
    private static final String HOST = hostOf(BuildConfig.AGENT_URL);
    private static final String PATH = BuildConfig.AGENT_URL.substring(
            BuildConfig.AGENT_URL.indexOf('/', "https://".length()));
    private static volatile String problem = "";

    private static String hostOf(String url) {
        String rest = url.substring(url.indexOf("//") + 2);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** Адрес моста по номеру: 0 — имя, 1 — зашитая IP, 2 — резерв. */
    static String base(int i) {
        if (i == 0) return BuildConfig.AGENT_URL;
        if (i == 1) return "https://" + Dns.IP + PATH;
        return "https://" + Dns.RESERVE + PATH;
    }

    /** Имя адреса моста для журнала. */
    public static String baseName(int i) {
        if (i == 0) return HOST;
        if (i == 1) return Dns.IP;
        return Dns.RESERVE;
    }

    public static R post(Context ctx, String path, String jsonBody) {
        return call(ctx, "POST", path, jsonBody);
    }

    public static R get(Context ctx, String path) {
        return call(ctx, "GET", path, null);
    }

    private static R call(Context ctx, String method, String path, String body) {
        R r = new R();
        String token = token(ctx);
        for (int i = 0; i < 3; i++) {
            HttpURLConnection c = null;
            try {
                c = SupportNet.open(ctx, base(i) + path);
                c.setConnectTimeout(8000);
                c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "SVYAZ/" + BuildConfig.VERSION_NAME);
                c.setRequestProperty("Accept", "application/json");
                if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                if (i == 1) {
                    c.setRequestProperty("Host", HOST);
                    if (c instanceof HttpsURLConnection) TlsCheck.applyExact((HttpsURLConnection) c, HOST);
                }
                if (body != null) {
                    c.setRequestMethod(method);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                r.code = c.getResponseCode();
                r.body = read(r.code >= 400 ? c.getErrorStream() : c.getInputStream());
                // Резерв без этого пути — не ответ моста; любой другой ответ — ответ моста.
                if (i == 2 && r.code == 404) {
                    r.code = 0;
                    r.body = "";
                    problem = "у резерва " + baseName(i) + " нет пути " + path;
                    break;
                }
                return r;
            } catch (Exception e) {
                r.code = 0;
                r.body = "";
                problem = "мост " + baseName(i) + ": " + SupportNet.shortReason(e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        Log.w("SVYAZ-AGENT", "мост не ответил: " + problem);
        return r;
    }

    /** Токен устройства: вход в чат, иначе токен регистрации. */
    private static String token(Context ctx) {
        if (ctx == null) return "";
        String t = new ChatCredentialStore(ctx.getApplicationContext()).token();
        if (t.isEmpty()) t = new ConfigStore(ctx).devToken();
        return t == null ? "" : t.trim();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l);
        }
        return sb.toString();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Последний полученный реестр профилей (сырой JSON) или "". */
    public static String cachedRegistry(Context ctx) {
        return prefs(ctx).getString(K_REGISTRY, "");
    }

    public static void rememberRegistry(Context ctx, String raw) {
        if (raw == null || raw.trim().isEmpty()) return;
        prefs(ctx).edit().putString(K_REGISTRY, raw).apply();
    }

    /** Реестр профилей с моста (GET /profiles); null — не получен, причина в {@link #problem}. */
    public static String fetchProfiles(Context ctx) {
        try {
            String raw = new ProfilesClient(BuildConfig.AGENT_URL).fetchBody(token(ctx));
            rememberRegistry(ctx, raw);
            problem = "";
            return raw;
        } catch (Exception e) {
            problem = e.getMessage() == null ? "реестр профилей не получен" : e.getMessage();
            return null;
        }
    }

    /** Последняя причина, по которой мост не ответил; "" — всё в порядке. */
    public static String problem(Context ctx) {
        return problem;
    }

    /** Заново проверить, пускает ли мост устройство; причина словами или "". */
    public static String recheckProblem(Context ctx) {
        String reason;
        if (token(ctx).isEmpty()) {
            reason = "нет секрета устройства — устройство нужно завести на мосту";
        } else {
            R r = get(ctx, "/profiles");
            if (r.code == 200) reason = "";
            else if (r.code == 403) reason = "устройство не подтверждено владельцем";
            else if (r.code == 401) reason = "устройство не заведено на мосту";
            else if (r.code == 0) reason = "нет связи с мостом (" + problem + ")";
            else reason = "мост ответил " + r.code;
        }
        problem = reason;
        return reason;
    }
}
