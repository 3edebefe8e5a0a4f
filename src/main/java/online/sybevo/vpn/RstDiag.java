/*
 * Turns the figure string from an RST probe into a journal or card label, a card colour and an
 * operator hint, and pulls the host and port out of a server URL. The label, colour and hint
 * methods treat a null figure as empty and lowercase it with Locale.ROOT before matching, so case
 * does not matter and unknown figures fall to a default. journalLine builds on the label from
 * screen. No state is kept between calls.
 */
package online.sybevo.vpn;

import java.util.Locale;

/**
 * Расшифровка результата активного зонда RST: подписи, цвет карточки, строка
 * журнала и совет. Чистая логика, без Android.
 */
public final class RstDiag {
    private RstDiag() {}

    /**
     * These are all lowercase so they can match the lowercased figure in the switches and equals
     * checks below.
     */
    public static final String BLOCKED = "blocked";
    public static final String CLIENT = "client";
    public static final String FILTER = "filter";
    public static final String FILTER_NO_RST = "filter_no_rst";
    public static final String NO_DATA = "no_data";
    public static final String SERVER = "server";

    /**
     * GREY covers blocked, no_data and any unrecognised figure.
     */
    public static final int GREY = 0, NORMAL = 1, RED = 2;

    /** Человеческая подпись для журнала/карточки по figure. */
    public static String screen(String figure, int persistRsts) {
        String f = figure == null ? "" : figure.toLowerCase(Locale.ROOT);
        switch (f) {
            case FILTER_NO_RST:
                return "рвёт фильтр (наш сервер RST не посылал)";
            case FILTER:
                // The TTL is shown only when persistRsts is positive; zero or a negative value
                // gives the label without a number.
                return persistRsts > 0
                        ? "поддельный RST (TTL " + persistRsts + ") — режет фильтр"
                        : "поддельный RST — режет фильтр";
            case SERVER:
                return "RST от сервера";
            case CLIENT:
                return "закрыл телефон, не фильтр";
            case BLOCKED:
                return "до сервера не дошло — режут до рукопожатия";
            case NO_DATA:
                return "нет данных захвата";
            default:
                return "не разобрано";
        }
    }

    /** Цвет карточки: красный — режет фильтр, обычный — сервер или клиент, серый — остальное. */
    public static int colour(String figure) {
        String f = figure == null ? "" : figure.toLowerCase(Locale.ROOT);
        if (FILTER.equals(f) || FILTER_NO_RST.equals(f)) return RED;
        if (SERVER.equals(f) || CLIENT.equals(f)) return NORMAL;
        return GREY;
    }

    /** Строка журнала диагностики RST. */
    public static String journalLine(String figure, int persistRsts,
                                     int retryAfterMs, int ttlTighter) {
        StringBuilder sb = new StringBuilder("диагностика RST: ")
                .append(screen(figure, persistRsts));
        if (retryAfterMs > 0) sb.append("; TTL клиента ").append(retryAfterMs);
        if (persistRsts > 0) sb.append("; TTL RST ").append(persistRsts);
        // Zero is still printed here; only a negative ttlTighter is left out. For example,
        // ("server", 0, 0, 0) gives "диагностика RST: RST от сервера; 0 мс".
        if (ttlTighter >= 0) sb.append("; ").append(ttlTighter).append(" мс");
        return sb.toString();
    }

    /** Короткий совет оператору по фигуре. */
    public static String hint(String figure) {
        String f = figure == null ? "" : figure.toLowerCase(Locale.ROOT);
        switch (f) {
            case FILTER:
            case FILTER_NO_RST:
                return "Соединение рвёт фильтр у оператора, сервер тут ни при чём: поможет смена сети или канала.";
            case SERVER:
                return "Сервер сам отказал: это наша сторона, проверку увидит поддержка.";
            case CLIENT:
                return "Соединение закрыл телефон — не блокировка.";
            // blocked, no_data and unknown figures give an empty hint.
            default:
                return "";
        }
    }

    /** Хост из URL сервера: без схемы, пути, userinfo и порта. */
    public static String host(String url) {
        String u = (url == null ? "" : url.trim());
        int i = u.indexOf("://");
        if (i >= 0) u = u.substring(i + 3);
        int sl = u.indexOf('/');
        if (sl >= 0) u = u.substring(0, sl);
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        int col = u.lastIndexOf(':');
        if (col > 0 && u.indexOf(']') < 0) u = u.substring(0, col);
        return u;
    }

    /** Порт из URL, по умолчанию 443/80 по схеме. */
    public static int port(String url) {
        String u = (url == null ? "" : url.trim());
        boolean https = u.toLowerCase(Locale.ROOT).startsWith("https");
        int i = u.indexOf("://");
        if (i >= 0) u = u.substring(i + 3);
        int sl = u.indexOf('/');
        if (sl >= 0) u = u.substring(0, sl);
        int col = u.lastIndexOf(':');
        if (col > 0) {
            try { return Integer.parseInt(u.substring(col + 1)); }
            catch (NumberFormatException ignored) { /* нет порта — дефолт */ }
        }
        return https ? 443 : 80;
    }
}
