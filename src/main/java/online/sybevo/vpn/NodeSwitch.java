/*
 * Picks a replacement VPN node in two cases: when the current node fails a TCP probe or its tunnel
 * did not come up, and when the current exit cannot carry the expected data volume. The decision
 * functions decide and decideByVolume take every input as a parameter and return a record with log
 * lines and an optional choice. switchNode and switchAfterVolume collect those inputs from
 * ConfigStore, Nodes, the system clock and the network, apply the result and write the log. Two
 * static timestamp lists, touched only in methods synchronized on the class, cap how many switches
 * of each kind happen within a sliding window.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NodeSwitch {

    /**
     * Caps how many other nodes one decide call probes, so each call makes at most four probe
     * calls, counting the current node.
     */
    static final int MAX_PROBE = 3;
    static final int MAX_SWITCHES = 3;
    /**
     * Also used by candidates as the time a dead mark keeps a node out of the candidate list.
     */
    static final long SWITCH_WINDOW_MS = 10L * 60L * 1000L;

    static final int MAX_VOLUME_SWITCHES = 3;
    static final long VOLUME_WINDOW_MS = 5L * 60L * 1000L;

    /**
     * Timeout handed to each quick ping in switchNode.
     */
    static final int PROBE_MS = 2000;

    /**
     * Switch timestamps; maySwitchNow prunes entries older than SWITCH_WINDOW_MS before counting
     * them.
     */
    private static final List<Long> switches = new ArrayList<>();
    private static final List<Long> volumeSwitches = new ArrayList<>();

    /**
     * ms returns a round trip in milliseconds, where zero or less means no answer; decide calls
     * trusted right after each ms to learn whether that reading went outside the tunnel.
     */
    abstract static class Probe {
        abstract int ms(Nodes.Node n);
        abstract boolean trusted();
    }

    /**
     * Result of decide: chosen stays null unless a better node was found, and the id lists tell
     * the caller which dead marks to set or clear.
     */
    static final class Decision {
        Nodes.Node current;
        Nodes.Node chosen;
        int chosenMs;
        int probed;
        boolean currentAlive;
        final List<String> lines = new ArrayList<>();
        final List<String> deadIds = new ArrayList<>();
        final List<String> aliveIds = new ArrayList<>();
        boolean switching() { return chosen != null; }
    }

    // checkAlive: when the current node answers, stay on it instead of trying a neighbour
    static Decision decide(List<Nodes.Node> list, String currentId,
                           boolean netUp, boolean canApply, boolean checkAlive,
                           boolean maySwitch, Map<String, Long> deadSince,
                           long now, Probe probe) {
        // The gates run in a fixed order: empty list, single node, no network, untrusted probe,
        // live current node with checkAlive, key source, switch limit. Other nodes are probed only
        // after every gate passes, and each early return leaves chosen null.
        Decision d = new Decision();
        if (list == null || list.isEmpty()) return d;
        // With one node there is nothing to switch to, so it is returned as current without a
        // probe.
        if (list.size() < 2) {
            d.current = list.get(0);
            d.lines.add("автопереключение: в списке узлов " + list.size() + " — переключать некуда, поднимаю тот же");
            return d;
        }
        d.current = currentNode(list, currentId, d.lines);
        // Without a physical network a failed probe says nothing about the node, so nothing is
        // probed or marked.
        if (!netUp) {
            d.lines.add("автопереключение: сети нет — узел не меняю, жду сеть");
            return d;
        }
        int cms = probe.ms(d.current);
        d.probed++;
        // An untrusted reading leaves both id lists empty, so the node is neither blamed nor
        // cleared.
        if (!probe.trusted()) {
            d.lines.add("автопереключение: замер узла " + d.current.id + " шёл через туннель — решать по нему нельзя, узел не меняю");
            return d;
        }
        // For example cms 140 counts as alive, while 0 or -1 puts the id in deadIds.
        d.currentAlive = cms > 0;
        if (d.currentAlive) d.aliveIds.add(d.current.id); else d.deadIds.add(d.current.id);

        // With checkAlive false, an answering node still leads to a neighbour attempt, because the
        // tunnel on it did not come up.
        if (d.currentAlive && checkAlive) {
            d.lines.add("автопереключение: узел " + d.current.id + " отвечает (" + cms + " мс) — остаюсь на нём");
            return d;
        }
        if (!canApply) {
            d.lines.add("автопереключение: узел " + d.current.id
                + (d.currentAlive ? " отвечает (" + cms + " мс)" : " не ответил")
                + ", но ключ введён не сервером — узел не меняю, нужен выбор человека");
            return d;
        }
        if (!maySwitch) {
            d.lines.add("автопереключение: уже 3 переключений за 10 мин — больше не меняю, остаюсь на " + d.current.id + " (нужен выбор человека)");
            return d;
        }

        String tried;
        if (d.currentAlive) {
            tried = "узел " + d.current.id + " по TCP отвечает (" + cms + " мс), но туннель на нём не поднялся — пробую соседний";
            d.lines.add("автопереключение: " + tried);
        } else {
            tried = "узел " + d.current.id + " не ответил — ищу живой среди " + list.size() + " узлов, не больше " + MAX_PROBE;
            d.lines.add("автопереключение: " + tried);
        }

        // candidates gets a copy of deadSince with this call's dead ids stamped at now; the
        // caller's map is left as it was.
        List<Nodes.Node> order = candidates(list, d.current.id, deadWith(deadSince, d.deadIds, now), now);
        // Empty when every other node was marked dead less than ten minutes ago or has no usable
        // id.
        if (order.isEmpty()) {
            d.lines.add("автопереключение: остальные узлы не отвечали последние 10 мин — остаюсь на " + d.current.id);
            return d;
        }
        // candidateMs is index-aligned with order.
        int[] candidateMs = new int[order.size()];
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < order.size(); i++) {
            Nodes.Node n = order.get(i);
            candidateMs[i] = probe.ms(n);
            d.probed++;
            if (!probe.trusted()) {
                // Forced to -1 so pickBest skips it, while it goes into neither id list.
                candidateMs[i] = -1;
                d.lines.add("автопереключение: замер " + n.id + " недостоверен (сокет не выведен из-под туннеля) — мёртвым не считаю");
            } else if (candidateMs[i] > 0) d.aliveIds.add(n.id); else d.deadIds.add(n.id);
            // Builds a summary such as "n2 85 мс, n3 —".
            detail.append(detail.length() == 0 ? "" : ", ").append(n.id).append(" ").append(candidateMs[i] > 0 ? candidateMs[i] + " мс" : "—");
        }
        d.lines.add("автопереключение: замеры " + detail);
        Nodes.Node best = pickBest(order, candidateMs);
        if (best == null) {
            d.lines.add("автопереключение: живых узлов нет — остаюсь на " + d.current.id + " (попробую снова, когда список обновится)");
            return d;
        }
        d.chosen = best;
        // pickBest returns only the node, so its time is looked up again by id.
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).id.equals(best.id)) { d.chosenMs = candidateMs[i]; break; }
        }
        return d;
    }

    /**
     * Keeps list order and skips null or id-less nodes, the current one, and nodes with a positive
     * dead stamp younger than SWITCH_WINDOW_MS. For example, a stamp at now minus 9 minutes is
     * skipped, while one at now minus 11 minutes is kept. It stops after MAX_PROBE entries.
     */
    static List<Nodes.Node> candidates(List<Nodes.Node> list, String currentId,
                                       Map<String, Long> deadSince, long now) {
        List<Nodes.Node> out = new ArrayList<>();
        if (list == null) return out;
        for (Nodes.Node n : list) {
            if (n == null || n.id == null || n.id.isEmpty()) continue;
            if (n.id.equals(currentId)) continue;
            Long dead = deadSince == null ? null : deadSince.get(n.id);
            if (dead != null && dead > 0 && now - dead < SWITCH_WINDOW_MS) continue;
            out.add(n);
            if (out.size() >= MAX_PROBE) break;
        }
        return out;
    }

    /**
     * Picks the smallest positive time, keeping the earlier node on a tie; cms {-1, 120, 80} gives
     * the third node, and all non-positive values give null.
     */
    static Nodes.Node pickBest(List<Nodes.Node> order, int[] cms) {
        Nodes.Node best = null;
        int bestMs = 0;
        if (order == null || cms == null) return null;
        for (int i = 0; i < order.size() && i < cms.length; i++) {
            if (order.get(i) == null) continue;
            int ms = cms[i];
            if (ms > 0 && (best == null || ms < bestMs)) {
                best = order.get(i); bestMs = ms;
            }
        }
        return best;
    }

    /**
     * A null or empty id quietly falls back to the first node; an unknown id also falls back, but
     * logs the change.
     */
    private static Nodes.Node currentNode(List<Nodes.Node> list, String currentId, List<String> lines) {
        if (currentId == null || currentId.isEmpty()) return list.get(0);
        for (Nodes.Node n : list) if (currentId.equals(n.id)) return n;
        lines.add("автопереключение: узел " + currentId + " из списка пропал — беру первый");
        return list.get(0);
    }

    /**
     * Stamps in marks overwrite any older value for the same id.
     */
    private static Map<String, Long> deadWith(Map<String, Long> real, List<String> marks, long now) {
        Map<String, Long> merged = real == null ? new HashMap<>() : new HashMap<>(real);
        for (String id : marks) merged.put(id, now);
        return merged;
    }

    /**
     * Passes checkAlive true, so a current node that answers is kept.
     */
    static boolean switchIfCurrentDead(final Context ctx, ConfigStore st, String currentId) {
        return switchNode(ctx, st, true);
    }

    /**
     * Passes checkAlive false, so a neighbour is tried even when the current node answers the TCP
     * probe.
     */
    static boolean switchAfterFailedVerify(final Context ctx, ConfigStore st) {
        return switchNode(ctx, st, false);
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time and the window check and
     * rememberSwitch happen under the same lock. The node is changed automatically only when the
     * key source is "auto" or "code".
     */
    private static synchronized boolean switchNode(final Context ctx, ConfigStore st, boolean checkAlive) {
        if (ctx == null || st == null) return false;
        if (Byos.isMyNode(st.nodeId())) {
            st.appendLog("автопереключение: выбрано «Мой сервер» — узел не меняю");
            return false;
        }
        String src = st.keySrc();
        boolean canApply = ("auto".equals(src) || "code".equals(src));
        Decision d = decide(Nodes.cachedList(ctx), st.nodeId(), netAvailable(ctx), canApply,
            checkAlive, maySwitchNow(), Nodes.deadNodes(ctx), System.currentTimeMillis(),
            new Probe() {
                @Override int ms(Nodes.Node n) { return Nodes.pingNodeQuick(ctx, n, PROBE_MS); }
                @Override boolean trusted() { return Nodes.lastMeasuredOutside(ctx); }
            });
        for (String l : d.lines) st.appendLog(l);
        // Stored marks let later candidates calls skip nodes found dead within the window.
        for (String id : d.deadIds) Nodes.markDead(ctx, id);
        for (String id : d.aliveIds) Nodes.clearDead(ctx, id);
        if (!d.switching()) {
            // A live current node resets the switch count.
            if (d.currentAlive) clearSwitchWindow();
            return false;
        }
        st.setNodeId(d.chosen.id);
        rememberSwitch();
        st.appendLog(switchedLine(d.current.id, d.chosen, d.chosenMs));
        return true;
    }

    /**
     * Produces, for example, "... n1 не ответил → переключился на n2 (place), 85 мс"; the place is
     * left out when empty and the time when not positive.
     */
    static String switchedLine(String currentId, Nodes.Node chosen, int ms) {
        if (chosen == null) return "";
        return "автопереключение: узел " + currentId + " не ответил → переключился на " + chosen.id
            + (chosen.place().isEmpty() ? "" : " (" + chosen.place() + ")")
            + (ms > 0 ? ", " + ms + " мс" : "");
    }

    private static synchronized boolean maySwitchNow() {
        long now = System.currentTimeMillis();
        // Removal runs from the end, so deleting by index does not shift entries not yet visited.
        // Stamps at now minus 11 and now minus 2 minutes leave one entry, so the method returns
        // true.
        for (int i = switches.size() - 1; i >= 0; i--) if (now - switches.get(i) > SWITCH_WINDOW_MS) switches.remove(i);
        return switches.size() < MAX_SWITCHES;
    }

    private static synchronized void rememberSwitch() { switches.add(System.currentTimeMillis()); }

    private static synchronized void clearSwitchWindow() { switches.clear(); }

    /**
     * Cyclic successor: for ["a","b","c"], "c" gives "a" and an unknown current gives "a". A
     * one-entry list holding the current id gives "", and so does ["a","a"] with "a", because the
     * successor equals the current id.
     */
    static String nextExit(List<String> ordered, String current) {
        if (ordered == null || ordered.isEmpty()) return "";
        String cur = current == null ? "" : current;
        int at = ordered.indexOf(cur);
        if (at < 0) return ordered.get(0);
        if (ordered.size() < 2) return "";
        String next = ordered.get((at + 1) % ordered.size());
        return next.equals(cur) ? "" : next;
    }

    /**
     * An empty nextId means the exit stays; line holds the log text either way.
     */
    static final class VolumeDecision {
        String nextId = "";
        String line = "";
        boolean switching() { return !nextId.isEmpty(); }
    }

    static synchronized boolean maySwitchByVolume() {
        long now = System.currentTimeMillis();
        // Same pruning scheme as maySwitchNow, but with the five-minute window.
        for (int i = volumeSwitches.size() - 1; i >= 0; i--) if (now - volumeSwitches.get(i) > VOLUME_WINDOW_MS) volumeSwitches.remove(i);
        return volumeSwitches.size() < MAX_VOLUME_SWITCHES;
    }

    private static synchronized void rememberVolumeSwitch() { volumeSwitches.add(System.currentTimeMillis()); }

    static synchronized void resetVolumeWindow() { volumeSwitches.clear(); }

    /**
     * Records a volume switch without touching any node.
     */
    static synchronized void switchAfterVolumeCountForTest() { rememberVolumeSwitch(); }

    /**
     * The gates run in order: key source, window limit, an existing successor in the server order,
     * then a description for it in nodes. The names in the log use the place when it is known and
     * the id otherwise.
     */
    static VolumeDecision decideByVolume(List<String> ordered, List<Nodes.Node> nodes, String currentId,
                                         boolean canApply, boolean maySwitch,
                                         int gotKb, int wantKb) {
        VolumeDecision v = new VolumeDecision();
        String cur = currentId == null ? "" : currentId;
        String curPlace = placeIn(nodes, cur);
        String tag = gotKb + " КБ из " + wantKb;
        String curName = curPlace.isEmpty() ? cur : curPlace;
        if (!canApply) {
            v.line = "объём: выход " + curName + " не тянет поток (" + tag + "), но ключ введён не сервером — выход не меняю, нужен выбор человека";
            return v;
        }
        if (!maySwitch) {
            v.line = "объём: выход " + curName + " не тянет поток (" + tag + "); уже 3 переключений за 5 мин — больше не меняю, чтобы не гонять трафик зря";
            return v;
        }
        String next = nextExit(ordered, cur);
        if (next.isEmpty()) {
            v.line = "объём: выход " + curName + " не тянет поток (" + tag + "); других выходов в списке сервера нет — переключаться не на что";
            return v;
        }
        String nextName = placeIn(nodes, next);
        if (!hasNode(nodes, next)) {
            v.line = "объём: в списке сервера назван выход " + next + ", но его описания нет — переключаться не на что";
            return v;
        }
        // A described node with an empty place is shown by its id.
        if (nextName.isEmpty()) nextName = next;
        v.nextId = next;
        v.line = "выход " + curName + " не тянет объём (" + tag + "), перехожу на " + nextName;
        return v;
    }

    /**
     * Returns "" for a missing node as well as for a node with an empty place.
     */
    private static String placeIn(List<Nodes.Node> nodes, String id) {
        if (nodes == null || id == null || id.isEmpty()) return "";
        for (Nodes.Node n : nodes) if (n != null && id.equals(n.id)) return n.place();
        return "";
    }

    private static boolean hasNode(List<Nodes.Node> nodes, String id) {
        if (nodes == null || id == null || id.isEmpty()) return false;
        for (Nodes.Node n : nodes) if (n != null && id.equals(n.id)) return true;
        return false;
    }

    /**
     * A null result is logged as 0 КБ of 0. The class lock here also covers maySwitchByVolume and
     * rememberVolumeSwitch.
     */
    static synchronized boolean switchAfterVolume(final Context ctx, ConfigStore st, VolumeProbe.Result got) {
        if (ctx == null || st == null) return false;
        String src = st.keySrc();
        boolean canApply = ("auto".equals(src) || "code".equals(src));
        VolumeDecision v = decideByVolume(Nodes.exitOrder(ctx), Nodes.cachedList(ctx), st.nodeId(), canApply,
            maySwitchByVolume(),
            got == null ? 0 : VolumeProbe.kb(got.got), got == null ? 0 : VolumeProbe.kb(got.want));
        if (!v.switching()) {
            if (!v.line.isEmpty()) st.appendLog(v.line);
            return false;
        }
        st.setNodeId(v.nextId);
        rememberVolumeSwitch();
        st.appendLog(v.line);
        return true;
    }

    /**
     * Any throwable, for example from a null context or list, yields "".
     */
    static String placeOf(Context ctx, String id) {
        try {
            List<Nodes.Node> list = Nodes.cachedList(ctx);
            for (Nodes.Node n : list) {
                if (n.id != null && n.id.equals(id)) return n.place();
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * A network counts only if it is not a VPN, has the internet capability and uses Wi-Fi,
     * cellular or Ethernet, so the tunnel itself never counts. A missing service or an exception
     * returns true, so a failed query does not block switching.
     */
    static boolean netAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null) continue;
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return true;
            }
            return false;
        } catch (Exception e) { return true; }
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private NodeSwitch() {}
}
