package online.sybevo.vpn;

import java.util.Locale;

/**
 * Распознаёт, просит ли ответ модели сделать что-то на телефоне.
 */
public final class AgentCall {
    private AgentCall() { }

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
