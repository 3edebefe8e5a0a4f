package online.sybevo.vpn;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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

}
