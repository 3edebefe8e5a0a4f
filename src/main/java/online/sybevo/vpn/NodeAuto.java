package online.sybevo.vpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * «Авто» — выбор узла по задержке.
 *
 * Не чаще раза в MEASURE_EVERY_MS замеряет задержку к нескольким узлам и
 * пересаживает на ближайший, если текущий заметно хуже.
 *
 * Вся логика решения — чистая decide(): на входе узлы, текущий выбор и замеры,
 * на выходе узел и строка для лога. Замер и запись в хранилище делает apply().
 */
public final class NodeAuto {

    private NodeAuto() {}

    /** Как часто «Авто» меряет задержку (10 минут). */
    static final long MEASURE_EVERY_MS = 10L * 60 * 1000;

    /** Разница меньше этого — шум замера, узел не меняем. */
    static final int TIE_MS = 15;

    /** Сколько узлов меряем за один раз. */
    static final int MAX_PROBE = 4;

    /** Пока текущий узел отвечает не медленнее этого — остаёмся на нём. */
    static final int KEEP_BELOW_MS = 100;

    /** Время на один замер. */
    static final int PROBE_MS = 1500;

    static final String PLACE_ID = "auto";

    /** Входы решения. */
    static final class In {
        List<Nodes.Node> all = new ArrayList<>();
        String currentId = "";        // узел, на который смотрит конфиг
        String lastId = "";
        long lastAt;                  // 0 — ни одного замера ещё не было
        long now;
        Map<String, Integer> ms;      // null — замера нет или ему нельзя верить
        boolean net = true;
        boolean trusted = true;
        /** В этот раз замер делали. */
        boolean measured = true;
        /** Выбрана цепочка — узел не трогаем. */
        boolean chain;
        /** Выбран «Мой сервер» — узел не трогаем. */
        boolean myNode;
        /** Ключ вписан человеком — узел не трогаем. */
        boolean manualKey;
    }

    /** Решение и строка для лога. */
    static final class Pick {
        String nodeId = "";
        String line = "";
        int ms;
        // Узлы, ответившие и не ответившие на замер.
        final List<String> deadIds = new ArrayList<>();
        final List<String> aliveIds = new ArrayList<>();
    }

