package online.sybevo.vpn;

/**
 * Чистые правила и строки настроек «своего агента»: адрес провайдера,
 * маска ключа, подписи статуса и результатов проверки.
 */
public final class AgentForm {

    private AgentForm() {
    }

    /** базовый адрес по умолчанию — DeepSeek. */
    public static final String DEFAULT_BASE = "https://api.deepseek.com/v1";

    /**
     * нормализует базовый адрес. пустое → дефолт; обрезает пробелы; снимает
     * хвостовой слеш и любой {@code /chat/completions} на конце; дописывает
     * {@code https://}, если схемы нет.
     */
    public static String base(String given) {
        String b = given == null ? "" : given.trim();
        // Only null or blank input gives the default. AgentConfig.load passes only non-blank
        // values.
        if (b.isEmpty()) return DEFAULT_BASE;
        // Only one trailing slash is removed before the endpoint check.
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // пользователь мог вставить полный endpoint целиком — вырезаем
        // и слеш, оставшийся после снятия endpoint'а
        while (b.endsWith("/chat/completions")) {
            b = b.substring(0, b.length() - "/chat/completions".length());
            if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        }
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://" + b;
        return b;
    }

    /** chat-completions endpoint для заданного базового адреса. */
    public static String endpoint(String given) {
        // base never ends in a slash, so no double slash appears here.
        return base(given) + "/chat/completions";
    }

    /** маскированный вид ключа: у коротких (до 8 символов) видны только последние два. */
    public static String mask(String key) {
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return "";
        // Length 8 still counts as short: "abc12345" shows "…45". Longer keys keep 3 leading and 4
        // trailing characters: "sk-abcdef123" shows "sk-…f123".
        if (k.length() <= 8) return "…" + k.substring(Math.max(0, k.length() - 2));
        return k.substring(0, 3) + "…" + k.substring(k.length() - 4);
    }

    /** строка статуса — «подключён» не значит «работает», так и пишем. */
    public static String status(boolean keyPresent, String key) {
        if (!keyPresent) return "не подключён";
        // For a blank key the mask is empty, so nothing follows the separator.
        return "подключён · " + mask(key);
    }

    /** подпись под маскированным ключом — «ключ сохранён здесь». */
    public static String savedHint(String key) {
        return "ключ сохранён в этом телефоне · " + mask(key);
    }

    /** строка занятости агента, с необязательным уточнением. */
    public static String working(String status) {
        String s = status == null ? "" : status.trim();
        return s.isEmpty() ? "Работает" : "Работает · " + s;
    }

    /** строка результата теста: провайдер · модель · время. */
    public static String resultLine(String providerName, String model, long ms) {
        String p = providerName == null || providerName.trim().isEmpty()
                ? "провайдер" : providerName.trim();
        String m = model == null || model.trim().isEmpty() ? "модель" : model.trim();
        return p + " · " + m + " · " + ms + " мс";
    }

    /** успешная проверка связи с моделью. */
    public static String ok(String model, long ms) {
        String m = model == null || model.trim().isEmpty() ? "модель" : model.trim();
        return "связь с моделью есть · " + m + " · " + ms + " мс";
    }

    /** ключ не принят провайдером. */
    public static String denied(int code) {
        return "ключ не принят · HTTP " + code;
    }

    /** провайдер ответил ошибкой; подробность — если есть. */
    public static String providerError(int code, String detail) {
        String d = detail == null ? "" : detail.trim();
        return "провайдер ответил ошибкой · HTTP " + code + (d.isEmpty() ? "" : " · " + d);
    }

    /** нет связи с провайдером — всегда одна фраза, с подсказкой про VPN. */
    public static String offline(String detail) {
        String d = detail == null ? "" : detail.trim();
        // The VPN hint is appended every time, whatever the detail.
        return "нет связи с провайдером" + (d.isEmpty() ? "" : " (" + d + ")")
                + " — возможно, из РФ он недоступен напрямую: включи наш VPN";
    }
}
