package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * Чат с поддержкой и вызовом агента: сообщение, в начале которого стоит слово
 * вызова (например, «лама, …»), уходит к агенту; без слова — в поддержку.
 */
public class ChatActivity extends Activity {

    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ConfigStore configStore;
    private String deviceId;
    private ChatCredentialStore chatCredentialStore;
    private volatile boolean chatAuthReady;
    private volatile long cursor;
    private boolean stickBottom = true;

    private EditText input;
    private TextView stateView;
    private boolean stateSticky;
    private boolean agentEngaged;
    private long lastSendAt = 0L;

    // ---- Профили агента в этом же чате ----
    private String profile = "lama";
    private List<AgentProfiles.Profile> registry = new ArrayList<>();

    // ---- Вход в чат ----
    private String chatScopeId = "";
    private volatile String chatDeniedReason = "";
    private volatile long lastLoginAt = 0L;
    private final Set<String> loggedOk = Collections.synchronizedSet(new HashSet<>());
    private final AtomicBoolean reauthStarted = new AtomicBoolean(false);
    private View loginBanner;
    private TextView loginBtn;
    private TextView loginText;

    /** Сообщение ленты чата: текст или вложение. */
    private static final class Msg {
        String author;
        String by;
        String fileId;
        String fileName;
        String filePath;
        long fileSize;
        String fileType;
        String kind;
        boolean mine;
        String sha;
        int state;
        volatile boolean stop;
        String text;
        long ts;
        volatile int prog = -1;
    }

    private String privateChatToken() {
        if (!chatAuthReady || chatCredentialStore == null) return "";
        String scopeId = chatCredentialStore.scopeId();
        String token = chatCredentialStore.token();
        if (ChatCredentialStore.hasCredentialPair(token, scopeId)
                && chatScopeId.equals(scopeId)) {
            return token;
        }
        rejectChatCredential();
        return "";
    }

    private void rejectChatCredential() {
        chatAuthReady = false;
        if (chatCredentialStore != null) chatCredentialStore.clear();
        if (!chatScopeId.startsWith("dev:")) chatScopeId = "dev:" + deviceId;
        Log.i("SVYAZ-CHAT", "чат: прежний вход не принят — продолжаю по устройству " + deviceId);
        if (configStore != null) {
            configStore.appendLog("чат: вход не принят, продолжаю по устройству");
        }
    }

    /** Вход в чат по устройству через ChatLogin. Явный вход идёт всегда,
     *  фоновый — только если вход ещё не запущен. */
    private void startLogin(boolean force) {
        if (!force && !reauthStarted.compareAndSet(false, true)) return;
        if (force) reauthStarted.set(true);
        lastLoginAt = System.currentTimeMillis();
        ui.post(() -> {
            loginBtnEnabled(false);
            if (force) stateView.setText("вхожу в чат…");
        });
        String prevScope = chatScopeId;
        ChatLogin.request(this, configStore, chatCredentialStore, deviceId, (ok, reason) -> {
            reauthStarted.set(false);
            ui.post(() -> {
                loginBtnEnabled(true);
                if (ok) {
                    hideLoginBanner();
                    String scope = "";
                    chatDeniedReason = "";
                    chatAuthReady = true;
                    ChatCredentialStore store = chatCredentialStore;
                    if (store != null) scope = store.scopeId();
                    if (!scope.isEmpty()) chatScopeId = scope;
                    if (!chatScopeId.equals(prevScope)) {
                        // другая область чата — свой курсор и своя история
                        cursor = configStore.chatCursor(chatScopeId);
                        msgs.clear();
                        loadHistory();
                    }
                    stateView.setText("вход в чат выполнен");
                    stateSticky = true;
                    render();
                    Log.i("SVYAZ-CHAT", "чат: вход по устройству выполнен, область " + chatScopeId);
                } else {
                    chatDeniedReason = reason == null ? "нет связи с сервером" : reason;
                    showLoginBanner(chatDeniedReason);
                    stateView.setText("нужен вход в чат — нажми «Войти»");
                    stateSticky = true;
                }
            });
        });
    }

