/*
 * Runs one chat turn with the assistant through a tool-use loop on a single background thread, and
 * reports progress and the outcome on the main thread. ask loads the model settings and hands off
 * to askWith. askWith builds the tool context through context, the tool registry, a permission
 * policy and the message list from HarnessPrompt, then drives runLoop with a remote model runtime.
 * Actions that need approval go to the caller's Confirm, and askHuman supplies a blocking dialog
 * for that. A stored preference chooses between this loop core and the plain model core, and
 * httpGet serves the http_get tool.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import online.sybevo.harness.diag.TraceLog;
import online.sybevo.harness.loop.AgentLoop;
import online.sybevo.harness.loop.LoopResult;
import online.sybevo.harness.model.ModelRuntime;
import online.sybevo.harness.model.Msg;
import online.sybevo.harness.model.RemoteDirectRuntime;
import online.sybevo.harness.model.Role;
import online.sybevo.harness.model.UrlConnectionChatTransport;
import online.sybevo.harness.perm.PermissionPolicy;
import online.sybevo.harness.tools.ToolContext;
import online.sybevo.harness.tools.ToolContexts;
import online.sybevo.harness.tools.ToolRegistry;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolsV1;

/**
 * Диалог со «Связью» через цикл tool-use (AgentLoop): модель отвечает и сама вызывает инструменты
 * приложения и телефона. Запуск строго в фоне.
 */
public final class SvyazChat {
    /** Ключ настройки режима ядра: {@code llm} (по умолчанию) или {@code loop} — цикл tool-use. */
    public static final String PREF_CORE = "agent.core";
    /**
     * Values stored under PREF_CORE; anything other than CORE_LOOP, including a missing key,
     * counts as the plain model core.
     */
    public static final String CORE_LLM = "llm", CORE_LOOP = "loop";

    /** true, если «Связь» должна идти через цикл ↻ (переключатель ядра). */
    public static boolean loopEnabled(Context context) {
        return CORE_LOOP.equals(AgentConfig.prefs(context).getString(PREF_CORE, CORE_LLM));
    }
    /**
     * Saves the choice with apply, which writes asynchronously, and returns the requested flag
     * unchanged so callers can use it inline; setLoop(ctx, true) returns true at once.
     */
    public static boolean setLoop(Context context, boolean on) {
        AgentConfig.prefs(context).edit().putString(PREF_CORE, on ? CORE_LOOP : CORE_LLM).apply();
        return on;
    }

    /** Предел шагов цикла. */
    public static final int MAX_STEPS = 12;

    /**
     * Fallback system prompt, used only when HarnessPrompt yields a system text that is blank
     * after trimming; it lists the tools, working rules and limits for the model.
     */
    private static final String SYSTEM_PROMPT =
            "Ты — агент владельца (Степан) внутри приложения «Связь» на Android. Это не справочная: у тебя есть глаза и руки "
            + "в приложении и на телефоне.\n"
            + "\nИНСТРУМЕНТЫ:\n"
            + "• app_state — что сейчас в приложении (раздел, связь, серверы, ключ);\n"
            + "• goto — перейти в раздел «Связи» (home, browser, chat, terminal, settings, data, news);\n"
            + "• vpn — включить или выключить связь;\n"
            + "• device_state / observe — что на экране телефона (элементы, id, координаты);\n"
            + "• tap_text / tap_id / tap / type_text / press_back / scroll / open_app — действия на телефоне;\n"
            + "• list_dir / read_file / write_file — файлы в рабочем каталоге приложения;\n"
            + "• http_get — чтение адреса из белого списка;\n"
            + "• shell_app — безопасная команда в рабочем каталоге;\n"
            + "• clipboard_set / share_file / note_add / set_task — буфер, «отдать файл», заметка, задача;\n"
            + "• web_search / web_page — найти в интернете и прочитать страницу (свежие факты, погода, цены, новости).\n"
            + "\nКАК РАБОТАТЬ:\n"
            + "1. Не выдумывай состояние — смотри: app_state / device_state / observe. Нет данных — так и скажи.\n"
            + "2. Делай, а не описывай: просят открыть, нажать, проверить — вызови инструмент и доложи результат.\n"
            + "3. Инструмента нет в списке или он отказал — честно скажи, чего не хватает (служба, право, файл).\n"
            + "4. Отвечай по-русски, на «ты», коротко и по делу. Без вступлений и извинений.\n"
            + "\nГРАНИЦЫ:\n"
            + "• секреты, ключи и пароли в чат не выводить;\n"
            + "• банки, Госуслуги, платежи и чужие личные кабинеты не трогать;\n"
            + "• на боевом сервере ничего не удалять и не перезаписывать без подтверждения владельца.";

