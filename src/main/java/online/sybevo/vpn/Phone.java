package online.sybevo.vpn;

/**
 * Номер телефона: нормализация, форма для сервера, отображение и маска.
 */
public final class Phone {

    /** Первые цифры кода после +7, которые принимаем сейчас. */
    private static final String RF_ZONES = "3489";

    public static final String RU_REFUSE =
            "Пока принимаем только российские номера — 8 9XX и +7 9XX. По другим странам напишите в поддержку.";
    public static final String BAD_FORMAT =
            "Проверь номер: нужно 10 цифр после +7, например +7 916 123-45-67.";

    private Phone() {}

    /** Только цифры из ввода. */
    public static String digits(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Сырой ввод -> пара {+7XXXXXXXXXX, сообщение-об-ошибке}. Ровно одно из двух пустое.
     */
    public static String[] normalize(String raw) {
        String d = digits(raw);
        if (d.isEmpty()) return new String[]{"", BAD_FORMAT};
        // Two inputs are accepted: 11 digits led by 8 or 7, such as "89161234567", and bare 10
        // digits, such as "9161234567". Both become "+79161234567".
        if (d.length() == 11 && (d.charAt(0) == '8' || d.charAt(0) == '7'))
            d = "+7" + d.substring(1);
        else if (d.length() == 10) d = "+7" + d;
        else{
            // Больше 11 цифр — вероятно, номер другой страны.
            return new String[]{"", d.length() > 11 ? RU_REFUSE : BAD_FORMAT};
        }
        // Position 2 is the first digit after "+7". "+79…" passes, while "+75…" gets RU_REFUSE.
        if (RF_ZONES.indexOf(d.charAt(2)) < 0) return new String[]{"", RU_REFUSE};
        return new String[]{d, ""};
    }

    /** Форма, которую ждёт сервер: +E.164. */
    public static String toServer(String raw) {
        String d = digits(raw);
        // There is no validation here. "89161234567" gives "+79161234567", but "12345" gives
        // "+12345" and empty input gives "+".
        if (d.length() == 11 && (d.charAt(0) == '8' || d.charAt(0) == '7')) d = d.substring(1);
        return "+" + (d.length() == 10 ? "7" : "") + d;
    }

    /** Маска для отображения: "+7 916 ***-45-67". */
    public static String mask(String e164) {
        // Only the 12-character "+7XXXXXXXXXX" form is masked; anything else is returned as is.
        // "+79161234567" becomes "+7 916 ***-45-67".
        if (e164 == null || e164.length() != 12) return e164 == null ? "" : e164;
        return e164.substring(0, 2) + " " + e164.substring(2, 5) + " ***-" + e164.substring(8, 10) + "-" + e164.substring(10);
    }

    /**
     * Ввод без кода страны в виде "916 123-45-67": пробел после кода региона, дефисы
     * между последними парами.
     */
    public static String pretty(String raw) {
        String d = digits(raw);
        if (d.length() == 11 && (d.charAt(0) == '8' || d.charAt(0) == '7')) d = d.substring(1);
        // Partial input is formatted as it is typed. "91612" gives "916 12", and "9161234567"
        // gives "916 123-45-67".
        if (d.length() > 10) return d; // чужой формат не форматируем
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            if (i == 3) out.append(' ');     // после кода региона
            if (i == 6 || i == 8) out.append('-');
            out.append(d.charAt(i));
        }
        return out.toString();
    }
}
