/*
 * Fits a chat prompt into a per-mode token limit, estimating tokens as ceil(code points / 2.2)
 * plus a four-token overhead per message. build() picks up to eight tools by priority and renders
 * the system message, then trims tools until system plus question fit. Only in full mode does it
 * then fill a reference block with graph nodes and skills from what remains. It fills the rest
 * with the newest history, and finally removes oldest history and then trailing skills while the
 * total still exceeds the limit. Every estimate, every kept piece and every reason for dropping
 * something goes into a Built object whose dump() renders a text report.
 */
package online.sybevo.vpn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Бюджет промпта: оценка токенов и укладка системной части, справки, истории
 * и вопроса в предел режима. Всё, что не влезло, отмечается в отчёте сборки.
 */
public final class PromptBudget {

    /** Режим бюджета промпта. */
    public static final int FAST = 0;   // «быстрый»
    /**
     * build() treats any mode value other than FULL as FAST.
     */
    public static final int FULL = 1;   // «полный»

    /** Предел токенов каждого режима. */
    public static final int LIMIT_FAST = 3200;
    /**
     * These limits are compared with sums of est() results plus the per-message overhead.
     */
    public static final int LIMIT_FULL = 5500;

    /** Предел числа инструментов в промпте. */
    public static final int MAX_TOOLS = 8;

    /** Максимум скиллов в справке. */
    public static final int MAX_SKILLS = 3;
    /** Предел тела одного скилла в байтах UTF-8. */
    public static final int MAX_SKILL_BYTES = 4096;
    /** Максимум узлов графа в справке. */
    public static final int MAX_NODES = 3;

    /** Предел системной части в байтах; превышение только отмечается в отчёте. */
    public static final int MAX_SYSTEM_BYTES = 12 * 1024;

    /** Кодпоинтов на токен для оценки. */
    public static final double CHARS_PER_TOKEN = 2.2;

    /** Служебная надбавка токенов на одно сообщение. */
    private static final int MSG_OVERHEAD = 4;

    private PromptBudget() {}

    /** Число кодпоинтов UTF-16 строки. */
    public static int chars(String s) {
        // Counts code points, so a surrogate pair such as an emoji counts once; null yields 0.
        return s != null ? s.codePointCount(0, s.length()) : 0;
    }

