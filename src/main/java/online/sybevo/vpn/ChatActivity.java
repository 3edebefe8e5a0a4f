package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Чат с поддержкой и вызовом агента: сообщение, в начале которого стоит слово
 * вызова (например, «лама, …»), уходит к агенту; без слова — в поддержку.
 */
public class ChatActivity extends Activity {

    private static final String PATH = "/vpn/app/chat";
    private static final String HERMES = "/vpn/app/hermes";
    private static final long POLL_MS = 4000;
    private static final String DRAFT = "chat_draft";
    private static final String HISTORY = "chat_history";
    private static final int HISTORY_MAX = 300;
    private static final String OUTBOX = "outbox";

    /**
     * 300000 ms is 5 minutes, the same span as QUEUE_ALIVE_MS and EXPECT_ACTION_MS.
     */
    private static final long BRIDGE_TIMEOUT_MS = 300000;
    private static final long BRIDGE_LISTEN_MS = 15 * 60 * 1000;
    private static final long BRIDGE_POLL_MS = 2000;
    private static final long BRIDGE_DOWN_AFTER_MS = 10 * 1000;
    private static final String BRIDGE_DOWN = "компьютер недоступен — включи его или выбери Локально";
    private static final long QUEUE_ALIVE_MS = 5 * 60 * 1000;
    private static final String BRIDGE_LATE = "агент не успел — попробуй короче или повтори";
    private static final String BRIDGE_WORK = "агент работает: ";
    private static final long EXPECT_ACTION_MS = 5 * 60 * 1000;
    private static final String NO_CONFIRM = "устройство ждёт подтверждения владельцем — этот телефон ещё не подтверждён, поэтому агент не отвечает. Подтверждает владелец; после этого вопрос пройдёт здесь же.";
    private static final String OFFLINE_HELP  = "нет связи с поддержкой\n\nЧто можно сделать:\n"
            + "1. Выключи и снова включи туннель на главном экране.\n"
            + "2. Проверь интернет без VPN — открой любой сайт в браузере.\n"
            + "3. Перезагрузи телефон и попробуй ещё раз.\n"
            + "4. Отправь журнал: Настройки → История → «Отправить в поддержку».";

    private static final String NO_TOKEN = "мост не принял устройство — оно не заведено на мосту. Напиши в поддержку, заведём заново.";
    private static final String PREF_AGENT = "chat_agent";
    private static final int REQ_FILE = 101;
    private static final int REQ_PHOTO = 102;
    private static final int REQ_PROFILE = 103;
    private LinearLayout root, list, inputRow;
    private View header, navBar;
    private ScrollView scroll;
    private EditText input, searchInput;
    private LinearLayout searchRow;
    private TextView stateView, searchInfo, answeredView, jumpDown, agentChip;
    private String query = "";
    /** Профиль агента. */
    private String profile = "lama";
    private List<AgentProfiles.Profile> registry = new ArrayList<>();
    private AgentProfiles.Profile profileRec;
    private int pad4, pad8, pad12, pad16;
    private View shell;
    private volatile boolean chatAuthReady;
    private int shellMaxHeight;
    private TextView progressView, tunnelText;
    private View tunnelDot;
    private Msg progressMsg;
    private boolean agentEngaged;
    private ConfigStore configStore;
    private volatile long cursor;
    private String deviceId;
    private View loginBanner;
    private TextView loginText, loginBtn;
    private Msg playingMsg;
    private int playingPos;
    private VideoView playingView;
    private int seenSay;
    private boolean stateSticky;
    private boolean suppressScroll;
    private boolean firstShow = true;
    private boolean stickBottom = true;

    private static final class Msg {
        boolean mine;
        String author;
        String kind;
        String text;
        long ts;
        int state;
        String fileName;
        long fileSize;
        String filePath;
        String fileId;
        String fileType;
        String sha;
        String by;
        /**
         * Volatile, so a change made on one thread is seen by another without locking.
         */
        volatile int prog = -1;       // -1 — прогресса нет
        volatile boolean stop;
    }

    /**
     * Copy-on-write lets the list be iterated while other code adds to it. The cost is that every
     * add copies the whole array.
     */
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String chatScopeId = "";
    private ChatCredentialStore chatCredentialStore;
    private volatile String chatDeniedReason = "";
    private volatile long lastLoginAt = 0;
    private final Set<String> loggedOk =
            Collections.synchronizedSet(new HashSet<String>());
    private final AtomicBoolean reauthStarted = new AtomicBoolean(false);
    private volatile boolean alive = true;
    // Строка состояния туннеля обновляется раз в секунду.
    private final Runnable tunnelTick = new Runnable() { @Override public void run() {
        updateTunnelBar();
        ui.postDelayed(this, 1000);
    }};
    private final Map<Msg, ProgressRing> rings = new HashMap<>();
   private final Map<Msg, TextView> pcts = new HashMap<>();
   /**
    * The debounce only works with this one Runnable instance, because removeCallbacks cancels only
    * the same object that was posted.
    */
   private final Runnable draftSave = () -> saveDraft();
   private long lastSendAt = 0;
   // — печатание по одной букве —
   private Msg typingMsg;                 // сообщение, которое сейчас «печатается» и где ещё есть хвост
   private int typingShown, typingLogged;   // сколько уже набрано в пузырь; сколько уже записано в лог
   private float typingSpeed;             // темп набора, букв/сек
   private long typingStart;              // момент начала набора
   private long typingLastLog;            // когда в последний раз писали в лог прогресс набора
   private TextView typingView;           // TextView пузыря для посимвольного вывода
   private static final float TYPE_BOOST = 1.4f;
   private static final int TYPE_LONG = 1200;
   private static final int TYPE_CHUNK_MAX = 3;    // сколько букв за тик анимации
   private static final long TYPE_WAIT_MS = 40000;

   private final Runnable typingTick = new Runnable() { @Override public void run() {
       Msg m = typingMsg;
       // Setting typingMsg to null is the only thing that ends this self-posting chain.
       if (m == null) return;                       // набор закончен/отменён
       String text = m.text == null ? "" : m.text;
       int target = text.length();
       // сколько ПОЛОЖЕНО успеть набрать к этому моменту — по фиксированной скорости
       long elapsed = System.currentTimeMillis() - typingStart;
       // The allowed letter count comes from elapsed time at a fixed pace, not from how many ticks
       // ran, so late or dropped ticks do not slow the typing. For example, at 30 letters/sec, 500
       // ms after the start 15 letters are allowed.
       int allowed = Math.min(target, Math.round(elapsed * typingSpeed / 1000f));
       // Time has not yet allowed another letter, so the tick checks again in 8 ms without
       // changing the bubble.
       if (allowed <= typingShown) { ui.postDelayed(this, 8); return; }   // пока нечего добавлять — ждём
       int take = Math.min(TYPE_CHUNK_MAX, allowed - typingShown);
       typingShown += take;
       // When the whole text is reached, typeFinish() is called instead of applyTyped(), and no
       // further tick is posted.
       if (typingShown >= target) { typeFinish(); return; }
       applyTyped();
       // This is the time the chunk just taken is worth at the set pace. For example, 3 letters at
       // 30 letters/sec gives 100 ms until the next tick.
       long need = Math.round(take * 1000f / typingSpeed);
       // если заметно отстали — догоняем чаще, не дожидаясь идеального шага по скорости
       long pause = (typingShown + TYPE_CHUNK_MAX < allowed) ? 4 : need;
       // The 4 ms floor stops a very high speed from rounding the delay down to 0 and flooding the
       // main thread with posts.
       ui.postDelayed(this, Math.max(4, pause));
   }};
    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        setContentView(R.layout.activity_chat);
        Nav.bind(this, R.id.navChat);

        root = findViewById(R.id.chatRoot);
        header = findViewById(R.id.chatHeader);
        navBar = findViewById(R.id.chatNav);
        list = findViewById(R.id.chatList);
        scroll = findViewById(R.id.chatScroll);
        inputRow = findViewById(R.id.chatInputRow);
        input = findViewById(R.id.chatInput);
        stateView = findViewById(R.id.chatState);
        ImageButton send = findViewById(R.id.chatSend);

