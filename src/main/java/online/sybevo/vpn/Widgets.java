package online.sybevo.vpn;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Каталог виджетов панели и чата: курсы, крипта, погода, напоминания, задачи доски, заметка.
 * Карточка виджета — JSON {@code widget/1}; напоминания, задачи и заметка собираются
 * из того, что лежит на телефоне.
 */
public final class Widgets {

    /** Порядок виджетов в каталоге панели. */
    public static final List<String> ORDER = Arrays.asList(
            "rates", "crypto", "weather", "reminder", "tasks", "note");

    private static final String[][] NAMES = {
            {"rates", "Курсы", "Курсы ЦБ"},
            {"crypto", "Крипта", "Криптовалюта"},
            {"weather", "Погода", "Погода"},
            {"reminder", "Напоминания", "Напоминания"},
            {"tasks", "Задачи", "Задачи доски"},
            {"note", "Заметка", "Заметка в памяти"},
    };

    private Widgets() {}

    public static boolean known(String id) {
        return id != null && ORDER.contains(id);
    }

    /** Короткое имя для вкладки панели. */
    public static String shortName(String id) {
        return name(id, 1);
    }

    /** Полное имя для заголовка карточки. */
    public static String titleOf(String id) {
        return name(id, 2);
    }

    private static String name(String id, int col) {
        for (String[] n : NAMES) if (n[0].equals(id)) return n[col];
        return id == null ? "" : id;
    }

    /** Карточка виджета: {type:"widget/1", widget, title, items[], ts}. */
    public static JSONObject build(Context ctx, String id) {
        JSONObject card = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            card.put("type", "widget/1").put("widget", id).put("title", titleOf(id));
            switch (id) {
                case "reminder":
                    for (Reminders.Item it : Reminders.in(ctx).list(5)) {
                        if (it.pending()) items.put(new JSONObject()
                                .put("text", it.text).put("at", Reminders.hhmm(it.due)).put("id", it.id));
                    }
                    break;
                case "tasks":
                    try (SqlGraph g = new SqlGraph(ctx)) {
                        for (LocalGraph.Card c : g.board(5)) {
                            items.put(new JSONObject().put("id", c.id).put("text", c.title).put("state", c.state));
                        }
                    }
                    break;
                case "note":
                    try (SqlGraph g = new SqlGraph(ctx)) {
                        for (LocalGraph.Node n : g.recent(10)) {
                            if (!"fact".equals(n.kind) && !"note".equals(n.kind)) continue;
                            items.put(new JSONObject().put("id", n.id).put("text", n.title));
                            break;
                        }
                    }
                    break;
                default:
                    // Курсы, крипта и погода на телефоне не хранятся.
                    card.put("empty", "нет данных на телефоне");
            }
            card.put("items", items).put("ts", System.currentTimeMillis());
        } catch (Exception e) {
            try {
                card.put("items", items).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return card;
    }
}