    private void loginBtnEnabled(boolean enabled) {
        TextView b = loginBtn;
        if (b == null) return;
        b.setEnabled(enabled);
        b.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /** Показать плашку с кнопкой «Войти» и причиной отказа, если она есть. */
    private void showLoginBanner(String reason) {
        if (loginBanner == null) return;
        if (loginText != null) {
            loginText.setText(reason == null || reason.isEmpty()
                    || "сервер не дал вход в чат".equals(reason)
                    ? "Нужен вход в чат — нажми «Войти»"
                    : "Нужен вход в чат: " + reason + " — нажми «Войти»");
        }
        loginBanner.setVisibility(View.VISIBLE);
    }

    private void hideLoginBanner() {
        if (loginBanner != null) loginBanner.setVisibility(View.GONE);
    }

    /** Строка в панели «лог» и logcat: «чат: путь профиль → код (детали)». */
    private void logChatRequest(String path, String profile, int code, String detail) {
        String line = "чат: " + path + " " + profile + " → " + code
                + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
        Log.i("SVYAZ-CHAT", line);
        ConfigStore s = configStore;
        if (s != null) s.appendLog(line);
    }

    /** Успешный запрос пишется в лог один раз на путь, профиль и адрес. */
    private void logChatOkOnce(String path, String profile, int addr) {
        String key = path + " " + profile + " " + addr;
        if (!loggedOk.add(key)) return;
        logChatRequest(path, profile, 200, SupportNet.addressName(addr));
    }

    /** Чат отказал во входе: показать кнопку и, не чаще раза в минуту,
     *  перепройти вход молча. */
    private void onChatDenied(String reason) {
        chatDeniedReason = reason == null ? "" : reason;
        String shown = chatDeniedReason;
        ui.post(() -> {
            if (isFinishing()) return;
            showLoginBanner(shown);
            stateSticky = true;
            stateView.setText("нужен вход в чат — нажми «Войти»");
        });
        long nowTs = System.currentTimeMillis();
        if (nowTs - lastLoginAt > 60_000) {
            lastLoginAt = nowTs;
            startLogin(false);
        }
    }

    /** Разобрать тело ошибки: {"detail": "..."} → чистый текст. */
    private static String errorText(InputStream e) {
        if (e == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(e, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            for (String l; (l = r.readLine()) != null; ) sb.append(l);
            String s = sb.toString().trim();
            if (s.startsWith("{")) {
                try {
                    return new JSONObject(s).optString("detail", s);
                } catch (Exception ignored) {
                }
            }
            return s;
        } catch (Exception ignored) {
            return "";
        }
    }

    private void requestChatReauthentication() {
        chatAuthReady = false;
        if (!chatScopeId.startsWith("dev:")) chatScopeId = "dev:" + deviceId;
        startLogin(true);
    }

    /**
     * «Отправить»: со словом вызова в начале — вопрос агенту через мост (без
     * слова вызова), без слова — в поддержку. В телефонном профиле — локальному
     * агенту, если он настроен, иначе обычной отправкой. Одно слово вызова без
     * вопроса → подставляем слово и ставим курсор в конец.
     */
    private void sendMessage() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return; // пустое — ничего
        }
        long n = System.currentTimeMillis();
        if (n - lastSendAt < 900) return; // антидабл-тап
        String word = AgentWord.cached(configStore);
        boolean call = AgentCall.hit(text, word);
        String toAgent = call ? AgentCall.strip(text, word) : text;
        boolean agent = false;
        if (call && toAgent.isEmpty()) {
            input.setText(word + ", ");
            input.setSelection(input.getText().length());
            input.requestFocus();
            stateView.setText("агент в чате · допиши вопрос после слова");
            Toast.makeText(this, "Допиши вопрос после слова «" + word + "»", Toast.LENGTH_SHORT).show();
            return;
        }
        lastSendAt = n;
        stateSticky = false;
        input.setText("");
        dropDraft(); // ушло в отправку — черновика больше нет

        Msg mySup = new Msg();
        mySup.ts = System.currentTimeMillis() / 1000;
        mySup.mine = true;
        mySup.text = text;
        mySup.state = 1;
        stickBottom = true;
        msgs.add(mySup);
        saveHistory();
        render();
        if (!isPhoneProfile()) {
            if (call) {
                agentEngaged = true;
                updateAgentChip();
                Log.i("SVYAZ-CHAT", "вызов агента словом «" + word + "»: вопрос через мост, профиль=" + profile);
                askBridge(toAgent, mySup);
                return;
            }
            Log.i("SVYAZ-CHAT", "сообщение без слова «" + word + "» — путь поддержки");
            String payload = toAgent;
            new Thread(() -> {
                boolean ok = post(payload);
                ui.post(() -> {
                    mySup.state = ok ? 0 : 2;
                    render();
                    if (ok) {
                        saveHistory();
                        stateSticky = true;
                        stateView.setText("отправлено в поддержку · чтобы позвать агента, напиши «" + word + "»");
                    } else {
                        stateView.setText(chatDeniedReason.isEmpty()
                                ? "нет связи" : "нужен вход в чат — нажми «Войти»");
                        Toast.makeText(ChatActivity.this,
                                chatDeniedReason.isEmpty()
                                        ? "Не ушло — нажми на сообщение, чтобы повторить"
                                        : "Нужен вход в чат — нажми «Войти»", Toast.LENGTH_SHORT).show();
                    }
                });
                if (!ok) showOfflineHelp();
            }, "chat-support").start();
            return;
        }
        if (AgentConfig.load(this) != null) agent = true;
        Log.i("SVYAZ-CHAT", "отправка: агент=" + agent);
        if (agent) {
            agentReply(text);
            return;
        }
        new Thread(() -> {
            boolean ok = post(text);
            ui.post(() -> {
                mySup.state = ok ? 0 : 2;
                render();
                if (ok) {
                    saveHistory();
                }
                if (!ok) {
                    stateView.setText("нет связи");
                    Toast.makeText(ChatActivity.this,
                            "Не ушло — нажми на сообщение, чтобы повторить", Toast.LENGTH_SHORT).show();
                } else {
                    stateView.setText("");
                }
            });
        }).start();
    }