    /** Чистое решение без побочных эффектов. */
    static Pick decide(In in) {
        Pick p = new Pick();
        // A null list is treated as empty; the result then has an empty nodeId, which apply()
        // ignores.
        final List<Nodes.Node> all = in.all == null ? new ArrayList<Nodes.Node>() : in.all;
        if (all.isEmpty()) {
            p.line = "авто: список узлов пуст — выбирать не из чего";
            return p;
        }
        // find() returns null for a null or empty id, so an unset current node counts as not in
        // the list.
        Nodes.Node cur = find(all, in.currentId);
        final String curId = in.currentId == null ? "" : in.currentId;

        // The chain, my-node and manual-key checks come before the network check, so these choices
        // are kept even offline and echo currentId as given.
        if (in.chain) {
            p.nodeId = curId;
            p.line = "авто: выбрана цепочка — вход не меняю";
            return p;
        }
        if (in.myNode) {
            p.nodeId = curId;
            p.line = "авто: выбран «Мой сервер» — его настраивает человек, авто узел не меняет";
            return p;
        }
        if (in.manualKey) {
            p.nodeId = curId;
            p.line = "авто: ключ вписан человеком — узел выбирает он, авто не вмешивается";
            return p;
        }
        if (!in.net) {
            p.nodeId = cur != null ? cur.id : all.get(0).id;
            p.line = "авто: сети нет — узел не меняю, остаюсь на " + p.nodeId;
            return p;
        }
        // Замер шёл через туннель — его цифрам верить нельзя.
        if (in.measured && !in.trusted) {
            p.nodeId = cur != null ? cur.id : all.get(0).id;
            p.line = "авто: замер шёл через туннель — по такой цифре узел не выбираю, остаюсь на "
                    + p.nodeId;
            return p;
        }
        // Замера не было — остаёмся на прошлом выборе и пишем, когда следующий.
        if (!in.measured || in.ms == null) {
            Nodes.Node last = find(all, in.lastId);
            String note = "";
            if (last == null) {
                last = cur != null ? cur : all.get(0);
                note = " (прошлого выбора в списке нет)";
            }
            p.nodeId = last.id;
            // -1 marks "never measured". With lastAt 0, left() gets the whole of now and prints 0
            // minutes.
            long since = in.lastAt <= 0 ? -1 : Math.max(0, in.now - in.lastAt);
            p.line = "авто: замер " + (since < 0 ? "ещё не делали" : ago(since) + " назад")
                    + " — остаюсь на " + p.nodeId + note
                    + ", следующий через " + left(in.now - in.lastAt) + " мин";
            return p;
        }

        StringBuilder seen = new StringBuilder();
        Nodes.Node best = null;
        int bestMs = 0;
        int curMs = -1;
        for (Nodes.Node n : all) {
            Integer gotIn = in.ms.get(n.id);
            // A missing entry counts as -1; zero or below is treated as no answer.
            int got = gotIn == null ? -1 : gotIn;
            if (seen.length() > 0) seen.append(", ");
            seen.append(n.id).append(' ').append(got > 0 ? got + " мс" : "—");
            if (cur != null && n.id.equals(cur.id)) curMs = got;
            if (got > 0) {
                p.aliveIds.add(n.id);
                // Strict comparison: on equal delays the node earlier in the list wins.
                if (best == null || got < bestMs) {
                    best = n;
                    bestMs = got;
                }
            } else {
                p.deadIds.add(n.id);
                continue;
            }
        }
        String scan = "авто: " + seen + " → ";
        // No node answered, so there is nothing to compare against.
        if (best == null) {
            p.nodeId = cur != null ? cur.id : all.get(0).id;
            p.line = scan + "живых узлов нет — остаюсь на " + p.nodeId;
            return p;
        }
        // Текущего узла нет в списке — берём ближайший.
        if (cur == null) {
            p.nodeId = best.id;
            p.ms = bestMs;
            p.line = scan + "выбрал " + best.id + " (" + best.place() + ")"
                    + (in.currentId == null || in.currentId.isEmpty()
                    ? "" : ", прежнего узла " + in.currentId + " в списке нет");
            return p;
        }
        if (best.id.equals(cur.id)) {
            p.nodeId = cur.id;
            p.ms = bestMs;
            p.line = scan + "остаюсь на " + cur.id + " — он же ближайший";
            return p;
        }
        // Текущий отвечает достаточно быстро — не меняем.
        if (curMs > 0 && curMs <= KEEP_BELOW_MS) {
            p.nodeId = cur.id;
            p.ms = curMs;
            p.line = scan + "остаюсь на " + cur.id + ": он отвечает за " + curMs
                    + " мс, это лучше " + KEEP_BELOW_MS + " мс — не дёргаю";
            return p;
        }
        // Ближайший выигрывает меньше TIE_MS — не меняем.
        if (curMs > 0 && bestMs >= curMs - TIE_MS) {
            p.nodeId = cur.id;
            p.ms = curMs;
            p.line = scan + "разница меньше " + TIE_MS + " мс — не дёргаю " + cur.id;
            return p;
        }
        p.nodeId = best.id;
        p.ms = bestMs;
        p.line = scan + "выбрал " + best.id + " (" + best.place() + ") вместо "
                + cur.id + " (" + (curMs > 0 ? curMs + " мс" : "—") + ")";
        return p;
    }

    /**
     * Один тик «Авто». Вернул true — узел сменился.
     */
    static boolean apply(Context ctx, ConfigStore cs) {
        return apply(ctx, cs, false);
    }

