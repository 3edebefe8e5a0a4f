package online.sybevo.vpn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/**
 * Экран чата с поддержкой: лента сообщений, состояние моста и печать ответа
 * агента по символам.
 */
public class ChatActivity extends Activity {

    private ConfigStore configStore;
    private Msg progressMsg;
    private TextView progressView;
    private ScrollView scroll;
    private TextView stateView;
    private long typingLastLog;
    private int typingLogged;
    private Msg typingMsg;
    private int typingShown;
    private float typingSpeed;
    private long typingStart;
    private TextView typingView;
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * true — пользователь у самого низа ленты, и новый текст сразу
     * прокручивает ленту в конец.
     */
    private boolean stickBottom = true;

    /** Профиль, чей диалог сейчас открыт. */
    private String profile = "lama";

    private static final class Msg {
        String author;
        String by;
        String fileId;
        String fileName;
        String filePath;
        long fileSize;
        String fileType;
        /** Вид служебной строки, например «trace». */
        String kind;
        boolean mine;
        String sha;
        int state;
        volatile boolean stop;
        String text;
        long ts;
        volatile int prog = -1;
    }

    /** Сколько секунд уже работает агент — в строке прогресса. */
    private void showProgress(long sec) {
        ui.post(() -> {
            Msg m = progressMsg;
            if (m == null) return;
            if (progressView != null) {
                progressView.setText("агент работает: " + sec + " с");
            } else if (msgs.contains(m)) {
                render();
            }
        });
    }

    private boolean bridgeOnline() {
        JSONObject s = bridgeState();
        // An unknown bridge state counts as online: a failed request, an unparsable body or a
        // missing or null "online" field all give true.
        if (s == null) return true;
        if (!s.has("online") || s.isNull("online")) return true;
        return s.optBoolean("online", true);
    }

