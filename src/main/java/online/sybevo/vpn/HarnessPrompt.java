/*
 * Assembles the agent prompt and keeps a readable record of the latest assembly. build() reads the
 * mode from preferences. In full mode it gathers skill candidates from SkillsClient and up to
 * three graph nodes; in fast mode it gathers neither. It then hands the core rules, tools, skills,
 * nodes, user text and history to PromptBudget.build. The result's dump is stored in a shared
 * volatile field, which diag() later folds into a status report together with the mode, a preview
 * limit, the rules core, the tool count, a graph line and the last usage line.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import online.sybevo.harness.tools.ToolSpec;

/**
 * Единая сборка промпта для отправки в агента.
 *
 * Гоняет PromptBudget (правила + скиллы + узлы графа + история под лимит),
 * подаёт кандидатов-скиллов из SkillsClient и узлов из графа,
 * и отдаёт Built с диагностикой — diag() показывает последнюю сборку.
 */
public final class HarnessPrompt {

    /** Полный режим (скиллы+граф) или быстрый. По умолчанию полный. */
    public static final String PREF_FULL = "agent.prompt.full";

    /**
     * Holds only static members, so no instance is ever created.
     */
    private HarnessPrompt() {}

    /**
     * When the preference has never been written, the default of true selects full mode.
     */
    public static boolean full(Context c) {
        return AgentConfig.prefs(c).getBoolean(PREF_FULL, true);
    }

    /**
     * Uses apply(), so the write is asynchronous. The value passed in is returned unchanged.
     */
    public static boolean setFull(Context c, boolean full) {
        AgentConfig.prefs(c).edit().putBoolean(PREF_FULL, full).apply();
        return full;
    }

    /** 1 = полный режим, 0 = быстрый. */
    public static int mode(Context c) {
        return full(c) ? 1 : 0;
    }

    /**
     * Volatile, so a dump written by build() on one thread is visible to diag() on another. The
     * empty starting value is how diag() tells that no build has happened yet.
     */
    private static volatile String lastDump = "";

    /** Последняя диагностика из build(); пустая до первой сборки. */
    public static String lastDump() { return lastDump; }

    /** Собрать промпт под текущие настройки со всем реестром инструментов. */
    public static PromptBudget.Built build(
            Context c, String userText, List<String[]> fullHistory) {
        // Rebuilds the tool list from the harness registry on every call.
        return build(c, userText, fullHistory, tools(c));
    }

    /** С явным списком инструментов. */
    public static PromptBudget.Built build(
            Context c, String userText, List<String[]> fullHistory,
            List<PromptBudget.Tool> tools) {
        // The mode is read once, so the skill and node gathering and PromptBudget.build all see
        // the same mode even if the preference changes meanwhile.
        int mode = mode(c);
        String core = RulesStore.core(c);

        // In fast mode these lists stay empty rather than null, so PromptBudget always receives
        // lists.
        List<PromptBudget.Skill> skills = new ArrayList<>();
        List<PromptBudget.Node> nodes = new ArrayList<>();
        if (mode == 1) {
            skills = SkillsClient.search(c, userText);
            nodes = nodes(c, userText);
        }
        PromptBudget.Built built = PromptBudget.build(
                core, tools, skills, nodes, userText, fullHistory, mode);

        // Read right after search(), so the problem belongs to this build. It is added to notes
        // before dump() so that it appears in the stored diagnostics.
        String skillsProblem = SkillsClient.lastProblem();
        if (!skillsProblem.isEmpty()) {
            built.notes.add("скиллы: " + skillsProblem);
        }
        lastDump = built.dump();
        Log.i("SVYAZ-CHAT", "промпт: " + built.modeName()
                + ", оценка " + built.estTotal + " ток из " + built.limit()
                + ", система " + built.systemBytes() + " Б"
                + ", инструментов " + built.tools.size()
                + ", скиллов " + built.skills.size()
                + ", узлов " + built.nodes.size()
                + ", история " + built.history.size()
                + (built.droppedHistory > 0
                        ? " (снято " + built.droppedHistory + ")" : ""));
        return built;
    }

    /** Список инструментов = реестр харнесса. */
    public static List<PromptBudget.Tool> tools(Context c) {
        List<PromptBudget.Tool> out = new ArrayList<>();
        try {
            // Catches any Throwable. If the registry fails, the prompt is built with no tools
            // rather than the whole build failing.
            for (ToolSpec t : SvyazHarness.registry(c).all()) {
                out.add(new PromptBudget.Tool(t.getId(), t.getDescription()));
            }
        } catch (Throwable t) {
            Log.w("SVYAZ-CHAT", "реестр инструментов не собран: " + t);
        }
        return out;
    }

    /** До трёх узлов графа под запрос (пусто, если запроса нет или граф не открывается). */
    public static List<PromptBudget.Node> nodes(Context c, String userText) {
        List<PromptBudget.Node> out = new ArrayList<>();
        // An empty query returns at once without opening the graph database.
        String q = SkillsClient.queryOf(userText);
        if (q.isEmpty()) return out;
        try {
            online.sybevo.vpn.SqlGraph graph =
                    new online.sybevo.vpn.SqlGraph(c);
            try {
                // The limit of 3 caps how many nodes reach the prompt.
                for (LocalGraph.Node n : graph.search(q, 3)) {
                    out.add(new PromptBudget.Node(n.kind, n.title));
                }
            } finally {
                // The graph is closed in finally, even if search() throws. The outer catch also
                // covers a failing constructor, and only logs.
                graph.close();
            }
        } catch (Throwable t) {
            Log.i("SVYAZ-CHAT", "граф пуст или недоступен: " + t);
        }
        return out;
    }

    /** Текст диагностики: режим, предел, правила, инструменты, граф и последняя сборка. */
    public static String diag(Context c) {
        StringBuilder b = new StringBuilder();
        b.append("режим: ").append(full(c) ? "полный" : "быстрый").append('\n');
        // The limit is computed from the mode alone, without building a prompt.
        b.append("предел: ").append(PromptBudget.num(limitPreview(c))).append(" ток\n");
        // RulesStore.core(c) is called twice here, once for the version and once for the byte
        // size.
        b.append("ядро правил: v").append(
                RulesStore.versionOf(RulesStore.core(c))).append(", ")
         .append(PromptBudget.num(PromptBudget.bytes(RulesStore.core(c)))).append(" Б\n");
        // Builds the whole tool list only to count it.
        b.append("инструментов включено: ").append(tools(c).size()).append('\n');
        b.append(GraphReport.line(c)).append('\n');
        if (!lastDump.isEmpty()) {
            b.append("последняя сборка:\n").append(lastDump);
        } else {
            b.append("сборки ещё не было: спроси агента в чате\n");
        }
        String usage = AgentUsage.lastUsageLine(c);
        if (!usage.isEmpty()) b.append('\n').append(usage);
        return b.toString();
    }

    private static int limitPreview(Context c) {
        // Full mode gives 5500 tokens, fast mode gives 3200.
        return mode(c) == 1 ? 5500 : 3200;
    }
}
