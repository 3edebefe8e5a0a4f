/*
 * Turns the board server's JSON into a screen model and handles reply validation, reply bodies and
 * error wording without network access. parse reads five section arrays through group, records
 * their sizes, and keeps only the non-empty groups in a fixed order. group builds a Card per
 * element, skips elements with neither ID nor title, and in the "done" section drops cards last
 * updated before local midnight. BoardNet calls answerReady, answerBody and errorText around its
 * requests, and all times here are epoch seconds.
 */
package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Доска задач как экран: карточки по разделам. Здесь только чистое —
 * разбор ответа доски, возраст задачи, сборка ответа. Сеть — в {@link BoardNet}.
 */
public final class BoardScreen {

    private BoardScreen() {}

    public static final class Card {
        public String id = "", title = "", owner = "", status = "";
        public String project = "", theme = "", stage = "";
        public String brief = "", accept = "";
        /**
         * Epoch seconds, with 0 meaning absent. since falls back through these fields in order.
         */
        public long created, updated, started;
        public int effortMin;
        public boolean alarm, needsAnswer;

        /** Начало отсчёта: started, иначе updated, иначе created. */
        public long since() {
            if (started > 0) return started;
            if (updated > 0) return updated;
            return created;
        }
    }

    public static final class Group {
        public final String title;
        public final List<Card> cards = new ArrayList<>();
        Group(String t) { title = t; }
        public int size() { return cards.size(); }
    }

    /**
     * When error is set, ok stays false and groups stays empty. Only a body that parses as a JSON
     * object reaches ok = true.
     */
    public String error = "";
    public String updated = "";
    public final List<Group> groups = new ArrayList<>();
    public boolean ok;
    public int countDoing;
    public int countWaiting;
    public int countQueue;
    public int countBlocked;
    public int countClosedToday;

    /**
     * Sums the kept groups. Empty sections never enter groups, so they add nothing.
     */
    public int total() {
        int n = 0;
        for (Group g : groups) n += g.size();
        return n;
    }

    public static BoardScreen parse(String body, long nowSec) {
        BoardScreen bs = new BoardScreen();
        // A nowSec of 0 or less falls back to the device clock.
        long dayStart = startOfDay(nowSec > 0
                ? nowSec : System.currentTimeMillis() / 1000);
        if (body == null || body.trim().isEmpty()) {
            bs.error = "сервер вернул пустой ответ";
            return bs;
        }
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Exception e) {
            bs.error = "ответ сервера не разобран";
            return bs;
        }
        bs.updated = o.optString("updated", "");
        Group doing = group(o, "doing", "В работе", false, dayStart);
        Group waitingOwner = group(o, "waiting_owner", "Ждут тебя", false,
                dayStart);
        Group todo = group(o, "todo", "Очередь", false, dayStart);
        Group blocked = group(o, "blocked", "Блок", false, dayStart);
        // Only the done section is limited to today, through its todayOnly flag.
        Group doneToday = group(o, "done", "Закрыто сегодня", true, dayStart);
        bs.countDoing = doing.size();
        bs.countWaiting = waitingOwner.size();
        bs.countQueue = todo.size();
        bs.countBlocked = blocked.size();
        // The server's today_done count wins when present. The -1 default marks it as missing, and
        // then the number of done cards kept after today's filter is used, for example 3.
        int closedToday = o.optInt("today_done", -1);
        bs.countClosedToday = closedToday >= 0 ? closedToday :
                doneToday.size();
        // Что нужно — вперёд, готовое — назад.
        for (Group g : new Group[]{doing, waitingOwner, todo, blocked,
                doneToday}) {
            // groups can hold anywhere from zero to five entries, always in this order.
            if (g.size() > 0) bs.groups.add(g);
        }
        bs.ok = true;
        return bs;
    }

    private static Group group(JSONObject o, String key, String title,
                               boolean todayOnly, long dayStart) {
        Group g = new Group(title);
        JSONArray arr = o.optJSONArray(key);
        if (arr == null) return g;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null) continue;
            Card c = new Card();
            c.id = t.optString("id", "");
            c.title = t.optString("title", "");
            c.owner = t.optString("owner", "");
            c.status = key;
            c.project = t.optString("project", "");
            c.theme = t.optString("theme", "");
            c.stage = t.optString("stage", "");
            c.brief = t.optString("brief", "");
            c.accept = t.optString("accept", "");
            c.created = t.optLong("created", 0);
            c.updated = t.optLong("updated", 0);
            c.started = t.optLong("started", 0);
            c.effortMin = t.optInt("effort_min", 0);
            c.alarm = t.optInt("alarm", 0) > 0;
            c.needsAnswer = "waiting_owner".equals(key);
            // Fields are read first, and then an entry with no title and no ID is dropped.
            if (c.title.isEmpty() && c.id.isEmpty()) continue;
            // A done card with updated == 0 has no known update time and is kept.
            if (todayOnly && c.updated > 0 && c.updated < dayStart) continue;
            g.cards.add(c);
        }
        return g;
    }

    /**
     * Calendar.getInstance uses the device's default time zone, so this returns local midnight of
     * that day in epoch seconds.
     */
    public static long startOfDay(long epochSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochSec * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    /** Возраст задачи: «5 мин», «3 ч», «4 дн». */
    public static String age(long epochSec, long nowSec) {
        // A start time of 0 or less shows "—". A time in the future clamps to 0 seconds.
        if (epochSec <= 0) return "—";
        long s = Math.max(0, nowSec - epochSec);
        // Values under one hour round down but show at least 1: 30 s gives "1 мин". 7200 s gives
        // "2 ч", and 90000 s gives "1 дн".
        if (s < 60 * 60) return Math.max(1, s / 60) + " мин";
        if (s < 24 * 60 * 60) return (s / 3600) + " ч";
        return (s / 86400) + " дн";
    }

    /**
     * Null arguments become empty strings. If building the JSON throws, an empty body is returned.
     */
    public static String answerBody(String taskId, String text) {
        try {
            return new JSONObject()
                    .put("task_id", taskId == null ? "" : taskId)
                    .put("text", text == null ? "" : text)
                    .toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean answerReady(String taskId, String text) {
        if (taskId == null || taskId.trim().isEmpty()) return false;
        String t = text == null ? "" : text.trim();
        // The text is trimmed first. The 4000 limit counts UTF-16 chars of the trimmed text.
        return !t.isEmpty() && t.length() <= 4000;
    }

    /**
     * The JSON "error" field is read first. A body that is not JSON leaves msg empty, so a 500
     * with {"error":"x"} gives "сервер ответил 500: x", and with plain text it gives just "сервер
     * ответил 500".
     */
    public static String errorText(int code, String bodyOrReason) {
        String msg = "";
        try { msg = new JSONObject(bodyOrReason == null ? "" : bodyOrReason)
                .optString("error", ""); } catch (Exception ignored) {}
        if (code == 0) return "нет связи с сервером доски";
        if (code == 403) return msg.isEmpty()
                ? "доска только владельцу — ссылка не подошла"
                : "доска только владельцу: " + msg;
        if (code == 404) return "раздел не настроен на сервере";
        if (!msg.isEmpty()) return "сервер ответил " + code + ": " + msg;
        return "сервер ответил " + code;
    }
}
