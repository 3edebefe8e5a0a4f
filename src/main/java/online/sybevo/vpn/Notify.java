package online.sybevo.vpn;

/**
 * Тексты уведомлений — чистая логика без android.*: решает, что сказать,
 * а не как нарисовать.
 */
final class Notify {

    static final String STATE_ON = "on";
    static final String STATE_CONNECTING = "connecting";
    static final String STATE_ERROR = "error";
    static final String STATE_OFF = "off";

    /** Id каналов. */
    static final String CH_CONNECTION = "bpvpn";
    static final String CH_AGENT = "svyaz_agent";
    static final String CH_UPDATE = "bpvpn-update";
    static final String CH_DIAG = "svyaz_diag";
    static final String CH_NETAUTO = "svyaz_netauto";
    static final String CH_CHAT = "chat";

    /** Id уведомлений. */
    static final int SLOT_CONNECTION = 1001;
    /**
     * Each slot must differ from the others: posting with an id already in use replaces that
     * notification.
     */
    static final int SLOT_UPDATE = 1002;
    static final int SLOT_LOST = 1003;
    static final int SLOT_CHAT = 7711;
    static final int SLOT_AGENT = 7801;
    static final int SLOT_DIAG = 7802;
    static final int SLOT_DIAG_SHOT = 7803;
    static final int SLOT_NETAUTO = 7804;

    private Notify() {}

    static boolean isOn(String state) {
        return STATE_ON.equals(state);
    }

    /**
     * Заголовок по состоянию; [statusText], если не пуст, дописывается к нему.
     */
    static String title(String state, String statusText) {
        String s = clean(statusText);
        if (STATE_ON.equals(state)) {
            return s.isEmpty() ? "Защита включена" : "Защита включена · " + s;
        }
        if (STATE_CONNECTING.equals(state)) {
            return s.isEmpty() ? "Подключаемся…" : "Подключаемся… · " + s;
        }
        if (STATE_ERROR.equals(state)) {
            // Unlike the other states, the error title ignores statusText; it goes to the body.
            return "Не удалось подключиться";
        }
        return "Защита выключена";
    }

    /** Тело уведомления: [statusText] или фраза по умолчанию для состояния. */
    static String body(String state, String statusText) {
        String s = clean(statusText);
        // In the on state the body is fixed and statusText is ignored; it appears in the title
        // instead.
        if (STATE_ON.equals(state)) return "Ваш адрес скрыт";
        if (STATE_CONNECTING.equals(state)) return s.isEmpty()
                ? "Обычно это занимает пару секунд"
                : s;
        if (STATE_ERROR.equals(state)) return s.isEmpty()
                ? "Защита выключена"
                : s;
        return s.isEmpty()
                ? "Сайты видят ваш обычный адрес"
                : s;
    }

    /** Заголовок чат-уведомления — от кого пришло. */
    static String chatTitle(String from) {
        // Any value other than "agent", null included, is shown as support.
        return "agent".equals(from) ? "Агент" : "Поддержка";
    }

    /** Сводка чат-уведомления по числу новых сообщений. Ноль и меньше — пусто. */
    static String chatSummary(int more) {
        if (more <= 0) return "";
        if (more == 1) return "Новое сообщение";
        return "Новых сообщений: " + more;
    }

    /** Тело чат-уведомления, когда текст сообщения не показываем. */
    static String publicChatText() {
        return "Откройте «СВЯЗЬ», чтобы прочитать";
    }

    /**
     * Превью текста сообщения — обрезаем до [PREVIEW_MAX] кодовых точек,
     * чтобы не резать символ пополам.
     */
    static String preview(String text) {
        String t = clean(text);
        // Counting code points keeps surrogate pairs whole. Example: 121 code points become the
        // first 120 plus "…"; exactly 120 are returned unchanged.
        if (t.codePointCount(0, t.length()) <= PREVIEW_MAX) return t;
        int end = t.offsetByCodePoints(0, PREVIEW_MAX);
        return t.substring(0, end) + "…";
    }

    private static String clean(String s) {
        // Trimming makes a whitespace-only status count as empty, so the default phrase is used.
        return s == null ? "" : s.trim();
    }

    /** Акцентный цвет уведомлений. */
    static final int ACCENT = 0xFFFFB45C;

    private static final int PREVIEW_MAX = 120;

    /** Заголовки action-кнопок. */
    static final String ACTION_STOP = "Выключить";
    static final String ACTION_PROTECT = "Вернуть защиту";
    static final String ACTION_PLACE = "Изменить место";
}
