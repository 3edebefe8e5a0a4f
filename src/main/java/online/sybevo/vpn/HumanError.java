package online.sybevo.vpn;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Распознавание ошибок VPN для показа пользователю.
 *
 * Текст — что произошло → что с этим делать → кнопка. Коды E-* хранятся рядом,
 * а сырой текст ядра пользователю не показывается.
 */
public final class HumanError {

    // === наши коды ===
    public static final String E_PROBE_TIMEOUT = "E-PROBE-TIMEOUT";
    public static final String E_PROBE_REFUSED = "E-PROBE-REFUSED";
    public static final String E_PROBE_TLS = "E-PROBE-TLS";
    public static final String E_PROBE_NET = "E-PROBE-NET";
    public static final String E_CORE_DOWN = "E-CORE-DOWN";
    public static final String E_NO_NETWORK = "E-NO-NETWORK";
    public static final String E_VOLUME_CUT = "E-VOLUME-CUT";
    public static final String E_NO_KEY = "E-NO-KEY";
    public static final String E_CONFIG = "E-CONFIG";
    public static final String E_CONNECT_TIMEOUT = "E-CONNECT-TIMEOUT";

    /** Пул известных кодов. */
    public static final String[] KNOWN = {
            E_PROBE_TIMEOUT, E_PROBE_REFUSED, E_PROBE_TLS, E_PROBE_NET,
            E_CORE_DOWN, E_NO_NETWORK, E_VOLUME_CUT, E_NO_KEY, E_CONFIG,
            E_CONNECT_TIMEOUT,
    };

    /**
     * This needs at least two dash-separated parts after E, in upper case only. "E-PROBE-TLS"
     * matches; "E-X" and "e-probe-tls" do not.
     */
    private static final Pattern CODE_RE =
            Pattern.compile("\\bE-[A-Z]+(?:-[A-Z0-9]+)+\\b");
    /**
     * "~ 32 КБ" yields "32". Only the digits are captured, and "КБ" must be upper case.
     */
    private static final Pattern MB_RE = Pattern.compile("~\\s*(\\d+)\\s*КБ");

    public final String code;
    public final String title;
    public final String text;
    public final String actionLabel;
    /** true — ошибка про привязку/вход: кнопка ведёт во вход, а не повторяет подключение. */
    public final boolean login;

    /**
     * Only make() creates instances, and every field is final.
     */
    private HumanError(String code, String title, String text, String actionLabel, boolean login) {
        this.code = code;
        this.title = title;
        this.text = text;
        this.actionLabel = actionLabel;
        this.login = login;
    }

    private static HumanError make(String code, String title, String text) {
        // The default button retries the connection, and login stays false.
        return new HumanError(code, title, text, "Повторить", false);
    }

    private static HumanError make(String code, String title, String text,
                                    String actionLabel, boolean login) {
        return new HumanError(code, title, text, actionLabel, login);
    }

    // === каталог ===

    /** Код привязки не подошёл: кнопка ведёт ко вводу кода. */
    public static final HumanError CODE = make("E-BAD-CODE",
            "Код не подошёл",
            "Проверьте цифры в сообщении и введите код ещё раз.",
            "Ввести код", true);
    /** Нет сети. */
    public static final HumanError NETWORK = make(E_NO_NETWORK,
            "Нет интернета",
            "Проверьте Wi-Fi или мобильную сеть и нажмите «Повторить».");
    /** Неизвестная ошибка — запасной вариант. */
    public static final HumanError SERVER = make("E-UNKNOWN",
            "Сервер не отвечает",
            "Наш сервер не ответил вовремя. Попробуйте ещё раз через минуту.");
    /** Сервер не принял подключение вовремя. */
    public static final HumanError PROBE_TIMEOUT = make(E_PROBE_TIMEOUT,
            "Нет ответа от сервера",
            "Сервер не принял подключение вовремя. Нажмите «Повторить» — попробую другой выход.");
    /** Сервер закрыл соединение на входе. */
    public static final HumanError REFUSED = make(E_PROBE_REFUSED,
            "Сервер отклонил вход",
            "Сервер закрыл соединение на входе. Нажмите «Повторить» — попробую другой выход.");
    /** Обрыв рукопожатия — технический «TLS» в текст не выносим. */
    public static final HumanError HANDSHAKE = make(E_PROBE_TLS,
            "Подключение не защитилось",
            "Защищённая передача не установилась. Нажмите «Повторить» — попробую другой выход.");
    /** Соединение прервалось на полпути. */
    public static final HumanError NET_BROKE = make(E_PROBE_NET,
            "Связь оборвалась",
            "Соединение с сервером прервалось на полпути. Проверьте интернет и нажмите «Повторить».");
    /** Ядро не запустилось. */
    public static final HumanError CORE_DOWN = make(E_CORE_DOWN,
            "Защита не запустилась",
            "Защита не включилась на телефоне. Нажмите «Повторить»; если не выйдет — перезапустите приложение.");
    /** Нет ключа. */
    public static final HumanError NO_KEY = make(E_NO_KEY,
            "Ключ не получен",
            "Ключ для подключения не пришёл. Проверьте интернет и нажмите «Повторить».");
    /** Провал сборки конфига. */
    public static final HumanError CONFIG = make(E_CONFIG,
            "Настройки не собрались",
            "Приложение не смогло собрать настройки подключения. Нажмите «Повторить»; если повторится — перезапустите приложение.");
    /** Общий таймаут соединения. */
    public static final HumanError TIMEOUT = make(E_CONNECT_TIMEOUT,
            "Сервер не отвечает",
            "Сервер не отвечает — проверь сеть или выбери другой узел.");
    /** Ключ для нового места не пришёл, связь не включена. */
    public static final HumanError PLACE_KEY = make("E-PLACE-KEY",
            "Место не сменилось",
            "Ключ для выбранного места не получен — прежний вёл бы через другой узел. "
                    + "Связь не включена: проверьте сеть и повторите.");

