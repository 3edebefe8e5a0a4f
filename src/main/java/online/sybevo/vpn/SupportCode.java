package online.sybevo.vpn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Математика «номера обращения» — отдельно от {@link SupportPacket}, без Context и JSON.
 *
 * <ol>
 *   <li>код детерминированный — тот же pid даёт тот же код;</li>
 *   <li>код из алфавита Crockford Base32 без I, L, O, U — его удобно диктовать;</li>
 *   <li>код — первые 40 бит SHA-256 от pid.</li>
 * </ol>
 *
 * <p>Код — 8 символов Crockford Base32 (5 байт SHA-256 → 40 бит → 8×5), формат {@code XXXX-XXXX}.</p>
 */
public final class SupportCode {

    private SupportCode() {}

    /** Длина кода без дефиса. */
    public static final int LENGTH = 8;

    /** Алфавит Crockford Base32: 32 знака, {@code I}/{@code L}/{@code O}/{@code U} выкинуты. */
    public static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** Сколько последних строк лога переносим в сводку. */
    public static final int SUMMARY_LINES = 10;

    /** Предел длины одной строки лога в сводке. */
    public static final int LINE_LIMIT = 42;

    /**
     * Потолок сводки в байтах UTF-8.
     */
    public static final int SUMMARY_MAX_BYTES = 600;

    /**
     * Код из pid: первые 5 байт SHA-256 от строки, из них 8 пятибитных групп → 8 знаков
     * {@link #ALPHABET} (старшие — первыми), дефис посередине.
     */
    public static String of(String pid) {
        byte[] dig;
        try {
            dig = MessageDigest.getInstance("SHA-256")
                    .digest((pid == null ? "" : pid).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            dig = new byte[]{(byte) (pid == null ? 0 : pid.hashCode())};
        }
        long bits = 0L;
        // The first five digest bytes are read big-endian into the low 40 bits of a long.
        for (int i = 0; i < 5; i++) {
            bits = (bits << 8) | (dig[i] & 0xFFL);
        }
        StringBuilder sb = new StringBuilder(LENGTH + 1);
        // For example, leading bytes 00 00 00 00 21 give bits = 33, groups ...0,1,1, and the code
        // "0000-0011".
        for (int g = 7; g >= 0; g--) {
            sb.append(ALPHABET.charAt((int) ((bits >>> (g * 5)) & 0x1FL)));
            // The dash follows the fourth character (groups 7 to 4).
            if (g == 4) sb.append('-');
        }
        return sb.toString();
    }

    /** Убрать дефис и пробелы, привести к верхнему регистру. Буквы, которых нет в
     *  алфавите, оставляем: {@link #isValid} их отвергнет. */
    public static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < s.length(); i++) {
            // Lowercase input is accepted. Only '-' and ' ' are removed, so tabs or other
            // separators make isValid fail.
            char c = Character.toUpperCase(s.charAt(i));
            if (c == '-' || c == ' ') continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /** Похоже ли введённое на номер обращения: после {@link #normalize} ровно
     *  {@link #LENGTH} знаков, все из алфавита. */
    public static boolean isValid(String input) {
        String n = normalize(input);
        // For example, "7k3m 9pqr" normalizes to "7K3M9PQR" and passes. Nine or seven characters
        // fail.
        if (n.length() != LENGTH) return false;
        for (int i = 0; i < n.length(); i++) {
            if (ALPHABET.indexOf(n.charAt(i)) < 0) return false;
        }
        return true;
    }

    /**
     * Класс ошибки из текста: токены вида {@code E-…} (заглавные латинские буквы, цифры,
     * дефис). Берётся последний найденный; если нет ни одного — {@code E-NONE}.
     */
    public static String errorCode(String errorText) {
        String text = errorText == null ? "" : errorText;
        int i = 0;
        String found = "";
        while (true) {
            int at = text.indexOf("E-", i);
            if (at < 0) break;
            int j = at + 2;
            while (j < text.length()) {
                char c = text.charAt(j);
                if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-')) break;
                j++;
            }
            String tok = text.substring(at, j);
            // A bare "E-" is skipped. "E-DNS then E-TLS-2" yields "E-TLS-2", and lowercase after
            // the dash ends the token.
            if (tok.length() > 2) found = tok;
            // Scanning resumes after the token, and j is always at least at+2, so the loop ends.
            i = j;
        }
        return found.isEmpty() ? "E-NONE" : found;
    }

    /**
     * Последние n непустых строк лога, каждая не длиннее {@link #LINE_LIMIT}, через " / ".
     */
    public static String tail(String log, int n) {
        if (log == null || log.isEmpty()) return "";
        // split drops trailing empty lines, and trim removes '\r' from CRLF logs.
        String[] lines = log.split("\n");
        List<String> picked = new ArrayList<>();
        // Читаем с конца, но складываем в прямом порядке.
        for (int i = lines.length - 1; i >= 0 && picked.size() < n; i--) {
            String ln = lines[i].trim();
            if (ln.isEmpty()) continue;
            // A cut line is LINE_LIMIT characters plus the ellipsis, so 43 characters.
            if (ln.length() > LINE_LIMIT) ln = ln.substring(0, LINE_LIMIT) + "…";
            picked.add(0, ln);
        }
        StringBuilder sb = new StringBuilder();
        for (String ln : picked) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(ln);
        }
        return sb.toString();
    }