    /** «Позвать агента»: текст без слова вызова — подставить слово и сразу
     *  отправить; иначе подставить слово (или оставить текст) и ждать вопроса. */
    private void callAgent() {
        String word = AgentWord.cached(configStore);
        String t = input.getText().toString().trim();
        if (!t.isEmpty() && !AgentCall.hit(t, word)) {
            input.setText(word + ", " + t);
            input.setSelection(input.getText().length());
            Log.i("SVYAZ-CHAT", "кнопка «Позвать агента»: слово «" + word + "» подставлено, отправляю");
            sendMessage();
            return;
        }
        input.setText(t.isEmpty() ? word + ", " : t);
        input.setSelection(input.getText().length());
        input.requestFocus();
        agentEngaged = true;
        updateAgentChip();
        stateSticky = true;
        stateView.setText("агент в чате · допиши вопрос после слова");
    }

    /** Прикрепить фото или файл. В телефонном профиле вложения не отправляются —
     *  подсказка выбрать агента на компьютере. */
    private void pickAttachment() {
        if (isPhoneProfile()) {
            Toast.makeText(this, "Вложение уходит агенту на компьютере — выбери его в шапке",
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Прикрепить")
                .setItems(new String[]{"Фото из галереи", "Файл с телефона"}, (d, which) -> openPicker(which == 0))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void openPicker(boolean image) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(image ? "image/*" : "*/*");
        int code = image ? 102 : 101; // 102 — фото, 101 — файл
        try {
            startActivityForResult(i, code);
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "нет выбора файлов: " + e);
            Toast.makeText(this, "На телефоне нет выбора файлов", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 103) { // выбор профиля агента
            if (res == RESULT_OK && data != null) {
                String r = data.getStringExtra("registry");
                if (r != null && !r.isEmpty()) {
                    AgentLink.rememberRegistry(this, r);
                    registry = AgentProfiles.parse(r);
                }
                switchProfile(data.getStringExtra("profile"));
            }
            return;
        }
        if (req != 101 && req != 102) return;
        if (res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        sendAttachment(uri);
    }

    /** Безопасное имя файла: без пути и служебных символов, не длиннее 100 знаков
     *  с сохранением расширения. */
    private static String safeFileName(String raw) {
        String n = raw == null ? "" : raw.replace('\\', '/');
        int i = n.lastIndexOf('/');
        if (i >= 0) n = n.substring(i + 1);
        // управляющие/служебные символы — удаляем; края — чистим
        n = n.replaceAll("[\\\\:*?\"<>|\\u0000-\\u001f]", "").trim();
        if (n.isEmpty()) n = "файл";
        if (n.length() > 100) {
            int dot = n.lastIndexOf('.');
            if (dot > 0 && n.length() - dot <= 10) {
                n = n.substring(0, 90) + n.substring(dot);
            } else {
                n = n.substring(0, 100);
            }
        }
        return n;
    }

}
