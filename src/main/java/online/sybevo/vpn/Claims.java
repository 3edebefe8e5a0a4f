/*
 * Decides whether a short natural-language claim is backed by evidence lines (facts) or graph
 * records, and returns a Verdict with a status and a human-readable reason. check normalizes the
 * claim, then chooses one path. If the claim holds identifier-like tokens, every one must appear
 * whole in some line. Otherwise, if it contains an action verb, any keyword match counts as proof.
 * Otherwise only lines without an "unverified" marker count. Facts are always searched before
 * graph records, so a fact wins when both match.
 */
package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class Claims {

    public static final String SUPPORTED = "supported";
    public static final String UNSUPPORTED = "unsupported";
    public static final String FALSE = "false";

    /**
     * Matched as substrings of the normalized claim, so "поставил" also matches inside longer
     * words. norm turns ё into е before matching, so only the е spellings can ever hit.
     */
    static final String[] VERBS = {
        "завёл", "завел", "создал", "создала", "записал", "записала",
        "добавил", "добавила", "поставил", "поставила", "сделал", "сделала",
        "закрыл", "закрыла", "выпустил", "выпустила", "поднял", "подняла",
        "настроил", "настроила", "включил", "включила", "выключил", "выключила",
        "удалил", "удалила", "обновил", "обновила", "исправил", "исправила",
        "проверил", "проверила", "задеплоил", "собрал", "собрала"
    };

    /**
     * Used only for membership, so that common filler words are not counted as keywords.
     */
    private static final Set<String> STOP = new LinkedHashSet<String>(Arrays.asList(
        "который", "которая", "сейчас", "просто", "потом", "также", "чтобы",
        "можно", "нужно", "будет", "было", "были", "этого", "этому", "после",
        "перед", "через", "человек", "приложение", "работает", "работают"
    ));

    public static final class Verdict {
        public final String status;
        public final String text;

        /**
         * A null text becomes "", so callers can print text without a null check.
         */
        public Verdict(String status, String text) {
            this.status = status;
            this.text = text == null ? "" : text;
        }

        /**
         * True only for SUPPORTED. FALSE and UNSUPPORTED both count as not ok.
         */
        public boolean ok() { return SUPPORTED.equals(status); }
    }

    private Claims() {}

    /**
     * Null or blank graph and facts lists are treated as empty. When the claim has no identifier
     * tokens and no keywords are left, every findWords call returns null and the final UNSUPPORTED
     * verdict is returned.
     */
    public static Verdict check(String claim, List<String> graph, List<String> facts) {
        String text = norm(claim);
        if (text.isEmpty()) {
            return new Verdict(UNSUPPORTED, "пустое утверждение: проверять нечего");
        }
        List<String> g = clean(graph);
        List<String> f = clean(facts);

        boolean                  claimsAction = hasVerb(text);
        List<String>             ids = ids(text);

        // Identifier claims return here whatever the verb or keyword checks would give. One
        // missing identifier makes the whole claim FALSE, even if the others were found.
        if (!ids.isEmpty()) {
            List<String> missing = new ArrayList<String>();
            List<String> found   = new ArrayList<String>();
            for (String raw : ids) {
                String where = find(raw, g, f);
                if (where == null) {
                    missing.add(raw);
                } else {
                    found.add(raw + " — " + where);
                }
            }
            if (!missing.isEmpty()) {
                return new Verdict(FALSE,
                    "нет такого: " + join(missing)
                    + " — ни в графе, ни на доске, ни в доказательствах."
                    + (found.isEmpty() ? "" : " Нашлось только: " + join(found) + "."));
            }
            return new Verdict(SUPPORTED, "подтверждено: " + join(found) + ".");
        }

        List<String> words = words(text);

        // For action claims, weak lines are not skipped, so any line naming the keywords confirms
        // the action.
        if (claimsAction) {
            String proof = findWords(words, f);
            if (proof != null) {
                return new Verdict(SUPPORTED, "подтверждено доказательством: " + proof);
            }
            String graphHit = findWords(words, g);
            if (graphHit != null) {
                return new Verdict(SUPPORTED, "подтверждено записью: " + graphHit);
            }
            return new Verdict(UNSUPPORTED,
                "нет доказательства: «" + trim(claim) + "» ничем не подтверждено. "
                + "Запиши доказательство (evidence_log) и повтори.");
        }

        String okFact = findWords(words, f, true);
        if (okFact != null) {
            return new Verdict(SUPPORTED, "подтверждено доказательством: " + okFact);
        }
        String okGraph = findWords(words, g, true);
        if (okGraph != null) {
            return new Verdict(SUPPORTED, "подтверждено записью: " + okGraph);
        }
        // Reached only when every match is weak. The weak fact is reported in preference to the
        // weak record.
        String anyFact = findWords(words, f, false);
        String anyGraph = anyFact != null ? anyFact : findWords(words, g, false);
        if (anyGraph != null) {
            return new Verdict(UNSUPPORTED,
                "запись есть, но помечена как непроверенная: " + anyGraph
                + ". Нужен замер (evidence_log), а не слова.");
        }
        return new Verdict(UNSUPPORTED,
            "утверждение без доказательства: «" + trim(claim) + "». Запиши доказательство (evidence_log), потом утверждай.");
    }

    static boolean hasVerb(String text) {
        for (String verb : VERBS) {
            if (text.contains(verb)) return true;
        }
        return false;
    }

    /**
     * Keeps tokens of three or more characters that use only lowercase Latin/Cyrillic letters,
     * digits, '.', '_' and '-' and contain a digit. They must also have '-' or '_', or be letters
     * followed by a digit and then only digits and dots. For example, "build-42" and "v2.1" are
     * kept, while "v2" (too short) and "a1b" (letter after the digit, no sign) are dropped.
     * Duplicates collapse in first-seen order.
     */
    static List<String> ids(String text) {
        Set<String> set = new LinkedHashSet<String>();
        for (String token : text.split("[\\s,;:!?()\\[\\]\\\"«»…]+")) {
            // Strips sentence punctuation at the ends, so "v2.1." at the end of a sentence yields
            // "v2.1".
            String raw = token.trim().replaceAll("^[.,]+|[.,]+$", "");
            if (raw.length() < 3) continue;
            boolean hasDigit = false;
            boolean hasSign  = false;
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c >= '0' && c <= '9') hasDigit = true;
                if (c == '-' || c == '_') hasSign  = true;
            }
            if (!raw.matches("[a-zа-яё0-9._-]+") || !hasDigit) continue;
            if (hasSign || raw.matches("[a-zа-яё]*[0-9][0-9.]*")) {
                set.add(raw);
            }
        }
        return new ArrayList<String>(set);
    }

    /**
     * Keeps unique tokens of five or more characters that contain no verb and are not stop words.
     * Keeping the order matters, because findWords reports the last matched word.
     */
    static List<String> words(String text) {
        Set<String> set = new LinkedHashSet<String>();
        for (String token : text.split("[^a-zа-яё0-9-]+")) {
            if (token.length() < 5) continue;
            if (hasVerb(token)) continue;
            if (STOP.contains(token)) continue;
            set.add(token);
        }
        return new ArrayList<String>(set);
    }

    /**
     * Returns the first matching line, so identifiers found in facts are labelled as evidence even
     * if a record also names them.
     */
    private static String find(String id, List<String> graph, List<String> facts) {
        for (String fact : facts) {
            if (hasId(norm(fact), id)) {
                return "доказательство «" + cut(fact) + "»";
            }
        }
        for (String rec : graph) {
            if (hasId(norm(rec), id)) {
                return "запись «" + cut(rec) + "»";
            }
        }
        return null;
    }

    // The identifier must stand whole, not as part of a longer identifier.
    private static boolean hasId(String text, String id) {
        // The look-arounds also reject a neighbouring dot followed by a letter or digit. So "v2.1"
        // does not match inside "v2.10" or "x.v2.1", but it does match before a sentence-final "."
        // in "v2.1.".
        return Pattern.compile("(?<![a-zа-яё0-9_-])(?<![a-zа-яё0-9]\\.)" + Pattern.quote(id)
            + "(?![a-zа-яё0-9_-])(?!\\.[a-zа-яё0-9])").matcher(text).find();
    }

    /**
     * A line counts as weak when its normalized text contains any of these phrases, which mark it
     * as unmeasured or unconfirmed.
     */
    static boolean weak(String text) {
        String t = norm(text);
        return t.contains("не подтверждено")
            || t.contains("не проверено")
            || t.contains("замером не")
            || t.contains("0 замеров")
            || t.contains("не мерил");
    }

    private static String findWords(List<String> words, List<String> pool) {
        return findWords(words, pool, false);
    }

    // A line matches on two words, or on one word when the claim has at most two.
    private static String findWords(List<String> words, List<String> pool, boolean skipWeak) {
        if (words.isEmpty()) return null;
        for (String line : pool) {
            if (skipWeak && weak(line)) continue;
            String lower = norm(line);
            int hits = 0;
            String last = "";
            for (String word : words) {
                if (lower.contains(word)) {
                    hits++;
                    last = word;
                }
            }
            if (hits >= 2 || (hits == 1 && words.size() == 1)) {
                return cut(line) + " (слово: " + last + ")";
            }
            if (hits >= 1 && words.size() <= 2) {
                return cut(line) + " (слово: " + last + ")";
            }
        }
        return null;
    }

    /**
     * Returns a new list even for null input, so check can iterate without null checks.
     */
    private static List<String> clean(List<String> source) {
        List<String> out = new ArrayList<String>();
        if (source == null) return out;
        for (String item : source) {
            if (item == null || item.trim().isEmpty()) continue;
            out.add(item.trim());
        }
        return out;
    }

    static String norm(String s) {
        if (s == null) return "";
        // Lowercasing comes first, so an uppercase Ё also ends up as е.
        return s.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Flattens newlines so a quoted line stays on one line, and caps it at 90 characters plus an
     * ellipsis.
     */
    private static String cut(String s) {
        String line = s.replace('\n', ' ').trim();
        return line.length() > 90 ? line.substring(0, 90) + "…" : line;
    }

    private static String trim(String s) {
        // Null-safe, unlike cut, because it receives the raw claim. It caps the claim at 80
        // characters.
        String line = s == null ? "" : s.trim();
        return line.length() > 80 ? line.substring(0, 80) + "…" : line;
    }

    private static String join(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append("; ");
            out.append(item);
        }
        return out.toString();
    }
}