    /**
     * Однострочная сводка для оператора.
     * <p>Длиннее {@link #SUMMARY_MAX_BYTES} — обрезаем хвост лога, заголовок сохраняем.</p>
     */
    public static String summary(String accKey, int vc, String errorCode, String node,
                                 String state, long stateSinceMs, String keyInfo,
                                 String pid, String log) {
        // The time is formatted in the device's default time zone. Locale.US keeps the digits
        // ASCII.
        String time = new SimpleDateFormat("dd.MM HH:mm", Locale.US).format(new Date(stateSinceMs));
        StringBuilder sb = new StringBuilder();
        sb.append("SVYAZ ").append(accKey).append('(').append(vc).append(") ").append(time)
                .append(" err=").append(errorCode)
                .append(" node=").append(shorten(node, 20))
                .append(" st=").append(shorten(state, 24))
                .append(" k=").append(keyInfo)
                .append(" pid=").append(shorten(pid, 8))
                .append(" | ").append(tail(log, SUMMARY_LINES));
        String s = sb.toString();
        // The limit is checked in bytes, not characters: Cyrillic letters take 2 bytes in UTF-8.
        if (s.getBytes(StandardCharsets.UTF_8).length <= SUMMARY_MAX_BYTES) return s;
        // Режем хвост лога, а не заголовок.
        int cut = s.indexOf(" | ");
        // Режем по символам, а не по байтам, чтобы не разрезать UTF-8 посреди знака.
        String head = s.substring(0, cut);
        // The 3 is the byte length of " | ". For example, a 150-byte head leaves 447 bytes for the
        // log tail.
        int room = SUMMARY_MAX_BYTES - 3
                - head.getBytes(StandardCharsets.UTF_8).length;
        String body = tail(log, SUMMARY_LINES);
        // The tail is cut 20 characters at a time, so it may end up to 20 characters shorter than
        // would fit.
        while (room > 0 && body.getBytes(StandardCharsets.UTF_8).length > room) {
            body = body.substring(0, Math.max(0, body.length() - 20));
        }
        return head + " | " + body;
    }

    private static String shorten(String s, int n) {
        // null и пустое — "-".
        s = s == null ? "" : s.trim();
        if (s.isEmpty()) return "-";
        // Values are cut by characters without an ellipsis.
        return s.length() > n ? s.substring(0, n) : s;
    }
}