    /**
     * UTF-8 byte length, 0 for null; it encodes the whole string on every call, and cut() calls it
     * once per probe of its search.
     */
    public static int bytes(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Оценка числа токенов: ⌈codePoints / 2.2⌉. */
    public static int est(String s) {
        // Example: a 10-code-point string gives 10 / 2.2 = 4.55, rounded up to 5 tokens; null and
        // empty give 0.
        if (s == null || s.isEmpty()) return 0;
        return (int) Math.ceil(chars(s) / CHARS_PER_TOKEN);
    }

    /** Сборка без истории. */
    public static Built build(String instruction,
                              List<Tool> tools,
                              List<Skill> skills,
                              List<Node> nodes,
                              String question,
                              int mode) {
        // Passes an empty history, so the history loop keeps nothing and the final pass can only
        // remove skills.
        return build(instruction, tools, skills, nodes, question, Collections.emptyList(), mode);
    }

    /** Собирает промпт под предел режима; справка (узлы и скиллы) есть только в полном режиме.
     * Что не влезло, отмечается в {@link Built#notes}. */
    public static Built build(String instruction,
                              List<Tool> tools,
                              List<Skill> skills,
                              List<Node> nodes,
                              String question,
                              List<String[]> history,
                              int mode) {
        Built b = new Built();
        // Normalises the mode so the limit is 5500 for FULL and 3200 for any other value; budIn
        // holds that limit.
        b.mode = (mode == FULL) ? FULL : FAST;
        b.question = question != null ? question : "";
        int budIn = b.limit();

        String ins = instruction == null ? "" : instruction.trim();
        // The question always carries its overhead, so an empty question still costs 4 tokens.
        b.estQuestion = est(b.question) + MSG_OVERHEAD;

        // Инструменты и системное сообщение.
        b.tools = pickTools(tools);
        b.system = systemMessage(ins, b.tools);
        b.estSystem = est(b.system) + MSG_OVERHEAD;

        // Пока система и вопрос не влезают, срезаем инструменты с хвоста.
        while (!b.tools.isEmpty() && b.estSystem + b.estQuestion > budIn) {
            b.tools.remove(b.tools.size() - 1);
            b.system = systemMessage(ins, b.tools);
            b.estSystem = est(b.system) + MSG_OVERHEAD;
            b.notes.add("инструменты ужаты до " + b.tools.size() + ": в бюджет не влезали");
        }
        // Reached when the instruction alone still overflows with no tools left; building
        // continues and the remaining budget below goes negative.
        if (b.estSystem + b.estQuestion > budIn) {
            b.notes.add("ядро правил больше предела режима: "
                + num(b.estSystem) + " > " + num(budIn));
        }
        // The byte limit is only reported; nothing is trimmed because of it.
        if (b.systemBytes() > MAX_SYSTEM_BYTES) {
            b.notes.add("системная часть " + num(b.systemBytes())
                + " Б > предела " + num(MAX_SYSTEM_BYTES) + " Б");
        }

        // Справка только в полном режиме: сначала узлы графа, затем скиллы.
        int tok = budIn - b.estSystem - b.estQuestion;
        if (b.mode == FULL) {
            referenceWithin(nodes, skills, tok, b);
            b.reference = renderReference(b.nodes, b.skills);
            b.estReference = est(b.reference) + MSG_OVERHEAD;
            // The remainder shrinks by the estimate of the rendered text, not by the piecewise
            // total referenceWithin computed; in full mode even an empty reference costs the
            // 4-token overhead.
            tok -= b.estReference;
        }

        // История: от новых сообщений к старым, пока влезает в остаток.
        List<String[]> hs = history != null ? history : Collections.<String[]>emptyList();
        List<String[]> keptHist = new ArrayList<String[]>();
        int newH = 0;
        // Walks from newest to oldest and stops at the first message that does not fit, so smaller
        // older messages are dropped too; droppedHistory = i + 1 counts that message and every
        // older entry. Example: with tok = 100 and the two newest costing 30 and then 80, the
        // first is kept and 30 + 80 > 100 ends the walk.
        for (int i = hs.size() - 1; i >= 0; i--) {
            String[] m = hs.get(i);
            // Entries that are null or lack a content slot are skipped without using budget.
            if (m == null || m.length < 2) continue;
            // Content is capped at 8000 UTF-8 bytes before estimating, and the capped text is what
            // gets kept.
            String body = cut(m[1], 8000);
            int t = est(body) + MSG_OVERHEAD;
            if (newH + t > tok) { b.droppedHistory = i + 1; break; }
            // Inserting at the front restores chronological order; a null role becomes assistant.
            keptHist.add(0, new String[]{m[0] != null ? m[0] : "assistant", body});
            newH += t;
        }
        b.history = keptHist;
        b.estHistory = newH;
        b.estTotal = b.estSystem + b.estReference + b.estHistory + b.estQuestion;

        // Окончательная сверка: снимаем старую историю, затем скиллы с хвоста.
        while (b.estTotal > budIn && !b.history.isEmpty()) {
            b.history.remove(0);
            b.droppedHistory++;
            b.estHistory = histTokensOf(b.history);
            b.estTotal = b.estSystem + b.estReference + b.estHistory + b.estQuestion;
            b.notes.add("история снята на сверке бюджета");
        }
        // Skills are then removed from the end and the reference is re-rendered each time; nodes
        // and tools are never removed here, so estTotal may still exceed the limit on return.
        while (b.estTotal > budIn && !b.skills.isEmpty()) {
            Skill sk = b.skills.remove(b.skills.size() - 1);
            b.reference = renderReference(b.nodes, b.skills);
            b.estReference = est(b.reference) + MSG_OVERHEAD;
            b.estTotal = b.estSystem + b.estReference + b.estHistory + b.estQuestion;
            b.notes.add("скилл снят на сверке бюджета: " + sk.name);
        }
        return b;
    }

    /**
     * Recomputes from the kept, already capped bodies, so each message costs what it cost in the
     * history loop.
     */
    private static int histTokensOf(List<String[]> h) {
        int sum = 0;
        for (String[] m : h) sum += est(m[1]) + MSG_OVERHEAD;
        return sum;
    }

    /** Системное сообщение: инструкция и каталог инструментов. */
    static String systemMessage(String ins, List<Tool> tools) {
        // Instruction, a blank line, then the tool catalogue; ins must be non-null, which build()
        // ensures by trimming or defaulting to empty, and with no instruction and no tools the
        // result is empty.
        StringBuilder sb = new StringBuilder();
        if (!ins.isEmpty()) sb.append(ins).append("\n\n");
        String tr = toolsBlock(tools);
        if (!tr.isEmpty()) sb.append(tr);
        return sb.toString();
    }

    /**
     * Keeps the first three non-null nodes with a non-empty title; rejected entries do not count
     * toward the three.
     */
    private static List<Node> limitNodes(List<Node> src) {
        List<Node> out = new ArrayList<Node>();
        if (src == null) return out;
        for (Node n : src) {
            if (out.size() >= MAX_NODES) break;
            if (n != null && !n.title.isEmpty()) out.add(n);
        }
        return out;
    }

    /**
     * Keeps the first three skills with a non-empty name and a non-blank body, in input order.
     */
    private static List<Skill> limitSkills(List<Skill> src) {
        List<Skill> out = new ArrayList<Skill>();
        if (src == null) return out;
        for (Skill s : src) {
            if (out.size() >= MAX_SKILLS) break;
            if (s != null && !s.name.isEmpty() && !s.body.trim().isEmpty()) out.add(s);
        }
        return out;
    }

    /** Текст справки: узлы графа и скиллы. */
    static String renderReference(List<Node> nodes, List<Skill> skills) {
        // The layout must match the pieces referenceWithin estimates: a memory header with one
        // bullet per node, then the topic header, then each skill as a heading line plus its body
        // capped at MAX_SKILL_BYTES.
        StringBuilder sb = new StringBuilder();
        if (nodes != null && !nodes.isEmpty()) {
            sb.append("# Память агента\n");
            for (Node n : nodes) {
                sb.append("• [").append(n.kind).append("] ").append(n.title).append('\n');
            }
        }
        if (skills != null && !skills.isEmpty()) {
            sb.append("\n# Справка по теме\n");
            for (Skill s : skills) {
                sb.append("\n## ").append(s.name);
                if (!s.description.isEmpty()) sb.append(" — ").append(s.description);
                sb.append('\n').append(cut(s.body, MAX_SKILL_BYTES)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Отбирает узлы, затем скиллы в пределах {@code tok} токенов; тело скилла при нехватке
     * обрезается по кодпоинтам. */
    private static void referenceWithin(List<Node> nodes, List<Skill> skills, int tok, Built b) {
        // Each piece is estimated separately with est(), so the sum of per-piece roundings only
        // approximates the estimate of the final rendered text.
        int rem = tok;
        int used = 0;
        String sep = "\n# Справка по теме\n";
        boolean sepDone = false;
        for (Node n : limitNodes(nodes)) {
            String line = "• [" + n.kind + "] " + n.title + "\n";
            int t = est(line);
            // A node that does not fit is skipped but the loop continues, so a later, shorter node
            // may still be accepted.
            if (used + t > rem) {
                b.notes.add("узел графа отброшен: не влезал (" + n.title + ")");
                continue;
            }
            b.nodes.add(n);
            used += t;
        }
        // The memory header is charged after the nodes are chosen and without a fit check, so used
        // may end up above rem.
        if (!b.nodes.isEmpty()) used += est("# Память агента\n");
        int sepT = est(sep);
        for (Skill s : limitSkills(skills)) {
            String head = "\n## " + s.name + (s.description.isEmpty() ? "" : " — " + s.description) + "\n";
            String body = cut(s.body, MAX_SKILL_BYTES);
            int headT = est(head);
            // The topic separator is charged only for the first accepted skill.
            int avail = rem - used - (sepDone ? 0 : sepT) - headT;
            if (avail <= 0) {
                b.notes.add("скилл отброшен: бюджет исчерпан (" + s.name + ")");
                continue;
            }
            String fit = body;
            int bodyT = est(body);
            if (bodyT > avail) {
                // A body that does not fit is dropped when fewer than 120 tokens remain, otherwise
                // it is cut to avail × 2.2 code points; for example, avail = 200 keeps 440 code
                // points plus an ellipsis.
                if (avail < 120) {
                    b.notes.add("скилл отброшен: остаток меньше 120 токенов (" + s.name + ")");
                    continue;
                }
                fit = cutChars(body, (int) (avail * CHARS_PER_TOKEN));
                b.notes.add("тело скилла обрезано по бюджету: " + s.name);
            }
            used += headT + est(fit) + (sepDone ? 0 : sepT);
            sepDone = true;
            // An untouched skill stays the same object; a trimmed one is replaced by a new Skill
            // carrying the cut body.
            b.skills.add(fit.equals(body) ? s : new Skill(s.name, s.description, fit));
        }
    }

    /** Приоритетный порядок инструментов; остальные идут после в исходном порядке,
     * пока не исчерпан {@link #MAX_TOOLS}. */
    public static final String[] TOOL_ORDER = {
        "app_state", "goto", "vpn", "observe", "graph_node", "graph_search",
        "claim", "check_claims", "board_add", "board_status", "evidence_log",
        "memory_gap", "device_state", "tap_text", "type_text", "read_file",
        "note_add", "set_task", "list_dir", "write_file", "http_get", "press_back",
        "scroll", "open_app", "clipboard_set", "share_file", "shell_app", "open_section"
    };

    /** До {@link #MAX_TOOLS} инструментов: сначала по {@link #TOOL_ORDER}, затем остальные;
     * без повторов имён. */
    static List<Tool> pickTools(List<Tool> all) {
        // The first pass takes, for each name in TOOL_ORDER, the first matching tool in the input;
        // the second fills the remaining slots with other tools in input order, and the seen set
        // keeps each name once. Example: ten distinct tools, three of them listed in TOOL_ORDER,
        // yield those three in TOOL_ORDER order followed by the first five others.
        List<Tool> out = new ArrayList<Tool>();
        if (all == null) return out;
        Set<String> seen = new HashSet<String>();
        for (String name : TOOL_ORDER) {
            if (out.size() >= MAX_TOOLS) break;
            for (Tool t : all) {
                if (t != null && !t.name.isEmpty() && name.equals(t.name) && seen.add(t.name)) {
                    out.add(t);
                    break;
                }
            }
        }
        for (Tool t : all) {
            if (out.size() >= MAX_TOOLS) break;
            if (t == null || t.name.isEmpty() || !seen.add(t.name)) continue;
            out.add(t);
        }
        return out;
    }

    /** Блок каталога инструментов для системного сообщения. */
    static String toolsBlock(List<Tool> tools) {
        // Each tool becomes one bullet; its description is flattened to one line and cut to 140
        // code points plus an ellipsis.
        if (tools == null || tools.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("# Инструменты (только включённые)\n");
        for (Tool t : tools) {
            sb.append("• ").append(t.name);
            String d = oneLine(t.description);
            if (!d.isEmpty()) sb.append(" — ").append(cutChars(d, 140));
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Текст в одну строку. */
    private static String oneLine(String s) {
        if (s == null) return "";
        // CR and LF become spaces before trimming, so a multi-line description keeps all its words
        // on one line.
        return s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Наибольший префикс не длиннее {@code maxBytes} байт UTF-8, без разрыва суррогатной пары. */
    public static String cut(String s, int maxBytes) {
        if (s == null) return "";
        if (bytes(s) <= maxBytes) return s;
        int lo = 0;
        int hi = s.length();
        while (lo < hi) {                    // наибольший префикс <= maxBytes
            // Binary search over UTF-16 lengths; rounding mid up makes lo advance so the loop
            // ends. Example: "aé" with maxBytes 2 tests length 1 (1 byte, fits), then length 2 (3
            // bytes, too long), leaving "a".
            int mid = (lo + hi + 1) >>> 1;
            if (bytes(s.substring(0, mid)) <= maxBytes) lo = mid; else hi = mid - 1;
        }
        // Steps back one char when the prefix ends on a high surrogate, so a surrogate pair is
        // never split.
        if (lo > 0 && Character.isHighSurrogate(s.charAt(lo - 1))) lo--;
        return s.substring(0, lo);
    }

    /** Обрезка по числу кодпоинтов с многоточием. */
    public static String cutChars(String s, int maxChars) {
        if (s == null) return "";
        // A non-positive limit yields an empty string.
        if (maxChars <= 0) return "";
        if (s.codePointCount(0, s.length()) <= maxChars) return s;
        // The ellipsis follows maxChars code points, so a cut result is one code point longer than
        // maxChars.
        return s.substring(0, s.offsetByCodePoints(0, maxChars)) + "…";
    }

    /** SHA-256 строки в UTF-8 как lower-case hex; при ошибке пустая строка. */
    public static String sha256(String s) {
        try {
            // The digest is 32 bytes, giving 64 hex characters; dump() prints the first 16.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(
                (s != null ? s : "").getBytes(StandardCharsets.UTF_8));
            StringBuilder r = new StringBuilder();
            for (byte x : d) r.append(String.format(Locale.US, "%02x", x));
            return r.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /** Число с разделением разрядов пробелом: {@code 12288 → "12 288"}. */
    public static String num(int n) {
        // Groups digits from the right: for 12288 the length is 5, so a space goes before index 2,
        // giving "12 288"; negative values are prefixed with a Unicode minus sign.
        String r = Integer.toString(Math.abs(n));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.length(); i++) {
            if (i > 0 && (r.length() - i) % 3 == 0) sb.append(' ');
            sb.append(r.charAt(i));
        }
        return (n < 0 ? "−" : "") + sb;
    }

    /** Инструмент: имя и описание. */
    public static final class Tool {
        public final String name;
        public final String description;

        public Tool(String name, String description) {
            // Null inputs become empty strings here and in the other value classes, so callers
            // test isEmpty() without null checks.
            this.name = name != null ? name : "";
            this.description = description != null ? description : "";
        }
    }

    /** Скилл: имя, описание и тело. */
    public static final class Skill {
        public final String name;
        public final String description;
        public final String body;

        public Skill(String name, String description, String body) {
            this.name = name != null ? name : "";
            this.description = description != null ? description : "";
            this.body = body != null ? body : "";
        }
    }

    /** Узел графа: вид и заголовок. */
    public static final class Node {
        public final String kind;
        public final String title;

        public Node(String kind, String title) {
            this.kind = kind != null ? kind : "";
            this.title = title != null ? title : "";
        }
    }

    /** Результат сборки и отчёт о ней; наполняется {@link #build}. */
    public static final class Built {
        public int mode;
        public String system = "";      // системное сообщение
        public String reference = "";   // справка: узлы и скиллы
        public String question = "";
        /**
         * Kept history in chronological order as role and content pairs.
         */
        public List<String[]> history = new ArrayList<String[]>(); // [role,content]
        public int estSystem;
        public int estReference;
        public int estHistory;
        public int estQuestion;
        /**
         * Each est field already includes its message overhead; estTotal is their sum as of the
         * last recomputation in build().
         */
        public int estTotal;
        /**
         * Counts history entries left out, both in the build loop and in the final pass.
         */
        public int droppedHistory;
        public List<Tool> tools = new ArrayList<Tool>();
        public List<Skill> skills = new ArrayList<Skill>();
        public List<Node> nodes = new ArrayList<Node>();
        /** Что и почему не влезло — появится в dump(). */
        public final List<String> notes = new ArrayList<String>();

        /** Размер системной части в байтах UTF-8. */
        public int systemBytes() { return PromptBudget.bytes(system); }
        /** SHA-256 системной части. */
        public String systemSha() { return PromptBudget.sha256(system); }

        public String modeName() { return mode == FULL ? "полный" : "быстрый"; }

        public int limit() { return mode == FULL ? LIMIT_FULL : LIMIT_FAST; }

        /** Текстовый отчёт о сборке. */
        public String dump() {
            StringBuilder sb = new StringBuilder();
            sb.append("режим: ").append(modeName()).append('\n');
            sb.append("предел: ").append(num(limit())).append(" ток\n");
            sb.append("оценка промпта: ").append(num(estTotal)).append(" ток")
                .append(" (система ").append(num(estSystem))
                .append(", справка ").append(num(estReference))
                .append(", история ").append(num(estHistory))
                .append(", вопрос ").append(num(estQuestion)).append(")\n");
            sb.append("системная часть: ").append(num(systemBytes()))
                .append(" Б (предел ").append(num(MAX_SYSTEM_BYTES)).append(" Б)\n");
            sb.append("система: sha256 ").append(systemSha(), 0, 16).append("…\n");
            sb.append("справка: ").append(num(bytes(reference))).append(" Б\n");
            sb.append("инструментов: ").append(tools.size()).append(" (предел ").append(MAX_TOOLS).append(")\n");
            sb.append("скиллов: ").append(skills.size()).append(" (предел ").append(MAX_SKILLS).append(")");
            // The size shown is the UTF-8 length of the stored body, before the cap applied when
            // rendering.
            for (Skill s : skills) sb.append(" · ").append(s.name).append(' ')
                .append(num(bytes(s.body))).append(" Б");
            sb.append('\n');
            sb.append("узлов графа: ").append(nodes.size()).append(" (предел ").append(MAX_NODES).append(")\n");
            sb.append("история: ").append(history.size()).append(" сообщ.");
            if (droppedHistory > 0) sb.append(" (старых отброшено: ").append(droppedHistory).append(')');
            sb.append('\n');
            for (String n : notes) sb.append("примечание: ").append(n).append('\n');
            return sb.toString();
        }
    }
}
