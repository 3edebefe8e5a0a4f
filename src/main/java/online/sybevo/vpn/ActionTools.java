/*
 * Registers seven agent tools: a proven memory note, a timed reminder, undo of the agent's own
 * reminder or board card, a read of the action log, a widget card, and two tools that refuse every
 * call with a 403 message. Five tool handlers route by name through run, which dispatches to a
 * private method and turns any thrown exception into a failed result. The note, reminder, undo and
 * widget paths write "action" entries through graph.log. Undo and actions read those entries back
 * through graph.logTail, so the log is the state they share. The static helpers at the end build
 * the JSON-schema objects used as parameter descriptions.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import online.sybevo.harness.tools.ToolContext;
import online.sybevo.harness.tools.ToolPlugin;
import online.sybevo.harness.tools.ToolResult;
import online.sybevo.harness.tools.ToolSpec;
import online.sybevo.harness.tools.ToolSpecs;

import org.json.JSONArray;
import org.json.JSONObject;

/** Действия агента в приложении.
 *  note_add — только с доказательством, в память, она не стирается.
 *  remind — напоминание на время.
 *  undo — отмена своей карточки доски или своего напоминания.
 *  actions — журнал того, что агент сделал.
 *  widget — собрать карточку виджета или предложить её экраном.
 *  board_delete и card_edit — инструменты-отказы: всегда отвечают 403. */
public final class ActionTools implements ToolPlugin {

    /** Префикс отказа 403. */
    static final String DENY = "403 запрещено: ";

    /**
     * Holds the application context of whatever was passed, or null when none was given; null
     * makes widget fail and stops the default graph and reminders from being built.
     */
    private final Context app;                      // контекст приложения
    private final LocalGraph graph;
    private final Reminders reminders;

    /**
     * Delegates with null reminders, so the reminder store also comes from the context when one is
     * present.
     */
    public ActionTools(Context app, LocalGraph graph) {
        this(app, graph, null);
    }

    /**
     * A missing graph becomes a SqlGraph and missing reminders come from Reminders.in, but only
     * when a context exists. Otherwise they stay null, and noteAdd, undo and actions (graph) or
     * remind (reminders) return a failure instead of using them.
     */
    public ActionTools(Context app, LocalGraph graph, Reminders reminders) {
        this.app = app == null ? null : app.getApplicationContext();
        this.graph = graph != null ? graph : (this.app != null ? new SqlGraph(this.app) : null);
        this.reminders = reminders != null ? reminders : (this.app != null ? Reminders.in(this.app) : null);
    }

    /**
     * Plugin id "actions", which is also the name of one tool in specs; the two are separate
     * strings.
     */
    @Override public String getId() { return "actions"; }

