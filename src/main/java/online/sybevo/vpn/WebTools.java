/*
 * Offers the agent two tools, web_search and web_page, backed by WebNet, but only while a
 * preference switch is on. specs builds each tool's description, a JSON Schema for its arguments,
 * a card-label function and a handler. Each handler validates its arguments without touching the
 * network, times the WebNet call, and returns WebNet's text rendering or its failure reason.
 * Completed server calls, successful or not, are logged and appended to a journal through
 * ConfigStore.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import online.sybevo.harness.tools.Risk;
import online.sybevo.harness.tools.ToolContext;
import online.sybevo.harness.tools.ToolPlugin;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Инструменты агента для интернета: поиск и чтение страниц через сервер.
 *
 * Поиск даёт 1–5 коротких результатов (название, адрес, дата), дальше модель
 * выбирает и читает нужные страницы. Каждый вызов пишется в журнал.
 */
public final class WebTools implements ToolPlugin {

    /**
     * Preference key for the switch; when unset, enabled() treats it as true.
     */
    public static final String PREF_ENABLED = "agent.web";

    /** Потолок текста страницы, в знаках. */
    static final int PAGE_CHARS = 8000;

    /**
     * Read once at construction, so a later setEnabled affects only instances created afterwards.
     */
    private final boolean on;
    private final Context app;

    public WebTools(Context context) {
        // A null context leaves app null, which turns journal into a no-op.
        this.app = context == null ? null : context.getApplicationContext();
        this.on = enabled(app);
    }

    /**
     * Sets the switch directly with no context, so nothing is journaled.
     */
    WebTools(boolean on) {
        this.app = null;
        this.on = on;
    }

    /** Рубильник веб-поиска; без контекста и по умолчанию — включён. */
    public static boolean enabled(Context c) {
        // Short-circuit: a null context counts as enabled without reading preferences.
        return c == null || AgentConfig.prefs(c).getBoolean(PREF_ENABLED, true);
    }

    public static void setEnabled(Context c, boolean on) {
        if (c == null) {
            return;
        }
        // apply() writes asynchronously; existing instances keep their captured value.
        AgentConfig.prefs(c).edit().putBoolean(PREF_ENABLED, on).apply();
    }

    @Override
    public String getId() {
        return "web";
    }

    @Override
    public List<ToolSpec> specs(ToolContext ctx) {
        // When disabled, no tools are offered at all.
        if (!on) {
            return Collections.emptyList();
        }
        List<ToolSpec> out = new ArrayList<>();
        try {
            addSpecs(out);
        } catch (JSONException e) {
            Log.w("SVYAZ-WEB", "описания инструментов не собраны: " + e);
            return Collections.emptyList();
        }
        return out;
    }

    private void addSpecs(List<ToolSpec> out) throws JSONException {
        out.add(new ToolSpec(
                "web_search",
                "Поиск в интернете",
                "найти в интернете: 1–5 результатов с названием, адресом и датой. "
                        + "после поиска прочитай 1–3 страницы через web_page и отвечай фактами со ссылками",
                new JSONObject()
                        .put("type", "object")
                        .put("properties", new JSONObject()
                                .put("query", new JSONObject()
                                        .put("type", "string")
                                        .put("description", "что искать, словами человека"))
                                .put("limit", new JSONObject()
                                        .put("type", "integer")
                                        .put("description", "сколько результатов, 1–5 (по умолчанию 5)")))
                        .put("required", new JSONArray().put("query")),
                Risk.READ, 25_000L, true,
                // Подпись карточки: запрос, не длиннее 60 знаков.
                args -> {
                    String q = args.optString("query", "").trim();
                    if (q.isEmpty()) {
                        return "ищу в интернете";
                    }
                    // For example, a 70-char query shows its first 60 chars followed by "…".
                    return "ищу: «" + (q.length() > 60 ? q.substring(0, 60) + "…" : q) + "»";
                },
                (args, c) -> search(args)));
        out.add(new ToolSpec(
                "web_page",
                "Прочитать страницу",
                "прочитать страницу из интернета: название, дата публикации (или «не указана» с датой проверки) "
                        + "и текст до 8000 знаков. адрес — полный, с http(s)://",
                new JSONObject()
                        .put("type", "object")
                        .put("properties", new JSONObject()
                                .put("url", new JSONObject()
                                        .put("type", "string")
                                        .put("description", "полный адрес страницы")))
                        .put("required", new JSONArray().put("url")),
                Risk.READ, 25_000L, true,
                // Подпись карточки: хост читаемой страницы.
                args -> {
                    String host = hostOf(args.optString("url", ""));
                    return host.isEmpty() ? "читаю страницу" : "читаю: " + host;
                },
                (args, c) -> page(args)));
    }

