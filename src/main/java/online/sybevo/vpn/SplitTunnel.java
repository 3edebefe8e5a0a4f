/*
 * Rules for split-tunnel settings: normalizing the mode string, validating and cleaning package
 * names, and choosing the included or excluded packages for a mode. It also stores the list as
 * newline-separated text and builds the summary texts for the UI. Every path that yields or counts
 * packages goes through clean, so results are trimmed, de-duplicated, sorted and capped at
 * MAX_PACKAGES. The mode-specific lists are empty unless the mode matches: include only for
 * "only", exclude only for "except".
 */
package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class SplitTunnel {
    public static final String MODE_ALL = "all";
    // Исключения: через VPN идёт всё, кроме выбранных приложений.
    public static final String MODE_EXCEPT = "except";
    public static final String MODE_ONLY = "only";

    /**
     * Separator shared by encode and decode.
     */
    static final String SEP = "\n";
    static final int MAX_PACKAGES = 400;

    private SplitTunnel() {
    }

    public static String normalizeMode(String value) {
        if (value == null) {
            return MODE_ALL;
        }
        // Case and surrounding whitespace are ignored, so " ONLY " gives MODE_ONLY; null and
        // unknown text fall back to MODE_ALL.
        String mode = value.trim().toLowerCase(Locale.ROOT);
        if (MODE_ONLY.equals(mode)) {
            return MODE_ONLY;
        }
        if (MODE_EXCEPT.equals(mode)) {
            return MODE_EXCEPT;
        }
        return MODE_ALL;
    }

    public static boolean isPackageName(String value) {
        if (value == null) {
            return false;
        }
        String pkg = value.trim();
        if (pkg.isEmpty() || pkg.length() > 200) {
            return false;
        }
        // Needs at least one dot and no empty segment: "com.example.app" passes, while "app",
        // ".app", "app." and "com..app" fail. After that, only ASCII letters, digits, underscore
        // and dot are allowed.
        if (pkg.indexOf('.') < 0 || pkg.startsWith(".") || pkg.endsWith(".") || pkg.contains("..")) {
            return false;
        }
        for (int i = 0; i < pkg.length(); i++) {
            char ch = pkg.charAt(i);
            boolean ok = ch >= 'a' && ch <= 'z'
                    || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9'
                    || ch == '_' || ch == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static List<String> clean(Collection<String> packages) {
        return clean(packages, null);
    }

    /**
     * Убрать нераспознанное и отсечь собственный пакет; результат отсортирован
     * и содержит не больше MAX_PACKAGES имён.
     */
    public static List<String> clean(Collection<String> packages, String ownPackage) {
        if (packages == null || packages.isEmpty()) {
            return Collections.emptyList();
        }
        TreeSet<String> out = new TreeSet<>();
        for (String pkg : packages) {
            if (!isPackageName(pkg)) {
                continue;
            }
            String value = pkg.trim();
            // The comparison uses the trimmed name, so " x.y " is dropped when ownPackage is
            // "x.y".
            if (ownPackage != null && !ownPackage.isEmpty() && ownPackage.equals(value)) {
                continue;
            }
            out.add(value);
            // The cap applies during iteration. The first 400 distinct valid names in input order
            // are kept and then sorted; they are not the 400 alphabetically smallest.
            if (out.size() >= MAX_PACKAGES) {
                break;
            }
        }
        if (out.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(out);
    }

    public static List<String> include(String mode, Collection<String> packages) {
        return include(mode, packages, null);
    }

    public static List<String> include(String mode, Collection<String> packages, String ownPackage) {
        if (!MODE_ONLY.equals(normalizeMode(mode))) {
            return Collections.emptyList();
        }
        return clean(packages, ownPackage);
    }

    public static List<String> exclude(String mode, Collection<String> packages) {
        return exclude(mode, packages, null);
    }

    public static List<String> exclude(String mode, Collection<String> packages, String ownPackage) {
        if (!MODE_EXCEPT.equals(normalizeMode(mode))) {
            return Collections.emptyList();
        }
        return clean(packages, ownPackage);
    }

    /** true, когда режим не даёт ни включаемых, ни исключаемых пакетов. */
    public static boolean tunnelsAll(String mode, Collection<String> packages) {
        // This uses the overloads without an own package, so a list holding only the app's own
        // package still counts as not tunnelling all.
        return include(mode, packages).isEmpty() && exclude(mode, packages).isEmpty();
    }

    public static String encode(Collection<String> packages) {
        // For example, [" b.c", "a.b", "a.b"] encodes to "a.b\nb.c". Empty or all-invalid input
        // gives "".
        List<String> cleaned = clean(packages);
        if (cleaned.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String pkg : cleaned) {
            if (out.length() > 0) {
                out.append(SEP);
            }
            out.append(pkg);
        }
        return out.toString();
    }

    public static List<String> decode(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> raw = new ArrayList<>();
        // Blank lines are skipped, and clean trims the rest, so trailing "\r" and invalid names
        // disappear and encoded text decodes to the same list.
        for (String line : value.split(SEP)) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            raw.add(line);
        }
        return clean(raw);
    }

    public static String summary(String mode, Collection<String> packages) {
        String norm = normalizeMode(mode);
        // Counts only cleaned names, so {"com.a.b", "com.a.b "} counts as 1. "only" or "except"
        // with no valid names reports all apps.
        int count = clean(packages).size();
        if (MODE_ONLY.equals(norm) && count > 0) {
            return String.format(Locale.ROOT, "Только выбранные · %d", count);
        }
        if (MODE_EXCEPT.equals(norm) && count > 0) {
            return String.format(Locale.ROOT, "Все, кроме выбранных · %d", count);
        }
        return "Все приложения";
    }

    public static String modeNote(String mode, Collection<String> packages) {
        String norm = normalizeMode(mode);
        // In both "only" and "except", an empty cleaned selection gives the same all-apps text as
        // "all" mode.
        int count = clean(packages).size();
        if (MODE_ONLY.equals(norm)) {
            if (count == 0) {
                return "Ничего не отмечено — через VPN идут все приложения";
            }
            return String.format(Locale.ROOT, "Через VPN идут только отмеченные: %d", count);
        }
        if (MODE_EXCEPT.equals(norm)) {
            if (count == 0) {
                return "Ничего не отмечено — через VPN идут все приложения";
            }
            return String.format(Locale.ROOT, "Через VPN идут все, кроме отмеченных: %d", count);
        }
        return "Через VPN идут все приложения";
    }
}