    @Override
    public List<ToolSpec> specs(ToolContext ctx) {
        // Specs are rebuilt on each call, and the ToolContext argument is not read when building
        // them.
        List<ToolSpec> out = new ArrayList<>();
        // The schema requires both text and proof. noteAdd repeats the check after trimming, so
        // whitespace-only values are refused too.
        out.add(ToolSpecs.write("note_add", "Заметка с доказательством", "записать знание в память агента: текст и чем он подтверждён. без доказательства не пишет — так требует правило «сделал» только с доказательством",
            obj(props("text", str("что запомнить: факт, решение, ловушка"),
                      "proof", str("чем подтверждено: вывод команды, ответ адреса, размер файла, число")),
                req("text", "proof")),
            (a, c) -> run("note_add", a)));

        // Only text is required here; whether in or at is usable is decided later by
        // Reminders.dueAt.
        out.add(ToolSpecs.write("remind", "Напоминание на время", "поставить напоминание: «через N минут» (in) или «в HH:MM» (at). отвечает id и временем, когда сработает; в назначенное время приходит уведомление",
            obj(props("text", str("что напомнить"),
                      "in", num("через сколько минут, например 20"),
                      "at", str("во сколько по часам телефона, например 18:30")),
                req("text")),
            (a, c) -> run("remind", a)));

        // Passing an empty required array makes obj omit the required key, so id may be absent and
        // undo falls back to the last logged action.
        out.add(ToolSpecs.write("undo",
            "Отменить своё действие",
            "отменить карточку доски или напоминание, которое завёл агент. пустой id — последнее действие. "
            + "чужое не отменяется никогда",
            obj(props("id", str("id карточки (b-…) или напоминания (r-…); пусто — последнее действие")),
                new JSONArray()),
            (a, c) -> run("undo", a)));

        out.add(ToolSpecs.read("actions", "Журнал действий", "что агент сделал в этом приложении: время, действие, id, чем кончилось",
            obj(props("limit", num("сколько записей, по умолчанию 10")), new JSONArray()),
            (a, c) -> run("actions", a)));

        // Offer is described as a string, and widget accepts both a string and a JSON boolean for
        // it.
        out.add(ToolSpecs.read("widget",
            "Готовая карточка в чате",
            "показать виджет: rates — курсы ЦБ, crypto — крипта, weather — погода, reminder — напоминания, "
            + "tasks — задачи доски, note — заметка в памяти; offer=true — предложить экран карточкой с кнопкой «Добавить»",
            obj(props("name", str("вид: rates, crypto, weather, reminder, tasks или note"),
                      "offer", str("true — предложить экран в панель, а не показывать карточку")),
                req("name")),
            (a, c) -> run("widget", a)));

        // This handler never goes through run; it returns the 403 refusal directly, whatever
        // arguments arrive.
        out.add(ToolSpecs.dangerous("board_delete",
            "Удалить карточку (запрещено)",
            "удаление карточек без слова владельца запрещено — отвечает 403",
            obj(props("id", str("id карточки")), new JSONArray()),
            (a, c) -> ToolResult.fail(DENY
                + "карточки не удаляю: сначала слово владельца. Своё можно отменить через undo.")));

        out.add(ToolSpecs.dangerous("card_edit",
            "Править чужую карточку (запрещено)",
            "правка чужих карточек запрещена — отвечает 403",
            obj(props("id", str("id карточки"), "title", str("новый заголовок")), req("id")),
            (a, c) -> ToolResult.fail(DENY
                + "чужие карточки не правлю. Своё — новой записью, а не переделкой чужого.")));
        return out;
    }