    /**
     * [forceNow] — мерить, даже если с прошлого замера не прошло [MEASURE_EVERY_MS].
     */
    static synchronized boolean apply(Context ctx, ConfigStore cs, boolean forceNow) {
        if (ctx == null || cs == null) return false;
        List<Nodes.Node> all = new ArrayList<>();
        for (Nodes.Node n : Nodes.cachedList(ctx)) {
            // "Мой сервер" nodes are never candidates for the automatic choice.
            if (n != null && !Byos.isMyNode(n.id)) all.add(n);
        }
        final long now = System.currentTimeMillis();
        final long lastAt = cs.autoPickedAt();
        final String lastId = cs.autoPickedId();
        final Map<String, Long> dead = Nodes.deadNodes(ctx);
        final boolean chain = Chain.isChain(cs.chainId());
        final boolean myNode = Byos.isMyNode(cs.nodeId());
        final boolean manualKey = "manual".equals(cs.keySrc());
        // Прошлый выбор свежий и его узел жив — мерить незачем.
        final boolean fresh = !forceNow && lastAt > 0 && now - lastAt < MEASURE_EVERY_MS
                && !lastId.isEmpty()
                && find(all, lastId) != null && !Nodes.shouldSkipProbe(dead, lastId, now);
        // Если узел выбирает не «Авто», радио не дёргаем.
        final boolean measure = !fresh && !chain && !myNode && !manualKey && !all.isEmpty();
        Map<String, Integer> ms = null;
        if (measure) {
            // Текущий узел меряем первым.
            Map<String, Integer> got = new HashMap<>();
            int probed = 0;
            for (Nodes.Node n : orderFor(all, cs.nodeId())) {
                // A skipped dead node still uses up one of the MAX_PROBE slots.
                if (probed >= MAX_PROBE) break;
                probed++;
                // Недавно умерший узел не меряем, сразу метим -1.
                if (Nodes.shouldSkipProbe(dead, n.id, now)) {
                    got.put(n.id, -1);
                    continue;
                }
                got.put(n.id, Nodes.pingNodeQuick(ctx, n, PROBE_MS));
            }
            // Замеру верим, только если он шёл мимо туннеля.
            if (Nodes.lastMeasuredOutside(ctx)) {
                Nodes.savePings(ctx, got);
                ms = got;
            }
        }

        In in = new In();
        in.all = all;
        in.currentId = cs.nodeId();
        in.ms = ms;
        in.net = NodeSwitch.netAvailable(ctx);
        in.trusted = ms != null;
        in.chain = chain;
        in.myNode = myNode;
        in.manualKey = manualKey;
        in.measured = measure;
        in.lastId = lastId == null ? "" : lastId;
        in.lastAt = lastAt;
        in.now = now;
        Pick p = decide(in);
        if (!p.line.isEmpty()) {           // решение пишем всегда — иначе «авто» молчит
            cs.appendLog(p.line);// и непонятно, жив ли он вообще
            cs.flushNow();
        }
        // Живые снимаем с учёта мёртвых; мёртвых метим, только если кто-то ответил.
        if (ms != null) {
            for (String id : p.aliveIds) Nodes.clearDead(ctx, id);
            if (!p.aliveIds.isEmpty()) {
                for (String id : p.deadIds) {
                    if (ms.containsKey(id)) Nodes.markDead(ctx, id);
                }
            }
        }
        boolean changed = false;
        // An empty nodeId, from an empty list, never overwrites the stored node.
        if (!p.nodeId.isEmpty() && !p.nodeId.equals(cs.nodeId())) {
            cs.setNodeId(p.nodeId);
            changed = true;
        }
        // Время выбора запоминаем, только когда реально мерили.
        if (ms != null && !p.nodeId.isEmpty()) cs.setAutoPick(now, p.nodeId);
        return changed;
    }

    /** Текущий узел — первым, остальные в прежнем порядке. */
    private static List<Nodes.Node> orderFor(List<Nodes.Node> all, String current) {
        List<Nodes.Node> out = new ArrayList<>();
        for (Nodes.Node n : all) {
            if (n != null && n.id != null && n.id.equals(current)) out.add(n);
        }
        for (Nodes.Node n : all) {
            if (n != null && !out.contains(n)) out.add(n);
        }
        return out;
    }

    private static Nodes.Node find(List<Nodes.Node> all, String id) {
        if (all == null || id == null || id.isEmpty()) return null;
        for (Nodes.Node n : all) {
            if (n != null && id.equals(n.id)) return n;
        }
        return null;
    }

    /** Прошедшее время словами для строки лога. */
    static String ago(long ms) {
        // Example: 125 minutes gives "2 ч 5 мин"; anything under a minute gives "меньше минуты".
        long min = ms / 60000;
        if (min < 1) return "меньше минуты";
        if (min < 60) return min + " мин";
        return min / 60 + " ч " + min % 60 + " мин";
    }

    /** Сколько минут (с округлением вверх) осталось до следующего замера. */
    static long left(long sincePick) {
        // A negative interval returns 0 instead of more than the full wait.
        if (sincePick < 0) return 0;
        long rest = MEASURE_EVERY_MS - sincePick;
        // Example: 270000 ms elapsed leaves 330000 ms, 5.5 minutes, shown as 6.
        return rest > 0 ? (rest + 59999) / 60000 : 0;
    }
}
