package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Сборка человечного текста об обновлении из полей, которые отдаёт сервер.
 * Без Android.
 */
public final class UpdateTextFormatter {

    /** Жёсткий лимит пунктов short-варианта. */
    static final int МАКС_ПУНКТОВ = 6;

    /** Род адресата; любое другое значение — род неизвестен. */
    public static final String РОД_М = "m";
    public static final String РОД_Ж = "f";

    private UpdateTextFormatter() { }

    /** Обращение по имени и роду. */
    public static String обращение(String name, String gender) {
        String n = name == null ? "" : name.trim();
        // Gender is compared after trimming and lowercasing, so " F " counts as female.
        String g = gender == null ? "" : gender.trim().toLowerCase(java.util.Locale.ROOT);
        boolean ж = РОД_Ж.equals(g);
        boolean м = РОД_М.equals(g);
        if (n.isEmpty()) {
            if (ж) return "Дорогая";
            if (м) return "Дорогой";
            return "Дорогой друг";
        }
        if (ж) return "Дорогая, " + n;
        if (м) return "Дорогой, " + n;
        // With an unknown gender and a name, the greeting is the bare name.
        return n;
    }

    /** Заголовок: «Имя! Вышли новые — версия X.» */
    public static String заголовок(String name, String versionName) {
        String n = name == null ? "" : name.trim();
        String v = versionName == null ? "" : versionName.trim();
        String head = n.isEmpty() ? "Вышли новые" : n + "! Вышли новые";
        // Example: an empty name and version "1.306" give "Вышли новые — версия 1.306."
        return (v.isEmpty() ? head : head + " — версия " + v) + ".";
    }

    /** Заголовок шторки: «Имя! Вышли новые». */
    public static String заголовокШторки(String name) {
        String n = name == null ? "" : name.trim();
        return n.isEmpty() ? "Вышли новые" : n + "! Вышли новые";
    }

    /** Строка действия: «Версия X — нажми «Обновить»». */
    public static String действие(String versionName) {
        String v = versionName == null ? "" : versionName.trim();
        return (v.isEmpty() ? "Новая версия" : "Версия " + v) + " — нажми «Обновить»";
    }

    /**
     * Текст списком: по пункту на предложение, не больше МАКС_ПУНКТОВ.
     * Одно предложение возвращается как есть.
     */
    public static String пункты(String what) {
        String src = what == null ? "" : what.trim();
        if (src.isEmpty()) return "";
        List<String> parts = делить(src);
        // A single sentence is returned whole, keeping its trailing period.
        if (parts.size() <= 1) return src;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            // Sentences beyond МАКС_ПУНКТОВ are dropped.
            if (n >= МАКС_ПУНКТОВ) break;
            if (n > 0) sb.append('\n');
            sb.append("• ").append(p);
            n++;
        }
        return sb.toString();
    }

    /** Текст → предложения без конечной точки. */
    static List<String> делить(String src) {
        // «;» в конце строки считаем концом предложения, переводы строк — пробелами
        src = src.replace(";\n", ". ").replace("\n", " ");
        // The split happens only after . ! or ? followed by whitespace, so "1.5" stays whole and
        // each mark stays with its sentence.
        String[] raw = src.split("(?<=[.!?])\\s+");
        List<String> out = new ArrayList<>();
        for (String r : raw) {
            String t = r.trim();
            if (t.isEmpty()) continue;
            // Only a final '.' is stripped, and only on strings longer than 3 chars. "Ок." keeps
            // its dot, and '!' and '?' are always kept.
            if (t.endsWith(".") && t.length() > 3) t = t.substring(0, t.length() - 1).trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

}