    // === диспатч ===

    /** Общая ошибка «не удалось подключиться»; причина в текст не попадает. */
    public static HumanError notConnected(String reason) {
        // The reason is ignored. Each call builds a fresh instance with CORE_DOWN's code, so
        // byCode on that code returns CORE_DOWN's text. A != check against catalog constants never
        // matches it.
        return make(CORE_DOWN.code,
                "Не удалось подключиться",
                "Соединение не подтвердилось. Нажмите «Повторить».");
    }

    /** Обрыв на объёме — с порогом ~N КБ, взятым из самого текста причины. */
    public static HumanError cut(String reason) {
        String kb = threshold(reason);
        return make(E_VOLUME_CUT,
                "Соединение режут",
                "туннель режут, порог ~" + kb + " КБ. Нажмите «Повторить» — попробую другой выход.");
    }

    static String threshold(String reason) {
        Matcher m = MB_RE.matcher(reason == null ? "" : reason);
        // A null reason, or a text without "~N КБ", gives "16".
        return m.find() ? m.group(1) : "16"; // порог по умолчанию, если в тексте его нет
    }

    /** Из голого кода — в понятную ошибку. Неизвестный → сервер. */
    public static HumanError byCode(String code) {
        // Locale.ROOT keeps case mapping independent of the device locale. A null code becomes ""
        // and ends at SERVER.
        String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // Any E-VOLUME-* code lands here, not only E-VOLUME-CUT. The original string is passed, so
        // the threshold stays at 16 unless that string carries "~N КБ".
        if (c.startsWith("E-VOLUME-")) return cut(code);
        if (E_PROBE_TIMEOUT.equals(c)) return PROBE_TIMEOUT;
        if (E_PROBE_REFUSED.equals(c)) return REFUSED;
        if (E_PROBE_TLS.equals(c)) return HANDSHAKE;
        if (E_PROBE_NET.equals(c)) return NET_BROKE;
        if (E_CORE_DOWN.equals(c)) return CORE_DOWN;
        if (E_NO_NETWORK.equals(c)) return NETWORK;
        if (E_NO_KEY.equals(c)) return NO_KEY;
        if (E_CONFIG.equals(c)) return CONFIG;
        if (E_CONNECT_TIMEOUT.equals(c)) return TIMEOUT;
        // E-PLACE-KEY and E-BAD-CODE are not in KNOWN, yet they still resolve here.
        if (PLACE_KEY.code.equals(c)) return PLACE_KEY;
        if (CODE.code.equals(c)) return CODE;
        return SERVER;
    }

    /** Вытаскивает первый код вида {@code E-…} из «сырой» ошибки; нет кода — пустая строка. */
    public static String codeOf(String raw) {
        Matcher m = CODE_RE.matcher(raw == null ? "" : raw);
        return m.find() ? m.group() : "";
    }

    /**
     * По «сырой» ошибке (с кодом внутри или без) — понятная ошибка.
     * Сначала по коду, затем по маркерам причин; ничего не подошло — «сервер».
     */
    public static HumanError of(String raw) {
        String r = raw == null ? "" : raw;
        String code = codeOf(r);
        if (!code.isEmpty()) {
            // byCode returns SERVER both for unknown codes and for E-UNKNOWN itself. The identity
            // check below relies on SERVER being the one shared instance.
            HumanError byC = code.startsWith("E-VOLUME-") ? cut(r) : byCode(code);
            // неизвестный код даёт SERVER — тогда проверяем маркеры ниже
            if (byC != SERVER) {
                return byC;
            }
        }
        // The markers are lower case, so "unknownhost" catches "UnknownHostException". The order
        // of checks decides overlaps: place-key comes before plain key, and cut comes before
        // not-connected.
        String s = r.toLowerCase(Locale.ROOT);
        if (s.contains("получить ключ для") || s.contains("ключ для выбранного места")) return PLACE_KEY;
        if (s.contains("нет ключа") || s.contains("ключ не получен") || s.contains("без ключа")) return NO_KEY;
        if (s.startsWith("конфиг:") || s.contains("конфиг:") || s.contains("не собрались")) return CONFIG;
        // cut gets the text before lowercasing, so the "~N КБ" threshold is read from it. For
        // example, "обрыв на объёме ~64 КБ" puts "64 КБ" in the message.
        if (s.contains("режут") || s.contains("обрыв на объёме")) return cut(r);
        if (s.contains("не удалось подключиться") || s.contains("соединение потеряно")) return notConnected(r);
        if (s.contains("сервер не отвечает — проверь сеть")) return TIMEOUT;
        // Any text containing "код" or "привяз" maps to CODE before the network markers are
        // checked.
        if (s.contains("код") || s.contains("привяз")) return CODE;
        if (s.contains("нет сети") || s.contains("не нашёл адрес") || s.contains("не резолвится")
                || s.contains("unknownhost") || s.contains("unreachable") || s.contains("enetunreach")
                || s.contains("нет соединения") || s.contains("refused") || s.contains("econnrefused")
                || s.contains("network is down") || s.contains("нет интернета")) return NETWORK;
        return SERVER;
    }
}
