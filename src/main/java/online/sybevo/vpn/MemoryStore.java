/*
 * Keeps the MemoryBook in private SharedPreferences as one JSON string. Every public call reloads
 * it, changes it and saves it back, so no copy is kept between calls. Saving also mirrors the
 * first alive graph into the older single-graph keys. The first load lifts a pairing found only in
 * those keys into the book. All stamps come from now() in epoch seconds, the unit MemoryBook
 * expects.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device storage of the graph book in SharedPreferences, as one JSON blob under K_BOOK.
 */
public final class MemoryStore {
    private static final String PREFS = "svyaz_graph_link";
    private static final String K_BOOK = "book";            // the whole book (JSON)
    /**
     * Set once the first load has tried the migration, so the old keys are read only once, even
     * though save() keeps rewriting them.
     */
    private static final String K_MIGRATED = "book_migrated";
    // Single-graph keys: read once to migrate an old pairing, and kept in step with the first alive graph.
    private static final String K_ID = "graph_id", K_SPACE = "space", K_NAME = "name", K_TOKEN = "token",
            K_EXP = "exp", K_AT = "paired_at";

    private MemoryStore() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static long now() { return System.currentTimeMillis() / 1000L; }

    /** The whole book. On first load, a single pairing stored under the old keys is lifted into it. */
    public static MemoryBook load(Context c) {
        if (c == null) return new MemoryBook();
        SharedPreferences p = prefs(c);
        MemoryBook b = MemoryBook.parse(p.getString(K_BOOK, ""));
        if (!p.getBoolean(K_MIGRATED, false)) {
            // Migration only fills an empty book, so an existing book is never merged with the old
            // keys.
            if (b.graphs.isEmpty()) {
                String id = p.getString(K_ID, "");
                if (id != null && !id.isEmpty()) {
                    MemoryBook.Graph g = new MemoryBook.Graph();
                    g.graphId = id; g.space = p.getString(K_SPACE, ""); g.name = p.getString(K_NAME, "");
                    g.token = p.getString(K_TOKEN, ""); g.exp = p.getLong(K_EXP, 0); g.pairedAt = p.getLong(K_AT, 0);
                    b.graphs.add(g);
                }
            }
            // The flag is set before the save. Both edits use apply(), which commits in memory at
            // once and writes to disk later.
            p.edit().putBoolean(K_MIGRATED, true).apply();
            // Saves even when nothing was lifted, so from then on the book is stored under K_BOOK.
            save(c, b);
        }
        return b;
    }

    /** Persist the whole book, and mirror the first alive graph into the single-graph keys. */
    public static void save(Context c, MemoryBook b) {
        if (c == null || b == null) return;
        SharedPreferences.Editor e = prefs(c).edit().putString(K_BOOK, b.json());
        // The mirrored graph is the first alive one in list order. When none is alive, all the old
        // keys are removed.
        MemoryBook.Graph newest = b.any(now());
        if (newest == null) {
            e.remove(K_ID).remove(K_SPACE).remove(K_NAME).remove(K_TOKEN).remove(K_EXP).remove(K_AT);
        } else {
            e.putString(K_ID, newest.graphId).putString(K_SPACE, newest.space).putString(K_NAME, newest.name)
                    .putString(K_TOKEN, newest.token).putLong(K_EXP, newest.exp).putLong(K_AT, newest.pairedAt);
        }
        e.apply();
    }

    /** Add one freshly paired graph to the book; re-pairing the same graph replaces its entry. */
    public static MemoryBook.Graph pairSave(Context c, JSONObject o) {
        if (c == null || o == null) return null;
        MemoryBook b = load(c);
        MemoryBook.Graph g = new MemoryBook.Graph();
        g.graphId = o.optString("graph_id", ""); g.space = o.optString("space", "");
        g.name = o.optString("name", ""); g.token = o.optString("token", "");
        // pairedAt is the local time of saving, not a value from the server.
        g.exp = o.optLong("exp", 0); g.pairedAt = now();
        // A pairing without graph_id is dropped before the book is changed or saved.
        if (g.graphId.isEmpty()) return null;
        // Replaces any entry with the same id while keeping its newer read and write stamps.
        b.put(g);
        save(c, b);
        return g;
    }