    private SvyazChat() {
    }

    /**
     * Callbacks for one askWith run; askWith posts every call through a main-looper Handler, so
     * implementations may touch the UI. A run ends with a single done or fail, after any step
     * calls.
     */
    public interface Cb {
        /** промежуточный шаг цикла (вызов инструмента) */
        void step(String line);

        /**
         * Receives the trimmed answer, never empty because a placeholder replaces a blank reply,
         * plus the step and tool-call counts from the loop result.
         */
        void done(String text, int steps, int calls);

        /**
         * Gets either the loop's error text or an exception message, falling back to the
         * exception's simple class name when the message is null.
         */
        void fail(String message);
    }

    /** Согласование действия, которое не разрешено политикой. */
    public interface Confirm {
        /** true — разрешить действие. confirm == null → отказ. */
        boolean allow(ToolSpec tool, String input);
    }

    /**
     * One worker thread, so requests queue and run one at a time in submission order and two loops
     * never overlap.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    /** Загружает настройки модели; без ключа — сразу ошибка. Параметр screen не используется. */
    public static void ask(final Activity activity, String screen, String notice,
                           List<String[]> history, final Confirm confirm, final Cb cb) {
        AgentConfig cfg = AgentConfig.load(activity);
        // Unlike askWith's callbacks, this fail runs synchronously on the caller's thread rather
        // than being posted.
        if (cfg == null) {
            cb.fail("Ключ модели не задан. Настройки → «Агент: ключ модели и диалог».");
            return;
        }
        askWith(activity, cfg, notice, history, confirm, cb);
    }

    /** Собирает промпт и историю, запускает цикл в фоновом потоке; ответы — в главном потоке. */
    public static void askWith(final Activity activity, final AgentConfig cfg, String notice,
                               List<String[]> history, final Confirm confirm, final Cb cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(() -> {
            try {
                // Context and registry are rebuilt on the worker for every call, so file, device
                // and clipboard bindings refer to the activity passed in.
                ToolContext ctx = context(activity);
                ToolRegistry registry = SvyazHarness.registry(activity, ctx);
                TraceLog trace = new TraceLog();
                // A new policy per run, so any state it holds does not carry over between runs.
                PermissionPolicy policy = new PermissionPolicy();
                policy.setAllowAllReads(true);            // чтение — без подтверждения

                // Системный промпт из HarnessPrompt; если он пуст — встроенный.
                List<Msg> messages = new ArrayList<>();
                PromptBudget.Built prompt = HarnessPrompt.build(activity, notice, history);
                // If the built system text is blank after trimming, the built-in prompt is used;
                // otherwise the untrimmed text is sent as is.
                String system = prompt.system.trim().isEmpty() ? SYSTEM_PROMPT : prompt.system;
                messages.add(new Msg(Role.SYSTEM, system, new ArrayList<>(), "", ""));
                // Справочный блок — отдельным системным сообщением, если он есть.
                if (!prompt.reference.trim().isEmpty())
                    messages.add(new Msg(Role.SYSTEM, prompt.reference, new ArrayList<>(), "", ""));
                // Each history entry is a pair {role, text}; only the exact role "user" maps to
                // USER, and any other string, for example "bot", becomes ASSISTANT.
                for (String[] turn : prompt.history)
                    messages.add(new Msg("user".equals(turn[0]) ? Role.USER : Role.ASSISTANT,
                            turn[1], new ArrayList<>(), "", ""));
                // The question goes last, after the system messages and the history.
                messages.add(new Msg(Role.USER, prompt.question, new ArrayList<>(), "", ""));

                ModelRuntime runtime = new RemoteDirectRuntime(cfg.base, cfg.model, cfg.key,
                        new UrlConnectionChatTransport(), 0);
                // A null Confirm denies every request. Each step line is posted to the main
                // thread, and the lambda returns Unit because it implements a Kotlin Function1.
                LoopResult result = runLoop(runtime, messages, ctx, registry, policy, MAX_STEPS,
                        (spec, input) -> confirm != null && confirm.allow(spec, input),
                        text -> {
                            main.post(() -> cb.step(text));
                            return Unit.INSTANCE;
                        });
                // A non-empty error wins even if the loop also produced text; that text is dropped
                // and only fail is posted.
                if (result.getError() != null && !result.getError().isEmpty()) {
                    main.post(() -> cb.fail(result.getError()));
                    return;
                }
                String out = result.getText() == null ? "" : result.getText().trim();
                if (out.isEmpty()) out = "Модель не дала текстового ответа. Спроси иначе.";
                // Copied into a final local so the posted lambda can capture it.
                final String text = out;
                main.post(() -> cb.done(text, result.getSteps(), result.getCalls()));
            } catch (Exception e) {
                // Also catches failures while building the context, registry, prompt or runtime,
                // not just in the loop.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                main.post(() -> cb.fail(msg));
            }
        });
    }

