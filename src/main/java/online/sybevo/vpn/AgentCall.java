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