    /**
     * After a /list: refresh space/name/exp/revoked on the graphs we hold that the server listed.
     * Graphs the server didn't list are left as they are.
     */
    public static void refreshFrom(Context c, JSONArray liveGraphs) {
        if (c == null || liveGraphs == null) return;
        MemoryBook b = load(c);
        for (int i = 0; i < liveGraphs.length(); i++) {
            JSONObject server = liveGraphs.optJSONObject(i);
            if (server == null) continue;
            MemoryBook.Graph g = b.byId(server.optString("graph_id", ""));
            if (g == null) continue;
            // space and name change only when the server sends those keys.
            if (server.has("space")) g.space = server.optString("space", g.space);
            if (server.has("name")) g.name = server.optString("name", g.name);
            // An absent or zero exp keeps the stored one, so a listing never turns a graph into
            // one that doesn't expire.
            if (server.optLong("exp", 0) > 0) g.exp = server.optLong("exp", 0);
            // revoked is always overwritten, and a listing that omits the field counts as not
            // revoked.
            g.revoked = server.optBoolean("revoked", false);
        }
        // Saves even when no listed graph matched, which also re-mirrors the old keys.
        save(c, b);
    }

    /** Stamp the reading clock of the given graph (empty → the first alive one). */
    public static void markRead(Context c, String graphId) {
        MemoryBook b = load(c);
        // A named id that is not in the book stamps nothing; it does not fall back to the first
        // alive graph.
        MemoryBook.Graph g = (graphId != null && !graphId.isEmpty()) ? b.byId(graphId) : b.any(now());
        if (g == null) return;
        g.lastRead = now();
        save(c, b);
    }

    /** Stamp the writing clock of the given graph (empty → the first alive one). */
    public static void markWrite(Context c, String graphId) {
        MemoryBook b = load(c);
        MemoryBook.Graph g = (graphId != null && !graphId.isEmpty()) ? b.byId(graphId) : b.any(now());
        if (g == null) return;
        g.lastWrite = now();
        save(c, b);
    }

    // ---- the pending pass ----

    /** Stash the pending pass; a stale one or null clears it. */
    public static void setPending(Context c, MemoryBook.Pending p) {
        MemoryBook b = load(c);
        // A pass that is already stale when stored clears any waiting pass instead.
        b.pending = (p != null && p.fresh(now())) ? p : null;
        save(c, b);
    }

    /** The pending pass, only if it is still fresh. */
    public static MemoryBook.Pending pending(Context c) {
        MemoryBook b = load(c);
        // A stale pass is hidden but stays stored until setPending replaces it or remove drops its
        // graph.
        return (b.pending != null && b.pending.fresh(now())) ? b.pending : null;
    }

    // ---- the switches ----

    public static boolean readOn(Context c) { return load(c).readOn; }

    public static boolean writeOn(Context c) { return load(c).writeOn; }

    public static void setReadOn(Context c, boolean on) {
        // Each setter reloads and saves the whole book, so it also refreshes the mirrored keys.
        MemoryBook b = load(c); b.readOn = on; save(c, b);
    }

    public static void setWriteOn(Context c, boolean on) {
        MemoryBook b = load(c); b.writeOn = on; save(c, b);
    }

    /** One status line: how many graphs are alive, the first one's label, and both switches. */
    public static String summary(Context c) {
        MemoryBook b = load(c);
        long t = now();
        int alive = b.aliveCount(t);
        if (alive == 0) {
            // Returned whenever no graph is alive, even if expired or revoked ones are still in
            // the book.
            return "Граф не сопряжён · агент читает только этот телефон";
        }
        MemoryBook.Graph newest = b.any(t);
        StringBuilder sb = new StringBuilder();
        // Every count above one uses the same wording.
        sb.append(alive == 1 ? "1 граф" : (alive + " графа"));
        if (newest != null) sb.append(" · ").append(newest.label());
        sb.append(" · чтение ").append(b.readOn ? "вкл" : "выкл");
        sb.append(" · запись ").append(b.writeOn ? "вкл" : "выкл");
        return sb.toString();
    }
}
