package online.sybevo.vpn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Резервный вход: если текущий вход не открылся, приложение пробует
 *  следующий из цепочки — сначала «Польша», потом «Москва ws /tr»
 *  (VLESS WebSocket). Чистая логика без Android. */
public final class EntryFallback {

    /** Значение поля entry в конфигурации = «основной вход». */
    static final String ENTRY_DEFAULT = "";
    static final String ENTRY_POLAND = "poland";
    static final String ENTRY_MOSCOW_WS_TR = "moscow-ws-tr";
    /**
     * Percent-encoded "/tr", inserted as-is into the key's query string.
     */
    static final String WS_TR_PATH = "%2Ftr";

    /** Цепочка резервных входов по порядку. */
    private static final List<String> CHAIN = Collections.unmodifiableList(Arrays.asList(
            ENTRY_POLAND, ENTRY_MOSCOW_WS_TR
    ));

    private EntryFallback() {}

    public static List<String> chain() {
        return CHAIN;
    }

    /** Следующий резервный вход; пустая строка, когда резервных входов
     *  больше нет. Основной/неизвестный вход переводит на начало цепочки. */
    public static String next(String entry) {
        if (entry == null) entry = ENTRY_DEFAULT;
        // null or "" gives "poland", "poland" gives "moscow-ws-tr", and "moscow-ws-tr" gives "",
        // meaning none are left. An unknown value starts the chain over.
        if (entry.isEmpty()) return CHAIN.get(0);
        int i = CHAIN.indexOf(entry);
        if (i < 0) return CHAIN.get(0);
        return i + 1 < CHAIN.size() ? CHAIN.get(i + 1) : "";
    }

    public static String label(String entry) {
        if (ENTRY_POLAND.equals(entry)) return "Польша";
        if (ENTRY_MOSCOW_WS_TR.equals(entry)) return "Москва ws /tr";
        return "обычный вход";
    }

    /** VLESS-ключ входа «Москва ws /tr»: берём UUID из текущей ссылки
     *  vless:// и подставляем фиксированный адрес входа.
     *  Если UUID не найден или негоден — пустая строка. */
    public static String wsTrKey(String currentLink) {
        String base = currentLink == null ? "" : currentLink.trim();
        if (!base.startsWith("vless://")) return "";
        int end = base.indexOf('@');
        // '@' must be present and follow a non-empty UUID; otherwise there is no key.
        if (end <= "vless://".length()) return "";
        String uuid = base.substring("vless://".length(), end);
        if (!usableUuid(uuid)) return "";
        return "vless://" + uuid + "@entry.example:443"
                + "?encryption=none&security=tls&sni=entry.example"
                + "&fp=chrome&type=ws&host=entry.example&path=" + WS_TR_PATH
                + "#ws-tr";
    }

    private static boolean usableUuid(String uuid) {
        // Only letters, digits, '-' and '_' up to 64 characters pass, so no other part of the link
        // can leak into the built key.
        if (uuid.isEmpty() || uuid.length() > 64) return false;
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) return false;
        }
        return true;
    }

    /** Строка в лог, когда приложение переключает вход. */
    public static String switchingLine(String failed, String next) {
        return "вход: " + label(failed) + " не открылся после 3 попыток —"
                + " пробую резерв «" + label(next) + "»";
    }

    /** Строка в лог при успешном соединении. */
    public static String workedLine(String entry, long seconds) {
        String route = (ENTRY_DEFAULT.equals(entry))
                ? "обычный" : "резерв — " + label(entry);
        // Zero or negative seconds leave the timing tail out.
        String tail = seconds > 0 ? ", ответ через " + TunnelService.seconds(seconds) + " с" : "";
        return "вход: сработал " + route + tail;
    }

    public static String exhaustedLine(String lastTried) {
        return "вход: резервы исчерпаны (последний — "
                + label(lastTried) + "), дальше восстановление узла";
    }
}
