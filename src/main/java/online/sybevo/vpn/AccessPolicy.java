package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Политика доступа с сервера: приложения (пакеты), которые при включённом
 * «российские напрямую» идут мимо VPN — те, что не работают с зарубежного адреса.
 * Список спрашивается у сервера с экрана раздельного туннеля и хранится в ConfigStore;
 * в режиме «только выбранные» он не применяется.
 */
public final class AccessPolicy {
    /** Ответ сервера: {"excluded":["пакет", …]}. */
    static final String URL_POLICY = "https://app.example/vpn/app/access.json";
    static final String PREF = "access_policy";
    static final String PREF_AT = "access_policy_at";

    /** Пакеты мимо VPN: проверенные, без повторов, по алфавиту. */
    public final List<String> excluded;
    /** Когда список получен (epoch ms); 0 — не получали. */
    public final long at;

    public interface Callback {
        /** fresh — сервер ответил и список обновлён; иначе list — прежний. */
        void done(boolean fresh, List<String> list);
    }

    private AccessPolicy(List<String> excluded, long at) {
        this.excluded = excluded;
        this.at = at;
    }

    /** Строка о списке для экрана. */
    public String listNote() {
        if (excluded.isEmpty()) return "Список приложений мимо VPN ещё не получен";
        String when = at > 0 ? " · от " + new SimpleDateFormat("dd.MM HH:mm", Locale.US).format(new Date(at)) : "";
        return "Мимо VPN по списку сервера: приложений " + excluded.size() + when;
    }

    /** Разбор сохранённого ответа; битый или пустой — пустой список. */
    static AccessPolicy parse(String json, long at) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONObject(json).getJSONArray("excluded");
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        } catch (Exception ignored) {
            // нет списка — пустая политика
        }
        return new AccessPolicy(Collections.unmodifiableList(SplitTunnel.clean(out)), at);
    }

    /** Спросить список у сервера фоном; ответ — в колбэк с фонового потока. */
    public static void refresh(Context ctx, Callback cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            ConfigStore store = new ConfigStore(app);
            List<String> list = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(URL_POLICY).openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                if (c.getResponseCode() == 200) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                    }
                    String body = o.toString(StandardCharsets.UTF_8.name());
                    // Ответ без списка — не политика: прежнюю не затираем.
                    new JSONObject(body).getJSONArray("excluded");
                    long now = System.currentTimeMillis();
                    store.putS(PREF, body);
                    store.putL(PREF_AT, now);
                    list = parse(body, now).excluded;
                    store.appendLog("политика доступа: приложений мимо VPN " + list.size());
                } else {
                    store.appendLog("политика доступа: сервер ответил " + c.getResponseCode());
                }
            } catch (Exception e) {
                store.appendLog("политика доступа: не получена — " + e.getClass().getSimpleName());
            } finally {
                if (c != null) c.disconnect();
            }
            cb.done(list != null, list != null ? list : store.accessPolicy().excluded);
        }, "access-policy").start();
    }
}
