package online.sybevo.vpn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Контракт удалённой диагностики на стороне телефона: канонизация и подпись
 * каждого запроса, редакция отчёта перед отправкой, пределы размеров и allowlist
 * logcat-тегов.
 *
 * <p>Формат канонической строки менять нельзя: по нему считается HMAC-подпись.
 */
final class DiagContract {

  /** Потолок тела отчёта. */
  static final int REPORT_LIMIT = 122_880;

  /** Потолок тела журнала. */
  static final int JOURNAL_LIMIT = 61_440;

  /** Сколько последних строк logcat берём в отчёт. */
  static final int LOGCAT_LINES = 1000;

  /** Редакция: URI ключей с любой из целевых схем. */
  private static final java.util.regex.Pattern SECRET_URI =
      java.util.regex.Pattern.compile(
          "\\b(?:vless|vmess|vless-reality|trojan|ss|ssr|tuic|hysteria|hysteria2|wireguard|wg|socks)://\\S+",
          java.util.regex.Pattern.CASE_INSENSITIVE);

  /** Редакция: JSON-пары, чьё имя — любимое место для секрета. */
  private static final java.util.regex.Pattern SECRET_JSON = java.util.regex.Pattern.compile(
      "\"(device_secret|secret|password|passwd|private_key|privatekey|uuid|psk|token|key)\"\\s*:\\s*\"[^\"]*\"",
      java.util.regex.Pattern.CASE_INSENSITIVE);

  /** Редакция: «коды» вида XXXX-XXXX из заглавных латинских букв и цифр. */
  private static final java.util.regex.Pattern SECRET_CODE =
      java.util.regex.Pattern.compile("\\b[A-Z0-9]{4}-[A-Z0-9]{4}\\b");

  /** Метка обрезки. */
  static final String CUT_MARK = "…(обрезано) ";

  /** Замена для скрытого ключа. */
  static final String HIDDEN = "[ключ скрыт]";

  /** Allowlist тегов logcat: безопасный набор для отчёта. */
  static final String[] LOGCAT_TAGS = {
      "SVYAZ", "libbox", "xray", "TunnelService", "AndroidRuntime", "netd", "ConnectivityService",
  };

  private DiagContract() {}

  /** Каноническая полезная нагрузка HMAC: метод, время, путь и SHA-256 тела. */
  static String canonical(String method, long timestamp, String path, String body) {
    // Fields are joined by "\n". A null body hashes like "", so canonical("GET", 5, "/p", null) is
    // "GET\n5\n/p\n" followed by the hex SHA-256 of an empty string.
    return method + "\n" + timestamp + "\n" + path + "\n" + sha256Hex(body == null ? "" : body);
  }

  /** Ключ подписи: SHA-256(device_secret) в hex. */
  static String keyHex(String deviceSecret) {
    return sha256Hex(deviceSecret == null ? "" : deviceSecret);
  }

  /** Подпись одного запроса: HMAC-SHA256 с ключом {@link #keyHex(String)}. */
  static String sign(String deviceSecret, String method, long timestamp, String path, String body) {
    // An empty result means unsigned. A missing secret and a Mac failure both give "".
    if (deviceSecret == null || deviceSecret.isEmpty()) return "";
    try {
      // The HMAC key is the UTF-8 bytes of the 64-char hex digest, not the raw 32 digest bytes.
      byte[] key = keyHex(deviceSecret).getBytes(StandardCharsets.UTF_8);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return hex(mac.doFinal(
          canonical(method, timestamp, path, body).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return "";
    }
  }

  /** SHA-256 от {@code data} в hex; пусто при недоступности алгоритма. */
  static String sha256Hex(String data) {
    // data must not be null. A missing SHA-256 yields an empty array and so "".
    return hex(sha(data.getBytes(StandardCharsets.UTF_8)));
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    // %x prints a byte unsigned, so -1 becomes "ff". Locale.US keeps the digits ASCII.
    for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
    return sb.toString();
  }

  private static byte[] sha(byte[] data) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return md.digest(data);
    } catch (Exception e) {
      return new byte[0];
    }
  }

