package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import online.sybevo.harness.profiles.ProfileRights;
import online.sybevo.harness.profiles.Profiles;

/**
 * Профили агента на мосту для Java-экранов: разбор реестра, права на инструменты
 * телефона и тела запросов к мосту. Разбор и права — из харнесса (Profiles,
 * ProfileRights); здесь поля профиля доступны как обычные поля.
 */
public final class AgentProfiles {
    private AgentProfiles() {}

    /** Профиль из реестра моста. */
    public static final class Profile {
        public final String id, title, brain, scope, state;
        final online.sybevo.harness.profiles.Profile src;

        Profile(online.sybevo.harness.profiles.Profile p) {
            src = p;
            id = p.getId();
            title = p.getTitle();
            brain = p.getBrain();
            scope = p.getScope();
            state = p.getState();
        }

        /** «на связи», «занят», «выключен»… */
        public String stateText() { return src.stateText(); }

        /** Имя для шапки: до « — », без пояснения. */
        public String shortTitle() {
            String n = src.name();
            int dash = n.indexOf(" — ");
            return dash > 0 ? n.substring(0, dash) : n;
        }

        /** Полное имя; нет title — id. */
        public String name() { return src.name(); }
    }

    public static String normalizeId(String id) {
        return Profiles.INSTANCE.idOf(id);
    }

    /** id, пригодный для файлов и запросов: строчные буквы, цифры, «_», «-», «.»; до 40 знаков. */
    public static String safeId(String id) {
        String s = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < 40; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') b.append(c);
        }
        return b.toString();
    }

    public static List<Profile> parse(String raw) {
        List<Profile> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        for (online.sybevo.harness.profiles.Profile p : Profiles.INSTANCE.parse(raw)) out.add(new Profile(p));
        return out;
    }

    /** Встроенный реестр — пока мост не прислал свой. */
    public static List<Profile> builtin() {
        List<Profile> out = new ArrayList<>();
        for (online.sybevo.harness.profiles.Profile p : Profiles.INSTANCE.defaultRegistry()) out.add(new Profile(p));
        return out;
    }

    public static Profile find(List<Profile> list, String id) {
        if (list == null) return null;
        String want = normalizeId(id);
        for (Profile p : list) if (p.id.equals(want)) return p;
        return null;
    }

    public static String defaultFrom(String raw) {
        return Profiles.INSTANCE.defaultOf(raw == null ? "" : raw);
    }

    /** Режим устройства в реестре («owner» — владелец); пусто — не указан. */
    public static String modeOf(String raw) {
        try {
            return new JSONObject(raw).optString("mode", "").trim().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** Кто ответил, для подписи «ответил: …»: компьютер (hermes), телефон или агент моста. */
    public static String answeredBy(String brain) {
        String who = Profiles.INSTANCE.whoAnswered(brain);
        if ("pc".equals(who)) return "компьютер";
        if ("local".equals(who)) return "телефон";
        return "агент";
    }

    /** Выдан ли профилю инструмент телефона; профиля нет — нет. */
    public static boolean canUse(Profile p, String tool) {
        return p != null && ProfileRights.INSTANCE.can(p.id, tool, ProfileRights.INSTANCE.of(p.src));
    }

    /** Имя файла истории профиля (без области и расширения). */
    public static String historyBase(String profile) {
        String id = safeId(normalizeId(profile));
        return "chat_" + (id.isEmpty() ? Profiles.DEFAULT_ID : id);
    }

    /** Инструменты телефона, которые чат исполняет по просьбе моста: имя и описание. */
    static final String[][] PHONE_TOOLS = {
            {"open_section", "открыть раздел приложения: section = home, chat, settings, browser, terminal, data, news"},
            {"vpn", "включить или выключить связь: on = true/false"},
            {"diag", "состояние связи и последние строки журнала"},
            {"node", "узлы связи: action = list или set, id — узел"},
            {"version", "версия приложения и Android"},
            {"tunnel_restart", "перезапустить связь"},
            {"app_state", "состояние туннеля, ключа, DNS и последняя ошибка"},
    };

    /** Инструменты телефона, выданные профилю, — JSON-массив для моста. */
    public static String toolsJson(Profile p) {
        JSONArray a = new JSONArray();
        try {
            for (String[] t : PHONE_TOOLS) {
                if (canUse(p, t[0])) a.put(new JSONObject().put("name", t[0]).put("description", t[1]));
            }
        } catch (Exception ignored) {
        }
        return a.toString();
    }

    /** Тело POST /send: вопрос профилю с инструментами телефона. */
    public static String sendBody(String pkg, String deviceId, String profile, String text, String toolsJson) {
        try {
            return new JSONObject()
                    .put("pkg", pkg == null ? "" : pkg)
                    .put("dev", deviceId == null ? "" : deviceId)
                    .put("profile", safeId(normalizeId(profile)))
                    .put("text", text == null ? "" : text)
                    .put("tools", new JSONArray(toolsJson == null || toolsJson.isEmpty() ? "[]" : toolsJson))
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Тело POST /tools/answer: результат инструмента телефона или причина отказа. */
    public static String toolsAnswerBody(String pkg, String deviceId, String tool, String result, String error) {
        try {
            JSONObject o = new JSONObject()
                    .put("pkg", pkg == null ? "" : pkg)
                    .put("dev", deviceId == null ? "" : deviceId)
                    .put("tool", tool == null ? "" : tool);
            if (error != null) o.put("error", error);
            else o.put("result", result == null ? "" : result);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