    /* ---------- действия ---------- */

    private ToolResult search(JSONObject args) {
        String query = args.optString("query", "").trim();
        // The length is checked after trimming, so " a " is rejected before any request is made.
        if (query.length() < 2) {
            return ToolResult.fail("слишком короткий запрос");
        }
        // The limit defaults to 5 when absent or non-numeric; WebNet.search then clamps it to 1–5.
        int limit = args.optInt("limit", 5);
        long started = System.currentTimeMillis();
        WebNet.Resp r = WebNet.search(app, query, limit);
        // The measured time covers the whole WebNet call, including a retry on the second base.
        long took = System.currentTimeMillis() - started;
        if (!r.ok()) {
            Log.i("SVYAZ-WEB", "поиск «" + query + "»: " + r.code + " " + WebNet.reason(r));
            journal("поиск не вышел: " + r.code + ", " + took + " мс");
            return ToolResult.fail(WebNet.reason(r), took);
        }
        try {
            String text = WebNet.searchText(r.body);
            Log.i("SVYAZ-WEB", "поиск «" + query + "»: " + took + " мс, знаков " + text.length());
            // The journal takes the count from the server's "count" field, not from the items
            // array, and records 0 if the field is absent.
            journal("поиск: " + countOf(r.body) + " результатов, " + r.body.length() + " Б, " + took + " мс");
            return ToolResult.ok(text, took);
        } catch (Exception e) {
            // A parse failure returns a failure without a journal entry.
            return ToolResult.fail("ответ поиска не разобрался: " + e.getMessage(), took);
        }
    }

    private ToolResult page(JSONObject args) {
        String url = args.optString("url", "").trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return ToolResult.fail("нужен полный адрес с http(s)://");
        }
        long started = System.currentTimeMillis();
        // PAGE_CHARS is sent to the server as max_chars and is used again in pageText to cut the
        // text.
        WebNet.Resp r = WebNet.page(app, url, PAGE_CHARS);
        long took = System.currentTimeMillis() - started;
        if (!r.ok()) {
            Log.i("SVYAZ-WEB", "страница " + url + ": " + r.code + " " + WebNet.reason(r));
            journal("страница " + hostOf(url) + " не вышла: " + r.code + ", " + took + " мс");
            return ToolResult.fail(WebNet.reason(r), took);
        }
        try {
            String text = WebNet.pageText(r.body, PAGE_CHARS);
            Log.i("SVYAZ-WEB", "страница " + hostOf(url) + ": " + took + " мс, знаков " + text.length());
            journal("страница " + hostOf(url) + ": " + r.body.length() + " Б, " + took + " мс");
            return ToolResult.ok(text, took);
        } catch (Exception e) {
            return ToolResult.fail("ответ страницы не разобрался: " + e.getMessage(), took);
        }
    }

    /* ---------- журнал ---------- */

    static int countOf(String body) {
        try {
            // Any body that is not JSON, or has no "count", counts as 0.
            return new JSONObject(body).optInt("count", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Пишем в журнал, но не роняем инструмент, если журнал недоступен. */
    void journal(String line) {
        // Without a context there is nowhere to journal.
        if (app == null) {
            return;
        }
        try {
            // Throwable is caught so that a journal failure never fails the tool call.
            new ConfigStore(app).appendLog("агент: " + line);
        } catch (Throwable ignore) {
            // журнал необязателен
        }
    }

    /** Хост из адреса, без пути и данных пользователя перед «@». */
    static String hostOf(String url) {
        try {
            String s = url == null ? "" : url.trim();
            int scheme = s.indexOf("://");
            if (scheme < 0) {
                return "";
            }
            s = s.substring(scheme + 3);
            int slash = s.indexOf('/');
            if (slash >= 0) {
                s = s.substring(0, slash);
            }
            int at = s.indexOf('@');
            if (at >= 0) {
                s = s.substring(at + 1);
            }
            return s.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
