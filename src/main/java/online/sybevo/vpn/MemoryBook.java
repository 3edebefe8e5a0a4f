/*
 * Holds the phone's paired graphs, the read and write switches and at most one pending pass, as
 * plain objects that round-trip to a single JSON string through json() and parse(). Each nested
 * type has a matching json()/from() pair, and their keys must stay equal for stored books to load.
 * Time is always passed in as epoch seconds, never read here, so liveness, freshness and "ago"
 * text depend only on their arguments. List order matters: any() returns the first alive graph,
 * and put() moves a replaced graph to the end.
 */
package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's book of paired graphs, the memory switches and the pending pass. No Android
 * dependencies.
 */
public final class MemoryBook {

    /** One pair = one graph. exp is epoch seconds (0 = no expiry). */
    public static final class Graph {
        /**
         * token is the pair token that MemoryApi sends as the bearer for this graph.
         */
        public String graphId = "", space = "", name = "", token = "";
        public long exp, pairedAt;
        public long lastRead, lastWrite; // epoch seconds, 0 = never
        public boolean revoked;

        /** What to call it, in words: the name, else the space, else just "граф". */
        public String label() {
            if (name != null && !name.trim().isEmpty()) return name.trim();
            if (space != null && !space.trim().isEmpty()) return "граф " + space.trim();
            return "граф";
        }

        public boolean alive(long now) {
            // Alive only when the graph is not revoked, has an id, and has exp 0 or an exp still
            // ahead; exp equal to now counts as expired.
            return !revoked && graphId != null && !graphId.isEmpty() && (exp == 0 || exp > now);
        }

        /** A two-line status: label and space, then the id and when it was last used. */
        public String line(long now) {
            StringBuilder sb = new StringBuilder(label());
            if (space != null && !space.isEmpty()) sb.append(" · ").append(space);
            sb.append("\n").append(graphId);
            // Any graph that is not alive, a revoked one included, gets the expired tag. Otherwise
            // a write stamp wins over a read stamp.
            if (!alive(now)) sb.append(" · срок истёк");
            else if (lastWrite > 0) sb.append(" · писали ").append(when(lastWrite, now));
            else if (lastRead > 0) sb.append(" · читали ").append(when(lastRead, now));
            else sb.append(" · ещё не читали");
            return sb.toString();
        }

        /**
         * These keys must match the ones read in from(); a renamed key would load as its default.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("graph_id", graphId); o.put("space", space); o.put("name", name);
                o.put("token", token); o.put("exp", exp); o.put("paired_at", pairedAt);
                o.put("last_read", lastRead); o.put("last_write", lastWrite); o.put("revoked", revoked);
            } catch (Exception ignored) {}
            return o;
        }

        static Graph from(JSONObject o) {
            Graph g = new Graph();
            g.graphId = o.optString("graph_id", ""); g.space = o.optString("space", "");
            g.name = o.optString("name", ""); g.token = o.optString("token", "");
            g.exp = o.optLong("exp", 0); g.pairedAt = o.optLong("paired_at", 0);
            g.lastRead = o.optLong("last_read", 0); g.lastWrite = o.optLong("last_write", 0);
            g.revoked = o.optBoolean("revoked", false);
            return g;
        }
    }

    /** The newest unclaimed pass, valid for 60 seconds. */
    public static final class Pending {
        public String nodeId = "", graphId = "", name = "";
        public long at;

        public boolean fresh(long now) {
            // Fresh for 60 seconds after at and up to 5 seconds before it. With at=1000, now=1060
            // is fresh and 1061 is not; now=995 is fresh and 994 is not. An empty nodeId is never
            // fresh.
            return !nodeId.isEmpty() && (now - at) <= 60L && now >= at - 5; // -5: phone-clock skew
        }

        /**
         * Seconds left, never negative: with at=1000, now=1045 gives 15 and now=1070 gives 0. A
         * clock slightly behind at gives more than 60.
         */
        public long left(long now) { return Math.max(0, 60L - (now - at)); }

        JSONObject json() {
            JSONObject o = new JSONObject();
            try { o.put("node_id", nodeId); o.put("graph_id", graphId); o.put("name", name); o.put("at", at); }
            catch (Exception ignored) {}
            return o;
        }

