package online.sybevo.rooms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Комната: локальный HTTP-сервис на 127.0.0.1 с набором инструментов.
 *
 * <p>Ручки: {@code GET /health}, {@code GET /manifest} (подписанный),
 * {@code POST /call} ({@code {tool,args}} => {@code {ok,result,artifacts,error,job}}),
 * {@code GET /jobs/<id>}, {@code POST /jobs/<id>/cancel|retry},
 * {@code GET /journal}. {@code GET /} и {@code GET /screen} — HTML экрана,
 * если {@link #setScreenHtml} задали.
 *
 * <p>Инструменты с {@code risk=high} без {@code args.confirm=true} не
 * вызываются: ответ 409 + {@code confirm_schema}.
 */
public final class RoomHost {

    /**
     * Слушатель вызова инструмента с risk=high без подтверждения.
     * Сам вызов при этом отвечает 409.
     */
    public interface ConfirmListener {
        /**
         * Runs on the pool thread serving the request, before the 409 is written. It gets the same
         * args map parsed from the body, and any RuntimeException it throws is swallowed by
         * handleCall.
         */
        void onConfirmationRequired(String tool, Map<String, Object> args);
    }

    // --- поля ------------------------------------------------------
    // Инструменты по id, в порядке addTool().
    private final String room;
    private final String name;
    private final String version;
    private final String device;
    private final String platform;
    /**
     * Filled only in the constructor, so its order is Builder.addTool order and the set of ids
     * never changes afterwards; only each tool's enabled flag changes, through setToolEnabled.
     */
    private final Map<String, RoomTool> tools = new LinkedHashMap<>();

    private final byte[] seed;          // семя ключа комнаты
    private final byte[] pubkey;        // его публичная часть
    private final String token;         // для /call, /jobs и /journal
    private final File journalFile;     // null — журнала нет

    /**
     * Value passed to bind; 0 lets the system choose, and port then holds the real number.
     */
    private final int requestedPort;
    /**
     * Volatile because start() writes it on the caller's thread while pool threads read it for
     * /health and the manifest endpoint.
     */
    private volatile int port;
    /**
     * acceptLoop checks this on every pass, and after stop() it tells a failed accept() apart from
     * a passing error.
     */
    private volatile boolean running;

    private volatile ServerSocket server;
    private Thread acceptThread;
    private ExecutorService pool;
    private volatile ConfirmListener confirmListener;
    private volatile String screenHtml;

    // Записи задач, только в памяти. Статусы: queued|running|done|
    // error|cancelled.
    private final Map<String, Object> jobs = new ConcurrentHashMap<>();
    // The args of each job's call, kept apart from the record that GET /jobs shows, for a retry.
    private final Map<String, Map<String, Object>> jobArgs = new ConcurrentHashMap<>();
    /**
     * incrementAndGet runs before the first record is made, so job ids start at 1. The id is
     * stored in the record as a Long but keyed in jobs and jobArgs as its decimal string.
     */
    private final AtomicLong jobSeq = new AtomicLong();
    private final Map<String, Object> counters = new ConcurrentHashMap<>();
    /**
     * Set at construction, not in start(), so /health uptime counts from build().
     */
    private final long startedAt = System.currentTimeMillis();

    private RoomHost(Builder b) {
        // Every check runs before any field is assigned, so a failure throws
        // IllegalArgumentException and no host exists. The room pattern allows 2 to 32 characters
        // with a leading lowercase letter: "ab" passes, "a" fails.
        if (!b.room.matches("[a-z][a-z0-9.-]{1,31}"))
            throw new IllegalArgumentException("имя комнаты по контракту: ^[a-z][a-z0-9.-]{1,31}$");
        // "1.2.3" passes; "1.2" and "v1.2.3" fail because matches() needs the whole string.
        if (!b.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw new IllegalArgumentException("версия комнаты: x.y.z");
        this.room = b.room;
        this.name = b.name;
        this.version = b.version;
        this.device = b.device;
        this.platform = b.platform;

        for (RoomTool t : b.tools) {
            // After the dot the name needs 2 to 64 characters: "fs.read" passes, "fs.r" fails.
            if (!t.id.matches("[a-z][a-z0-9]*\\.[a-z][a-z0-9._-]{1,63}"))
                throw new IllegalArgumentException(
                        "id инструмента по контракту: namespace.tool, а не " + t.id);
            // put returns the earlier tool with the same id, so a second one throws here.
            if (tools.put(t.id, t) != null)
                throw new IllegalArgumentException("повтор инструмента: " + t.id);
        }
        // Checked after the loop, so a builder with no addTool calls fails.
        if (tools.isEmpty())
            throw new IllegalArgumentException("у комнаты нет инструментов");

        // The builder's array is kept as given, not copied. Passing the same seed keeps pubkey
        // stable across runs.
        this.seed = b.seed != null ? b.seed : Ed25519.newSeed();
        this.pubkey = Ed25519.publicKey(seed);
        this.token = b.token != null ? b.token : newToken();
        this.journalFile = b.journalFile;
        this.requestedPort = b.port;
    }

    // --- жизненный цикл ----------------------------------------------

    /**
     * Поднять сервис. Возвращает {@code this} ради цепочки. На занятом
     * порту бросает {@link java.net.BindException}.
     */
    public RoomHost start() throws IOException {
        // A second start() while running returns at once, keeping the first socket and pool; after
        // stop() it binds again.
        if (running) return this;
        ServerSocket s = new ServerSocket();
        // Set before bind, which is where it takes effect for a ServerSocket.
        s.setReuseAddress(true);
        // Listens on loopback only, with a backlog of 32 pending connections.
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 32);
        this.server = s;
        // Read after bind, so with requestedPort 0 this is the port the system assigned.
        this.port = s.getLocalPort();
        // Set before the accept thread starts so its first loop check passes.
        this.running = true;
        this.pool = Executors.newCachedThreadPool();
        acceptThread = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "room-accept-" + room);
        // Daemon, so the accept thread alone does not keep the JVM running.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** Погасить: закрыть сокет и прервать пул. */
    public void stop() {
        // Cleared before close(), so the accept() that then fails sees running false and the loop
        // returns instead of retrying.
        running = false;
        ServerSocket s = server;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        ExecutorService p = pool;
        // shutdownNow interrupts pool threads; a tool that ignores interruption keeps running
        // until it returns.
        if (p != null) p.shutdownNow();
    }

    public boolean isRunning() { return running; }

    /** 0 до {@link #start}; дальше — реально занятый (запросили 0 => система выдала). */
    public int port() { return port; }

    /** {@code http://127.0.0.1:<port>}. */
    public String url() { return "http://127.0.0.1:" + port; }

    public String token() { return token; }

    /** Копия семени ключа. */
    public byte[] seed() { return seed.clone(); }

    /**
     * Returns a copy, so callers cannot change the key the host signs with.
     */
    public byte[] pubkey() { return pubkey.clone(); }

    public String room() { return room; }

    /**
     * Volatile field, so a listener set from any thread is seen by the next request.
     */
    public void setConfirmListener(ConfirmListener l) { this.confirmListener = l; }

    /**
     * With null, GET / and /screen fall through the other routes and end in 404.
     */
    public void setScreenHtml(String html) { this.screenHtml = html; }

    /** Включённые сейчас инструменты, в порядке addTool(). */
    public List<String> toolIds() {
        List<String> ids = new ArrayList<>();
        // Disabled tools are left out, here and in /health and in the 404 list from /call.
        for (RoomTool t : tools.values()) if (t.isEnabled()) ids.add(t.id);
        return ids;
    }

    /** Спрятать или вернуть tool: из manifest'а, из /call и из /health — мгновенно. */
    public void setToolEnabled(String toolId, boolean enabled) {
        RoomTool t = tools.get(toolId);
        // An unknown id is ignored.
        if (t != null) t.setEnabled(enabled);
    }

    public boolean isToolEnabled(String toolId) {
        RoomTool t = tools.get(toolId);
        return t != null && t.isEnabled();
    }

    // --- manifest и подпись ------------------------------------------

    /**
     * Манифест комнаты: имя, версия, устройство, адрес, публичный ключ
     * и включённые инструменты.
     */
    public Map<String, Object> manifest() {
        // Rebuilt on every call from the current enabled flags, so two manifests taken around a
        // setToolEnabled call differ.
        List<Object> toolList = new ArrayList<>();
        for (RoomTool t : tools.values()) {
            if (!t.isEnabled()) continue;
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("id", t.id);
            tm.put("title", t.title);
            // schema — описание аргументов инструмента
            tm.put("schema", t.schema);
            tm.put("risk", t.risk);
            toolList.add(tm);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("room", room);
        m.put("name", name);
        m.put("version", version);
        m.put("device", device);
        // endpoint — локальный адрес сервиса на 127.0.0.1
        m.put("endpoint", url());
        // Standard Base64 with padding, unlike the url-safe form used for tokens.
        m.put("pubkey", Base64.encode(pubkey));
        m.put("host", device);
        m.put("platform", platform);
        m.put("tools", toolList);
        return m;
    }

    /** Манифест компактным JSON. */
    public String manifestJson() {
        return Json.write(manifest());
    }

    /** Подпись ed25519 канонических байтов манифеста. */
    public byte[] signManifest() {
        // Signs a manifest built at this moment; a manifestJson taken separately may not match it
        // if a tool was toggled in between.
        return Ed25519.sign(seed, Json.canonicalBytes(manifest()));
    }

    /**
     * Готовый payload регистрации:
     * {@code {"manifest":{...},"signature":"<b64>"}}.
     */
    public String registrationJson() {
        // The manifest is built once and the same map is both signed and sent, so signature and
        // payload always agree.
        Map<String, Object> m = manifest();
        Map<String, Object> reg = new LinkedHashMap<>();
        reg.put("manifest", m);
        reg.put("signature", Base64.encode(Ed25519.sign(seed, Json.canonicalBytes(m))));
        return Json.write(reg);
    }

    // --- приём соединений --------------------------------------------

    private void acceptLoop() {
        while (running) {
            Socket client;
            try {
                // server is volatile, so this thread sees the socket start() assigned.
                client = server.accept();
            } catch (IOException e) {
                if (!running) return;       // stop() — выходим молча
                continue;                   // случайная ошибка accept
            }
            try {
                // After stop() the pool rejects new tasks with RejectedExecutionException; the
                // catch below then closes the socket.
                pool.execute(new Runnable() {
                    @Override public void run() {
                        // Any Throwable from serve is dropped, so the client only sees the
                        // connection close, with whatever was already written.
                        try { serve(client); }
                        catch (Throwable ignored) {}
                        finally { try { client.close(); } catch (IOException ignored) {} }
                    }
                });
            } catch (RuntimeException e) {
                try { client.close(); } catch (IOException ignored) {}
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        // readRequest returns null on EOF before the blank line, a request line without a target,
        // or a Content-Length that is negative or above 1 MB; each gets the same 400.
        Request req = readRequest(in);
        if (req == null) {                                   // поломанный/пустой запрос
            send(out, 400, Json.write(error("тело не JSON")), null);
            return;
        }

        String path = req.path;
        String query = "";
        int q = path.indexOf('?');
        // The query string is split off so routing compares only the path; only handleCall
        // receives it.
        if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }

        // --- экран: HTML, заданный через setScreenHtml
        if ("GET".equals(req.method) && ("/".equals(path) || "/screen".equals(path))) {
            // Read once from the volatile field so a concurrent setScreenHtml cannot swap the page
            // mid-response.
            String page = screenHtml;
            if (page != null) {
                byte[] b = Json.utf8(page);
                StringBuilder h = new StringBuilder("HTTP/1.1 200 OK\r\n");
                h.append("Content-Type: text/html; charset=utf-8\r\n");
                h.append("Content-Length: ").append(b.length).append("\r\n");
                h.append("Connection: close\r\n\r\n");
                out.write(Json.utf8(h.toString()));
                out.write(b);
                out.flush();
                return;
            }
        }

        // --- GET /health => {ok,room,version,port,tools,uptime} --------------
        if ("GET".equals(req.method) && "/health".equals(path)) {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("ok", Boolean.TRUE);
            h.put("room", room);
            h.put("version", version);
            h.put("port", (long) port);
            h.put("tools", new ArrayList<Object>(toolIds()));
            // Whole seconds by integer division: 1999 ms reports 1.
            h.put("uptime", (System.currentTimeMillis() - startedAt) / 1000);
            send(out, 200, Json.write(h), null);
            return;
        }

        // --- GET /manifest => тот же подписанный payload регистрации --------
        if ("GET".equals(req.method) && "/manifest".equals(path)) {
            send(out, 200, registrationJson(), null);
            return;
        }

        // --- дальше только с токеном комнаты (X-Room-Token) -----------------
        if ("GET".equals(req.method) && "/journal".equals(path)) {
            if (!auth(req, out)) return;
            // Only the last 50 journal lines are parsed and returned.
            send(out, 200, Json.write(Json.obj("calls", journalTail(50))), null);
            return;
        }
        if ("GET".equals(req.method) && path.startsWith("/jobs/")) {
            if (!auth(req, out)) return;
            // Everything after "/jobs/" is the id, so "/jobs/3/extra" looks up "3/extra" and gets
            // 404.
            String id = path.substring("/jobs/".length());
            Object job = jobs.get(id);
            if (job == null) send(out, 404, Json.write(error("нет задачи")), null);
            else {
                String json;
                // The record is serialized under its own lock because handleCall, rerun and the
                // cancel/retry route change it from other threads.
                synchronized (job) { json = Json.write(job); }
                send(out, 200, json, null);
            }
            return;
        }

        // POST /jobs/<id>/cancel|retry
        if ("POST".equals(req.method) && path.startsWith("/jobs/")
                && (path.endsWith("/cancel") || path.endsWith("/retry"))) {
            if (!auth(req, out)) return;
            String rest = path.substring("/jobs/".length());
            // For "/jobs/3/retry" rest is "3/retry" and the id is "3"; "/jobs/cancel" has no slash
            // in rest and gets 404.
            int slash = rest.indexOf('/');
            if (slash < 0) { send(out, 404, Json.write(error("нет задачи")), null);
                return; }
            String id = rest.substring(0, slash);
            Object job = jobs.get(id);
            if (job == null) { send(out, 404, Json.write(error("нет задачи")), null);
                return; }
            @SuppressWarnings("unchecked") Map<String, Object> jobMap = (Map<String, Object>) job;
            String action = path.endsWith("/retry") ? "retry" : "cancel";
            String json;
            // Cancel only rewrites the record; a tool already running is not interrupted, and the
            // final status updates in handleCall and rerun skip a cancelled record. Retry sets
            // queued whatever the current status, done or still running included.
            synchronized (jobMap) {
                // retry меняет ту же запись: статус обратно в очередь,
                // прежнюю ошибку снимаем
                if ("cancel".equals(action)) {
                    jobMap.put("status", "cancelled");
                    jobMap.put("ok", Boolean.FALSE);
                    jobMap.put("error", "отменено");
                } else {
                    jobMap.put("status", "queued");
                    jobMap.put("error", null);
                }
                json = Json.write(jobMap);
            }
            // Scheduled after the lock is released; rerun checks for queued again, so a cancel
            // that lands first wins.
            if ("retry".equals(action)) pool.execute(() -> rerun(id, jobMap));
            send(out, 200, json, null);
            return;
        }

        // --- POST /call => {ok,result,artifacts,error,job}
        if ("POST".equals(req.method) && "/call".equals(path)) {
            if (!auth(req, out)) return;
            handleCall(req, out, query);
            return;
        }

        send(out, 404, Json.write(error("нет такой ручки")), null);
    }

    private void handleCall(Request req, OutputStream out, String query) throws IOException {
        Map<String, Object> body;
        try {
            // An empty body is answered before parsing is tried.
            if (req.body.length == 0) {
                send(out, 400, Json.write(error("тело не JSON")), null);
                return;
            }
            // Json.parseObject failures arrive as RuntimeException and are caught below, giving
            // the same 400.
            body = Json.parseObject(Json.fromUtf8(req.body));
        } catch (RuntimeException e) {
            send(out, 400, Json.write(error("тело не JSON")), null);
            return;
        }
        Object toolVal = body.get("tool");
        // A missing or non-string tool field is a 400, before any lookup.
        if (!(toolVal instanceof String)) {
            send(out, 400, Json.write(error("нет поля tool")), null);
            return;
        }
        String toolId = (String) toolVal;
        RoomTool tool = tools.get(toolId);
        // A disabled tool gets the same 404 as an unknown id, and the reply lists the enabled ids.
        if (tool == null || !tool.isEnabled()) {
            Map<String, Object> e = error("нет такого инструмента");
            e.put("tools", new ArrayList<Object>(toolIds()));
            send(out, 404, Json.write(e), null);
            return;
        }

        // Missing or non-object args become an empty map, so a high-risk tool then always needs
        // confirmation.
        @SuppressWarnings("unchecked") Map<String, Object> args =
                (body.get("args") instanceof Map)
                        ? (Map<String, Object>) body.get("args") : new LinkedHashMap<String, Object>();

        // risk=high без args.confirm=true не вызывается: 409 + confirm_schema.
        if ("high".equals(tool.risk) && !Boolean.TRUE.equals(args.get("confirm"))) {
            // Only a JSON boolean true passes the check above; the string "true" or 1 still gets
            // 409, and no job record is made for it.
            ConfirmListener l = this.confirmListener;
            if (l != null) {
                // ошибка слушателя не мешает ответу
                try { l.onConfirmationRequired(toolId, args); }
                catch (RuntimeException ignored) {}
            }
            Map<String, Object> e = error(
                    "нужно подтверждение: risk=high, args.confirm=true");
            e.put("tool", toolId);
            e.put("confirm_schema", Json.obj("confirm", Boolean.TRUE));
            send(out, 409, Json.write(e), null);
            return;
        }

        // время вызова — для журнала
        long started = System.currentTimeMillis();

        // --- запуск ---------------------------------------------------------
        // инструмент выполняется на рабочем потоке запроса; запись задачи
        // остаётся в jobs.
        long id = jobSeq.incrementAndGet();
        // A first call starts as running, never queued; only retry puts a record in the queued
        // state.
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", id);
        job.put("tool", toolId);
        job.put("status", "running");
        job.put("progress", 0.0);
        job.put("created", iso());
        // Stored before invoke, so GET /jobs/<id> during the call already shows running.
        jobs.put(String.valueOf(id), job);
        // The args map is kept by reference, so a retry passes exactly what this call got, confirm
        // flag included.
        jobArgs.put(String.valueOf(id), args);

        Map<String, Object> resp = new LinkedHashMap<>();
        try {
            // Runs on this pool thread; the HTTP reply waits until the tool returns.
            RoomResult rr = tool.invoke(args);
            resp.put("ok", Boolean.TRUE);
            // A null RoomResult is allowed and yields a null result with an empty artifacts list.
            resp.put("result", rr == null ? null : rr.result);
            resp.put("artifacts", rr == null ? new ArrayList<Object>() : rr.artifacts);
            resp.put("error", null);
            synchronized (job) {
                if (!"cancelled".equals(job.get("status"))) job.put("status", "done");
                job.put("progress", 1.0);
            }
        } catch (Throwable t) {
            // ошибку инструмента отдаём как ok:false, не роняя сервис
            resp.put("ok", Boolean.FALSE);
            resp.put("result", null);
            resp.put("artifacts", new ArrayList<Object>());
            String msg = t.getMessage();
            // A Throwable without a message is reported by class name, for example
            // "NullPointerException".
            resp.put("error", msg == null ? t.getClass().getSimpleName() : msg);
            synchronized (job) {
                if (!"cancelled".equals(job.get("status"))) job.put("status", "error");
                job.put("progress", 1.0);
            }
        }
        // The response embeds the same record map kept in jobs, which other threads may change,
        // hence the lock when it is written out below.
        resp.put("job", job);
        // The journal gets code 200 even when ok is false, because the HTTP reply itself is 200.
        journal(toolId, (Boolean) resp.get("ok"), 200,
                System.currentTimeMillis() - started);
        String json;
        synchronized (job) { json = Json.write(resp); }
        send(out, 200, json, null);
    }

    /** A retried job: its tool runs again with the call's args, the record goes back to running. */
    private void rerun(String id, Map<String, Object> job) {
        // The tool is found again from the id stored in the record.
        RoomTool tool = tools.get((String) job.get("tool"));
        synchronized (job) {
            if (!"queued".equals(job.get("status"))) return;    // cancelled in the meantime
            job.put("status", "running");
            job.put("progress", 0.0);
        }
        long started = System.currentTimeMillis();
        boolean ok = false;
        try {
            // A tool disabled since the first call is not invoked, and ok stays false, so the
            // record ends as error.
            if (tool.isEnabled()) { tool.invoke(jobArgs.get(id)); ok = true; }
        } catch (Throwable ignored) {
            // as in handleCall: a failing tool leaves the job in error, the service runs on
        }
        synchronized (job) {
            if (!"cancelled".equals(job.get("status"))) job.put("status", ok ? "done" : "error");
            job.put("progress", 1.0);
        }
        // Journaled like a direct call, with the same 200 code.
        journal((String) job.get("tool"), ok, 200, System.currentTimeMillis() - started);
    }

    /**
     * Проверка токена (иначе 403) — общий вход для /call, /jobs и
     * /journal. Сверка через {@link MessageDigest#isEqual}, без раннего
     * выхода по байтам.
     */
    private boolean auth(Request req, OutputStream out) throws IOException {
        // Header names were lowercased in readRequest, so X-Room-Token matches in any letter case.
        String t = req.headers.get("x-room-token");
        if (t == null || !constantTimeEquals(t, token)) {
            send(out, 403, Json.write(error(
                    "нужен токен комнаты (X-Room-Token)")), null);
            return false;
        }
        return true;
    }

    private static boolean constantTimeEquals(String a, String b) {
        try {
            // Compares the UTF-8 bytes of both strings; different lengths give false.
            return MessageDigest.isEqual(Json.utf8(a), Json.utf8(b));
        } catch (RuntimeException e) {
            return false;            // ошибка кодирования — просто не проходит
        }
    }

    // --- журнал вызовов на диске -------------------------------------

    /**
     * Строка журнала: время, tool, ok, код, мс. Аргументы и результат
     * не пишутся. Строка, в которую попал токен комнаты, на диск не
     * уходит.
     */
    private synchronized void journal(String tool, boolean ok, int code, long ms) {
        // With no journal file nothing is written; the method is synchronized so appends and trims
        // from different pool threads do not interleave.
        if (journalFile == null) return;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("ts", iso());
        e.put("tool", tool);
        e.put("ok", Boolean.valueOf(ok));
        e.put("status", (long) code);
        e.put("ms", ms);
        String line = Json.write(e);
        if (line.indexOf(token) >= 0) return;
        try {
            File dir = journalFile.getParentFile();
            // The mkdirs result is not checked; if the directory is still missing,
            // FileOutputStream throws and the catch below drops the line.
            if (dir != null && !dir.exists()) dir.mkdirs();
            // Opened in append mode and closed after each line.
            FileOutputStream os = new FileOutputStream(journalFile, true);
            try { os.write(Json.utf8(line + "\n")); }
            finally { os.close(); }
            trimJournal();
        } catch (IOException ignored) {
            // журнал — архив, а не краш обработчика
        }
    }

    /** За 256 КБ журнал режем до последних 200 строк. */
    private void trimJournal() {
        // The limit is 262144 bytes; below it nothing is read.
        if (journalFile.length() < 256 * 1024) return;
        try {
            // The whole file is read into memory; the loop repeats because read may return fewer
            // bytes than asked.
            byte[] data = new byte[(int) journalFile.length()];
            FileInputStream is = new FileInputStream(journalFile);
            try {
                int pos = 0;
                while (pos < data.length) {
                    int got = is.read(data, pos, data.length - pos);
                    if (got <= 0) break;
                    pos += got;
                }
            } finally { is.close(); }
            String[] lines = Json.fromUtf8(data).split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.length - 200); i < lines.length; i++)
                sb.append(lines[i]).append('\n');
            // Overwrites the file with the kept lines, each ending in a newline.
            FileOutputStream os = new FileOutputStream(journalFile, false);
            try { os.write(Json.utf8(sb.toString())); }
            finally { os.close(); }
        } catch (IOException ignored) {}
    }

    /** Последние n записей журнала разобранными — для GET /journal. */
    private List<Object> journalTail(int n) {
        List<Object> out = new ArrayList<>();
        // A missing journal file, or none configured, gives an empty list.
        if (journalFile == null || !journalFile.isFile()) return out;
        try {
            byte[] data = new byte[(int) journalFile.length()];
            FileInputStream is = new FileInputStream(journalFile);
            try {
                int pos = 0;
                while (pos < data.length) {
                    int got = is.read(data, pos, data.length - pos);
                    if (got <= 0) break;
                    pos += got;
                }
            } finally { is.close(); }
            String[] lines = Json.fromUtf8(data).split("\n");
            // Takes the last n split lines and skips blank or unparseable ones, so fewer than n
            // entries may come back.
            for (int i = Math.max(0, lines.length - n); i < lines.length; i++) {
                if (lines[i].trim().length() == 0) continue;
                try { out.add(Json.parse(lines[i])); } catch (RuntimeException ignored) {}
            }
        } catch (IOException ignored) {}
        return out;
    }

    // --- разбор запроса ----------------------------------------------

    private static final class Request {
        String method = "";
        String path = "";
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        /**
         * Stays empty when there is no Content-Length header.
         */
        byte[] body = new byte[0];
    }

    private static Request readRequest(InputStream in) throws IOException {
        // Заголовки читаем побайтно до пустой строки (не больше 64 КБ),
        // чтобы не забрать из потока начало тела.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // matched counts progress through CR LF CR LF: 0 to 1 on CR, 1 to 2 on LF, 2 to 3 on CR, 3
        // to 4 on LF. Any other byte resets it, and a stray CR restarts at 1; for CR CR LF CR LF
        // the second CR sets 1 and the end is still found.
        int matched = 0;
        // At 64 KB without a blank line the loop stops and whatever was read is parsed as the
        // head.
        while (head.size() < 64 * 1024) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            if ((matched == 0 || matched == 2) && b == '\r') matched++;
            else if ((matched == 1 || matched == 3) && b == '\n') {
                matched++;
                if (matched == 4) break;
            } else matched = (b == '\r') ? 1 : 0;
        }
        String[] lines = Json.fromUtf8(head.toByteArray()).split("\r\n");
        if (lines.length == 0) return null;
        // The request line needs at least a method and a target split by a space; "GET" alone
        // returns null.
        String[] first = lines[0].split(" ");
        if (first.length < 2) return null;

        Request r = new Request();
        r.method = first[0];
        r.path = first[1];
        // Header lines without a colon, or starting with one, are skipped; a repeated header
        // replaces the earlier value.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
        }
        int len = 0;
        String cl = r.headers.get("content-length");
        if (cl != null) {
            // A non-numeric Content-Length is treated as 0, so the body stays empty.
            try { len = Integer.parseInt(cl); } catch (NumberFormatException ignored) {}
        }
        if (len < 0 || len > 1024 * 1024) return null;          // тело больше 1 МБ не принимаем
        byte[] body = new byte[len];
        // читаем до Content-Length; при раннем EOF остаток тела остаётся нулями
        int pos = 0;
        // Reads exactly len bytes and no more.
        while (pos < len) {
            int got = in.read(body, pos, len - pos);
            if (got < 0) break;
            pos += got;
        }
        r.body = body;
        return r;
    }

    // --- ответ -------------------------------------------------------

    private static void send(OutputStream out, int status, String json,
                             Map<String, String> extraHeaders) throws IOException {
        // Content-Length is the UTF-8 byte count, not the character count: a Cyrillic letter takes
        // two bytes.
        byte[] body = Json.utf8(json);
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        h.append("Content-Type: application/json; charset=utf-8\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        // Each connection carries one request; the pool task closes the socket after this.
        h.append("Connection: close\r\n");
        h.append("Cache-Control: no-store\r\n");
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet())
                h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("\r\n");
        out.write(Json.utf8(h.toString()));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        // A code not listed still goes out with its own number, only with the text "Internal
        // Server Error".
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 429: return "Too Many Requests";
            case 503: return "Service Unavailable";
            default:  return "Internal Server Error";
        }
    }

    // --- мелочи ------------------------------------------------------

    private static Map<String, Object> error(String msg) {
        // Mutable so callers can add fields such as tools or confirm_schema before writing it.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", msg);
        return m;
    }

    private static String iso() {
        // A new formatter per call, because SimpleDateFormat is not safe to share across threads;
        // whole seconds in UTC.
        SimpleDateFormat f = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** 24 случайных байта из SecureRandom, base64url. */
    public static String newToken() {
        // 24 bytes are exactly 8 groups of three, so the encoding is 32 characters with no padding
        // to strip.
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.urlEncode(b);
    }

    /** Base64-кодирование без зависимостей: для ключа, подписи и токенов. */
    static final class Base64 {
        private static final String ALPHABET =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        static String encode(byte[] in) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            // The test amounts to i + 3 <= length, so only whole 3-byte groups are taken here.
            // With 5 bytes there is one group and rem is 2.
            while (i + 2 < in.length) {
                // Packs three bytes into 24 bits, then emits four 6-bit indexes from the high bits
                // down.
                int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8) | (in[i + 2] & 0xff);
                out.append(ALPHABET.charAt((v >> 18) & 0x3f));
                out.append(ALPHABET.charAt((v >> 12) & 0x3f));
                out.append(ALPHABET.charAt((v >> 6) & 0x3f));
                out.append(ALPHABET.charAt(v & 0x3f));
                i += 3;
            }
            // rem is 0, 1 or 2; for 0 no padding is added.
            int rem = in.length - i;
            if (rem == 1) {
                // One byte 0xFF gives v = 0xFF0000, indexes 63 and 48, so the output is "/w==".
                int v = (in[i] & 0xff) << 16;
                out.append(ALPHABET.charAt((v >> 18) & 0x3f));
                out.append(ALPHABET.charAt((v >> 12) & 0x3f));
                out.append("==");
            } else if (rem == 2) {
                int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8);
                out.append(ALPHABET.charAt((v >> 18) & 0x3f));
                out.append(ALPHABET.charAt((v >> 12) & 0x3f));
                out.append(ALPHABET.charAt((v >> 6) & 0x3f));
                out.append('=');
            }
            return out.toString();
        }

        /** url-safe без padding */
        static String urlEncode(byte[] in) {
            // Swaps + and / for - and _ and strips every =.
            return encode(in).replace('+', '-').replace('/', '_').replace("=", "");
        }
    }

    // --- Builder -----------------------------------------------------

    /**
     * Сборщик комнаты; {@code platform} по умолчанию {@code android}.
     */
    public static final class Builder {
        private final String room;
        private final String name;
        private final String version;
        private final String device;
        /**
         * Overridden by platform(); goes into the manifest as given.
         */
        private String platform = "android";
        private final List<RoomTool> tools = new ArrayList<>();
        private byte[] seed;
        private String token;
        private File journalFile;
        /**
         * Left at 0 unless port() is called.
         */
        private int port;   // 0 — свободный порт выдаёт система

        public Builder(String room, String name, String version, String device) {
            this.room = room;
            this.name = name;
            this.version = version;
            this.device = device;
        }

        public Builder platform(String p) { this.platform = p; return this; }

        public Builder addTool(RoomTool t) { this.tools.add(t); return this; }

        /** Свой seed — стабильный pubkey между запусками. */
        public Builder seed(byte[] seed32) { this.seed = seed32; return this; }

        public Builder token(String t) { this.token = t; return this; }

        /** Файл журнала вызовов; без него журнала нет. */
        public Builder journal(File f) { this.journalFile = f; return this; }

        public Builder port(int p) { this.port = p; return this; }

        /**
         * All validation happens in the constructor, so an invalid setup fails here with
         * IllegalArgumentException.
         */
        public RoomHost build() { return new RoomHost(this); }
    }
}
