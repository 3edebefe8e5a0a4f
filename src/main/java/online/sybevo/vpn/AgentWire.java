package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Разбор и сборка сообщений обмена с мостом агента.
 *
 * Ничего не трогает: ни сеть, ни база, ни настройки. Только разбор JSON и
 * сборка текста.
 *
 * Два формата разобраны отдельно: {@link #parseNew} — новый ответ моста,
 * {@link #parseOld} — старый.
 */
public final class AgentWire {

    private AgentWire() {}

    /** Исход одного опроса моста. */
    public static final class Job {
        /** Итог: {@link #DONE}, {@link #ERROR}, {@link #TOOL} или {@link #WAIT}. */
        public String status = ERROR;
        /** Текст ответа. */
        public String text = "";
        /** Имя, под которым ответил мост. */
        public String brain = "";
        /** Профиль, под которым работал мост. */
        public String profile = "";
        /** Причина отказа. */
        public String error = "";
        /** Шаги, которые прислал мост. */
        public final List<String> trace = new ArrayList<>();
        /** Моменты шагов и признак ошибки — по одному на каждый шаг из {@link #trace}. */
        public final List<Long> traceTs = new ArrayList<>();
        /**
         * Only parseNew fills traceTs and traceFail. After parseOld they stay empty while trace
         * may not, so check sizes before indexing them by trace position.
         */
        public final List<Boolean> traceFail = new ArrayList<>();

        /** Вопрос ещё обдумывается. */
        public boolean isWait() { return WAIT.equals(status); }

        /**
         * Мост попросил инструмент. {@link #toolName} и
         * {@link #toolArgs} тогда заполнены.
         */
        public boolean isTool() { return TOOL.equals(status); }

        public boolean isDone() { return DONE.equals(status); }

        public boolean isError() { return ERROR.equals(status); }

        /** Имя запрошенного инструмента. Имеет смысл только при {@link #isTool()}. */
        public String toolName = "";

        /** Его аргументы как JSON-объект в строке. Без аргументов — {@code {}}. */
        public String toolArgs = "{}";

        /** Код стадии из поля {@code stage.code}. */
        public String stageCode = "";

        /** Текст стадии из поля {@code stage.text}. */
        public String stageText = "";

        /** Предел из поля {@code stage.limit}. */
        public int stageLimit = 0;

        /** Флаг {@code timeout} из ответа моста. */
        public boolean timeout = false;
    }

    public static final String DONE = "done";
    public static final String ERROR = "error";
    public static final String TOOL = "tool";
    public static final String WAIT = "wait";

    /** Разобрать ответ моста в новом формате. */
    public static Job parseNew(String body) {
        Job j = new Job();
        // A null or blank body is an error without any parsing attempt. The same holds in
        // parseOld, sendId and sendBrain.
        if (body == null || body.trim().isEmpty()) {
            j.status = ERROR;
            j.error = "мост не ответил";
            return j;
        }
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Exception e) {
            j.status = ERROR;
            j.error = "ответ моста не разобран";
            return j;
        }

        j.profile = AgentProfiles.safeId(o.optString("profile", ""));
        j.brain = o.optString("brain", "");
        JSONObject stage = o.optJSONObject("stage");
        if (stage != null) {
            j.stageCode = stage.optString("code", "");
            j.stageText = stage.optString("text", "");
            j.stageLimit = stage.optInt("limit", 0);
        }
        j.timeout = o.optBoolean("timeout", false);

        JSONArray steps = o.optJSONArray("trace");
        if (steps != null) {
            for (int i = 0; i < steps.length(); i++) {
                // Шаг — либо объект с полем line, либо просто строка.
                JSONObject s = steps.optJSONObject(i);
                // Blank steps are skipped before anything is added. That keeps trace, traceTs and
                // traceFail the same length.
                String text = s == null ? steps.optString(i, "") : s.optString("line", "");
                if (text == null || text.trim().isEmpty()) continue;
                j.trace.add(text.trim());
                // A step sent as a plain string has no timestamp or flag, so it gets 0 and false.
                j.traceTs.add(s == null ? 0L : s.optLong("ts", 0));
                j.traceFail.add(s != null && s.optBoolean("fail", false));
            }
        }

        // The status is lower-cased with Locale.ROOT, so "DONE" also matches. The result does not
        // depend on the device language.
        String status = o.optString("status", "").toLowerCase(Locale.ROOT);
        String answer = o.optString("text", "");
        String error = o.optString("error", "");

        // need_tool without a tool name turns into ERROR. Missing or non-object args become "{}".
        if ("need_tool".equals(status)) {
            // Мост просит инструмент. Вызов НЕ исполняем здесь.
            j.status = TOOL;
            JSONObject tool = o.optJSONObject("tool");
            j.toolName = tool == null ? "" : tool.optString("name", "");
            JSONObject args = tool == null ? null : tool.optJSONObject("args");
            j.toolArgs = args == null ? "{}" : args.toString();
            if (j.toolName.isEmpty()) {
                j.status = ERROR;
                j.error = "мост просит инструмент без имени";
            }
        } else if ("done".equals(status)) {
            // A non-blank answer wins over error. If both are blank, the result is still DONE with
            // placeholder text, not an error.
            if (answer != null && !answer.trim().isEmpty()) {
                j.status = DONE;
                j.text = answer.trim();
            } else if (error != null && !error.trim().isEmpty()) {
                j.status = ERROR;
                j.error = error.trim();
            } else {
                j.status = DONE;
                j.text = "агент вернул пустой ответ";
            }
        } else if ("error".equals(status)) {
            j.status = ERROR;
            // A blank error text is replaced, so the ERROR status always carries a reason.
            j.error = error == null || error.trim().isEmpty() ? "агент не ответил" : error.trim();
        } else if ("cancelled".equals(status)) {
            // Отмену показываем как обычный ответ.
            j.status = DONE;
            j.text = "вопрос отменён";
        } else if ("queued".equals(status) || "taken".equals(status) || "thinking".equals(status)) {
            // Вопрос ещё в работе — ждём дальше.
            j.status = WAIT;
        } else if (answer != null && !answer.trim().isEmpty()) {
            j.status = DONE;
            j.text = answer.trim();
        } else {
            j.status = WAIT;
        }
        return j;
    }

    /**
     * Разобрать ответ моста в старом формате. Полей stage и timeout
     * в нём нет.
     */
    public static Job parseOld(String body) {
        Job j = new Job();
        if (body == null || body.trim().isEmpty()) {
            j.status = ERROR;
            j.error = "мост не ответил";
            return j;
        }
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Exception e) {
            j.status = ERROR;
            j.error = "ответ моста не разобран";
            return j;
        }

        j.profile = AgentProfiles.safeId(o.optString("agent", ""));
        // Unlike parseNew, a missing brain defaults to "hermes" here instead of "".
        j.brain = o.optString("brain", "hermes");

        JSONArray steps = o.optJSONArray("steps");
        if (steps != null) {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject s = steps.optJSONObject(i);
                // Old-format steps are read only as objects with a text field. Plain string steps
                // are dropped.
                String text = s == null ? "" : s.optString("text", "");
                if (text == null || text.trim().isEmpty()) continue;
                j.trace.add(text.trim());
            }
        }

        String status = o.optString("status", "").toLowerCase(Locale.ROOT);
        String answer = o.optString("answer", "");
        String error = o.optString("error", "");

        // Only done and new/taken/busy are recognised here. "error", "cancelled" and "need_tool"
        // fall through to the answer check, and without an answer they give WAIT.
        if ("done".equals(status)) {
            if (answer != null && !answer.trim().isEmpty()) {
                j.status = DONE;
                j.text = answer.trim();
            } else if (error != null && !error.trim().isEmpty()) {
                j.status = ERROR;
                j.error = error.trim();
            } else {
                j.status = DONE;
                j.text = "агент вернул пустой ответ";
            }
        } else if ("new".equals(status) || "taken".equals(status) || "busy".equals(status)) {
            j.status = WAIT;
        } else if (answer != null && !answer.trim().isEmpty()) {
            j.status = DONE;
            j.text = answer.trim();
        } else {
            j.status = WAIT;
        }
        return j;
    }

    /** Id вопроса из ответа на отправку. Пусто — ответа нет или он не разобран. */
    public static String sendId(String body) {
        if (body == null || body.trim().isEmpty()) return "";
        // A parsed body without an id field also gives "".
        try { return new JSONObject(body).optString("id", ""); }
        catch (Exception e) { return ""; }
    }

    /** Имя моста из ответа на отправку — поле {@code brain}. */
    public static String sendBrain(String body) {
        if (body == null || body.trim().isEmpty()) return "";
        try { return new JSONObject(body).optString("brain", ""); }
        catch (Exception e) { return ""; }
    }

    /** Причина из тела ошибки — короткая, не простыня. */
    public static String errorOf(String body) {
        // A null or non-JSON body lands in the catch and falls through to the raw-text path.
        try {
            JSONObject o = new JSONObject(body);
            String e = o.optString("error", "");
            if (e != null && !e.trim().isEmpty()) return e.trim();
        } catch (Exception ignored) {}
        // Newlines become spaces so the reason fits on one line. For example, a 300-character body
        // becomes its first 120 characters plus "…".
        String t = body == null ? "" : body.replace('\n', ' ').trim();
        return t.isEmpty() ? "нет ответа" : (t.length() > 120 ? t.substring(0, 120) + "…" : t);
    }

    /** Профиль для старого формата; пустой или local — lama. */
    public static String legacyAgent(String profile) {
        String id = AgentProfiles.safeId(profile);
        // For example, "" or "local" gives "lama". Any other id passes through after safeId.
        return (id.isEmpty() || "local".equals(id)) ? "lama" : id;
    }

    /** Тело запроса в старом формате; файл прикладывается, если задан его id. */
    public static String legacySendBody(String dev, String profile, String text,
                                        String name, long size, String type, String fileId) {
        try {
            JSONObject o = new JSONObject();
            o.put("dev", dev == null ? "" : dev);
            o.put("text", text == null ? "" : text);
            o.put("agent", legacyAgent(profile));
            // The files array is added only when fileId is non-empty. A null name becomes "файл"
            // and a null type becomes "".
            if (fileId != null && !fileId.isEmpty()) {
                JSONArray files = new JSONArray();
                JSONObject f = new JSONObject();
                f.put("id", fileId);
                f.put("name", name == null ? "файл" : name);
                f.put("size", size);
                f.put("type", type == null ? "" : type);
                files.put(f);
                o.put("files", files);
            }
            return o.toString();
        } catch (Exception e) {
            return "{\"dev\":\"" + (dev == null ? "" : dev) + "\",\"agent\":\""
                + legacyAgent(profile) + "\",\"text\":\"\"}";
        }
    }

    /** Коды ответа, при которых переходим на старый формат. */
    public static boolean fallbackOn(int status) {
        // Only these codes switch to the old format. Any other code, including 500, stays on the
        // new format.
        return status == 0 || status == 401 || status == 403
            || status == 404 || status == 502 || status == 503;
    }
}