    /** Цикл ↻: модель ↔ инструменты, не более maxSteps шагов. */
    static LoopResult runLoop(ModelRuntime runtime, List<Msg> messages, ToolContext ctx, ToolRegistry registry,
                              PermissionPolicy policy, int maxSteps,
                              Function2<ToolSpec, String, Boolean> confirm,
                              Function1<String, Unit> onStep) {
        // Uses its own TraceLog, separate from the one made in askWith, and passes a no-op
        // callback ahead of onStep.
        AgentLoop loop = new AgentLoop(runtime, registry, policy, new TraceLog(), maxSteps);
        return loop.run(messages, ctx, confirm, c -> Unit.INSTANCE, onStep);
    }

    /**
     * Контекст инструментов: рабочая папка work, корни чтения, устройство, экран, переходы,
     * состояние приложения, заметка, задача, буфер, «отдать файл» и сеть для http_get.
     */
    static ToolContext context(Activity activity) {
        // Working folder under the internal files dir, created on first use; the mkdirs result is
        // not checked.
        File base = new File(activity.getFilesDir(), "work");
        if (!base.exists()) base.mkdirs();
        List<File> readRoots = new ArrayList<>();
        readRoots.add(base);
        // getExternalFilesDir can return null when shared storage is unavailable; the work folder
        // is then the only read root.
        File external = activity.getExternalFilesDir(null);
        if (external != null) readRoots.add(external);
        return ToolContexts.forApp(activity.getPackageName(), "1.306", base, readRoots, new SvyazDevice(activity),
                () -> AppTools.screen(activity),
                target -> {
                    // Navigation counts as successful only when the reply starts with "открыл"; a
                    // null or any other reply gives false.
                    String reply = AppTools.goTo(activity, target);
                    return reply != null && reply.startsWith("открыл");
                },
                () -> SvyazHarness.appState(activity),
                text -> {
                    // A note becomes a graph node titled with at most the first 90 characters and
                    // holding the full text; a 120-character note gets a 90-character title.
                    // try-with-resources closes the graph after each call.
                    try (SqlGraph g = new SqlGraph(activity)) {
                        g.addNode("note", text.length() > 90 ? text.substring(0, 90) : text, text);
                        return true;
                    }
                },
                (title, detail) -> {
                    // Задача ложится на доску агента новой карточкой: её показывает widget tasks, снимает undo.
                    try (SqlGraph g = new SqlGraph(activity)) {
                        // Returns whatever boardAdd reports; the graph is closed after every task.
                        return g.boardAdd(title, detail);
                    }
                },
                text -> {
                    // The clip label is the app's name, and the text replaces the current primary
                    // clip.
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Связь", text));
                    return Unit.INSTANCE;
                },
                file -> {
                    // AgentFileProvider отдаёт только файлы из самой папки work; путь уже канонический.
                    try {
                        // Only files whose parent is exactly the canonical work folder are shared:
                        // work/a.txt passes, work/sub/a.txt returns null, and so does an
                        // IOException while resolving the base.
                        if (!base.getCanonicalFile().equals(file.getParentFile())) return null;
                    } catch (IOException e) {
                        return null;
                    }
                    Uri uri = AgentFileProvider.uriFor(file);
                    // MIME type comes from the content resolver; an unknown type falls back to
                    // application/octet-stream.
                    String type = activity.getContentResolver().getType(uri);
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(type == null ? "application/octet-stream" : type)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser needs FLAG_ACTIVITY_NEW_TASK when started from outside an
                    // activity stack; the read-URI flag on the send intent lets the receiving app
                    // open the file.
                    activity.startActivity(Intent.createChooser(send, "Отдать файл")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return "открыл меню «Поделиться» для " + file.getName();
                },
                SvyazChat::httpGet);
    }

    /** GET для http_get: тело ответа текстом, не больше предела ToolsV1 с запасом в символ. */
    static String httpGet(String url) {
        // Declared outside the try so finally can disconnect on every path.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(20_000);
            int code = conn.getResponseCode();
            // A non-2xx status, for example 404, becomes IOException "ответ 404" and is rethrown
            // below as unchecked.
            if (code < 200 || code >= 300) throw new IOException("ответ " + code);
            // The body is read as UTF-8 in 8192-char chunks whatever charset the server declares;
            // appending stops at end of stream or once the collected length is past
            // ToolsV1.HTTP_LIMIT, checked before each append.
            StringBuilder out = new StringBuilder();
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                while ((n = in.read(buf)) > 0 && out.length() <= ToolsV1.HTTP_LIMIT) out.append(buf, 0, n);
            }
            return out.toString();
        } catch (IOException e) {
            // Kotlin-колбэк не объявляет исключений: ToolsV1 покажет его текст.
            throw new UncheckedIOException(e.getMessage(), e);
        } finally {
            // Releases the connection whether the read succeeded or threw.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Спрашивает человека диалогом и ждёт ответа до 90 секунд; true — при «Разрешить».
     * Вызывать не из главного потока: ожидание идёт через latch.
     */
    public static boolean askHuman(Activity activity, ToolSpec tool, String prompt) {
        // Released once, by either button or by a failure to show the dialog; the one-element
        // array is a mutable holder the button lambdas can write.
        CountDownLatch done = new CountDownLatch(1);
        final boolean[] allow = {false};
        new Handler(Looper.getMainLooper()).post(() -> {
            // A null tool gives a generic title; a null or empty prompt shows a default question
            // instead.
            String title = tool == null ? "действие" : tool.getTitle();
            String msg = prompt == null ? "" : prompt;
            try {
                // Not cancelable, so back or an outside tap cannot close the dialog without a
                // choice that releases the latch.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg.isEmpty() ? "Разрешить это действие?" : msg)
                        .setPositiveButton("Разрешить", (d, w) -> { allow[0] = true;
                            done.countDown();
                        })
                        .setNegativeButton("Отказать", (d, w) -> { allow[0] = false;
                            done.countDown();
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                done.countDown();          // не смогли показать — fail-closed: отказываем
            }
        });
        try {
            // After 90 seconds with no answer, await returns false and the action is denied; a
            // later button press sets the flag, but nothing reads it.
            return done.await(90, TimeUnit.SECONDS) && allow[0];
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;              // прервали — отказ (fail-closed)
        }
    }
}
