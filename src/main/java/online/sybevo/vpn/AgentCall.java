package online.sybevo.vpn;

import java.util.Locale;

/**
 * Распознаёт, просит ли ответ модели сделать что-то на телефоне.
 */
public final class AgentCall {
    private AgentCall() { }

    /** Слово вызова: одно слово без знаков по краям; пустое даёт слово по умолчанию «Дака». */
    public static String word(String w) {
        String t = w == null ? "" : w.trim();
        int sp = t.indexOf(' ');
        if (sp > 0) t = t.substring(0, sp);
        int a = 0, b = t.length();
        while (a < b && !Character.isLetterOrDigit(t.charAt(a))) a++;
        while (b > a && !Character.isLetterOrDigit(t.charAt(b - 1))) b--;
        t = t.substring(a, b);
        return t.isEmpty() ? "Дака" : t;
    }

    /** Начинается ли текст со слова вызова (без учёта регистра), за которым конец текста или не буква. */
    public static boolean hit(String text, String word) {
        String t = text == null ? "" : text.trim();
        String w = word == null ? "" : word.trim();
        if (w.isEmpty() || !t.regionMatches(true, 0, w, 0, w.length())) return false;
        return t.length() == w.length() || !Character.isLetterOrDigit(t.charAt(w.length()));
    }

    /** Текст после слова вызова и разделителей («, », «: », « — »); одно слово — пусто. */
    public static String strip(String text, String word) {
        String t = text == null ? "" : text.trim();
        if (!hit(t, word)) return t;
        int i = word.trim().length();
        while (i < t.length() && (Character.isWhitespace(t.charAt(i)) || ",:;.!—–-".indexOf(t.charAt(i)) >= 0)) i++;
        return t.substring(i).trim();
    }

    public static boolean asksToDo(String answer) {
        if (answer == null) return false;
        // Lower-casing uses the root locale, and words match anywhere as substrings, including
        // inside longer words.
        String a = answer.toLowerCase(Locale.ROOT);
        String[] drive = { "нажми", "нажмите", "нажать", "открой", "откройте",
                "открыть", "перейди", "перейдите", "включи", "включите",
                "выключи", "выключите", "подключись", "подключитесь",
                "зайди", "зайдите" };
        for (String w : drive) if (a.contains(w)) return true;
        return false;
    }
}