        agentChip = findViewById(R.id.chatAgent);
        tunnelText = findViewById(R.id.chatTunnelText);
        tunnelDot = findViewById(R.id.chatTunnelDot);
        jumpDown = findViewById(R.id.chatJumpDown);
        jumpDown.setOnClickListener(v -> jumpToNewest());
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> onScrolled(sy));
        findViewById(R.id.chatAttach).setOnClickListener(v -> pickAttachment());
        findViewById(R.id.chatCallAgent).setOnClickListener(v -> callAgent());

        // Поиск по чату: лупа открывает строку, текст фильтрует ленту.
        searchRow = findViewById(R.id.chatSearchRow);
        searchInput = findViewById(R.id.chatSearchInput);
        searchInfo = findViewById(R.id.chatSearchInfo);
        findViewById(R.id.chatSearchBtn).setOnClickListener(v -> toggleSearch());
        findViewById(R.id.chatSearchClose).setOnClickListener(v -> toggleSearch());
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                // The query is trimmed first. A change that only adds or removes outer spaces
                // therefore does not re-render the feed.
                if (q.equals(query)) return;
                query = q;
                firstShow = false;           // при поиске не прыгаем к последнему
                render();
            }
        });
        pad4 = dp(4); pad8 = dp(8); pad12 = dp(12); pad16 = dp(16);

        // Свой id устройства — на случай, если вход ещё не настроен и опрос
        // пойдёт по устройству.
        deviceId = Checkin.deviceId(this);
        configStore = new ConfigStore(this);
        AgentWord.refreshAsync(this, configStore);

        chatCredentialStore = new ChatCredentialStore(getApplicationContext());
        chatScopeId = chatCredentialStore.scopeId();
        chatAuthReady = ChatCredentialStore.hasCredentialPair(chatCredentialStore.token(), chatScopeId);
        loginBanner = findViewById(R.id.chatLoginBanner);
        loginText = findViewById(R.id.chatLoginText);
        loginBtn = findViewById(R.id.chatLoginBtn);
        if (loginBtn != null) loginBtn.setOnClickListener(v -> startLogin(true));
        // Without a credential pair, any single stored value is cleared, so a half-set login is
        // never reused.
        if (!chatAuthReady) {
            // Входа нет: сбрасываем остатки учётных данных и работаем по устройству.
            if (chatCredentialStore != null) chatCredentialStore.clear();
            // The "dev:" prefix keeps the device scope apart from a scope that comes from login,
            // so each has its own cursor.
            chatScopeId = "dev:" + deviceId;
            Log.i("SVYAZ-CHAT", "чат: входа ещё нет — беру по устройству " + deviceId);
            if (configStore != null) configStore.appendLog("чат: входа ещё нет — беру по устройству " + deviceId);
            // Login is started with false here. The banner button passes true.
            startLogin(false);
        }
        // The cursor is stored per scope. chatScopeId must be final here, after the device
        // fallback, or the cursor of a different scope would be read.
        cursor = configStore.chatCursor(chatScopeId);
        // сбрасываем память лога, чтобы след захода всегда попадал в журнал
        SupportNet.resetLogMemory();
        SupportNet.logOnce(this, configStore, "чат");
        Log.i("SVYAZ-CHAT", "поддержка: первый заход — адрес сервера 203.0.113.10"
            + " (Host host.example), затем основной " + SupportNet.MAIN
            + ", резервный reserve.example:9443; мост " + AgentLink.baseName(0)
            + " → " + AgentLink.baseName(1) + " → " + AgentLink.baseName(2));

        answeredView = findViewById(R.id.chatWho);
        // Профиль агента и реестр профилей.
        profile = AgentProfiles.normalizeId(
                AgentConfig.prefs(this).getString("chat_agent", "lama"));
        registry = AgentProfiles.parse(AgentLink.cachedRegistry(this));
        profileRec = AgentProfiles.find(registry, profile);
        updateAgentChip();

        agentChip.setOnClickListener(v -> pickProfile());
        // Долгое нажатие — переключить ядро агента (LlmTools ↔ AgentLoop).
        agentChip.setOnLongClickListener(v -> {
            // setLoop returns the state it actually set. That value, not the requested one, is
            // shown in the toast.
            boolean newLoop = SvyazChat.setLoop(this, !SvyazChat.loopEnabled(this));
            Toast.makeText(this, "Ядро агента: " + (newLoop ? "новое (AgentLoop)" : "прежнее (LlmTools)"),
                    Toast.LENGTH_SHORT).show();
            Log.i("SVYAZ-CHAT", "ядро агента переключено: " + (newLoop ? "AgentLoop" : "LlmTools"));
            updateAgentChip();
            return true;
        });
        refreshRegistry();
        applyInsets();

        findViewById(R.id.chatBack).setOnClickListener(v -> finish());
        findViewById(R.id.chatClear).setOnClickListener(v -> confirmClear());
        send.setOnClickListener(v -> sendMessage());
        input.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_SEND) { sendMessage(); return true; }
            return false;
        });

        // Черновик ввода сохраняем с паузой, а не на каждый символ.
        restoreDraft();
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                ui.removeCallbacks(draftSave);
                // Each keystroke pushes the save back by 300 ms, so the draft is written once
                // typing pauses.
                ui.postDelayed(draftSave, 300);
            }
        });

        // Без ключа агент выключен — показываем это в строке состояния.
        AgentConfig agCfg = AgentConfig.load(this);
        Log.i("SVYAZ-CHAT", "режим агента: " + (agCfg == null
                ? "выключен (нет ключа)" : "включён " + agCfg.model));
        if (agCfg == null)
            stateView.setText("агент выключен · ключ в Настройках → Агент");

        migrateLegacyHistory();   // до loadHistory
        // History is loaded before the first render, so the feed never flashes empty.
        loadHistory();
        render();
        updateAnswered();
        // Polling starts last, after the cursor, history and first render are ready.
        pollLoop();
    }

    /** Строка состояния туннеля над лентой. */
    private void updateTunnelBar() {
        if (tunnelText == null) return;
        TunnelState.Snapshot s = TunnelState.snapshot(this);
        tunnelText.setText(TunnelState.banner(s));
        int dot, text;
        // The order of checks matters: a stable tunnel must be tested before a merely "on" one.
        // dot holds a resolved colour, while text holds a resource id that is resolved below.
        if (s.on() && s.stable) { dot = getColor(R.color.tz_ok); text = R.color.tz_text2; }
        else if (s.on()) { dot = getColor(R.color.tz_accent); text = R.color.tz_text2; }
        else if (s.connecting()) { dot = getColor(R.color.tz_accent); text = R.color.tz_dim; }
        else if ("error".equals(s.state)) { dot = getColor(R.color.tz_error); text = R.color.tz_error; }
        else { dot = getColor(R.color.tz_dim); text = R.color.tz_dim; }
        if (tunnelDot != null) {
            tunnelDot.setVisibility(View.VISIBLE);
            tunnelDot.setBackgroundTintList(ColorStateList.valueOf(dot));
        }
        tunnelText.setTextColor(getColor(text));
        // Пока туннель поднят, геолокацию держим наготове.
        if (s.on()) TunnelState.warmGeo(this);
    }

    /** Сообщение «связь» о туннеле в ленту чата. */
    private void appendTunnelMessage(String body) {
        // A null or empty body adds nothing, so no blank bubble appears.
        if (body == null || body.isEmpty()) return;
        Msg m = new Msg();
        // The timestamp is in seconds, not milliseconds.
        m.ts = System.currentTimeMillis() / 1000;
        m.mine = false;
        m.author = "связь";
        m.kind = "say";
        m.text = body;
        m.state = 0;
        msgs.add(m);
        // This forces the feed to scroll to the new message even if the user had scrolled up.
        stickBottom = true;
        saveHistory();
        render();
        Log.i("SVYAZ-TUNNEL", "в ленте: «" + body + "»");
    }

    /** Показать в ленте смену состояния связи, отложенную до открытия чата. */
    private void showPendingTunnelMessage() {
        String pending = TunnelWatch.takePending(this);
        // takePending returns null when no change is waiting, and then nothing is shown.
        if (pending == null) return;
        Log.i("SVYAZ-TUNNEL", "показываю смену состояния, что ждала: «" + pending + "»");
        appendTunnelMessage(pending);
    }

    private void tickTunnelBar() {
        updateTunnelBar();
        // The bar is refreshed right away, and the first repeat comes one second later.
        ui.postDelayed(tunnelTick, 1000L);
    }

    /** Разобрать ответ агента: просьба действовать — ждём действия 5 минут;
     *  вопрос в конце — закрепить в шапке «агент ждёт вашего ответа». */
    private void noteAgentAnswer(Msg m) {
        String text = m != null && m.text != null ? m.text.trim() : "";
        if (text.isEmpty()) return;
        if (AgentCall.asksToDo(text)) {
            // The deadline is an absolute time in milliseconds: now plus EXPECT_ACTION_MS.
            TunnelWatch.noteActionExpected(this,
                    System.currentTimeMillis() + EXPECT_ACTION_MS);
            Log.i("SVYAZ-CHAT", "в ответе агента просьба действовать — жду действие 300 с, "
                    + "потом верну в чат");
        }
        char last = text.charAt(text.length() - 1);
        if (last == '?' || last == '\u061f') {
            stateSticky = true;
            stateView.setText("агент ждёт вашего ответа");
            Log.i("SVYAZ-CHAT", "агент задал вопрос — в шапке «ждёт вашего ответа»");
        }
    }

    /** Агент увёл из чата в другой раздел: ждём действия 5 минут. */
    private void noteAgentNav(String section) {
        TunnelWatch.noteActionExpected(this,
                System.currentTimeMillis() + EXPECT_ACTION_MS);
        Log.i("SVYAZ-CHAT", "агент увёл из чата в раздел «"
                + (section == null ? "" : section) + "» — вернусь, когда "
                + "состояние установится");
    }

    /** Состояние связи строкой для вопроса агенту. */
    private String tunnelNote() {
        TunnelState.Snapshot snap = TunnelState.snapshot(this);
        Log.i("SVYAZ-TUNNEL", "состояние ушло в вопрос агенту: " + snap.asFields());
        if (configStore != null) {
            configStore.appendLog("чат: состояние связи в вопросе — "
                    + snap.asFields());
        }
        // The trailing newline separates the connection line from whatever is appended after it.
        return TunnelState.agentLine(snap) + "\n";
    }

    /** История чата на флеше: у каждого профиля свой файл, разговор одного
     *  агента не подмешивается к другому. */
    private File historyFile() {
        return historyFileFor(profile);
    }

    /** Файл истории для заданного профиля. */
    private File historyFileFor(String name) {
        // The file name depends on both the profile and chatScopeId, so each profile in each scope
        // has its own history.
        return new File(getFilesDir(), ChatCredentialStore.scopedFileName(
                AgentProfiles.historyBase(name), chatScopeId, ".json"));
    }

    /** Старая общая история достаётся профилю «lama» один раз,
     *  переименованием, поэтому повторный запуск уже видит готовый файл
     *  и не переносит заново. */
    private void migrateLegacyHistory() {
        File legacy = new File(getFilesDir(), ChatCredentialStore.scopedFileName("chat_history", chatScopeId, ".json"));
        File lama = historyFileFor("lama");
        // Migration runs only when the shared file exists and the lama file does not, so an
        // existing lama history is never overwritten.
        if (!legacy.isFile() || lama.isFile()) return;
        try {
            if (legacy.renameTo(lama)) {
                Log.i("SVYAZ-CHAT", "старая общая история переехала в профиль lama: "
                        + lama.getName());
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "старая история не переехала: " + e);
        }
    }

    private void loadHistory() {
        File f = historyFile();
        if (!f.isFile()) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator. This works because org.json escapes newlines
            // inside strings, so a file written by saveHistory holds no raw line breaks that
            // matter.
            for (String ln; (ln = br.readLine()) != null;) sb.append(ln);
            if (sb.length() == 0) return;
            JSONArray a = new JSONArray(sb.toString());
            // Only the last HISTORY_MAX entries are loaded, matching the cap in saveHistory; with
            // HISTORY_MAX = 300, a 305-entry file yields entries 5 to 304.
            int from = Math.max(0, a.length() - HISTORY_MAX); // только последние HISTORY_MAX
            for (int i = from; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String text = o.optString("text", "");
                String fname = o.optString("fname", "");
                // An entry with neither text nor a file name is dropped, the same rule saveHistory
                // uses when writing.
                if (text.isEmpty() && fname.isEmpty()) continue;
                Msg m = new Msg();
                // A missing ts falls back to the current time in unix seconds, not milliseconds.
                m.ts = o.optLong("ts", System.currentTimeMillis() / 1000);
                m.text = text;
                m.mine = "me".equals(o.optString("role", ""));
                m.kind = o.optString("kind", "say");
                m.author = o.optString("author", "");
                m.by = o.optString("by", "");
                // Only the flag is stored on disk, so any non-zero state comes back as 2.
                m.state = o.optBoolean("unsent", false) ? 2 : 0;
                if (!fname.isEmpty()) {
                    m.fileName = fname;
                    m.fileSize = o.optLong("fsize", 0);
                    m.fileType = o.optString("ftype", "");
                    m.filePath = o.optString("fpath", "");
                    m.sha = o.optString("sha", "");
                }
                msgs.add(m);
            }
            String tail = msgs.isEmpty() ? ""
                    : msgs.get(msgs.size() - 1).text;
            Log.i("SVYAZ-CHAT", "история загружена: " + msgs.size()
                    + ", последнее: «"
                    + (tail.length() > 40 ? tail.substring(0, 40) : tail) + "»");
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не прочитана: " + e);
        }
    }

    /** Черновик поля ввода — отдельным файлом. */
    private File draftFile() {
        return new File(getFilesDir(), ChatCredentialStore.scopedFileName("chat_draft", chatScopeId, ".txt"));
    }

    /** Сохранить черновик из поля ввода; пустое поле — стереть файл. */
    private void saveDraft() {
        try {
            String text = input == null ? "" : input.getText().toString();
            // A blank or whitespace-only field deletes the draft file instead of saving spaces.
            if (text.trim().isEmpty()) {
                draftFile().delete();
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(draftFile())) {
                fos.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "черновик не записан: " + e);
        }
    }

    /** Вернуть сохранённый черновик в поле ввода. */
    private void restoreDraft() {
        File f = draftFile();
        if (!f.isFile() || f.length() == 0) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // readLine strips line breaks, so each line gets '\n' back. The trim below also drops
            // leading and trailing whitespace of the whole draft.
            for (String ln; (ln = br.readLine()) != null;) {
                sb.append(ln).append('\n');
            }
            String text = sb.toString().trim();
            if (text.isEmpty()) return;
            input.setText(text);
            // The cursor is placed at the end of the restored text.
            input.setSelection(text.length());
            Log.i("SVYAZ-CHAT", "черновик восстановлен: " + text.length() + " симв.");
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "черновик не прочитан: " + e);
        }
    }

    /** Стереть черновик и снять отложенное сохранение, чтобы оно не записало
     *  файл заново. */
    private void dropDraft() {
        // Remove the pending save first. Otherwise a queued draftSave could write the file again
        // after it is deleted.
        ui.removeCallbacks(draftSave);
        draftFile().delete();
    }

    /** Записать ленту на флеш: не больше HISTORY_MAX последних, через временный файл. */
    private void saveHistory() {
        String payload;
        try {
            JSONArray a = new JSONArray();
            for (Msg m : msgs) {
                // неотправленные шаги ленты не сохраняем
                if ("trace".equals(m.kind) && m.state != 0) continue;
                boolean file = m.fileName != null && !m.fileName.isEmpty();
                if (!file && (m.text == null || m.text.isEmpty())) continue;
                JSONObject o = new JSONObject();
                o.put("role", m.mine ? "me" : "agent");
                o.put("text", m.text == null ? "" : m.text);
                // ts в unix-секундах
                o.put("ts", m.ts);
                o.put("kind", m.kind == null ? "say" : m.kind);
                o.put("author", m.author == null ? "" : m.author);
                if (m.by != null && !m.by.isEmpty()) o.put("by", m.by);
                if (m.state != 0) o.put("unsent", true);
                if (file) {
                    o.put("fname", m.fileName);
                    o.put("fsize", m.fileSize);
                    o.put("ftype", m.fileType == null ? "" : m.fileType);
                    o.put("fpath", m.filePath == null ? "" : m.filePath);
                    o.put("sha", m.sha == null ? "" : m.sha);
                }
                a.put(o);
            }
            // This repeats the HISTORY_MAX cap on the serialized array, since msgs itself may not
            // have been trimmed yet.
            if (a.length() > HISTORY_MAX) {
                JSONArray cut = new JSONArray();
                for (int i = a.length() - HISTORY_MAX; i < a.length(); i++) {
                    cut.put(a.get(i));
                }
                a = cut;
            }
            payload = a.toString();
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не собрана: " + e);
            return;
        }
        try {
            // The payload goes to a temporary file first, so a failed write leaves the previous
            // history file as it was.
            File tmp = new File(getFilesDir(), historyFile().getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(payload.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            // If the rename fails, the history file is overwritten directly and the temporary file
            // is removed.
            if (!tmp.renameTo(historyFile())) {
                // переименование не удалось — пишем файл истории напрямую
                try (FileOutputStream fos = new FileOutputStream(historyFile())) {
                    fos.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                tmp.delete();
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не записана: " + e);
        }
    }

    /** Держим в ленте не больше HISTORY_MAX последних сообщений. */
    private void trimHistory() {
        // Example: with 305 messages and HISTORY_MAX = 300, cut is 5 and the five oldest are
        // removed. Each remove(0) copies the whole CopyOnWriteArrayList.
        int cut = msgs.size() - HISTORY_MAX;
        if (cut <= 0) return;
        for (int i = 0; i < cut && !msgs.isEmpty(); i++) msgs.remove(0);
        Log.i("SVYAZ-CHAT", "лента подрезана до " + msgs.size() + " сообщений");
    }

    /** Добавить в ленту шаг (trace), сохранить и перерисовать. */
    private void addTrace(String text) {
        if (text == null || text.trim().isEmpty()) return;
        Msg m = new Msg();
        m.ts = System.currentTimeMillis() / 1000;
        m.mine = false;
        m.kind = "trace";
        m.text = text.trim();
        msgs.add(m);
        Log.i("SVYAZ-CHAT", "шаг в ленте: «" + m.text + "»");
        saveHistory();
        render();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Очистить историю?")
                .setMessage("Все сообщения этого чата исчезнут с телефона. "
                        + "Вопросы агенту уже отправлены — их не вернуть.")
                .setPositiveButton("Очистить", (d, w) -> clearHistory())
                .setNegativeButton("Отмена", null).show();
    }

    private void clearHistory() {
        msgs.clear();
        // Saving right after the clear writes an empty array, so the cleared history stays cleared
        // on the next load.
        saveHistory();
        stateView.setText("история очищена");
        render();
    }

    /** Отступы под системные панели: шапка под статус-бар, поле ввода над
     *  нав-баром; при открытой клавиатуре полоса разделов прячется. */
    private void applyInsets() {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            v.setPadding(0, top, 0, 0);
            // Example: a 24dp status bar gives a 68dp header. Any inset of 36dp or more hits the
            // 56dp floor.
            setHeight(header, Math.max(dp(56), dp(92) - top));
            inputRow.setPadding(0, 0, 0, Math.max(0, bottom));
            return insets.consumeSystemWindowInsets();
        });
        root.requestApplyInsets();
        shell = findViewById(android.R.id.content);
        if (shell != null) shell.addOnLayoutChangeListener(
                (v, a, b, c, d, oa, ob, oc, od) -> {
                    if (navBar == null) return;
                    int h = d - b;
                    // The tallest height seen so far stands for the layout without the keyboard.
                    // It only grows, so later shrinking is measured against it.
                    if (h > shellMaxHeight) shellMaxHeight = h;
                    // высота меньше максимума больше чем на 120dp — открыта клавиатура
                    boolean kb = (shellMaxHeight - h) > dp(120);
                    // Visibility is changed in a post, not inside the layout callback.
                    v.post(() -> {
                        int vis = kb ? View.GONE : View.VISIBLE;
                        // Returning when nothing changed prevents a needless relayout, which would
                        // fire this listener again.
                        if (navBar.getVisibility() == vis) return;
                        Log.i("SVYAZ-CHAT", "t149 область " + h + " px, максимум "
                                + shellMaxHeight + " → клавиатура " + kb
                                + ", полоса разделов "
                                + (kb ? "убрана" : "на месте"));
                        navBar.setVisibility(vis);
                        View p = (View) navBar.getParent();
                        if (p != null) p.requestLayout();
                    });
                });
    }

    private void setHeight(View v, int h) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Layout params are set only when the height differs, to avoid triggering a relayout on
        // every insets pass.
        if (lp != null && lp.height != h) {
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    private int dp(int v) {
        // The result is truncated toward zero when cast to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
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
            mySup.state = 0; // вопрос ушёл локальному агенту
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
        int code = image ? REQ_PHOTO : REQ_FILE;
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
        if (req == REQ_PROFILE) { // выбор профиля агента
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
        if (req != REQ_FILE && req != REQ_PHOTO) return;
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

    /**
     * Returns lowercase hex, 64 characters, or "" if the file cannot be read.
     */
    private static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "sha256 не посчитан: " + e);
            return "";
        }
    }

    /** Уже загруженный id такого же файла, иначе пусто: повтор не нужен. */
    private String fileIdBySha(String sha) {
        if (sha == null || sha.isEmpty()) return "";
        for (Msg m : msgs)
            if (m.fileId != null && !m.fileId.isEmpty() && sha.equals(m.sha))
                return m.fileId;
        return "";
    }

    /** Отправка вложения: копирует выбранный файл в каталог outbox приложения,
     *  заливает его на сервер, если файла с тем же sha256 там ещё нет, и передаёт мосту. */
    private void sendAttachment(Uri uri) {
        // The caption is read before the worker starts. The field is cleared only once the message
        // is added.
        final String text = input.getText().toString().trim();
        stateView.setText("готовлю файл…");
        new Thread(() -> {
            String name = "файл", type;
            long size = 0;
            String mime = getContentResolver().getType(uri);
            // A missing or empty MIME type falls back to a generic binary type.
            type = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int s = c.getColumnIndex(OpenableColumns.SIZE);
                    if (n >= 0 && !c.isNull(n)) name = c.getString(n);
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s);
                }
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "имя файла не прочитано: " + e);
            }
            File file;          // копия в каталоге приложения — всё дальнейшее работает с ней
            // The directory name includes chatScopeId, so each private chat keeps its own outbox.
            File dir = new File(getFilesDir(), ChatCredentialStore.scopedFileName("outbox", chatScopeId, ""));
            dir.mkdirs();
            file = new File(dir, safeFileName(name));
            // имя занято — добавить к нему метку времени
            if (file.exists()) file = new File(dir, (System.currentTimeMillis() % 100000) + "-" + safeFileName(name));
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream cp = new FileOutputStream(file)) {
                if (in == null) throw new Exception("поток пуст");
                byte[] buf = new byte[65536]; int rd;
                while ((rd = in.read(buf)) > 0) cp.write(buf, 0, rd);
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "файл не скопирован: " + e);
                final String why = e.toString();
                ui.post(() -> { stateView.setText("файл не прочитан"); Toast.makeText(this,
                        "Файл не прочитан: " + why, Toast.LENGTH_LONG).show(); });
                return;
            }
            // Size falls back to the copied file when the provider reports none or 0.
            if (size <= 0) size = file.length();
            String sha = sha256(file);
            Log.i("SVYAZ-CHAT", "вложение «" + file.getName() + "» " + file.length() + " б, sha256=" + sha);
            Msg m = new Msg();
            m.ts = System.currentTimeMillis() / 1000;
            m.mine = true; m.kind = "say"; m.text = text; m.state = 1;
            m.fileName = file.getName(); m.fileSize = size; m.fileType = type;
            m.filePath = file.getAbsolutePath();
            m.sha = sha;
            m.prog = 0;
            // миниатюру готовлю заранее
            if (isImage(m) && Thumbs.image(this, file) != null) {
                Log.i("SVYAZ-CHAT", "миниатюра фото готова: " + file.getName());
            } else if (isVideo(m)) {
                Log.i("SVYAZ-CHAT", "миниатюра видео готова: " + file.getName()
                        + (Thumbs.videoFrame(this, file) == null ? " (кадр не снят)" : ""));
            }
            // Shared state is changed only on the main looper. The worker thread reads msgs in
            // fileIdBySha while the main thread adds to it, which the copy-on-write list allows.
            ui.post(() -> { stickBottom = true; input.setText(""); dropDraft(); msgs.add(m); saveHistory(); render();
                stateView.setText("отправляю файл…"); });
            // тот же файл уже есть на сервере — старый id, повтор не нужен
            String id = fileIdBySha(sha);
            if (!id.isEmpty()) {
                Log.i("SVYAZ-CHAT", "вложение уже на сервере: " + id + " — заливка не нужна (sha256 совпал)");
            } else {
            id = hermesUpload(m, file, m.fileName, type);
            }
            String fid = id;
            ui.post(() -> {
                // -1 marks that no upload is running. The ring is set to a full circle whatever
                // the outcome.
                m.prog = -1;
                ProgressRing ring = rings.get(m);
                if (ring != null) ring.setValue(100);
                // Cancellation is checked before the id, so an upload stopped by the user reports
                // "cancelled" rather than "failed", even though it returned null.
                if (m.stop) {
                    m.state = 2; stateView.setText("отправка отменена"); render();
                    Toast.makeText(this, "Отправка отменена", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (fid != null && !fid.isEmpty()) {
                    m.fileId = fid;
                    Log.i("SVYAZ-CHAT", "вложение " + fid + " «" + m.fileName + "» " + m.fileSize
                            + " б → профиль " + profile);
                    render();
                    askBridge(m.text == null ? "" : m.text, m);
                } else {
                    m.state = 2; stateView.setText("файл не ушёл"); saveHistory(); render();
                    Toast.makeText(this, "Файл не ушёл — нажми на сообщение, чтобы повторить", Toast.LENGTH_LONG).show();
                }
            });
        }, "chat-attach").start();
    }

    /** Заливает вложение на сервер, перебирая адреса по порядку; возвращает id файла или null. */
    private String hermesUpload(Msg msg, File file, String name, String mime) {
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        for (int a : SupportNet.uploadOrder()) {
            // A stopped message skips the remaining addresses without logging a failure.
            if (msg != null && msg.stop) return null;
            HttpURLConnection c = null;
            try {
                c = SupportNet.open(this,
                        SupportNet.uploadBaseUrl(a)
                        + "/vpn/app/hermes" + "/upload?name=" + URLEncoder.encode(name, "UTF-8")
                        + "&dev=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8"));
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(15000);
                c.setReadTimeout(180000);
                // поточная заливка без буферизации всего файла в памяти
                c.setFixedLengthStreamingMode(file.length());
                c.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
                c.setRequestProperty("User-Agent", "SVYAZ/1.281");
                if (authorization != null) c.setRequestProperty("Authorization", authorization);
                if (a == 0) {
                    c.setRequestProperty("Host", "upload.example");
                    if (c instanceof HttpsURLConnection) TlsCheck.applyExact((HttpsURLConnection) c, "upload.example");
                } else if (a == 1 && c instanceof HttpsURLConnection) {
                    TlsCheck.apply((HttpsURLConnection) c, "upload.example");
                }
                long total = file.length();
                long sent = 0;
                try (OutputStream os = c.getOutputStream()) {
                    try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                        byte[] buf = new byte[32768]; int n;
                        while ((n = in.read(buf)) > 0) {
                            // Stop is checked before every chunk and before every address.
                            // Returning null here still runs the finally block, which disconnects.
                            if (msg != null && msg.stop) {
                                // пользователь остановил отправку
                                return null;
                            }
                            os.write(buf, 0, n);
                            sent += n;
                            // Progress is a whole percent: 49152 of 98304 bytes sent gives 50. An
                            // empty file skips this step, which also avoids dividing by zero.
                            if (total > 0) setProgress(msg, (int) (sent * 100 / total));
                        }
                    }
                }
                int code = c.getResponseCode();
                // A 404 moves on to the next address. Any other non-200 status throws and is only
                // logged, so the loop also moves on after it.
                if (code == 404) {
                    // этого пути по этому адресу нет — пробуем следующий
                    SupportNet.logNoPath(this, configStore, "чат: вложение");
                    continue;
                }
                // This check comes before the 200 check and ends the whole loop, so it must return
                // true for 200, or no upload could succeed. A status it refuses drops the
                // credential instead of trying the next address.
                if (!ChatCredentialStore.mayFallbackAfterStatus(code)) { rejectChatCredential(); return null; }
                if (code != 200) throw new Exception("ответ " + code);
                JSONObject resp = new JSONObject(read(c.getInputStream()));
                // сервер принял файл целиком — кружку полный круг
                if (msg != null) setProgress(msg, 100);
                // запомнить адрес, принявший файл
                SupportNet.rememberUpload(a);
                SupportNet.logUpload(this, configStore, a);
                // A reply without "id" gives an empty string, which the caller treats as a failed
                // upload.
                return resp.optString("id", "");
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "вложение не отправлено (" + SupportNet.uploadAddressName(a) + "): " + e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // ни один адрес не принял файл
        SupportNet.forgetUpload();
        if (configStore != null)
            configStore.appendLog("чат: вложение не ушло — ни прямым именем, ни резервом");
        return null;
    }

    /**
     * Показать прогресс отправки: кольцо и строка «NN%» в уже нарисованном
     * бабле. Значение сразу запоминается в сообщении, чтобы бабл,
     * нарисованный позже, показал актуальный процент.
     */
    private void setProgress(final Msg mm, final int pp) {
        if (mm == null) return;
        // в лог — только каждые 10% и только при изменении
        if (pp >= 0 && pp % 10 == 0 && pp != mm.prog) {
            Log.i("SVYAZ-CHAT", "отправка " + pp + "%: " + mm.fileName);
        }
        // Stored before the post so a bubble drawn before the Runnable runs still reads the new
        // percentage.
        mm.prog = pp;
        // View updates run on the main thread; the maps are read only inside this Runnable here.
        ui.post(new Runnable() { public void run() {
            ProgressRing rr = rings.get(mm);
            if (rr != null) rr.setValue(pp);
            TextView pv = pcts.get(mm);
            if (pv != null) { pv.setText(pp + "%");
                pv.setContentDescription("отправка " + pp + " процентов"); }
        } });
    }

    /**
     * Открывает или закрывает строку поиска. При закрытии фильтр
     * сбрасывается и лента перерисовывается.
     */
    private void toggleSearch() {
        int now=searchRow.getVisibility(); boolean opening=(now!=View.VISIBLE);
        searchRow.setVisibility(opening?View.VISIBLE:View.GONE);
        if (opening) { searchInput.requestFocus(); InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(im!=null)im.showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT); }
        else { searchInput.setText(""); if (!query.isEmpty()) { query=""; render(); } stateView.setText(""); }
    }

    /** Подходит ли сообщение под поиск (пустой поиск — всё). */
    private boolean matches(Msg m) {
        if (query.isEmpty()) return true;
        // Locale.ROOT keeps lowercasing independent of the device language.
        String q=query.toLowerCase(java.util.Locale.ROOT);
        if (m.text!=null && m.text.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
        return m.fileName!=null && m.fileName.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    /** Долгое нажатие на сообщение — меню «Копировать» / «Удалить». */
    private void onMessageLongPress(final Msg m) {
        new AlertDialog.Builder(this).setTitle("Сообщение").setItems(new String[]{"Копировать","Удалить"},
                (d,which)->{ if(which==0)copyMessage(m); else confirmDelete(m); })
            .setNegativeButton("Отмена",null).show();
    }

    /** Копирует текст сообщения в буфер обмена (для файла — вместе с его именем). */
    private void copyMessage(Msg m) {
        String text = m.text == null ? "" : m.text;
        if (m.fileName != null && !m.fileName.isEmpty())
            text = (text.isEmpty() ? "" : text+"\n") + "\uD83D\uDCCE " + m.fileName; // 📎
        ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service the method returns with no toast.
        if (cm==null) return; cm.setPrimaryClip(ClipData.newPlainText("сообщение", text));
        Toast.makeText(this,"Скопировано",Toast.LENGTH_SHORT).show();
    }

    /** Удаляет сообщение только из ленты этого телефона. */
    private void confirmDelete(final Msg m) {
        new AlertDialog.Builder(this).setTitle("Удалить сообщение?")
            .setMessage("Оно исчезнет только с этого телефона. У агента вопрос уже остался.")
            .setPositiveButton("Удалить",(d,w)->{ msgs.remove(m); saveHistory(); render();
                stateView.setText("сообщение удалено"); })
            .setNegativeButton("Отмена",null).show();
    }

    /** Человеческий размер: «340 Б», «12.4 МБ». 0 и меньше — «размер неизвестен». */
    private static String sizeText(long n) {
        // Zero and negative sizes mean the size is unknown.
        if (n <= 0) return "размер неизвестен";
        String[] un = {"Б","КБ","МБ","ГБ"}; double v=n; int i=0;
        // i<3 stops at ГБ. 340 → "340 Б", 1536 → "1.5 КБ", 12998246 → "12.4 МБ".
        while (v>=1024 && i<3) { v/=1024; i++; }
        // Locale.US forces a dot as the decimal separator.
        return (i==0 ? String.valueOf((long)v) : String.format(java.util.Locale.US,"%.1f",v))+" "+un[i];
    }

    /** Тип из расширения имени файла + MIME: «PNG · фото», «PDF · документ»,
     * «MP4 · видео». Без расширения — только вид по MIME, без MIME — «файл». */
    private static String typeText(String name, String mime) {
        // dot>0 keeps names like ".profile" from yielding an extension; dot<length-1 ignores a
        // trailing dot. "report.pdf" with application/pdf gives "PDF · документ".
        String ext = ""; if (name!=null){ int dot=name.lastIndexOf('.'); if(dot>0&&dot<name.length()-1) ext=name.substring(dot+1).toUpperCase(java.util.Locale.ROOT); }
        String kind="файл"; if (mime!=null){
            // The prefix checks come first, so "pdf" is matched only for types outside image,
            // video, audio and text.
            if (mime.startsWith("image/")) kind="фото"; else if (mime.startsWith("video/")) kind="видео";
            else if (mime.startsWith("audio/")) kind="звук"; else if (mime.startsWith("text/")) kind="текст";
            else if (mime.contains("pdf")) kind="документ"; else kind="файл"; }
        return ext.isEmpty() ? kind : ext+" · "+kind;
    }

    /**
     * Ответ агента на сообщение. Сразу показывается бабл «думаю…», затем
     * запрос уходит в ядро агента (AgentLoop или LlmTools) вместе с последними
     * сообщениями ленты; ход работы виден через следы, результат или ошибка
     * заменяют бабл «думаю…».
     */
    private void agentReply(final String peer) {
        final String question = tunnelNote() + peer;
        final Msg thinking = new Msg();
        // Timestamps are in seconds, not milliseconds.
        thinking.ts = System.currentTimeMillis()/1000; thinking.mine = false; thinking.author = "Агент"; thinking.text = "думаю…"; thinking.state = 1; msgs.add(thinking); render();
        // последние сообщения без служебных следов и без самого «думаю…»
        final java.util.List<String[]> hist = new java.util.ArrayList<String[]>();
        // Takes up to 11 messages before the placeholder. The bound size()-1 excludes the "думаю…"
        // just appended. With 20 messages this reads indexes 8..18 and skips the placeholder at
        // 19.
        for (int hi = Math.max(0, msgs.size() - 12); hi < msgs.size() - 1; hi++) {
            Msg hd = msgs.get(hi); if ("trace".equals(hd.kind)) continue;
            // Matching on the text also drops any older "думаю…" placeholder still in the feed.
            if (hd.text == null || "думаю…".equals(hd.text)) continue;
            hist.add(new String[]{ hd.mine ? "user" : "agent", hd.text });
        }
        boolean loop = SvyazChat.loopEnabled(this);
        Log.i("SVYAZ-CHAT", "ядро агента: " + (loop ? "AgentLoop" : "LlmTools") + ", профиль=" + profile + ", история " + hist.size() + " сообщ.");
        if (loop) {
            // Questions the agent directs to a person go through SvyazChat.askHuman.
            SvyazChat.ask(this, profile, question, hist, (who, q) -> SvyazChat.askHuman(ChatActivity.this, who, q), new SvyazChat.Cb() {
                @Override public void step(final String line) { addTrace(line); }
                @Override public void done(final String ans, final int used, final int calls) {
                    // The placeholder is removed only if it is still present; a profile switch
                    // that clears msgs leaves nothing to remove.
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = ans; mm.state = 0; mm.by = "local";
                    msgs.add(mm); stateView.setText("шагов: " + used + " · вызовов: " + calls);
                    Log.i("SVYAZ-CHAT", "ядро: ответ получен, шагов " + used + ", вызовов " + calls + ", символов " + ans.length());
                    saveHistory(); typeStart(mm); render(); updateAnswered(); noteAgentAnswer(mm);
                }
                @Override public void fail(final String message) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    // Errors carry no by value, so updateAnswered skips them and no typing
                    // animation starts.
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = message; mm.state = 0; msgs.add(mm); stateView.setText("ошибка");
                    Log.w("SVYAZ-CHAT", "ядро: отказ/ошибка — " + message);
                    saveHistory(); render(); }
            });
        } else {
            LlmTools.ask(this, question, hist, new LlmTools.Cb() {
                @Override public void step(final String line) { addTrace(line); }
                @Override public void done(final String answer, final int totalTokens) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = answer; mm.state = 0; mm.by = "local";
                    msgs.add(mm); stateView.setText(totalTokens > 0 ? "токенов: " + totalTokens : "");
                    saveHistory(); typeStart(mm); render(); updateAnswered(); noteAgentAnswer(mm);
                }
                @Override public void fail(final String message) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = message; mm.state = 0; msgs.add(mm); stateView.setText("ошибка");
                    saveHistory(); render(); }
            });
        }
    }

    /** Работает ли выбранный профиль на самом телефоне ("local"). */
    private boolean isPhoneProfile() {
        // The "local" id counts as a phone profile even without a registry record.
        if ("local".equals(profile)) return true;
        return profileRec != null && "local".equals(profileRec.brain);
    }

    /** Подпись кнопки выбора агента в шапке: кто в чате и состояние профиля. */
    private void updateAgentChip() {
        if (agentChip == null) return;
        String typeWord = (profileRec == null) ? "" : profileRec.stateText();
        // Picks one of two labels depending on agentEngaged.
        String name = agentEngaged ? "\u0410\u0433\u0435\u043D\u0442 \u0432 \u0447\u0430\u0442\u0435" : "\u041F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430";
        agentChip.setText(typeWord.isEmpty() ? name : name+" \u00b7 "+typeWord);
        agentChip.setContentDescription(name+(typeWord.isEmpty()?"":(", "+typeWord))+". "+"Нажми, чтобы выбрать агента");
    }

    /** «ответил: …» — по последнему сообщению агента с известным автором. */
    private void updateAnswered() {
        if (answeredView == null) return;
        String who = "";
        // Scans newest first, so the label shows the most recent agent with a known by.
        for (int i=msgs.size()-1;i>=0;i--){ Msg m=msgs.get(i); if(!m.mine&&m.by!=null&&!m.by.isEmpty()){who=m.by;break;} }
        answeredView.setText(who.isEmpty()?"":("ответил: "+who));
    }

    /** Открывает экран выбора агента; результат приходит в onActivityResult (код REQ_PROFILE). */
    private void pickProfile() {
        Intent pi = new Intent(this, ProfilePickerActivity.class);
        pi.putExtra("current", profile);
        // key_on is true when AgentConfig.load returns a config.
        pi.putExtra("key_on", AgentConfig.load(this) != null);
        // REQ_PROFILE must match the request code handled in onActivityResult.
        startActivityForResult(pi, REQ_PROFILE);
    }

    /** Сменить профиль агента: лента текущего профиля сохраняется,
     *  лента нового загружается из его истории. */
    private void switchProfile(String id) {
        String next = AgentProfiles.normalizeId(id);
        // Choosing the same profile only refreshes the labels; the feed is not reloaded.
        if (next.equals(profile)) { updateAgentChip(); updateAnswered(); return; }
        // Saved before msgs is cleared and profile replaced; after those steps the outgoing feed
        // can no longer be saved.
        saveHistory();
        // References into the old feed are dropped so typing and progress updates do not touch
        // views of the previous profile.
        typingMsg = null; typingView = null; typingShown = 0;
        progressMsg = null; progressView = null;
        profile = next;
        // The choice is persisted under "chat_agent".
        AgentConfig.prefs(this).edit().putString("chat_agent", profile).apply();
        profileRec = AgentProfiles.find(registry, profile);
        msgs.clear();
        query = "";
        if (searchInput != null) searchInput.setText("");
        firstShow = true;
        loadHistory(); render(); updateAgentChip(); updateAnswered();
        String title = profileRec == null ? profile : profileRec.shortTitle();
        String st = profileRec == null ? "" : profileRec.stateText();
        stateView.setText("профиль: " + title + (st.isEmpty() ? "" : " · " + st));
        Log.i("SVYAZ-CHAT", "профиль переключён: " + profile + ", сообщений в ленте: " + msgs.size());
    }

    /** Загружает реестр профилей в фоне. Если выбранного профиля в реестре
     *  нет (и это не "lama"), переключается на профиль по умолчанию из реестра. */
    private void refreshRegistry() {
        new Thread(() -> {
            String raw = AgentLink.fetchProfiles(this);
            if (raw != null && !raw.isEmpty()) {
                List<AgentProfiles.Profile> fetched = AgentProfiles.parse(raw);
                // The profile is read here, before the post, so the lookup uses the profile that
                // was current when the fetch began.
                String current = this.profile;
                ui.post(() -> {
                    registry = fetched;
                    // The assignment inside the condition refreshes profileRec even when the
                    // profile is found. The fallback applies only when the current profile is
                    // missing, is not "lama", and the registry's default profile exists.
                    if ((profileRec = AgentProfiles.find(fetched, current)) == null && !current.equals("lama")) {
                        String fallback = AgentProfiles.defaultFrom(raw);
                        if (AgentProfiles.find(registry, fallback) != null) {
                            Log.w("SVYAZ-CHAT", "профиля " + current + " нет в реестре — беру " + fallback);
                            // The return below skips updateAgentChip because switchProfile already
                            // refreshes the chip. The state text set next overwrites the "профиль:
                            // …" line that switchProfile writes.
                            switchProfile(fallback);
                            stateView.setText("профиля «" + current + "» в реестре нет — выбран " + fallback);
                            return;
                        }
                    }
                    updateAgentChip();
                });
                return;
            }
            // Reached only when the fetch returns null or an empty string; the old registry
            // snapshot and profileRec stay as they were.
            Log.w("SVYAZ-CHAT", "список профилей не получен: " + AgentLink.problem(this));
        }, "profiles-registry").start();
    }

    private void askBridge(String text) {
        askBridge(text, null);
    }

    private void askBridge(String text, Msg stateTarget) {
        // The profile is copied once, so every later step of this question uses the profile that
        // was open when it was asked, even if the user switches profiles meanwhile.
        String profile = this.profile;
        // Плашка прогресса показывается с первой секунды: ответ агента не бывает мгновенным.
        Msg pm = new Msg();
        pm.ts = System.currentTimeMillis() / 1000L; pm.mine = false; pm.kind = "trace";
        pm.author = "агент " + profile; pm.text = "агент работает: 0 с"; pm.state = 1;
        // The progress message is added on the calling thread before the worker starts, so it
        // appears at once.
        msgs.add(pm); progressMsg = pm; progressView = null; stateView.setText("спрашиваю " + profile + "…");
        render();
        new Thread(() -> {
            String toBridge = tunnelNote() + text;
            // A question with an attached file skips the profile bridge and always goes through
            // the older send path below.
            if (stateTarget != null && stateTarget.fileId != null && !stateTarget.fileId.isEmpty()) {
                // вопросы с файлом идут только старым путём
                Log.i("SVYAZ-CHAT", "вопрос с файлом — старый путь «Связи»");
            } else {
                AgentLink.R r = AgentLink.post(this, "/send",
                        AgentProfiles.sendBody("online.sybevo.vpn", deviceId, profile, toBridge,
                        AgentProfiles.toolsJson(AgentProfiles.find(registry, profile))));
                String jobId = AgentWire.sendId(r.body);
                if (r.code == 200 && !jobId.isEmpty()) {
                    Log.i("SVYAZ-CHAT", "мост профилей: вопрос " + jobId + " → " + profile
                            + ", ответит: " + AgentWire.sendBrain(r.body));
                    if (stateTarget != null) {
                        ui.post(() -> {
                            stateTarget.state = 0;
                            saveHistory();
                            render();
                        });
                    }
                    pollProfileJob(jobId, pm, profile);
                    return;
                }
                // Codes 401, 403 and 0 go to the access check in the else branch. Any other
                // failure ends here unless AgentWire.fallbackOn allows retrying on the older path.
                if (r.code != 403 && r.code != 401 && r.code != 0) {
                    if (!AgentWire.fallbackOn(r.code)) {
                        finishBridge(pm, "мост отказал: " + AgentWire.errorOf(r.body),
                                "ошибка профиля", false, profile, "hermes");
                        return;
                    }
                } else {
                    String reason;
                    if (r.code == 403) {
                        reason = "устройство не подтверждено владельцем";
                    } else {
                        // For 401 and 0, the reason text comes from a fresh recheck rather than
                        // from the response.
                        reason = AgentLink.recheckProblem(this);
                    }
                    // These checks match substrings of the reason text, so they depend on the
                    // exact wording produced above and by AgentLink.recheckProblem.
                    boolean unconfirmed = reason.contains("не подтверждено");
                    boolean notRegistered = r.code == 401 || reason.contains("секрет")
                            || reason.contains("не заведено") || reason.contains("завести");
                    if (unconfirmed || notRegistered) {
                        // устройство не пускают — старый путь тоже не поможет
                        Log.w("SVYAZ-CHAT", "мост: отказ " + r.code + " (" + reason + ") — "
                                + AgentWire.errorOf(r.body));
                        if (stateTarget != null) {
                            ui.post(() -> {
                                stateTarget.state = 2;
                                saveHistory();
                                render();
                            });
                        }
                        finishBridge(pm,
                                unconfirmed
                                ? "устройство ждёт подтверждения владельцем — этот телефон ещё не подтверждён, поэтому агент не отвечает. Подтверждает владелец; после этого вопрос пройдёт здесь же."
                                : "мост не принял устройство — оно не заведено на мосте. Напиши в поддержку, заведём заново.",
                                unconfirmed ? "устройство ждёт подтверждения" : "устройство не заведено",
                                false, profile, "none");
                        // Set after finishBridge so that later status updates leave this access
                        // message on screen.
                        stateSticky = true;
                        return;
                    }
                    Log.w("SVYAZ-CHAT", "мост профилей недоступен (" + r.code + ": " + AgentWire.errorOf(r.body)
                            + ", причина: " + reason + ") — ухожу на старый путь «Связи»");
                }
            }
            // The older path returns an empty id when the send fails. That case is handled as a
            // lost connection.
            String jobId = AgentWire.sendId(hermes("POST", "/send",
                    AgentWire.legacySendBody(deviceId, profile, toBridge,
                    stateTarget == null ? "" : stateTarget.fileName,
                    stateTarget == null ? 0L : stateTarget.fileSize,
                    stateTarget != null ? stateTarget.fileType : "",
                    stateTarget == null ? null : stateTarget.fileId)));
            if (jobId.isEmpty()) {
                if (stateTarget != null) {
                    ui.post(() -> {
                        stateTarget.state = 2;
                        saveHistory();
                        render();
                    });
                }
                finishBridge(pm,
                        "мост не принял вопрос — нет связи с сервером. Повтори или выбери «Телефон — офлайн»",
                        "нет связи", false, profile, "hermes");
                showOfflineHelp();
                return;
            }
            Log.i("SVYAZ-CHAT", "мост: вопрос " + jobId + " → " + profile);
            if (stateTarget != null) {
                ui.post(() -> {
                    stateTarget.state = 0;
                    saveHistory();
                    render();
                });
            }
            pollLegacyJob(jobId, pm, profile);
        }, "chat-bridge").start();
    }

    // Шаги чужого профиля (не открытого сейчас) только пишутся в лог.
    private void addTraceFor(String profile, String text) {
        if (text != null && !text.trim().isEmpty()) {
            if (profile != null && !profile.equals(this.profile)) {
                Log.i("SVYAZ-CHAT", "шаг профиля " + profile + " при открытом " + this.profile
                        + ": «" + text + "»");
                return;
            }
            addTrace(text);
        }
    }

    private void pollProfileJob(String id, Msg pm, String profile) {
        final long t0 = System.currentTimeMillis();
        // The deadline is 1,200,000 ms, which is 20 minutes. At one poll every 2 s, that is about
        // 600 polls.
        final long deadline = t0 + 1200000L;
        final Set<String> toolsSent = new HashSet<>();
        boolean warned = false;
        int traceN = 0;
        while (alive && System.currentTimeMillis() < deadline) {
            // An interrupt ends polling without calling finishBridge, so the progress message
            // stays as it is.
            try { Thread.sleep(BRIDGE_POLL_MS); } catch (InterruptedException e) { return; }
            final long sec = (System.currentTimeMillis() - t0) / 1000L;
            AgentLink.R r = AgentLink.get(this, "/get?id=" + id);
            if (r.code == 404) {
                finishBridge(pm, "мост потерял вопрос — повтори", "нет вопроса", false, profile, "hermes");
                return;
            }
            // 401/403: мост больше не принимает устройство — ждать дальше нечего.
            if (r.code == 401 || r.code == 403) {
                finishBridge(pm, "мост не принял устройство: " + (r.code == 403
                        ? "устройство не подтверждено владельцем" : "устройство не заведено на мосту"),
                        r.code == 403 ? "устройство ждёт подтверждения" : "устройство не заведено", false, profile, "none");
                return;
            }
            // Non-200 replies and bodies that are not JSON objects are skipped without ending the
            // job. Only 404, 401 and 403 are treated as final.
            if (r.code != 200 || !r.body.startsWith("{")) continue;
            AgentWire.Job job = AgentWire.parseNew(r.body);
            // новые шаги трейса — в плашку прогресса
            if (job.trace.size() > traceN) {
                // traceN counts the steps already shown. Only steps past it are posted, so each
                // step appears once across polls.
                for (; traceN < job.trace.size(); traceN++) {
                    String step = job.trace.get(traceN);
                    ui.post(() -> addTraceFor(profile, step));
                }
                traceN = job.trace.size();
            }
            // мост просит инструмент телефона — отвечаем по одному разу на вызов
            if (job.isTool()) {
                // The dedupe key is name followed by args. A repeated identical call is not
                // answered again while this loop runs.
                if (toolsSent.add(job.toolName + job.toolArgs)) {
                    Log.i("SVYAZ-CHAT", "мост просит инструмент " + job.toolName + " для профиля " + profile);
                    answerTool(job, profile);
                }
                showProgress(sec);
            } else if (job.isDone()) {
                Log.i("SVYAZ-CHAT", "мост профилей: ответ через " + sec + " с, ответил: " + job.brain);
                // If the timeout was already shown, a late answer is labelled as having arrived
                // later.
                finishBridge(pm, job.text, warned ? "ответ пришёл позже" : "", true, profile, job.brain);
                return;
            } else if (job.isError()) {
                finishBridge(pm, "агент не ответил: " + job.error, "ошибка агента", false, profile, job.brain);
                return;
            } else {
                showProgress(sec);
                // The check fires at BRIDGE_TIMEOUT_MS, which is 300 s or 5 minutes. For example,
                // at sec = 300 the timeout is shown once, but polling continues.
                if (1000L * sec >= BRIDGE_TIMEOUT_MS && !warned) {
                    Log.w("SVYAZ-CHAT", "мост профилей: ответа нет за " + sec + " с");
                    finishBridge(pm, "агент не успел — попробуй короче или повтори",
                            "агент не успел", false, profile, job.brain);
                    warned = true; // поллинг продолжается: поздний ответ ещё может прийти
                }
            }
        }
        // When the timeout was already reported, reaching the deadline does not finish the job a
        // second time.
        if (!alive || warned) return;
        finishBridge(pm, "агент не успел — попробуй короче или повтори", "агент не успел", false, profile, "");
    }

  // Опрос задачи старого контура /get: каждые 2 с, не дольше 20 минут.
  private void pollLegacyJob(String jobId, Msg msg, String profileName) {
    // Both limits are measured from this start time: the 10 s and 5 min checks use elapsed time,
    // and the loop stops at 1 200 000 ms, which is 20 min.
    long started = System.currentTimeMillis();
    long deadline = started + 1200000L;
    // gaveUp and queueShown are 0/1 flags, so the 10 s bridge check and the queue banner each
    // happen at most once per job.
    int gaveUp = 0;
    int traceSeen = 0;
    // Once set, the timeout message has been shown but polling goes on. A later real answer is
    // still delivered, marked as having come late.
    boolean late = false;
    int queueShown = 0;
    while (alive && System.currentTimeMillis() < deadline) {
      try {
        // An interrupt ends polling without any final message.
        Thread.sleep(BRIDGE_POLL_MS);
      } catch (InterruptedException e) {
        return;
      }
      long elapsedSec = (System.currentTimeMillis() - started) / 1000L;
      String resp = hermes("GET", "/get?id=" + jobId, null);
      if (resp != null && resp.startsWith("{")) {
        AgentWire.Job job = AgentWire.parseOld(resp);
        if (job.trace.size() > traceSeen) {
          // Only trace lines past traceSeen are posted, so lines from earlier polls are not shown
          // again. Each lambda captures its own line.
          for (; traceSeen < job.trace.size(); traceSeen++) {
            String line = job.trace.get(traceSeen);
            ui.post(() -> addTraceFor(profileName, line));
          }
          traceSeen = job.trace.size();
        }
        if (job.isDone()) {
          Log.i("SVYAZ-CHAT", "мост: ответ через " + elapsedSec + " с, late=" + late);
          finishBridge(msg, job.text, late ? "ответ пришёл позже" : "", true, profileName, "hermes");
          return;
        }
        showProgress(elapsedSec);
        long elapsed = System.currentTimeMillis() - started;
        // Через 10 с в очереди — один раз спрашиваем у моста, жив ли компьютер.
        if (job.isWait() && elapsed >= BRIDGE_DOWN_AFTER_MS && gaveUp == 0) {
          JSONObject state = bridgeState();
          boolean online;
          // The computer counts as offline only when "online" is present, not null and false. A
          // missing state or a missing key means online.
          if (state != null && state.has("online") && !state.isNull("online")
              && !state.optBoolean("online", true)) {
            online = false;
          } else {
            online = true;
          }
          int pending;
          if (state == null) {
            pending = 0;
          } else {
            pending = state.optInt("pending", 0);
          }
          int busy;
          if (state == null) {
            busy = 0;
          } else {
            busy = state.optInt("busy", 0);
          }
          int ago = -1;
          if (state != null) {
            ago = state.optInt("ago", -1);
          }
          Log.i("SVYAZ-CHAT", "мост: " + elapsedSec + " с в очереди, online=" + online
              + ", pending=" + pending + ", busy=" + busy + ", ago=" + ago);
          int agentBusy;
          // && binds tighter than ||, so this reads pending > 0 and (busy > 0 or a heartbeat
          // within QUEUE_ALIVE_MS). For example, ago = 120 gives 120 000 < 300 000, so the agent
          // counts as busy.
          if (pending > 0 && (busy > 0 || ago >= 0 && ago * 1000L < QUEUE_ALIVE_MS)) {
            agentBusy = 1;
          } else {
            agentBusy = 0;
          }
          // An offline computer is reported only when no recent agent activity explains the wait.
          if (!online && agentBusy == 0) {
            ui.post(() -> stateView.setText("компьютер недоступен"));
            finishBridge(msg, "компьютер недоступен — включи его или выбери Локально",
                "компьютер недоступен", false, profileName, "hermes");
            gaveUp = 1;
          } else if (agentBusy != 0 && queueShown == 0) {
            int queued = pending;
            ui.post(() -> stateView.setText("в очереди: " + queued + " · агент занят"));
            queueShown = 1;
          }
        }
        // Через 5 минут без ответа — сообщаем, но продолжаем ждать поздний ответ.
        if (elapsed >= BRIDGE_TIMEOUT_MS && !late && gaveUp == 0) {
          Log.w("SVYAZ-CHAT", "мост: ответа нет за " + elapsedSec + " с — говорю прямо");
          finishBridge(msg, "агент не успел — попробуй короче или повтори",
              "агент не успел", false, profileName, "hermes");
          late = true;
        }
      }
    }
    // When the screen goes away, polling ends silently. The timeout message is only for a real
    // 20-minute deadline.
    if (!alive) {
      return;
    }
    // This skips the timeout message if the user was already told the agent was late or the
    // computer was unavailable.
    if (!late && gaveUp == 0) {
      finishBridge(msg, "агент не успел — попробуй короче или повтори",
          "агент не успел", false, profileName, "hermes");
    }
  }

  private void answerTool(AgentWire.Job job, String profileName) {
    String toolName = job.toolName;
    // Permission is checked before the tool runs, so a denied tool never executes.
    boolean canUse = AgentProfiles.canUse(AgentProfiles.find(registry, profileName), toolName);
    String error = null;
    String result;
    // An answer is posted in every case. On error, result is null and error carries the reason.
    if (!canUse) {
      error = "профилю «" + profileName + "» не выдано право на инструмент «" + toolName + "»";
      result = null;
    } else {
      result = runAppTool(toolName, job.toolArgs);
      // Unknown tools return null from runAppTool and are reported here as having returned
      // nothing.
      if (result == null || result.trim().isEmpty()) {
        error = "инструмент «" + toolName + "» ничего не вернул";
      }
    }
    Log.i("SVYAZ-CHAT", new StringBuilder("инструмент ").append(toolName)
        .append(" для ").append(profileName).append(": ")
        .append(error == null ? "исполнен" : error).toString());
    AgentLink.post(this, "/tools/answer",
        AgentProfiles.toolsAnswerBody("online.sybevo.vpn", deviceId, toolName, result, error));
  }

  private String runAppTool(String toolName, String argsJson) {
    JSONObject args;
    try {
      // Missing or malformed arguments become an empty object, so every option falls back to its
      // default.
      args = new JSONObject(argsJson == null || argsJson.trim().isEmpty() ? "{}" : argsJson);
    } catch (Exception e) {
      args = new JSONObject();
    }
    int index = 0;
    Nodes.Node picked = null;
    String chosenId = "";
    switch (toolName) {
      case "open_section": {
        // Each option accepts an English key or a Russian key, with the English key taking
        // precedence.
        String section = args.optString("section", args.optString("раздел", ""));
        String[] outcome = {"", ""};
        CountDownLatch latch = new CountDownLatch(1);
        // Navigation must run on the main thread. This worker thread waits for it for up to 3 s.
        ui.post(() -> {
          try {
            outcome[0] = AppTools.goTo(this, section);
            outcome[1] = AppTools.currentSection();
          } catch (Exception e1) {
            outcome[0] = "не открыл: " + e1;
          } finally {
            latch.countDown();
          }
        });
        try {
          // If the wait times out, outcome[0] is still "" and the caller gets "раздел не открыт".
          latch.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // ответ берём таким, какой успел прийти
        }
        String answer = outcome[0];
        if (answer != null && answer.startsWith("открыл")) {
          ui.post(() -> noteAgentNav(outcome[1]));
        }
        String reply = outcome[0];
        return reply != null && !reply.isEmpty() ? outcome[0] : "раздел не открыт";
      }
      case "vpn": {
        // With no flag given, the tunnel is switched on.
        boolean on = args.optBoolean("on", args.optBoolean("включить", true));
        String result = AppTools.vpn(this, on);
        Log.i("SVYAZ-ACTION", new StringBuilder("агент: ")
            .append(!on ? "выключить" : "включить")
            .append(" связь — ").append(result).toString());
        ConfigStore configStore = this.configStore;
        if (configStore != null) {
          configStore.appendLog(new StringBuilder("чат: агент ")
              .append(on ? "включил" : "выключил")
              .append(" связь").toString());
        }
        return result + "; состояние: " + TunnelState.banner(TunnelState.snapshot(this));
      }
      case "diag": {
        StringBuilder builder = new StringBuilder(TunnelState.agentLine(TunnelState.snapshot(this)));
        ConfigStore configStore = this.configStore;
        // Without a store, chosenId is still "". It splits into one empty line, which the loop
        // below skips.
        String[] lines = (configStore != null ? configStore.log() : chosenId).split("\n");
        // последние шесть строк журнала
        int first = Math.max(0, lines.length - 6);
        for (int line = first; line < lines.length; line++) {
          String text = lines[line].trim();
          if (!text.isEmpty()) {
            builder.append("\n· ").append(text);
          }
        }
        Log.i("SVYAZ-ACTION", "агент: диагностика — " + (lines.length - first) + " строк журнала");
        return builder.toString();
      }
      case "node": {
        String action = args.optString("action", args.optString("действие", "list"))
            .toLowerCase(Locale.ROOT);
        List<Nodes.Node> nodes = Nodes.cachedList(this);
        if (nodes.isEmpty()) {
          return "список узлов не получен — открой «Место подключения» один раз";
        }
        // Any action other than set, выбрать or switch, including an unknown one, lists the nodes.
        if (!"set".equals(action) && !"выбрать".equals(action) && !"switch".equals(action)) {
          StringBuilder builder = new StringBuilder("узлы: ");
          ConfigStore configStore = this.configStore;
          if (configStore != null) {
            chosenId = configStore.nodeId();
          }
          for (; index < nodes.size(); index++) {
            Nodes.Node candidate = nodes.get(index);
            if (index > 0) {
              builder.append(", ");
            }
            builder.append(candidate.place()).append(" (").append(candidate.id).append(")");
            if (candidate.id.equals(chosenId)) {
              builder.append(" — выбран");
            }
          }
          return builder.toString();
        }
        String wanted = args.optString("id", args.optString("узел", "")).trim();
        // The node matches by id, place or country, ignoring case, and the first match wins.
        for (Nodes.Node candidate : nodes) {
          if (candidate.id.equalsIgnoreCase(wanted) || candidate.place().equalsIgnoreCase(wanted)
              || candidate.country.equalsIgnoreCase(wanted)) {
            picked = candidate;
            break;
          }
        }
        if (picked == null) {
          return "такого узла нет: «" + wanted + "». Список: узлы";
        }
        ConfigStore configStore = this.configStore;
        // Without a store the choice is not saved, but the tunnel is still restarted.
        if (configStore != null) {
          configStore.setNodeId(picked.id);
          this.configStore.appendLog("чат: агент сменил узел на «" + picked.place() + "»");
        }
        // гасим туннель и через полторы секунды поднимаем на новом узле
        startService(new Intent(this, TunnelService.class).setAction("online.sybevo.vpn.STOP"));
        String pickedId = picked.id;
        // START is sent 1.5 s after STOP, giving the service time to shut down before it comes
        // back up.
        ui.postDelayed(() -> startService(new Intent(this, TunnelService.class)
            .setAction("online.sybevo.vpn.START")), 1500L);
        Log.i("SVYAZ-ACTION", "агент: узел сменён на " + pickedId);
        return "узел теперь «" + picked.place() + "», поднимаю связь заново";
      }
      case "version":
        return "Связь " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + "), Android " + Build.VERSION.SDK_INT + ", профиль " + profile;
      case "tunnel_restart": {
        startService(new Intent(this, TunnelService.class).setAction("online.sybevo.vpn.STOP"));
        // The restart is logged only once START has actually been sent.
        ui.postDelayed(() -> {
          startService(new Intent(this, TunnelService.class)
              .setAction("online.sybevo.vpn.START"));
          Log.i("SVYAZ-ACTION", "агент: связь перезапущена заново");
          ConfigStore store = this.configStore;
          if (store != null) {
            store.appendLog("чат: агент перезапустил туннель");
          }
        }, 1500L);
        return "перезапускаю связь: гашу и поднимаю заново (около 2 секунд)";
      }
      case "app_state":
        return new StringBuilder("состояние: ")
            .append(this.configStore.state()).append("; доступ: ")
            .append(this.configStore.hasKey() ? "есть" : "нет")
            .append("; DNS: ").append(this.configStore.dnsMode())
            .append("; ошибка: ")
            .append(this.configStore.lastError() != null && !this.configStore.lastError().isEmpty()
                ? this.configStore.lastError() : "нет").toString();
      default:
        return null;
    }
  }

  // Дописывает ответ агента в историю профиля; хранятся последние HISTORY_MAX записей.
  private void appendHistoryFor(String profileName, Msg msg) {
    File file = historyFileFor(profileName);
    try {
      // A missing or empty file starts a new history.
      JSONArray history = new JSONArray();
      if (file.isFile()) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
            StandardCharsets.UTF_8))) {
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            // Lines are joined without separators. Line breaks between JSON tokens are only
            // whitespace, so parsing is unaffected.
            builder.append(line);
          }
        }
        if (builder.length() > 0) {
          history = new JSONArray(builder.toString());
        }
      }
      JSONObject entry = new JSONObject();
      entry.put("role", "agent");
      entry.put("text", msg.text == null ? "" : msg.text);
      entry.put("ts", msg.ts);
      entry.put("kind", "say");
      entry.put("author", msg.author != null ? msg.author : "");
      if (msg.by != null && !msg.by.isEmpty()) {
        entry.put("by", msg.by);
      }
      history.put(entry);
      JSONArray trimmed = new JSONArray();
      // Only the newest HISTORY_MAX entries are kept. For example, with HISTORY_MAX = 300, 301
      // entries start copying at index 1.
      for (int pos = Math.max(0, history.length() - HISTORY_MAX); pos < history.length(); pos++) {
        trimmed.put(history.get(pos));
      }
      // пишем во временный файл и подменяем; если переименование не вышло — пишем напрямую
      File tmp = new File(getFilesDir(), file.getName() + ".tmp");
      try (FileOutputStream stream = new FileOutputStream(tmp)) {
        stream.write(trimmed.toString().getBytes(StandardCharsets.UTF_8));
        stream.flush();
      }
      if (!tmp.renameTo(file)) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
          stream.write(trimmed.toString().getBytes(StandardCharsets.UTF_8));
        }
        tmp.delete();
      }
    } catch (Exception e) {
      Log.w("SVYAZ-CHAT", "ответ в файл профиля " + profileName + " не записан: " + e);
    }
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
        if (total > TYPE_LONG) {
            rate *= TYPE_BOOST;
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
            throw thrown;
        }
    }

    private String hermes(String method, String path, String body) {
        // Every bridge call carries the chat token's Authorization value and uses an 8 s connect
        // and 15 s read timeout.
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        return support(method, "/vpn/app/hermes" + path, body,
                authorization, 8000, 15000);
    }

    // Повтор неотправленного: без слова-вызова — в поддержку, со словом или с файлом — агенту,
    // телефонный профиль — снова в поддержку исходным текстом.
    private void retry(Msg m) {
        // State 1 marks the message as sending; the threads below end it at 0 (delivered) or 2
        // (failed), and render shows each state.
        m.state = 1;
        render();
        String call = AgentWord.cached(configStore);
        // A null text is matched as empty, so such a message never counts as addressed to the
        // agent.
        boolean called = AgentCall.hit(m.text == null ? "" : m.text, call);
        final String text = called ? AgentCall.strip(m.text, call)
                : (m.text == null ? "" : m.text);
        if (!isPhoneProfile() && !called && m.fileName == null) {
            new Thread(() -> {
                boolean ok = post(text);
                ui.post(() -> { m.state = ok ? 0 : 2; render(); });
                if (!ok) showOfflineHelp();
            }, "chat-support-retry").start();
            return;
        }
        // Only the agent route reaches here. The phone profile skips it and posts the raw text,
        // call word included.
        if (!isPhoneProfile()) {
            // An attachment without a fileId never finished uploading, so the bridge would get a
            // dangling file reference.
            if (m.fileName != null && (m.fileId == null || m.fileId.isEmpty())) {
                // упал заливкой — повтор льёт ещё раз
                final File path = m.filePath == null ? null : new File(m.filePath);
                if (path == null || !path.isFile()) {
                    m.state = 2;
                    stateView.setText("файл потерян — прикрепи заново");
                    render();
                    return;
                }
                stateView.setText("повторяю отправку файла…");
                new Thread(() -> {
                    // Clear the stop flag and restart progress at 0 before uploading, so a retry
                    // is not stopped by an earlier cancel.
                    m.stop = false;
                    m.prog = 0;
                    String fid = hermesUpload(m, path, m.fileName, m.fileType);
                    ui.post(() -> {
                        // Progress ends here on both outcomes, so the percentage ring goes away on
                        // the next render.
                        m.prog = -1;
                        if (fid == null || fid.isEmpty()) {
                            m.state = 2;
                            stateView.setText("файл не ушёл");
                            render();
                            return;
                        }
                        m.fileId = fid;
                        askBridge(m.text == null ? "" : m.text, m);
                    });
                }, "chat-attach-retry").start();
                return;
            }
            askBridge(text, m);
            return;
        }
        new Thread(() -> {
            boolean ok = post(m.text);
            ui.post(() -> { m.state = ok ? 0 : 2; render(); });
            if (!ok) showOfflineHelp();
        }).start();
    }

    // Опрос ленты раз в 4 с: новые строки после курсора, курсор сохраняется в настройках.
    private void pollLoop() {
        new Thread(() -> {
            while (alive) {
                try {
                    // The cursor is in seconds; after the first successful poll only newer rows
                    // are asked for.
                    String pollScope = chatScopeId;
                    String body = get("/messages?id=" + (deviceId == null ? "" : deviceId)
                            + "&since=" + cursor);
                    if (body != null) {
                        JSONObject o = new JSONObject(body);
                        JSONArray arr = o.optJSONArray("messages");
                        if (arr == null) arr = new JSONArray();
                        final List<Msg> fresh = new ArrayList<>();
                        long newCursor = cursor;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jo = arr.getJSONObject(i);
                            long mts = jo.optLong("ts_ms", 0);
                            // ts_ms wins when positive and is cut to whole seconds (5500 ms gives
                            // 5). Otherwise the seconds field ts is used.
                            long ts = mts > 0 ? mts / 1000 : jo.optLong("ts");
                            String text = jo.optString("text", "");
                            // новый сервер метит mine флагом; старый — автором user
                            boolean mine = jo.optBoolean("mine", "user".equals(jo.optString("from", "")));
                            String author = jo.optString("model", jo.optString("from", ""));
                            String kind = jo.optString("kind", "say");
                            // A row from user that the server explicitly marks as not mine is
                            // dropped and does not move the cursor.
                            if (!mine && "user".equals(jo.optString("from", ""))) continue;
                            if (ts > newCursor) newCursor = ts;
                            boolean dup = false;
                            if (mine) {
                                for (Msg m : msgs) {
                                    // своё сообщение уже показано локально — только подтверждаем
                                    if (m.mine && text.equals(m.text)
                                            && Math.abs(m.ts - ts) <= 120) {
                                        ui.post(() -> {
                                            m.ts = ts;
                                            m.state = 0;
                                            render();
                                        });
                                        dup = true;
                                        break;
                                    }
                                }
                            }
                            // Exact repeats (same time, text and side) are skipped, so re-polling
                            // the same window adds nothing.
                            if (!dup) for (Msg m : msgs) {
                                if (m.ts == ts && text.equals(m.text) && m.mine == mine) { dup = true; break; }
                            }
                            if (!dup) {
                                Msg m = new Msg();
                                m.ts = ts; m.text = text; m.mine = mine;
                                m.author = author; m.kind = kind; m.state = 0;
                                fresh.add(m);
                            }
                        }
                        long server = o.optLong("next_cursor", 0);
                        // A positive server cursor replaces the one computed from row times, but
                        // it is stored only when it moves forward.
                        if (server > 0) newCursor = server;
                        if (newCursor > cursor && pollScope.equals(chatScopeId)) {
                            cursor = newCursor;
                            configStore.setChatCursor(pollScope, cursor);
                        }
                        if (!fresh.isEmpty()) {
                            // набором печатается только последний ответ пачки
                            Msg say = null;
                            // Walk backwards so only the newest reply of the batch is typed out.
                            // Own messages, trace lines and empty texts are skipped.
                            for (int k = fresh.size() - 1; k >= 0; k--) {
                                Msg m = fresh.get(k);
                                if (m.mine || "trace".equals(m.kind)
                                        || m.text == null || m.text.isEmpty()) continue;
                                say = m;
                                break;
                            }
                            final Msg speak = say;
                            ui.post(() -> {
                                // The list is changed only on the UI thread. Being copy-on-write,
                                // it lets the poll thread scan it meanwhile.
                                msgs.addAll(fresh);
                                trimHistory();
                                saveHistory();
                                if (speak != null) typeStart(speak);
                                render();
                            });
                        }
                        ui.post(() -> {
                            // A sticky state line stays, so a successful poll does not wipe an
                            // error shown by the core.
                            if (!stateSticky) stateView.setText("");
                        });
                    }
                } catch (Exception e) {
                    Log.w("SVYAZ-CHAT", "опрос не удался: " + e, e);
                }
                // An interrupt ends the loop. Otherwise, after alive is cleared, the loop exits
                // within one POLL_MS sleep.
                try { Thread.sleep(POLL_MS); } catch (InterruptedException ie) { break; }
            }
        }, "chat-poll").start();
    }

    private String get(String path) {
        // The same authorization value is built for reads and sends from the private chat token.
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        return support("GET", "/vpn/app/chat" + path, null, authorization, 6000, 6000);
    }

    private boolean post(String text) {
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        String body;
        try {
            JSONObject o = new JSONObject();
            o.put("id", deviceId == null ? "" : deviceId);
            o.put("text", text);
            o.put("model", Build.MODEL);
            o.put("vn", "1.281");
            body = o.toString();
        } catch (Exception e) {
            return false;
        }
        return support("POST", "/vpn/app/chat/send", body,
                authorization, 8000, 8000) != null;
    }

    /**
     * Line breaks are not kept; the lines are joined into one string.
     */
    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l; while ((l = r.readLine()) != null) sb.append(l);
        }
        return sb.toString();
    }

    // Перерисовка срезает ленту и строит заново; прокрутка восстанавливается после кадра.
    private void render() {
        // Both flags are read before firstShow is cleared, so the first render always starts at
        // the bottom.
        boolean wasFirst = firstShow;
        boolean atEnd = firstShow || stickBottom;
        // Taken before the views are removed, because emptying the list collapses its height and
        // the scroll offset with it.
        int keepY = scroll.getScrollY();
        firstShow = false;
        // Scroll events caused by the rebuild must not change stickBottom. The flag is cleared
        // once the deferred scroll has been applied.
        suppressScroll = true;
        if (playingView != null) stopPlaying();
        // The rings and percentage views belong to the old bubbles; they are rebuilt along with
        // the views.
        rings.clear();
        pcts.clear();
        list.removeAllViews();
        progressView = null;
        typingView = null;

        boolean perLine = !query.isEmpty();
        // фильтруется отображение, не данные
        List<Msg> shown = new ArrayList<>();
        for (Msg m : msgs) {
            if (matches(m)) shown.add(m);
        }
        if (searchInfo != null) searchInfo.setText(perLine ? shown.size() + " из " + msgs.size() : "");
        if (msgs.isEmpty()) {
            TextView empty = new TextView(this);
            if (isPhoneProfile()) {
                boolean configured = AgentConfig.load(this) != null;
                empty.setText(configured
                        ? "Агент на связи.\n"
                        + "Спроси — он посмотрит, что в приложении, и перейдёт куда надо:\n"
                        + "«что на экране», «открой терминал», «покажи uptime сервера»."
                        : "Здесь можно написать нам.\nРаботает и под VPN, и без него.");
            } else {
                String name = profileRec == null ? profile : profileRec.shortTitle();
                String state = profileRec == null ? "" : profileRec.stateText();
                String scope = profileRec == null ? "" : profileRec.scope;
                empty.setText("Отвечает профиль «" + name + "»"
                        + (state.isEmpty() ? "" : " (" + state + ")") + ".\n"
                        + (scope.isEmpty() ? "" : scope + "\n")
                        + "У каждого профиля своя лента — разговоры не смешиваются.\n"
                        + "Другого выбирают в шапке; «Телефон — офлайн» отвечает в самом приложении.");
            }
            empty.setTextColor(0xFF5F7488);
            empty.setTextSize(13f);
            empty.setLineSpacing(dp(4), 1f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(pad16, pad16 * 3, pad16, pad16);
            list.addView(empty);
            // With nothing listed, the unread counter starts again from zero.
            seenSay = 0;
            hideJump();
            scroll.post(() -> { suppressScroll = false; });
            return;
        }
        if (shown.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("По запросу «" + query + "» ничего не найдено");
            none.setTextColor(0xFF5F7488);
            none.setTextSize(13f);
            none.setGravity(Gravity.CENTER);
            none.setPadding(pad16, pad16 * 3, pad16, pad16);
            list.addView(none);
            seenSay = 0;
            hideJump();
            pinScroll(() -> {
                scroll.scrollTo(0, 0);
                suppressScroll = false;
            });
            return;
        }

        String lastDay = "";
        Msg prev = null;
        for (Msg m : shown) {
            String day = dayLabel(m.ts);
            if (!day.equals(lastDay)) {
                list.addView(dayChip(day));
                // After a day chip the first bubble is never grouped with the one before the chip.
                prev = null;
                lastDay = day;
            }
            boolean same = prev != null && prev.mine == m.mine;
            if ("trace".equals(m.kind)) {
                View line = traceLine(m.text);
                // Only a trace line can hold the live progress text, so progressView stays null
                // when progressMsg is not shown.
                if (m == progressMsg) progressView = (TextView) line;
                list.addView(line);
            }
            else list.addView(bubble(m, same));
            prev = m;
        }
        // при поиске — к началу, к первому совпадению
        if (perLine) {
            hideJump();
            pinScroll(() -> {
                scroll.scrollTo(0, 0);
                suppressScroll = false;
            });
            return;
        }
        if (atEnd) {
            // стою внизу — и остаюсь там
            seenSay = sayCount();
            hideJump();
            pinScroll(() -> {
                scrollToBottom();
                Log.i("SVYAZ-CHAT", "прокрутка до кадра: y=" + scroll.getScrollY()
                        + " из " + maxScrollY() + (wasFirst ? " (первый показ)" : ""));
            });
        } else {
            // отматывал — не тяну насильно, показываю счётчик новых
            int add = Math.max(0, sayCount() - seenSay);
            if (add > 0) showJump(add); else hideJump();
            pinScroll(() -> scroll.scrollTo(0, keepY));
        }
    }

    // Прокрутку выполняем перед следующим кадром, когда лист уже разложен.
    private void pinScroll(Runnable apply) {
        ScrollView v = scroll;
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so each call scrolls exactly once, on the first
                // frame after layout.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                apply.run();
                ChatActivity.this.suppressScroll = false;
                // Returning true lets this frame draw, already at the new position.
                return true;
            }
        });
        // Forces a draw pass so the listener runs even when nothing else changed.
        v.invalidate();
    }

    private int maxScrollY() {
        View child = scroll.getChildAt(0);
        if (child == null) return 0;
        int visible = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        // With a 2000 px child, a 800 px view and no padding, the limit is 1200. It never goes
        // below 0.
        return Math.max(0, child.getHeight() - visible);
    }

    private void scrollToBottom() {
        scroll.scrollTo(0, maxScrollY());
    }

    private void jumpToNewest() {
        stickBottom = true;
        seenSay = sayCount();
        hideJump();
        // Sets stickBottom and seenSay first, so scroll events during the smooth scroll keep the
        // feed at the bottom.
        scroll.smoothScrollTo(0, maxScrollY());
    }

    // у дна (с допуском 8dp) — лента держится у дна, иначе считаем непрочитанные
    private void onScrolled(int y) {
        if (suppressScroll) return;
        // 8 dp of slack counts as being at the bottom, so a small overshoot still keeps the feed
        // pinned.
        boolean atBottom = y >= maxScrollY() - dp(8);
        stickBottom = atBottom;
        if (atBottom) {
            seenSay = sayCount();
            hideJump();
            return;
        }
        int add = Math.max(0, sayCount() - seenSay);
        if (add > 0) showJump(add); else hideJump();
    }

    // число сообщений без строк трассы
    private int sayCount() {
        int n = 0;
        for (Msg m : msgs) {
            if (!"trace".equals(m.kind)) n++;
        }
        return n;
    }

    private void showJump(int n) {
        if (jumpDown == null) return;
        jumpDown.setText("↓ " + n);
        jumpDown.setVisibility(View.VISIBLE);
    }

    private void hideJump() {
        if (jumpDown != null) jumpDown.setVisibility(View.GONE);
    }

    private View traceLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(11f);
        line.setTextColor(0xFF7F8A99);
        line.setTypeface(Typeface.MONOSPACE);
        line.setLineSpacing(dp(2), 1f);
        line.setPadding(pad12, dp(3), pad12, dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START;
        lp.leftMargin = pad8;
        line.setLayoutParams(lp);
        // Trace text wraps at 88% of the screen width; on 1080 px that is 950 px.
        line.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.88));
        return line;
    }

    /** Плашка-разделитель дня. */
    private TextView dayChip(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(11);
        t.setTextColor(0xFF8B95A3);
        t.setBackgroundResource(R.drawable.chip_day);
        t.setPadding(pad12, pad4, pad12, pad4);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = pad12;
        lp.bottomMargin = pad12;
        t.setLayoutParams(lp);
        return t;
    }

    /** Пузырь (или файл) одного сообщения. */
    private View bubble(Msg m, boolean first) {
        boolean hasFile = m.fileName != null && !m.fileName.isEmpty();
        boolean hasText = m.text != null && !m.text.isEmpty();
        TextView b = null;
        if (hasText || !hasFile) {
            b = new TextView(this);
            String base0 = m.text == null ? "" : m.text;
            // Печатающееся сообщение показывается только до уже «напечатанной» буквы.
            b.setText(m == typingMsg ? base0.substring(0, Math.min(typingShown, base0.length())) : base0);
            b.setTextSize(15);
            // Мой текст — тёмный по светлой плашке; чужой — светлый по экрану.
            b.setTextColor(m.mine ? 0xFF0B0D11 : 0xFFE8EAED);
            b.setLineSpacing(dp(3), 1f);
            if (m.mine) {                         // моё — в рамочке
                b.setBackgroundResource(R.drawable.bubble_mine);
                b.setPadding(pad12, pad8, pad12, pad8);
            } else {                              // чужое — без рамочки, просто на фоне
                b.setBackground(null);
                b.setPadding(0, dp(2), 0, dp(2));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.gravity = m.mine ? Gravity.END : Gravity.START;
            if (!m.mine) lp.leftMargin = pad8;
            b.setLayoutParams(lp);
            // Text bubbles are at most 78% of the screen width, e.g. 842px on a 1080px screen.
            b.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.78));
            if (m.state == 2) {
                b.setAlpha(0.6f);
                b.setOnClickListener(v -> retry(m)); // не дошло — повторить
                b.append("\nне отправлено — нажми, чтобы повторить");
                b.setTextSize(15);
            } else if (m.state == 1) {
                b.setAlpha(0.75f);
            }
            // typingView is kept so the typing animation can update this exact view. A tap shows
            // the whole text at once.
            if (m == typingMsg) {                 // печатается — тап показывает сразу всё
                typingView = b;
                b.setOnClickListener(v -> typeShowAll());
            }
        }

        View fv = hasFile ? attachmentView(m) : null;

        // Своё обычное сообщение (со временем) или сообщение с файлом собираем в одну колонку.
        if ((m.mine && m.state == 0) || fv != null) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
            cl.gravity = m.mine ? Gravity.END : Gravity.START;
            cl.topMargin = dp(4);
            col.setLayoutParams(cl);
            if (b != null) col.addView(b);
            if (fv != null) {
                LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-2, -2);
                fl.gravity = m.mine ? Gravity.END : Gravity.START;
                if (b != null) fl.topMargin = dp(2);
                fv.setLayoutParams(fl);
                col.addView(fv);
            }
            // у своего обычного сообщения — время
            if (m.mine && m.state == 0) {
                TextView t = new TextView(this);
                // ts is in seconds; Date takes milliseconds.
                t.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(m.ts * 1000L)));
                t.setTextSize(10);
                t.setTextColor(0xFF4B535E);
                t.setGravity(Gravity.END);
                t.setPadding(0, dp(2), dp(2), 0);
                col.addView(t);
            }
            col.setOnLongClickListener(v -> { onMessageLongPress(m); return true; });
            // Sets retry again because the typing branch above may have replaced the click
            // listener on b.
            if (b != null && m.state == 2) b.setOnClickListener(v -> retry(m));
            return col;
        }

        // Без файла и без времени — просто текст.
        if (b != null) {
            ((LinearLayout.LayoutParams) b.getLayoutParams()).topMargin = dp(4);
            b.setOnLongClickListener(v -> { onMessageLongPress(m); return true; });
        }
        return b;
    }

    /** Карточка файла. Фото и видео — картинка на весь блок с оверлеем прогресса;
     *  документ — значок + имя + размер. */
    private View attachmentView(Msg m) {
        File live = (m.filePath != null && !m.filePath.isEmpty()) ? new File(m.filePath) : null;
        // The preview is built only from a file that still exists on the phone. Otherwise the
        // message is shown as a document card, even for a photo or video.
        boolean local = live != null && live.isFile(); // на телефоне ещё лежит файл?

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.gravity = m.mine ? Gravity.END : Gravity.START;
        col.setLayoutParams(cl);

        if (local && isImage(m)) {
            col.addView(imageBlock(m, live));
        } else if (local && isVideo(m)) {
            col.addView(videoBlock(m, live));
        } else {
            col.addView(docBlock(m, local ? live : null));
            // The document card already shows the name and size, so there is no info line under
            // it.
            return col; // у документа имя и так в блоке — хвостик не нужен
        }

        // под картинкой — имя и размер (у видео ещё длительность); не отправлено — тап повторяет
        TextView info = new TextView(this);
        String dur = isVideo(m)
                ? Thumbs.duration(Thumbs.videoMs(live)) : "";
        info.setText(m.fileName
                + (dur.isEmpty() ? "" : " · " + dur)
                + (m.state == 2 ? "\nне отправлено — нажми, чтобы повторить"
                                : "\n" + sizeText(m.fileSize)));
        info.setTextSize(11);
        info.setTextColor(m.state == 2 ? 0xFFEB5757 : 0xFF8B95A3);
        info.setLineSpacing(dp(2), 1f);
        info.setPadding(dp(2), dp(4), dp(2), 0);
        info.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72));
        if (m.state == 2) info.setOnClickListener(v -> retry(m));
        col.addView(info);
        return col;
    }

    /** Размеры блока превью: не шире 72% экрана и не длиннее 340dp, пропорции
     *  сохраняются. */
    private int[] previewSize(Bitmap bmp) {
        int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.72);
        int maxH = dp(340);
        if (bmp == null) return new int[]{maxW, dp(190)};
        float k = Math.min(maxW / (float) bmp.getWidth(), maxH / (float) bmp.getHeight());
        int w = Math.round(bmp.getWidth() * k), h = Math.round(bmp.getHeight() * k);
        // слишком мелкое фото увеличиваем до 160dp, без искажения пропорций
        int min = dp(160);
        if (w < min && h < min) {
            float up = Math.min(min / (float) bmp.getWidth(), min / (float) bmp.getHeight());
            if (up > 1f) { w = Math.round(bmp.getWidth() * up); h = Math.round(bmp.getHeight() * up); }
        }
        return new int[]{Math.min(w, maxW), Math.min(h, maxH)};
    }

    /** Превью фото на весь блок; тап открывает просмотр. */
    private View imageBlock(final Msg m, File live) {
        Bitmap bmp = Thumbs.image(this, live);
        int[] sz = previewSize(bmp);

        FrameLayout box = new FrameLayout(this);
        box.setBackgroundResource(R.drawable.media_frame);
        // Clips the picture to the frame's outline so the corners follow media_frame.
        box.setClipToOutline(true);
        box.setLayoutParams(new LinearLayout.LayoutParams(sz[0], sz[1]));

        ImageView iv = new ImageView(this);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }
        iv.setContentDescription("превью фото: " + m.fileName);
        box.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        iv.setOnClickListener(v -> openViewer(m));

        // Added last so the overlay draws above the picture and takes taps.
        if (m.prog >= 0) box.addView(progressOverlay(m));
        return box;
    }


    /** Превью видео: кадр, кнопка воспроизведения и длительность.
     *  Тап запускает плеер прямо в карточке. */
    private View videoBlock(final Msg m, final File live) {
        Bitmap frame = Thumbs.videoFrame(this, live);
        int[] sz = previewSize(frame);
        FrameLayout box = new FrameLayout(this);
        box.setBackgroundResource(R.drawable.media_frame);
        box.setClipToOutline(true);
        box.setLayoutParams(new LinearLayout.LayoutParams(sz[0], sz[1]));

        ImageView fill = new ImageView(this);
        if (frame != null) {
            fill.setImageBitmap(frame);
            fill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        fill.setContentDescription("кадр видео: " + m.fileName);
        box.addView(fill, new FrameLayout.LayoutParams(-1, -1));

        TextView play = new TextView(this);
        play.setText("▶");
        play.setTextColor(0xFFFFFFFF);
        play.setTextSize(20);
        play.setGravity(Gravity.CENTER);
        play.setBackgroundResource(R.drawable.play_circle);
        play.setContentDescription("play " + m.fileName);
        box.addView(play, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        String dur = Thumbs.duration(Thumbs.videoMs(live));
        if (!dur.isEmpty()) {
            TextView d = new TextView(this);
            d.setText(dur);
            d.setTextSize(11);
            d.setTextColor(0xFFFFFFFF);
            d.setBackgroundResource(R.drawable.chip_time);
            d.setPadding(dp(6), dp(2), dp(6), dp(2));
            FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
            dl.setMargins(0, 0, dp(8), dp(8));
            box.addView(d, dl);
        }
        View.OnClickListener go = v -> playVideo(m, live, box, 0);
        fill.setOnClickListener(go);
        play.setOnClickListener(go);

        if (m.prog >= 0) {
            box.addView(progressOverlay(m));
        } else if (m == playingMsg && playingPos > 0) {
            // пересобрался пузырь во время воспроизведения — продолжаем с того же места
            playVideo(m, live, box, playingPos);
        }
        return box;
    }

    private void playVideo(final Msg m, final File live, final FrameLayout box, final int fromMs) {
        try {
            // Stop the current player first so only one VideoView plays. This also stores its
            // position in playingPos before the view is replaced.
            stopPlaying();
            // The player replaces the whole card: frame, play button, duration chip and any
            // overlay.
            box.removeAllViews();
            final VideoView vv = new VideoView(this);
            box.addView(vv, new FrameLayout.LayoutParams(-1, -1));
            vv.setVideoPath(live.getAbsolutePath());
            vv.setOnPreparedListener(mp -> {
                mp.setLooping(false);
                if (fromMs > 0) vv.seekTo(fromMs);
                vv.start();
                // playingView and playingMsg are set only once the video is prepared. Until then
                // stopPlaying() does not see this view.
                playingView = vv;
                playingMsg = m;
            });
            // After the video ends, the saved position and player are cleared before the screen is
            // rebuilt.
            vv.setOnCompletionListener(mp -> { playingPos = 0; playingMsg = null; playingView = null; render(); });
            vv.setOnErrorListener((mp, what, extra) -> {
                playingMsg = null; playingView = null;
                Toast.makeText(this, "Видео не открылось (" + what + ")",
                        Toast.LENGTH_LONG).show();
                render();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                return true;                      // ошибка обработана
            });
            vv.setOnClickListener(v -> {
                if (vv.isPlaying()) {
                    // The pause position is kept so a screen rebuild resumes from it.
                    playingPos = vv.getCurrentPosition();
                    vv.pause();
                    Toast.makeText(this, "пауза", Toast.LENGTH_SHORT).show();
                } else {
                    vv.start();
                }
            });
        } catch (Throwable e) {
            Log.w("SVYAZ-CHAT", "плеер не открылся: " + e);
            Toast.makeText(this, "Плеер не открылся: " + e, Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlaying() {
        if (playingView != null) {
            // Each call has its own try, so a failure reading the position does not skip
            // stopPlayback().
            try { playingPos = playingView.getCurrentPosition(); } catch (Exception ignored) {}
            try { playingView.stopPlayback(); } catch (Exception ignored) {}
        }
        playingView = null;
    }

    /** Карта документа — значок по формату, имя в две строки, размер и кнопка. */
    private View docBlock(Msg m, File live) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.chip_day);
        card.setPadding(pad8, pad8, pad8, pad8);
        card.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

        // цветной квадратик с расширением внутри
        View tile = docIcon(m);
        card.addView(tile, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.leftMargin = pad8;
        mid.setLayoutParams(mp);

        TextView name = new TextView(this);
        name.setText(m.fileName);
        name.setTextSize(13);
        name.setTextColor(m.mine ? 0xFF0B0D11 : 0xFFE8EAED);
        name.setMaxLines(2);
        // Cutting in the middle keeps both the start of the name and its extension visible.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.45));
        mid.addView(name);

        TextView meta = new TextView(this);
        meta.setText(sizeText(m.fileSize) + " · " + typeText(m.fileName, m.fileType)
                + (live == null ? " · нет на телефоне" : ""));
        meta.setTextSize(11);
        meta.setTextColor(0xFF8B95A3);
        mid.addView(meta);
        card.addView(mid);

        if (live != null) {
            TextView go = new TextView(this);
            go.setText("Открыть");
            go.setTextSize(12);
            go.setTextColor(0xFFFBB26A);
            go.setPadding(pad12, pad8, pad8, pad8);
            go.setOnClickListener(v -> openDocument(live, m.fileType));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
            gp.leftMargin = pad8;
            card.addView(go, gp);
        }
        return card;
    }

    /** Цветной квадратик документа: расширение внутри, тон — по формату. */
    private View docIcon(Msg m) {
        String ext = "ФАЙЛ";
        if (m.fileName != null) {
            int dot = m.fileName.lastIndexOf('.');
            // dot > 0 skips names that start with a dot; dot < length-1 skips a trailing dot.
            // Examples: "report.final.docx" gives "DOCX", "notes.markdown" gives "MARK" after the
            // 4-character cut.
            if (dot > 0 && dot < m.fileName.length() - 1) ext = m.fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        if (ext.length() > 4) ext = ext.substring(0, 4);
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        int color;
        // The first match wins. The PDF extension check also covers a missing or generic type. Zip
        // and rar are matched by type only.
        if (t.contains("pdf") || "PDF".equals(ext)) color = 0xFFEB5757;
        else if (t.startsWith("image/")) color = 0xFF8AB4F8;
        else if (t.startsWith("video/") || t.startsWith("audio/")) color = 0xFF9C7BFA;
        else if (t.contains("word") || t.contains("document") || "DOC".equals(ext) || "DOCX".equals(ext))
            color = 0xFF8AB4F8;
        else if (t.contains("excel") || t.contains("sheet") || "XLS".equals(ext) || "XLSX".equals(ext))
            color = 0xFF4ADE80;
        else if (t.contains("zip") || t.contains("rar")) color = 0xFFEAB308;
        else color = 0xFF5A5A66;

        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(10));
        d.setColor(color);

        TextView tv = new TextView(this);
        tv.setText(ext);
        tv.setTextSize(10);
        tv.setTextColor(0xFF0B0D11);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(d);
        return tv;
    }

    /** Оверлей прогресса на фото/видео: кольцо, процент и крестик отмены.
     *  Кольцо и процент запоминаются в rings/pcts, чтобы обновлять их на месте. */
    private View progressOverlay(final Msg m) {
        FrameLayout ov = new FrameLayout(this);
        ov.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        ov.setBackgroundColor(0x66000000);        // чуть притемнённый кадр под шкалой
        ProgressRing ring = new ProgressRing(this);
        // A negative prog would mean "no progress", so the ring keeps its initial state.
        if (m.prog >= 0) ring.setValue(m.prog);
        ov.addView(ring, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        // Keyed by the Msg object itself (Msg has no equals/hashCode). Each rebuild replaces the
        // entry, so the map points at the views currently on screen.
        rings.put(m, ring);

        TextView pct = new TextView(this);
        // A negative prog is shown as 0%.
        pct.setText((m.prog < 0 ? 0 : m.prog) + "%");
        pct.setTextSize(10);
        pct.setTextColor(0xFFFFFFFF);
        pct.setGravity(Gravity.CENTER);
        pct.setContentDescription("отправка " + (m.prog >= 0 ? m.prog : 0) + " процентов");
        ov.addView(pct, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        pcts.put(m, pct);

        // Отмена — маленький крестик в углу.
        TextView x = new TextView(this);
        x.setText("✕");
        x.setTextColor(0xFFFFFFFF);
        x.setTextSize(16);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription("Отменить отправку");
        ov.addView(x, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP));
        x.setOnClickListener(v -> {
            // Only raises the flag and updates the status line; nothing here stops the transfer
            // directly.
            m.stop = true;
            stateView.setText("отменяю отправку…");
        });
        return ov;
    }

    /**
     * The MIME type is checked first, then the extension. Both are lower-cased with Locale.ROOT,
     * so "IMG.JPG" matches. A null type or name counts as an empty string.
     */
    private static boolean isImage(Msg m) {
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        if (t.startsWith("image/")) return true;
        String n = m.fileName == null ? "" : m.fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".bmp");
    }

    /**
     * Same rule as isImage. attachmentView checks isImage first, so a file matching both is shown
     * as a photo.
     */
    private static boolean isVideo(Msg m) {
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        if (t.startsWith("video/")) return true;
        String n = m.fileName == null ? "" : m.fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv")
                || n.endsWith(".mov") || n.endsWith(".webm");
    }


    private void openViewer(Msg m) {
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        int idx = -1;
        for (Msg mm : msgs) {
            if (!matches(mm)) continue;
            if (mm.filePath == null || mm.filePath.isEmpty()) continue;
            if (!isImage(mm)) continue;
            if (!new java.io.File(mm.filePath).isFile()) continue;
            // idx is taken before the add, so it equals m's position in paths; if m itself is
            // filtered out, idx stays -1 and nothing opens.
            if (mm == m) idx = paths.size();
            paths.add(mm.filePath);
        }
        if (idx < 0) return;
        Intent i = new Intent(this, MediaViewerActivity.class);
        i.putExtra("paths", paths.toArray(new String[0]));
        i.putExtra("index", idx);
        try { startActivity(i); }
        catch (Exception e) { Toast.makeText(this, "Просмотр не открылся: " + e, Toast.LENGTH_LONG).show(); }
    }
    private void openDocument(java.io.File f, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(DocProvider.uriFor(f),
                (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
            // The chosen app gets read access to this content URI only through this flag.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Открыть файл"));
        } catch (Exception e) {
            Toast.makeText(this, "Нечем открыть: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    // ts is in seconds
    private String dayLabel(long ts) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar c = java.util.Calendar.getInstance();
        // ts is in seconds, so it is scaled to milliseconds here and again below.
        c.setTimeInMillis(ts * 1000L);
        boolean sameYear = now.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR);
        if (sameYear && now.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)) return "сегодня";
        java.util.Calendar y = java.util.Calendar.getInstance();
        y.add(java.util.Calendar.DAY_OF_YEAR, -1);
        // The year is compared too, so on 1 January a message from 31 December still reads as
        // yesterday.
        if (y.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)
                && y.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR)) return "вчера";
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(sameYear ? "d MMMM" : "d MMMM yyyy", new java.util.Locale("ru"));
        return f.format(new java.util.Date(ts * 1000L));
    }

    @Override protected void onResume() {
        super.onResume();
        AgentWord.refreshAsync(this, configStore);
        TunnelWatch.setChatVisible(true);
        TunnelWatch.setListener(text -> { appendTunnelMessage(text); updateTunnelBar(); });
        updateTunnelBar();
        showPendingTunnelMessage();
        // Removing first keeps repeated resumes from starting a second one-second loop.
        ui.removeCallbacks(tunnelTick);
        ui.postDelayed(tunnelTick, 1000);
    }
    @Override protected void onPause() {
        TunnelWatch.setChatVisible(false);
        // Clearing the listener stops TunnelWatch from calling into a paused activity.
        TunnelWatch.setListener(null);
        ui.removeCallbacks(tunnelTick);
        typeFinish(); saveHistory();
        super.onPause();
    }
    @Override protected void onDestroy() {
        alive = false; ui.removeCallbacks(tunnelTick); saveHistory(); super.onDestroy();
    }

    /** Открыть чат поддержки (строка «Поддержка» в Настройках). */
    public static void openSupport(Context c) {
        Intent i = new Intent(c, ChatActivity.class);
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }
}
