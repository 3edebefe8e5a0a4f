/*
 * Runs an interactive SSH shell inside an Android screen. A WebView page draws the terminal and
 * sends keystrokes back through a JavaScript bridge, while JSch opens the session on an
 * "ssh-connect" thread and an "ssh-reader" thread pumps shell output into the page as Base64
 * chunks posted to the main looper. Every write to the shell goes through a single-thread executor
 * guarded by osLock, so key-bar taps, pasted text and page input reach the server in call order.
 * Connecting waits until the page reports readiness (webReady/pendingConnect), and host keys are
 * pinned per host with a trust prompt on first contact.
 */
package online.sybevo.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SSH-терминал.
 *
 * Рендер — WebView (assets/term/index.html), соединение — JSch в фоновом потоке,
 * вывод передаётся в страницу через поток интерфейса.
 *
 * Копирование: кнопка «Копировать» берёт выделение из страницы терминала
 * (window.copyText).
 */
public class TerminalActivity extends Activity {

    private static final String TAG = "svy201";
    /**
     * Request code that lets onActivityResult recognise the answer from the server list screen.
     */
    private static final int REQ_SERVERS = 41;

    /**
     * Set together with channel, in and os only after both the session and the shell channel have
     * connected, and cleared by disconnect; the reader thread compares channel against its own
     * channel to tell whether it is still the live connection.
     */
    private com.jcraft.jsch.Session session;
    private com.jcraft.jsch.ChannelShell channel;
    private String probe;            // маркер: в лог пишется, попал ли он в скопированный текст
    private boolean trustAll;        // не проверять host key
    private String runCmd;           // команда, выполнить после входа
    /**
     * Read only by the reader thread; os is written only by the writer executor under osLock.
     */
    private InputStream in;
    private OutputStream os;
    /**
     * Shared by the writer task and disconnect, so a write sees either the open stream or null,
     * never a stream being cleared halfway.
     */
    private final Object osLock = new Object();
    /** Однопоточная запись: все байты в канал идут через этот поток в порядке вызова. */
    private final java.util.concurrent.ExecutorService writer =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ssh-writer");
                // A daemon thread does not keep the JVM running on its own.
                t.setDaemon(true);
                return t;
            });

    private WebView web;
    private LinearLayout keys;
    private TextView state, connectBtn, serversBtn, settingsBtn;

    private ServerStore store;
    private SharedPreferences ui;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because these are written from the WebView bridge thread or the connect thread and
     * read on the main thread.
     */
    private volatile boolean webReady = false;
    private volatile boolean pendingConnect = false;   // адрес выбран до готовности моста
    /**
     * Terminal size in character cells; 80x24 is used until the page reports its real size.
     */
    private volatile int cols = 80, rows = 24;
    /**
     * Server that the connect button and any pending auto-connect will use; stays null while none
     * is known.
     */
    private ServerStore.Server current;
    /**
     * Stops a second connect from starting while one is in progress; the connect thread clears it
     * in its finally block after success or failure.
     */
    private volatile boolean connecting = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_terminal);
        Nav.bind(this, 0);

        store = new ServerStore(this);
        ui = getSharedPreferences("svyaz_term_ui", MODE_PRIVATE);

        Intent intent = getIntent();
        // Used only in copySelection, to log whether the copied text contains this marker.
        probe = intent == null ? null : intent.getStringExtra("probe");
        // проверка host key всегда включена
        trustAll = false;
        runCmd = null;
        Log.i(TAG, "onCreate runCmd=" + runCmd + " probe=" + probe + " trustAll=" + trustAll);

        state = findViewById(R.id.termState);
        connectBtn = findViewById(R.id.termConnect);
        serversBtn = findViewById(R.id.termServers);
        settingsBtn = findViewById(R.id.termSettings);
        keys = findViewById(R.id.termKeys);
        web = findViewById(R.id.termWeb);

        serversBtn.setOnClickListener(v -> openServers());
        settingsBtn.setOnClickListener(v -> openSettings());
        // One button with three meanings: disconnect when connected, otherwise connect to the
        // chosen server, otherwise open the server list to choose one.
        connectBtn.setOnClickListener(v -> {
            if (session != null && session.isConnected()) disconnect();
            else if (current != null) connect(current);
            else openServers();
        });

        // Page loading starts here but finishes asynchronously; Bridge.ready is the signal that it
        // can take output.
        setupWeb();
        buildKeysBar();

        // Адрес: самый свежий из сохранённых (тот, с которым работали в прошлый раз)
        java.util.List<ServerStore.Server> all = store.list();
        if (!all.isEmpty()) {
            // Picks the entry with the largest lastUsed; because the comparison is strict, a tie
            // keeps the earlier entry, e.g. lastUsed 5, 9, 9 selects the second one.
            ServerStore.Server freshest = all.get(0);
            for (ServerStore.Server s : all) if (s.lastUsed > freshest.lastUsed) freshest = s;
            current = freshest;
            setState("готов: " + current.connectName());
        } else {
            setState("серверов нет");
            openServers(); // серверов нет — сразу на страницу серверов
        }

        // По флагу autoConnect: сразу войти на сервер, если он выбран
        Intent it = getIntent();
        if (it != null && it.getBooleanExtra("autoConnect", false) && current != null) {
            // Bridge.ready posts its work to the main looper, so it runs after onCreate returns
            // and always sees this flag.
            pendingConnect = true;   // ждём готовности веб-терминала, иначе он не покажет вывод
        }
    }

    // ---- веб-терминал ----
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setAllowFileAccess(true);            // страница терминала грузится из assets
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);
        web.setBackgroundColor(0xFF08090C);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The page calls ready, onData, onResize and log on the object exposed under the name
        // "Svyaz".
        web.addJavascriptInterface(new Bridge(), "Svyaz");
        web.setWebViewClient(new WebViewClient() {
            // Returning true for every URL keeps the WebView on the terminal page; links inside it
            // do not navigate.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return true; }
        });
        web.loadUrl("file:///android_asset/term/index.html");
    }

    /** Мост JS→Java. Все вызовы приходят с фонового потока WebView. */
    private class Bridge {
        /**
         * Marks the page ready, then on the main thread applies the saved view settings and starts
         * any connection that was waiting for the page.
         */
        @JavascriptInterface public void ready(int c, int r) {
            // Only positive sizes replace the stored ones, so a zero width from a page that is not
            // yet laid out keeps the previous value.
            if (c > 0) cols = c; if (r > 0) rows = r;
            webReady = true;
            uiHandler.post(() -> {
                applyUiPrefs();
                if (pendingConnect) {
                    pendingConnect = false;
                    if (current != null) connect(current);
                }
            });
        }
        @JavascriptInterface public void onData(String b64) {
            // Keystrokes arrive as Base64 so that any bytes, control characters included, survive
            // the JS-to-Java string; malformed input is dropped by the catch.
            try { writeShell(Base64.decode(b64, Base64.NO_WRAP)); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void onResize(int c, int r) {
            if (c > 0) cols = c; if (r > 0) rows = r;
            // A no-op while no channel is connected; the size is applied again when connect opens
            // the shell.
            resizePty();
        }
        @JavascriptInterface public void log(String msg) { Log.i(TAG, "js: " + msg); }
    }

    /** Выполнить JS-вызов в WebView на потоке интерфейса. */
    private void js(final String call) {
        // evaluateJavascript has to run on the main thread, so posting lets this be called from
        // any thread, and posted calls run in call order.
        uiHandler.post(() -> { if (web != null) web.evaluateJavascript(call, null); });
    }

    private void writeTerm(byte[] data) {
        // Empty chunks are skipped so the page is not called with nothing to draw.
        if (data == null || data.length == 0) return;
        // The Base64 alphabet has no quote or backslash and NO_WRAP adds no newlines, so the
        // result can sit directly inside a single-quoted JS literal, e.g. bytes "hi" become
        // window.termWrite('aGk=').
        final String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        uiHandler.post(() -> {
            if (web != null) web.evaluateJavascript("window.termWrite('" + b64 + "')", null);
        });
    }

    private void writeText(final String s) {
        writeTerm(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- сервер ----
    private void openServers() {
        Intent it = new Intent(this, ServersActivity.class);
        // Sends the current server id, or an empty string when none is chosen yet.
        it.putExtra("current", current == null ? "" : current.id);
        startActivityForResult(it, REQ_SERVERS);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_SERVERS && res == RESULT_OK && data != null) {
            String pickedId = data.getStringExtra("picked");
            // Results without an id, or with an id no longer in the store, leave the current
            // server unchanged.
            if (pickedId == null || pickedId.isEmpty()) return;
            ServerStore.Server sel = null;
            // If several entries share the id, the last match wins.
            for (ServerStore.Server s : store.list()) if (s.id.equals(pickedId)) sel = s;
            if (sel == null) return;
            // An open session is closed before switching, so connect's connecting guard and the
            // new fields start clean.
            if (session != null && session.isConnected()) disconnect();
            current = sel;
            setState("готов: " + current.connectName());
            pendingConnect = true;
            // If the page is not ready yet, the flag stays set and Bridge.ready starts the
            // connection later.
            if (webReady) { pendingConnect = false; connect(current); }
        }
    }

    // ---- соединение ----
    private void connect(final ServerStore.Server s) {
        // Every caller shown runs on the main thread, so this check and set do not race each
        // other.
        if (connecting) return;
        connecting = true;
        setState("подключаюсь: " + s.connectName() + "…");
        // Prints a separator line such as "── user@host:port ──" before the new session's output.
        writeText("\r\n── " + s.user + "@" + s.host + ":" + s.port + " ──\r\n");

        new Thread(() -> {
            com.jcraft.jsch.Session sess = null;
            try {
                com.jcraft.jsch.JSch jsch = new com.jcraft.jsch.JSch();
                String key = s.key();
                if (key != null && !key.isEmpty()) {
                    // The stored private key text is loaded as an identity named "svyaz" with no
                    // public key and no passphrase.
                    jsch.addIdentity("svyaz", key.getBytes(StandardCharsets.UTF_8), null, null);
                }
                jsch.setHostKeyRepository(new PinRepository(jsch));
                String password = s.password();
                sess = jsch.getSession(s.user, s.host, s.port);
                // A password is set only when no key is stored; with a key present only the key is
                // offered.
                if ((key == null || key.isEmpty()) && password != null && !password.isEmpty()) {
                    sess.setPassword(password);
                }
                java.util.Properties cfg = new java.util.Properties();
                // host key проверяет свой PIN-репозиторий (доверие/отпечаток/отказ при смене)
                cfg.put("StrictHostKeyChecking", "yes");
                // Methods are tried in this order: key first, then password, then
                // keyboard-interactive.
                cfg.put("PreferredAuthentications", "publickey,password,keyboard-interactive");
                sess.setConfig(cfg);
                // Answers every prompt with null or false, so JSch never waits for interactive
                // input; host key trust is handled by PinRepository instead.
                final com.jcraft.jsch.UserInfo ui = new com.jcraft.jsch.UserInfo() {
                    @Override public String getPassphrase() { return null; }
                    @Override public String getPassword() { return null; }
                    @Override public boolean promptPassphrase(String m) { return false; }
                    @Override public boolean promptPassword(String m) { return false; }
                    @Override public boolean promptYesNo(String m) { return false; }
                    @Override public void showMessage(String m) { }
                };
                sess.setUserInfo(ui);
                // Keepalive probe every 20 s; the TCP connect and handshake are limited to 15 s.
                sess.setServerAliveInterval(20_000);
                sess.connect(15000);

                com.jcraft.jsch.ChannelShell ch = (com.jcraft.jsch.ChannelShell) sess.openChannel("shell");
                // The PTY is requested with the size known at this moment.
                ch.setPtyType("xterm-256color", cols, rows, 0, 0);
                // The streams are taken before ch.connect so that output sent as soon as the shell
                // opens is already being collected.
                InputStream i = ch.getInputStream();
                OutputStream o = ch.getOutputStream();
                ch.connect(3000);
                // Resize calls made during the handshake were dropped because channel was still
                // null, so the current size is sent again.
                ch.setPtySize(cols, rows, 0, 0);

                // Until these fields are set, writeShell sees os == null and only shows a "no
                // connection" toast.
                session = sess;
                channel = ch;
                in = i;
                os = o;
                store.touch(s.id);

                uiHandler.post(() -> {
                    setState("подключено: " + s.connectName());
                    connectBtn.setText("Отключиться");
                    // команда после входа, если задана
                    if (runCmd != null && os != null) {
                        final byte[] cmd = (runCmd + "\r").getBytes(StandardCharsets.UTF_8);
                        Log.i(TAG, "runCmd send: " + runCmd);
                        uiHandler.postDelayed(() -> writeShell(cmd), 700);
                    }
                });

                // Copies shell output to the page until the stream ends or fails.
                Thread reader = new Thread(() -> {
                    byte[] buf = new byte[8192];
                    try {
                        int n;
                        // read returns -1 at end of stream, which ends the loop; each chunk is cut
                        // to the n bytes actually read.
                        while ((n = in.read(buf)) > 0) {
                            byte[] chunk = new byte[n];
                            System.arraycopy(buf, 0, chunk, 0, n);
                            writeTerm(chunk);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        uiHandler.post(() -> {
                            // Only disconnects if this reader's channel is still the live one, so
                            // a reader from an older connection cannot close a newer session.
                            if (channel == ch) disconnect();
                            setState("соединение закрыто");
                            connectBtn.setText("Подключиться");
                            writeText("\r\n\u001b[33m— соединение закрыто —\u001b[0m\r\n");
                        });
                    }
                }, "ssh-reader");
                reader.setDaemon(true);
                reader.start();

            } catch (final Exception e) {
                // A session that failed before being published in the session field is closed
                // here; a published one is left to disconnect.
                try { if (sess != null && sess != session) sess.disconnect(); } catch (Exception ignored) {}
                final String msg = humanError(e);
                Log.w(TAG, "connect failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                uiHandler.post(() -> {
                    setState("ошибка: " + msg);
                    connectBtn.setText("Подключиться");
                    writeText("\r\n\u001b[31m" + msg + "\u001b[0m\r\n");
                    // The error dialog's Retry button reconnects to this same server.
                    showErrorDialog(msg, s);
                });
            } finally {
                // Cleared on both success and failure, so the button works again once the attempt
                // ends.
                connecting = false;
            }
        }, "ssh-connect").start();
    }

    /**
     * Проверка host key по PIN: первое подключение к хосту — показываем отпечаток
     * и спрашиваем доверие, при согласии запоминаем (TOFU); совпал — пускаем;
     * СМЕНИЛСЯ — сообщаем о возможной подмене сервера и НЕ пускаем.
     */
    private class PinRepository implements com.jcraft.jsch.HostKeyRepository {
        /**
         * Stores one fingerprint per host under "pin_" plus the host name; the port is not part of
         * the key, so all ports of one host share a pin.
         */
        private final android.content.SharedPreferences pins =
                getSharedPreferences("svyaz_term_pins", MODE_PRIVATE);

        PinRepository(com.jcraft.jsch.JSch jsch) { }

        /**
         * Called by JSch on the connect thread during the handshake, which is why it may block
         * while waiting for the user.
         */
        @Override public int check(final String host, byte[] key) {
            if (trustAll) return OK;   // проверка отключена
            String stored = pins.getString("pin_" + host, "");
            String fp = fingerprint(key);
            if (fp.equals(stored)) return OK;
            // A stored pin that differs gives CHANGED, and with StrictHostKeyChecking set to "yes"
            // JSch then refuses the connection.
            if (!stored.isEmpty()) {
                uiHandler.post(() -> showErrorDialog(
                        "Отпечаток сервера «" + host + "» изменился.\nбыло:  " + stored + "\nсейчас: " + fp
                        + "\n\nЭто возможно при подмене сервера. Вход остановлен.", null));
                return CHANGED;
            }
            // первая встреча с хостом — спросить доверие
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // A one-element array is a mutable holder the dialog lambdas can write into.
            final boolean[] accepted = { false };
            uiHandler.post(() -> new android.app.AlertDialog.Builder(TerminalActivity.this)
                    .setTitle("Отпечаток сервера")
                    .setMessage(host + "\n" + fp + "\n\nСверь его с сервером. Совпадает — доверяем и запоминаем.")
                    .setPositiveButton("Доверять", (d, w) -> {
                        // The pin is saved only when the user chooses to trust.
                        pins.edit().putString("pin_" + host, fp).apply();
                        accepted[0] = true; done.countDown();
                    })
                    .setNegativeButton("Отмена", (d, w) -> { accepted[0] = false; done.countDown(); })
                    .setCancelable(false).show());
            // After 90 s without an answer, accepted is still false and the connection is refused;
            // a later tap on "Trust" still saves the pin, but only for the next attempt.
            try { done.await(90, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { }
            return accepted[0] ? OK : NOT_INCLUDED;
        }
        /**
         * No HostKey entries are kept here: lookups return empty arrays and add/remove do nothing,
         * so every decision goes through check.
         */
        @Override public String getKnownHostsRepositoryID() { return "svyaz"; }
        @Override public com.jcraft.jsch.HostKey[] getHostKey() { return new com.jcraft.jsch.HostKey[0]; }
        @Override public com.jcraft.jsch.HostKey[] getHostKey(String host, String type) {
            return new com.jcraft.jsch.HostKey[0];
        }
        @Override public void add(com.jcraft.jsch.HostKey hk, com.jcraft.jsch.UserInfo ui) { }
        @Override public void remove(String host, String type) { }
        @Override public void remove(String host, String type, byte[] key) { }
    }

    /** SHA256-отпечаток host key. */
    static String fingerprint(byte[] key) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(key);
            String b64 = Base64.encodeToString(d, Base64.NO_WRAP).replace("=", "");
            return "SHA256:" + b64;
        } catch (Exception e) { return ""; }
    }

    /** Переводим сырые ошибки SSH в понятное человеку. */
    private String humanError(Exception e) {
        // A null message is treated as empty, which gives the generic text at the end.
        String raw = e.getMessage() == null ? "" : e.getMessage();
        String m = raw.toLowerCase();
        // Patterns are checked in order and the first match wins, e.g. a message with both
        // "network" and "timed out" yields the timeout text.
        if (m.contains("auth fail") || m.contains("auth cancel") || m.contains("privatekey")) {
            return "Неверный логин, пароль или ключ — сервер не пустил";
        }
        if (m.contains("unknownhost") || m.contains("unable to resolve")) {
            return "Адрес сервера не найден — проверь интернет и адрес";
        }
        if (m.contains("timeout") || m.contains("timed out")) {
            return "Сервер не ответил вовремя — проверь адрес, порт и сеть";
        }
        if (m.contains("connection refused")) {
            return "Сервер отклонил подключение — проверь порт (обычно 22)";
        }
        if (m.contains("no route") || m.contains("unreachable") || m.contains("network")) {
            return "Нет связи с сервером — проверь интернет";
        }
        if (m.contains("host key") || m.contains("hostkey") || m.contains("отпечаток")) {
            return "Сервер не подтверждён — проверь отпечаток";
        }
        // Unmatched messages are shown as they came from JSch.
        return raw.isEmpty() ? "Не удалось подключиться" : raw;
    }

    /** Понятный диалог ошибки с кнопкой повторить. */
    private void showErrorDialog(String message, final ServerStore.Server s) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) return;
        new android.app.AlertDialog.Builder(this)
                .setTitle("Не получилось")
                .setMessage(message)
                .setPositiveButton("Повторить", (d, w) -> { if (s != null) connect(s); })
                .setNegativeButton("Серверы", (d, w) -> openServers())
                .show();
    }

    private void resizePty() {
        try {
            // Does nothing before the channel is assigned or after disconnect; errors while
            // resizing are ignored.
            if (channel != null && channel.isConnected()) channel.setPtySize(cols, rows, 0, 0);
        } catch (Exception ignored) {}
    }

    /** Пишем в шелл строго по порядку вызовов через поток writer. */
    private void writeShell(final byte[] data) {
        // Copied so the caller may reuse its array before the queued task runs.
        final byte[] copy = data.clone();
        writer.execute(() -> {
            synchronized (osLock) {
                // Without an open stream the bytes are dropped and the user sees a toast.
                if (os == null) {
                    Log.i(TAG, "write: os=null (нет канала)");
                    uiHandler.post(() -> Toast.makeText(this, "Нет соединения — нажми «Подключиться»", Toast.LENGTH_SHORT).show());
                    return;
                }
                try {
                    os.write(copy);
                    os.flush();
                    Log.i(TAG, "write len=" + copy.length);
                } catch (Exception e) {
                    Log.i(TAG, "write err: " + e);
                    uiHandler.post(() -> Toast.makeText(this, "Не отправлено: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    private void disconnect() {
        // The channel is closed before the session; the fields are cleared even if either
        // disconnect throws.
        try { if (channel != null) channel.disconnect(); } catch (Exception ignored) {}
        try { if (session != null) session.disconnect(); } catch (Exception ignored) {}
        channel = null; session = null; in = null;
        // Taken under osLock so a write in progress finishes first and later queued writes see
        // null.
        synchronized (osLock) { os = null; }
        setState("отключено");
        if (connectBtn != null) connectBtn.setText("Подключиться");
    }

    // ---- панель клавиш: копировать (из терминала), вставить, ctrl, стрелки ----
    private void buildKeysBar() {
        addAction("Копировать", this::copySelection);
        // Ctrl plus a letter sends that letter's alphabet position: C is 3, X is 24 (0x18), D is
        // 4.
        addCtrlKey("Ctrl+C", (byte) 0x03);
        addCtrlKey("Ctrl+X", (byte) 0x18);
        addPlainKey("Tab", "\t");
        addPlainKey("Esc", "\u001b");
        addSegKey();
        // ANSI cursor sequences ESC [ followed by A up, B down, C right, D left.
        addPlainKey("←", "\u001b[D");
        addPlainKey("↑", "\u001b[A");
        addPlainKey("↓", "\u001b[B");
        addPlainKey("→", "\u001b[C");
        addSegKey();
        addCtrlKey("Ctrl+D", (byte) 0x04);
        addSegKey();
        addAction("Вставить", this::pasteClipboard);
        addSegKey();
        addPlainKey("|", "|"); addPlainKey("~", "~"); addPlainKey("/", "/");
        addPlainKey("-", "-"); addPlainKey("&", "&"); addPlainKey("*", "*");
        addPlainKey("'", "'"); addPlainKey("\"", "\""); addPlainKey("$", "$"); addPlainKey(">", ">");
    }

    /**
     * A 1-pixel-wide, 26dp-tall divider between groups of keys.
     */
    private void addSegKey() {
        View sep = new View(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(1, dp(26));
        sep.setBackgroundColor(getResources().getColor(R.color.sv_line));
        keys.addView(sep, p);
    }

    private void addPlainKey(String label, final String text) {
        keys.addView(keyButton(label, () -> writeShell(text.getBytes(StandardCharsets.UTF_8))));
    }

    private void addCtrlKey(String label, final byte b) {
        keys.addView(keyButton(label, () -> writeShell(new byte[]{b})));
    }

    private void addAction(String label, final Runnable r) {
        TextView v = keyButton(label, r);
        v.setTextColor(getResources().getColor(R.color.sv_apricot));
        keys.addView(v);
    }

    /**
     * Builds one 40dp-high, content-wide key with a 6dp gap on its right; tapping it runs r on the
     * main thread.
     */
    private TextView keyButton(String label, final Runnable r) {
        TextView v = new TextView(this);
        v.setText(label);
        v.setTextColor(getResources().getColor(R.color.sv_text_ter));
        v.setTextSize(14f);
        v.setGravity(android.view.Gravity.CENTER);
        v.setTypeface(Typeface.MONOSPACE);
        v.setBackgroundResource(R.drawable.input_bg);
        v.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        p.rightMargin = dp(6);
        v.setLayoutParams(p);
        v.setOnClickListener(vv -> r.run());
        return v;
    }

    /** Копирование выделения из веб-терминала (window.copyText). */
    private void copySelection() {
        // The callback runs on the main thread and receives the page result JSON-encoded, so it is
        // unquoted before use.
        web.evaluateJavascript("window.copyText()", value -> {
            String text = unquoteJson(value);
            if (text == null || text.isEmpty()) {
                Toast.makeText(this, "Нечего копировать", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("терминал", text));
            // Logs only the length and whether the probe marker was present, not the copied text.
            Log.i(TAG, "copy len=" + text.length() + (probe != null ? " probe=" + text.contains(probe) : ""));
            Toast.makeText(this, "Скопировано " + text.length() + " симв.", Toast.LENGTH_SHORT).show();
        });
    }

    /** evaluateJavascript возвращает JSON-строку (с кавычками) — разворачиваем в обычный текст. */
    private static String unquoteJson(String value) {
        // JavaScript null or undefined comes back as the text "null" and counts as nothing to
        // copy.
        if (value == null || value.isEmpty() || "null".equals(value)) return "";
        try {
            if (value.length() >= 2 && value.charAt(0) == '"') {
                // Wrapping the quoted value in brackets lets JSONArray unescape it, e.g. "a\nb" in
                // quotes becomes a, a newline, b; if parsing fails the raw value is returned.
                org.json.JSONArray a = new org.json.JSONArray("[" + value + "]");
                return a.getString(0);
            }
        } catch (Exception ignored) {}
        return value;
    }

    /** Вставка из буфера обмена в шелл. */
    private void pasteClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // An empty clipboard only shows a toast and sends nothing.
        if (!cm.hasPrimaryClip() || cm.getPrimaryClip() == null
                || cm.getPrimaryClip().getItemCount() == 0) {
            Toast.makeText(this, "Буфер пуст", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first clip item is pasted; coerceToText also turns non-text items into text.
        CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
        if (cs == null) return;
        writeShell(cs.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- настройки вида ----
    private void applyUiPrefs() {
        // Defaults match those in openSettings: size 13, dark theme, fit to width on.
        int font = ui.getInt("font", 13);
        boolean light = ui.getBoolean("light", false);
        boolean fit = ui.getBoolean("fit", true);
        js("window.setFont(" + font + ")");
        js("window.setTheme('" + (light ? "light" : "dark") + "')");
        js("window.setFit(" + fit + ")");
    }

    private void openSettings() {
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);

        final TextView sizeLbl = new TextView(this);
        sizeLbl.setText("Размер шрифта: " + ui.getInt("font", 13));
        sizeLbl.setTextColor(getResources().getColor(R.color.sv_txt));
        box.addView(sizeLbl);

        SeekBar seek = new SeekBar(this);
        // Progress 0..18 maps to font sizes 8..26 by adding 8, e.g. a saved 13 becomes progress 5.
        seek.setMax(18);                       // 8..26
        seek.setProgress(ui.getInt("font", 13) - 8);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                int font = p + 8;
                sizeLbl.setText("Размер шрифта: " + font);
                // Each change is saved and sent to the page at once, so the dialog's "Done" button
                // only closes it.
                ui.edit().putInt("font", font).apply();
                js("window.setFont(" + font + ")");
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        box.addView(seek);

        Switch swLight = new Switch(this);
        swLight.setText("Светлая тема");
        swLight.setTextColor(getResources().getColor(R.color.sv_txt));
        swLight.setChecked(ui.getBoolean("light", false));
        swLight.setOnCheckedChangeListener((b, c) -> {
            ui.edit().putBoolean("light", c).apply();
            // Like the font size, the theme takes effect on the page immediately and is kept for
            // the next ready call.
            js("window.setTheme('" + (c ? "light" : "dark") + "')");
        });
        box.addView(swLight);

        Switch swFit = new Switch(this);
        swFit.setText("По ширине экрана");
        swFit.setTextColor(getResources().getColor(R.color.sv_txt));
        swFit.setChecked(ui.getBoolean("fit", true));
        swFit.setOnCheckedChangeListener((b, c) -> {
            ui.edit().putBoolean("fit", c).apply();
            js("window.setFit(" + c + ")");
        });
        box.addView(swFit);

        TextView note = new TextView(this);
        note.setText("Если «по ширине» выключено — 80 колонок, как в настоящем терминале.");
        note.setTextColor(getResources().getColor(R.color.sv_text_dim));
        note.setTextSize(12f);
        note.setPadding(0, dp(6), 0, 0);
        box.addView(note);

        sv.addView(box);
        // The dialog has no cancel path; whatever was changed is already saved.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Терминал")
                .setView(sv)
                .setPositiveButton("Готово", null)
                .show();
    }

    /**
     * Ignored when the status view is not bound.
     */
    private void setState(String s) { if (state != null) state.setText(s); }

    /**
     * Converts density-independent pixels to pixels, truncating, e.g. 40dp at density 2.0 gives 80
     * px.
     */
    private int dp(int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics());
    }

    @Override public void onBackPressed() {
        // While connected, leaving asks first; confirming disconnects and then goes back.
        if (session != null && session.isConnected()) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("Отключиться от сервера?")
                    .setPositiveButton("Отключиться", (d, w) -> { disconnect(); super.onBackPressed(); })
                    .setNegativeButton("Остаться", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * disconnect runs first, so tasks still queued on the writer find os null; shutdown lets them
     * run but accepts no new ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); disconnect(); writer.shutdown(); }
}
