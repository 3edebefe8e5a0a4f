package online.sybevo.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Реестр интерфейса с сервера (BuildConfig.UI_URL): элементы с действиями
 * для UiActions и какие элементы разрешены на каком экране.
 * Последний полученный реестр хранится на телефоне и служит без сети.
 *
 * Формат: {"elements":[{"id","action","url"}], "screens":{"settings":["harness",…]}}.
 * Экрана нет в реестре (или реестра нет вовсе) — на нём разрешено всё.
 */
public final class UiRegistry {

    private static final String TAG = "UI-REGISTRY";
    private static final String PREFS = "svyaz_ui_registry";
    private static final String K_RAW = "raw";

    /** Элемент интерфейса: id, действие (см. UiActions) и ссылка для app.link. */
    public static final class Element {
        public String id = "";
        public String action = "";
        public String url = "";
    }

    private static volatile String raw = "";
    private static volatile Map<String, Element> elements = Collections.emptyMap();
    private static volatile Map<String, Set<String>> screens = Collections.emptyMap();

    /** Открытые экраны, которые хотят знать о смене реестра. */
    private static final List<Object[]> observers = new ArrayList<>();
    private static Application hooked;

    private UiRegistry() {}

    /** Берёт сохранённый реестр и фоном спрашивает свежий. Не бросает. */
    public static void start(Context ctx) {
        try {
            final Context app = ctx.getApplicationContext() != null
                    ? ctx.getApplicationContext() : ctx;
            apply(prefs(app).getString(K_RAW, ""));
            new Thread(() -> fetch(app), "ui-registry").start();
        } catch (Throwable t) {
            Log.w(TAG, "реестр не запущен: " + t);
        }
    }

    /** Элемент по id; нет такого — null. */
    public static Element element(String id) {
        return id == null ? null : elements.get(id);
    }

    /** Можно ли показать элемент на экране. */
    public static boolean allows(String screen, String element) {
        Set<String> allowed = screens.get(screen);
        return allowed == null || allowed.contains(element);
    }

    /** cb(a) на главном потоке при каждой смене реестра, пока экран жив. */
    public static <A extends Activity> void observeScreen(A a, Consumer<A> cb) {
        synchronized (observers) {
            observers.add(new Object[] { a, cb });
            if (hooked != a.getApplication()) {
                hooked = a.getApplication();
                hooked.registerActivityLifecycleCallbacks(new Forget());
            }
        }
    }

    private static void fetch(Context app) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BuildConfig.UI_URL).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SVYAZ/" + BuildConfig.VERSION_NAME);
            int code = c.getResponseCode();
            if (code != 200) {
                Log.i(TAG, "реестр: сервер ответил " + code + ", остаюсь на сохранённом");
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            }
            String body = buf.toString(StandardCharsets.UTF_8.name());
            if (apply(body)) {
                prefs(app).edit().putString(K_RAW, body).apply();
                Log.i(TAG, "реестр обновлён: элементов " + elements.size());
                notifyObservers();
            }
        } catch (Throwable t) {
            Log.i(TAG, "реестр не получен, остаюсь на сохранённом: " + t);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Разбирает реестр; true — он другой и принят. Битый не трогает прежний. */
    private static synchronized boolean apply(String json) {
        if (json == null || json.trim().isEmpty() || json.equals(raw)) return false;
        try {
            JSONObject o = new JSONObject(json);
            Map<String, Element> els = new HashMap<>();
            JSONArray arr = o.optJSONArray("elements");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e == null || e.optString("id", "").isEmpty()) continue;
                Element el = new Element();
                el.id = e.optString("id", "");
                el.action = e.optString("action", "");
                el.url = e.optString("url", "");
                els.put(el.id, el);
            }
            Map<String, Set<String>> scr = new HashMap<>();
            JSONObject s = o.optJSONObject("screens");
            if (s != null) {
                for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) {
                    String name = it.next();
                    Set<String> allowed = new HashSet<>();
                    JSONArray list = s.optJSONArray(name);
                    for (int i = 0; list != null && i < list.length(); i++) {
                        allowed.add(list.optString(i));
                    }
                    scr.put(name, allowed);
                }
            }
            elements = els;
            screens = scr;
            raw = json;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "реестр не разобран: " + e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static void notifyObservers() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Object[]> now;
            synchronized (observers) { now = new ArrayList<>(observers); }
            for (Object[] o : now) {
                try {
                    ((Consumer<Activity>) o[1]).accept((Activity) o[0]);
                } catch (Throwable t) {
                    Log.w(TAG, "экран не применил реестр: " + t);
                }
            }
        });
    }

    private static android.content.SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Закрытый экран больше не слушает реестр. */
    private static final class Forget implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityDestroyed(Activity a) {
            synchronized (observers) {
                observers.removeIf(o -> o[0] == a);
            }
        }
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    }
}