        static Pending from(JSONObject o) {
            Pending p = new Pending();
            p.nodeId = o.optString("node_id", ""); p.graphId = o.optString("graph_id", "");
            p.name = o.optString("name", ""); p.at = o.optLong("at", 0);
            return p;
        }
    }

    public final List<Graph> graphs = new ArrayList<>();
    /** Graph memory switches: reading is on by default, writing is off until turned on. */
    public boolean readOn = true, writeOn = false;
    public Pending pending; // null when nothing is waiting

    public static MemoryBook parse(String json) {
        MemoryBook b = new MemoryBook();
        // Null or blank input gives the defaults: reading on, writing off, no graphs.
        if (json == null || json.trim().isEmpty()) return b;
        try {
            JSONObject o = new JSONObject(json);
            // Missing switches fall back to the same defaults as the fields.
            b.readOn = o.optBoolean("read_on", true);
            b.writeOn = o.optBoolean("write_on", false);
            JSONArray gs = o.optJSONArray("graphs");
            if (gs != null) for (int i = 0; i < gs.length(); i++) {
                JSONObject g = gs.optJSONObject(i);
                if (g != null) b.graphs.add(Graph.from(g));
            }
            JSONObject p = o.optJSONObject("pending");
            if (p != null) b.pending = Pending.from(p);
        } catch (Exception ignored) { /* an unreadable book is an empty book, not a crash */ }
        return b;
    }

    public String json() {
        JSONObject o = new JSONObject();
        try {
            o.put("read_on", readOn); o.put("write_on", writeOn);
            JSONArray gs = new JSONArray();
            // Graphs are written in list order, so parse() restores the same order and any() keeps
            // picking the same default.
            for (Graph g : graphs) gs.put(g.json());
            o.put("graphs", gs);
            if (pending != null) o.put("pending", pending.json());
        } catch (Exception ignored) {}
        return o.toString();
    }

    public Graph byId(String graphId) {
        if (graphId == null) return null;
        // Linear scan that returns the first match; put() keeps ids unique, so there is only one.
        for (Graph g : graphs) if (graphId.equals(g.graphId)) return g;
        return null;
    }

    /** The one we'd use when nobody names a graph — the first alive. Null if none. */
    public Graph any(long now) {
        for (Graph g : graphs) if (g.alive(now)) return g;
        return null;
    }

    /** Add or replace one by graph id, keeping the later read/write stamps of the old entry. */
    public Graph put(Graph g) {
        // An entry without an id is refused, and null is returned.
        if (g == null || g.graphId.isEmpty()) return null;
        Graph old = byId(g.graphId);
        // The old entry is dropped and the new one appended, so re-pairing moves a graph to the
        // end. Example: old lastRead 500 and new lastRead 0 leaves the new entry with 500.
        if (old != null) { graphs.remove(old); if (old.lastRead > g.lastRead) g.lastRead = old.lastRead;
            if (old.lastWrite > g.lastWrite) g.lastWrite = old.lastWrite; }
        graphs.add(g);
        return g;
    }

    /** Forget one, and the pending pass that belongs to it. */
    public boolean remove(String graphId) {
        Graph g = byId(graphId);
        if (g == null) return false;
        graphs.remove(g);
        // Only a pending pass for this same graph is cleared; one for another graph stays.
        if (pending != null && graphId.equals(pending.graphId)) pending = null;
        return true;
    }

    public int aliveCount(long now) {
        int n = 0;
        for (Graph g : graphs) if (g.alive(now)) n++;
        return n;
    }

    /** "2 мин назад" — elapsed time in words. */
    public static String when(long epochS, long now) {
        // Future stamps clamp to 0 and read as "just now". Integer division rounds down: 59 s
        // gives the just-now phrase, 125 s "2 мин назад", 7200 s "2 ч назад", 90000 s "1 дн
        // назад".
        long d = Math.max(0, now - epochS);
        if (d < 60) return "только что";
        if (d < 3600) return (d / 60) + " мин назад";
        if (d < 86400) return (d / 3600) + " ч назад";
        return (d / 86400) + " дн назад";
    }
}