  private static final SecureRandom RND = new SecureRandom();

  /** Случайный 16-hex nonce (8 байт). */
  static String nonce() {
    byte[] b = new byte[8];
    RND.nextBytes(b);
    return hex(b);
  }

  /** Редакция по сигнатурам секретов: ссылки-ключи, секретные JSON-поля и коды. */
  static String redact(String text) {
    String s = text == null ? "" : text;
    // \S+ runs to the next whitespace, so a trailing quote or comma goes with the URI.
    s = SECRET_URI.matcher(s).replaceAll("[ключ скрыт]");
    // Keeps the field name and hides only quoted string values. Numbers and booleans are not
    // matched.
    s = SECRET_JSON.matcher(s).replaceAll("\"$1\":\"[скрыто]\"");
    // Case-sensitive: "ab12-cd34" stays as is.
    s = SECRET_CODE.matcher(s).replaceAll("[код скрыт]");
    return s;
  }

  /**
   * Редакция с явным набором секретов: помимо паттернов, известные значения
   * длиной от 8 символов убираем буквальным совпадением.
   */
  static String redact(String text, String... secrets) {
    String s = redact(text);
    if (secrets == null) return s;
    for (String k : secrets) {
      // Null entries and values under 8 chars are skipped.
      if (k != null && k.length() >= 8) s = s.replace(k, "[скрыто]");
    }
    return s;
  }

  /**
   * Обрезка большого текста с явной меткой.
   * Остаётся хвост — в логах свежее важнее, а пользователь видит,
   * что картина неполная. Отрезаем по границе строки, чтобы хвост
   * не начинался с середины фразы.
   */
  static String cut(String text, int maxChars) {
    String s = text == null ? "" : text;
    if (s.length() <= maxChars) return s;
    // 40 chars are left for the count line. With maxChars 100 and a 12-char mark, keep is 48. A
    // small maxChars gives keep 0 and an empty tail.
    int keep = Math.max(0, maxChars - CUT_MARK.length() - 40);
    String tail = s.substring(s.length() - keep);
    int nl = tail.indexOf('\n');
    // Drops the partial first line only if the tail still has text after that newline.
    if (nl >= 0 && nl < tail.length() - 1) tail = tail.substring(nl + 1);
    return CUT_MARK + "показаны последние " + tail.length()
        + " из " + s.length() + " знаков\n" + tail;
  }

  /**
   * Последние {@code n} строк — для хвостов файлов, где новое всегда
   * в конце. Как и у {@link #cut}, метка видна.
   */
  static String tailLines(String text, int n) {
    String s = text == null ? "" : text;
    // Limit -1 keeps trailing empties, and the loop below stops them being counted. "a\nb\n\n"
    // counts as 2 lines.
    String[] ln = s.split("\n", -1);
    int total = ln.length;
    while (total > 0 && ln[total - 1].isEmpty()) total--;
    if (total <= n) return s;
    StringBuilder sb = new StringBuilder(CUT_MARK)
        .append("оставлены последние ").append(n).append(" из ").append(total).append(" строк\n");
    for (int i = total - n; i < total; i++) sb.append(ln[i]).append('\n');
    return sb.toString();
  }

  /** Строка logcat проходит, лишь если в ней есть тег из allowlist. */
  static boolean logcatLineAllowed(String line) {
    if (line == null || line.isEmpty()) return false;
    // Case-insensitive substring match anywhere in the line, not only in the tag field.
    String l = line.toLowerCase(Locale.ROOT);
    for (String tag : LOGCAT_TAGS) {
      if (l.contains(tag.toLowerCase(Locale.ROOT))) return true;
    }
    return false;
  }

  /** Длина в символах. */
  static int length(String s) {
    return s == null ? 0 : s.length();
  }

  /** UTF-8 байты строки; null даёт пустой массив. */
  static byte[] utf8(String s) {
    try {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // write(byte[]) declares IOException, hence the try.
      o.write((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
      return o.toByteArray();
    } catch (Exception e) {
      return new byte[0];
    }
  }
}