    /**
     * Any exception from a tool, including JSON or storage errors, becomes a failed result
     * carrying its message, or the exception's simple class name when the message is null. Unknown
     * names get a "no such tool" failure.
     */
    ToolResult run(String name, JSONObject a) {
        try {
            switch (name) {
                case "note_add": return noteAdd(a);
                case "remind": return remind(a);
                case "undo": return undo(a);
                case "actions": return actions(a);
                case "widget": return widget(a);
                case "board_delete":
                case "card_edit":
                    return ToolResult.fail(DENY
                        + "удаление и правка карточек — только словом владельца");
                default: return ToolResult.fail("нет такого инструмента: " + name);
            }
        } catch (Exception e) {
            return ToolResult.fail("не выполнил " + name + ": "
                + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private ToolResult noteAdd(JSONObject a) {
        if (graph == null) {
            return ToolResult.fail("память недоступна: приложению не передан доступ к базе");
        }
        String text = a.optString("text", "").trim();
        String proof = a.optString("proof", "").trim();
        if (text.isEmpty()) {
            return ToolResult.fail("пустая заметка: скажи, что запомнить");
        }
        if (proof.isEmpty()) {
            // без доказательства заметка не пишется
            return ToolResult.fail(
                "заметка без доказательства не пишется: скажи, чем подтверждено (вывод команды, "
                + "ответ адреса, размер файла, число)");
        }
        // заголовок — первые 90 символов; тело хранит и доказательство
        String title = text.length() > 90 ? text.substring(0, 90) : text;
        // With a 120-character text the title keeps the first 90 characters. The body stores the
        // full text plus the proof line, so truncation loses nothing from the node.
        String id = graph.addNode("fact", title, text + "\nдоказательство: " + proof);
        long now = System.currentTimeMillis();
        // Logging the node id as an action makes the note visible to the actions tool and to
        // lastActionRef.
        graph.log("action", id, "note_add", "agent · " + title);
        return ToolResult.ok("сделал: заметка " + id + " записана в " + Reminders.hhmm(now)
            + ", доказательство приложено. Отменить нельзя — знание не стираем, поправка пишется новым узлом.");
    }

    private ToolResult remind(JSONObject a) {
        if (reminders == null) {
            return ToolResult.fail("напоминания недоступны: нет доступа к файлам приложения");
        }
        String text = a.optString("text", "").trim();
        if (text.isEmpty()) {
            return ToolResult.fail("что напомнить — пусто");
        }
        // A missing or non-numeric "in" reads as 0. Reminders.dueAt gets at, in and the current
        // time, and any result of zero or less is treated as not understood.
        int in = a.optInt("in", 0);
        long dueAt = Reminders.dueAt(a.optString("at", ""), in, System.currentTimeMillis());
        if (dueAt <= 0) {
            return ToolResult.fail(
                "не понял, на когда: скажи «через 20 минут» (in: 20) или «в 18:30» (at: \"18:30\")");
        }
        String id = reminders.add(text, dueAt);
        long now = System.currentTimeMillis();
        graph.log("action", id, "remind", "agent · " + text);
        // Minutes are rounded down and floored at 1. A due time 150000 ms away shows 2, and one
        // 30000 ms away shows 1 rather than 0.
        long mins = Math.max(1, (dueAt - now) / 60000);
        return ToolResult.ok("сделал: напоминание " + id + " на " + Reminders.hhmm(dueAt)
            + " (создано в " + Reminders.hhmm(now) + ", через " + mins + " мин). "
            + "Ждут срабатывания: " + reminders.pendingCount() + ". Снять — undo " + id + ".");
    }

    /** Отмена своего действия: напоминание r-… снимается, карточка с доски переводится в cancelled.
     *  Всё, чего нет среди напоминаний и на доске, — отказ 403. */
    private ToolResult undo(JSONObject a) {
        if (graph == null) {
            return ToolResult.fail("журнал недоступен: приложению не передан доступ к базе");
        }
        // A blank id falls back to the ref that lastActionRef extracts from the log tail.
        String id = a.optString("id", "").trim();
        if (id.isEmpty()) {
            id = lastActionRef();
            if (id.isEmpty()) {
                return ToolResult.fail("отменять нечего: агент ещё ничего не делал");
            }
        }
        long now = System.currentTimeMillis();

        // напоминание снимаем
        if (reminders != null && id.startsWith("r-")) {
            boolean done = reminders.cancel(id);
            if (done) graph.log("action", id, "undo", "agent · отмена напоминания");
            return done
                ? ToolResult.ok("сделал: напоминание " + id + " снято в " + Reminders.hhmm(now) + ".")
                : ToolResult.fail("напоминания " + id + " нет или оно уже сработало — снимать нечего");
        }

        // карточку доски — в состояние cancelled, на сервер не уходит
        LocalGraph.Card mine = null;
        // Only cards among those board(50) returns can match. Any other id, including a card
        // outside that set, gets the 403 refusal below.
        for (LocalGraph.Card w : graph.board(50)) {
            if (w.id.equals(id)) {
                mine = w;
                break;
            }
        }
        if (mine != null) {
            // A second undo on an already cancelled card succeeds without writing another log
            // entry.
            if ("cancelled".equals(mine.state)) {
                return ToolResult.ok("карточка " + id + " уже отменена — делать нечего");
            }
            graph.boardCancel(id);
            graph.log("action", id, "undo", "agent · карточка отменена");
            return ToolResult.ok("сделал: карточка " + id + " отменена в " + Reminders.hhmm(now)
                + " (state=cancelled, на сервер не уйдёт)"
                + (mine.serverId.isEmpty() ? "." : "; на сервере она уже есть — там удаляется словом владельца."));
        }

        // не найдено на доске — отказ 403
        return ToolResult.fail(DENY
            + "это не своё действие: отменять можно только то, что агент завёл в этом приложении. "
            + "Чужие карточки и правки — только словом владельца.");
    }

    private ToolResult actions(JSONObject a) {
        if (graph == null) {
            return ToolResult.fail("журнал недоступен: приложению не передан доступ к базе");
        }
        // A limit of zero or less falls back to 10.
        int limit = a.optInt("limit", 10);
        List<String> tail = graph.logTail(100);
        // только действия агента
        List<String> acts = new ArrayList<>();
        // Only the 100 entries from logTail are scanned, so a larger limit returns at most the
        // action lines among them.
        for (String e : tail) {
            if (e.contains(" · action · ")) {
                acts.add(e);
            }
            // The limit is checked after each entry. With limit 2 and matches at entries 1, 4 and
            // 7, the scan stops at entry 4.
            if (acts.size() >= (limit > 0 ? limit : 10)) {
                break;
            }
        }
        if (acts.isEmpty()) {
            return ToolResult.ok("журнал действий пуст: агент ещё ничего не делал");
        }
        StringBuilder out = new StringBuilder("журнал действий, записей " + acts.size() + ":");
        for (String e : acts) {
            out.append("\n• ").append(e);
        }
        return ToolResult.ok(out.toString());
    }

    /** widget/1: готовая карточка виджета, собранная Widgets, или при offer=true — предложение экрана. */
    private ToolResult widget(JSONObject a) {
        if (app == null) {
            return ToolResult.fail("виджет недоступен: нет доступа к приложению");
        }
        // Lowercasing with Locale.ROOT lets "Rates" match, and the known check runs before any
        // card is built.
        String name = a.optString("name", "").trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            return ToolResult.fail("не назван виджет: rates, crypto, weather, reminder, tasks, note");
        }
        if (!Widgets.known(name)) {
            return ToolResult.fail("нет такого виджета: «" + name + "». Есть: rates, crypto, weather, reminder, tasks, note");
        }
        // Either a JSON boolean true or the string "true" in any case turns offer on; another
        // string such as "yes" leaves it false.
        boolean offer = a.optBoolean("offer", false)
            || "true".equalsIgnoreCase(a.optString("offer", "").trim());
        if (offer) {
            try {
                // The offer card is built locally with only type, widget, offer and title;
                // Widgets.build is not called on this path.
                JSONObject card = new JSONObject()
                    .put("type", "widget/1")
                    .put("widget", name)
                    .put("offer", true)
                    .put("title", Widgets.titleOf(name));
                graph.log("action", name, "widget", "agent · предложение экрана «" + name + "»");
                return ToolResult.ok(card.toString());
            } catch (Exception e) {
                return ToolResult.fail("предложение виджета не собралось: " + e.getMessage());
            }
        }
        // Without offer, the card's JSON text from Widgets.build, made with the application
        // context, is the whole successful result.
        JSONObject card = Widgets.build(app, name);
        graph.log("action", name, "widget", "agent · карточка " + name);
        return ToolResult.ok(card.toString());
    }

    /** ref первой записи действия агента в хвосте журнала: поле сразу после " · action · ". */
    private String lastActionRef() {
        // Takes the first entry in logTail's order that carries the marker and skips the rest. For
        // "x · action · r-5 · remind", rest is "r-5 · remind", cut finds the next separator, and
        // "r-5" is returned. With no further separator, the whole rest is trimmed and returned.
        // With no marked entry, the result is empty.
        for (String e : graph.logTail(100)) {
            int k = e.indexOf(" · action · ");
            if (k < 0) continue;
            String rest = e.substring(k + " · action · ".length());
            int cut = rest.indexOf(" · ");
            return (cut >= 0 ? rest.substring(0, cut) : rest).trim();
        }
        return "";
    }

    // ---------- схема параметров ----------

    static JSONObject obj(JSONObject p, JSONArray required) {
        // The required key is added only for a non-empty array. A failure from put is swallowed,
        // leaving a partly filled object rather than throwing.
        JSONObject o = new JSONObject();
        try {
            o.put("type", "object");
            o.put("properties", p);
            if (required.length() > 0) {
                o.put("required", required);
            }
        } catch (Exception ignore) { }
        return o;
    }

    static JSONObject props(Object... kv) {
        JSONObject p = new JSONObject();
        try {
            // Arguments are read as key-value pairs. A trailing unpaired element is dropped, so
            // props("a", x, "b") yields only a.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                p.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        } catch (Exception ignore) { }
        return p;
    }

    static JSONObject str(String desc) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "string");
            o.put("description", desc);
        } catch (Exception ignore) { }
        return o;
    }

    static JSONObject num(String desc) {
        JSONObject o = new JSONObject();
        try {
            // Typed "integer", which matches the optInt reads of in and limit.
            o.put("type", "integer");
            o.put("description", desc);
        } catch (Exception ignore) { }
        return o;
    }

    static JSONArray req(String... names) {
        JSONArray a = new JSONArray();
        // Keeps argument order; with no names the array stays empty and obj then leaves out the
        // required key.
        for (String n : names) {
            a.put(n);
        }
        return a;
    }

    static String lower(String s) {
        // Null becomes an empty string. Locale.ROOT keeps the result independent of the device
        // locale.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