    /** Состояние моста или null, если его не удалось получить. */
    private JSONObject bridgeState() {
        try {
            String body = hermes("GET", "/state", null);
            if (body == null) return null;
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private void finishBridge(final Msg m, final String text, final String hint) {
        finishBridge(m, text, hint, false, null, "");
    }

    /**
     * Заменяет пузырь ожидания {@code m} ответом. {@code by} — кто ответил;
     * пусто → считается «hermes». Если ответ пришёл для другого профиля, он
     * уходит в историю того профиля, а открытая лента не меняется.
     */
    private void finishBridge(final Msg m, final String text, final String hint,
            final boolean animate, final String forProfile, final String by) {
        // This refresh runs on the calling thread before the UI post, so it starts even when the
        // reply goes to another profile.
        if (text != null && text.contains("больше не действует")) {
            AgentWord.refreshAsync(this, configStore, true);
        }
        // Все правки UI — строго на главном потоке.
        ui.post(() -> {
            // A null or empty by falls back to "hermes" before AgentProfiles maps it.
            final String answeredBy = AgentProfiles.answeredBy(
                    by == null || by.isEmpty() ? "hermes" : by);
            Msg reply = new Msg();
            // Timestamps are in seconds, not milliseconds.
            reply.ts = System.currentTimeMillis() / 1000;
            reply.mine = false;
            reply.author = m == null ? "" : m.author;
            reply.text = text;
            reply.state = 0;
            reply.by = answeredBy;
            if (m != null) {
                int idx = msgs.indexOf(m);
                if (idx >= 0) msgs.remove(idx);
            }
            // The progress row is cleared only if it is this waiting bubble, so another request's
            // timer row stays.
            if (progressMsg == m) {
                progressMsg = null;
                progressView = null;
            }
            // A null forProfile means the currently open profile.
            if (forProfile != null && !forProfile.equals(profile)) {
                appendHistoryFor(forProfile, reply);
                stateView.setText("ответ профиля «" + forProfile
                        + "» пришёл — открой его, чтобы прочитать");
                Log.i("SVYAZ-CHAT", "ответ профиля " + forProfile
                        + " лёг в его файл; сейчас открыт " + profile);
                render();
                return;
            }
            msgs.add(reply);
            // Строка следа ставится перед ответом агента.
            if ("агент".equals(answeredBy)) {
                Msg trace = new Msg();
                trace.ts = reply.ts;
                trace.mine = false;
                trace.kind = "trace";
                trace.text = "агент ответил";
                trace.state = 1;
                // The reply was just added last, so size() - 1 puts the trace row directly before
                // it.
                msgs.add(msgs.size() - 1, trace);
            }
            stateView.setText(hint);
            Log.i("SVYAZ-CHAT", "ответ в ленте: «"
                    + (text == null ? "" : text.substring(0, Math.min(60, text.length())))
                    + "», ответил: " + answeredBy);
            saveHistory();
            // Typing starts before render(), so render already sees typingMsg set.
            if (animate) typeStart(reply);
            render();
            updateAnswered();
            noteAgentAnswer(reply);
        });
    }

    /**
     * Показывает блок «нет связи с поддержкой» с советами, если его нет среди
     * последних пяти сообщений.
     */
    private void showOfflineHelp() {
        ui.post(() -> {
            String help = "нет связи с поддержкой\n\n"
                    + "Что можно сделать:\n"
                    + "1. Выключи и снова включи туннель на главном экране.\n"
                    + "2. Проверь интернет без VPN — открой любой сайт в браузере.\n"
                    + "3. Перезагрузи телефон и попробуй ещё раз.\n"
                    + "4. Отправь журнал: Настройки → История → «Отправить в поддержку».";
            // Only the last five messages are checked, and i >= 0 covers feeds shorter than five,
            // so the block can appear again once it scrolls further back.
            for (int i = msgs.size() - 1; i >= 0 && i >= msgs.size() - 5; i--) {
                Msg m = msgs.get(i);
                if (!m.mine && help.equals(m.text)) return;
            }
            Msg m = new Msg();
            m.ts = System.currentTimeMillis() / 1000;
            m.mine = false;
            m.author = "Поддержка";
            m.text = help;
            m.state = 0;
            msgs.add(m);
            stateView.setText("нет связи с поддержкой");
            saveHistory();
            render();
            Log.i("SVYAZ-CHAT", "показан блок «нет связи с поддержкой» (4 шага)");
            if (configStore != null) {
                configStore.appendLog("чат: показан блок «нет связи с поддержкой»");
            }
        });
    }

    /**
     * Начинает печать готового ответа по символам со скоростью из настроек;
     * дальше счёт ведёт typingTick.
     */
    private void typeStart(Msg m) {
        if (m == null || m.text == null || m.text.isEmpty()) return;
        // Any earlier reply is completed first, so only one typingTick is ever pending.
        typeFinish();
        int speed = new ConfigStore(this).typeSpeed();
        int total = m.text.length();
        // A zero or negative speed, or a reply under 8 characters, is not animated.
        if (speed <= 0 || total < 8) return;
        // Длинный ответ печатается быстрее и не дольше ~40 секунд.
        float rate = speed;
        if (total > 1200) {
            rate *= 1.4f;
            if (total / rate > 40f) {
                rate = total / 39f;
            }
        }
        typingMsg = m;
        typingView = null;
        typingShown = 0;
        typingLastLog = typingStart = System.currentTimeMillis();
        typingLogged = 0;
        typingSpeed = rate;
        Log.i("SVYAZ-CHAT", "печать: старт, " + total
                + " симв, скорость " + String.format(Locale.US, "%.1f", typingSpeed)
                + " симв/с (в настройках " + speed + ")");
        // The tick delay is one character's time with a 4 ms floor. At rate 51.3 it is 19 ms, and
        // any rate above 250 still waits 4 ms.
        ui.postDelayed(typingTick, Math.max(4, Math.round(1000f / typingSpeed)));
    }

    private void applyTyped() {
        Msg m = typingMsg;
        if (m == null) return;
        String t = m.text == null ? "" : m.text;
        if (typingView != null) {
            typingView.setText(t.substring(0, Math.min(typingShown, t.length())));
        }
        if (stickBottom) {
            scroll.scrollTo(0, maxScrollY());
        }
        // Замер печати — каждые ~20 символов, со временем шага.
        if (typingShown - typingLogged >= 20) {
            long now = System.currentTimeMillis();
            // dt is at least 1 ms so the characters-per-second division never divides by zero.
            long dt = Math.max(1, now - typingLastLog);
            float cps = (typingShown - typingLogged) * 1000f / dt;
            Log.i("SVYAZ-CHAT", "печать: " + typingShown + " симв, шаг "
                    + (typingShown - typingLogged) + " за " + dt
                    + " мс = " + String.format(Locale.US, "%.1f", cps) + " симв/с");
            typingLogged = typingShown;
            typingLastLog = now;
        }
    }

    /** Допечатать текущий ответ до конца и остановить печать. */
    private void typeFinish() {
        Msg m = typingMsg;
        if (m == null) return;
        String t = m.text == null ? "" : m.text;
        typingShown = t.length();
        if (typingView != null) typingView.setText(t);
        long dt = Math.max(1, System.currentTimeMillis() - typingStart);
        Log.i("SVYAZ-CHAT", "печать закончена: " + t.length() + " симв за " + dt
                + " мс = " + String.format(Locale.US, "%.1f", t.length() * 1000f / dt) + " симв/с");
        typingMsg = null;
        typingView = null;
        typingShown = 0;
        // Removing the pending tick stops it from writing into a message that is already complete.
        ui.removeCallbacks(typingTick);
    }

    /** Показать печатающийся ответ сразу, целиком. */
    private void typeShowAll() {
        Msg m = typingMsg;
        if (m == null) return;
        Log.i("SVYAZ-CHAT", "печать: «показать сразу» — дописываю всё, было "
                + typingShown + " из " + (m.text == null ? 0 : m.text.length()) + " симв");
        typeFinish();
    }

    /**
     * Запрос к поддержке по адресам в порядке SupportNet.order(). Возвращает
     * тело ответа или null при отказе в доступе и недоступности всех адресов.
     */
    private String support(String method, String path, String body, String authorization,
            int connectTimeout, int readTimeout) {
        try {
            int[] order = SupportNet.order();
            String lastError = "нет ответа";
            for (int i : order) {
                HttpURLConnection c = null;
                try {
                    c = SupportNet.open(this, SupportNet.baseUrl(i) + path);
                    c.setConnectTimeout(connectTimeout);
                    c.setReadTimeout(readTimeout);
                    c.setRequestProperty("User-Agent", "SVYAZ/1.281");
                    if (authorization != null) {
                        c.setRequestProperty("Authorization", authorization);
                    }
                    // Only address 0 gets the fixed Host header and an exact TLS name check for
                    // that host.
                    if (i == 0) {
                        c.setRequestProperty("Host", "chat-front.example");
                        if (c instanceof HttpsURLConnection) {
                            TlsCheck.applyExact((HttpsURLConnection) c, "chat-front.example");
                        }
                    }
                    if ("POST".equals(method)) {
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = c.getOutputStream()) {
                            // A POST with a null body sends an empty JSON object.
                            out.write((body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = c.getResponseCode();
                    // A reserve address without this path is skipped without changing lastError.
                    if (SupportNet.reserveHasNoPath(i, code)) {
                        SupportNet.logNoPath(this, configStore, "чат");
                        continue;
                    }
                    // 403 and 401 end the whole request at once, with no other addresses tried and
                    // no SupportNet.forget().
                    if (code == 403) {
                        String err = errorText(c.getErrorStream());
                        logChatRequest(method, path, code, err);
                        onChatDenied(err);
                        return null;
                    }
                    if (code == 401) {
                        rejectChatCredential();
                        logChatRequest(method, path, code, errorText(c.getErrorStream()));
                        onChatDenied("вход устарел");
                        return null;
                    }
                    // Other non-200 codes throw so the catch records the error and the loop moves
                    // to the next address.
                    if (code != 200) {
                        logChatRequest(method, path, code, errorText(c.getErrorStream()));
                        throw new Exception("ответ " + code);
                    }
                    logChatOkOnce(method, path, i);
                    SupportNet.remember(i);
                    SupportNet.logAddress(this, configStore, "чат", i);
                    // finally runs after read() returns, so the body is fully read before
                    // disconnect().
                    return read(c.getInputStream());
                } catch (Exception e) {
                    lastError = SupportNet.addressName(i) + ": " + e;
                } finally {
                    if (c != null) c.disconnect();
                }
            }
            // This is reached only when every address failed or was skipped.
            SupportNet.forget();
            Log.w("SVYAZ-CHAT", "чат: нет связи с поддержкой (" + lastError + ")");
            if (configStore != null) {
                configStore.appendLog("чат: нет связи с поддержкой (" + lastError + ")");
            }
            return null;
        } catch (Throwable thrown) {
            // Необъявленные исключения пробрасываются как есть.
            throw rethrow$(thrown);
        }
    }

    private String hermes(String method, String path, String body) {
        // Every bridge call carries the chat token's Authorization value and uses an 8 s connect
        // and 15 s read timeout.
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        return support(method, "/vpn/app/hermes" + path, body,
                authorization, 8000, 15000);
    }
}
