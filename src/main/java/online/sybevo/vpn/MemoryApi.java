/*
 * Wraps the graph routes as static calls, each sending one request through a Net transport with
 * the pair token as bearer and folding the reply into an Answer. The transport is chosen on every
 * call by net(): a fake stored with setNet if there is one, otherwise a lambda that sends to the
 * live host under PREFIX through SocApi. Every route ends the same way. The status string becomes
 * a number, a body that parses as a JSON object fills the fields, and on failure the error is
 * replaced by a phrase from reason(). Calls block, so callers run them off the main thread.
 */
package online.sybevo.vpn;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graph memory client: search, add, look around, undo and revoke against the graph routes.
 * Every call carries the pair token as the bearer.
 */
public final class MemoryApi {

    /** The prefix the graph routes are mounted under. */
    public static final String PREFIX = "/api/svyaz/graph";

    /** Transport for the graph routes. Defaults to the live server; a test swaps in a fake. */
    public interface Net {
        /** method in {GET, POST}, rest = "/search?..." , body for POST, bearer = pair token.
         *  Returns { status-as-string, body }. */
        String[] call(String method, String rest, String body, String bearer);
    }

    /**
     * Volatile so that a fake stored by setNet on one thread is seen by calls made on worker
     * threads; null means the live transport is used.
     */
    private static volatile Net NET;
    static void setNet(Net n) { NET = n; }

    static Net net(Context ctx) {
        // Reading NET once into a local means the null check and the return see the same value,
        // even if setNet runs in between.
        Net inj = NET;
        if (inj != null) return inj;
        return (method, rest, body, bearer) ->
            SocApi.callWithGraphTokenUrl(ctx, "https://graph-host.example" + PREFIX + rest, method, body, bearer);
    }

    /** One node as the graph returned it. */
    public static final class Hit {
        public String id = "";
        public String type = "";
        public String title = "";
        public String body = "";

        public static Hit from(JSONObject o) {
            Hit h = new Hit();
            h.id = o.optString("id", "");
            h.type = o.optString("type", "");
            h.title = o.optString("title", "");
            h.body = o.optString("body", "");
            return h;
        }

        /** The text after "proof:" in the body (or the whole body), on one line, cut to 160 chars. */
        public String proof() {
            String b = body == null ? "" : body.trim();
            // The marker is searched for in a lower-cased copy, so "Proof:" or "PROOF:" also
            // match, and the index found is then applied to the original text.
            int p = b.toLowerCase(Locale.ROOT).indexOf("proof:");
            // Skips the six characters of the marker. Example: the body "Note\nProof: a\nb" yields
            // "a\nb", which the next line flattens to "a b".
            String pr = p >= 0 ? b.substring(p + 6).trim() : b;
            String one = pr.replace('\n', ' ');
            // Text longer than 160 chars keeps its first 160 and gains an ellipsis, so the result
            // can be 161 chars long.
            return one.length() > 160 ? one.substring(0, 160) + "…" : one;
        }
    }

    /** One answer from any of the graph routes. */
    public static final class Answer {
        /**
         * The rule for ok depends on the route: code 200 and a parsed body, plus "ok":true for add
         * and revoke, or "removed":true for undo.
         */
        public boolean ok;
        public int code;          // 0 = no connection
        public String error = "";
        public String graphId = "";
        public String space = "";
        public String name = "";
        public final List<Hit> hits = new ArrayList<>();
        public Hit node;                                   // null when not found
        public final List<String[]> edges = new ArrayList<>();  // {src, rel, dst}
        public final List<Hit> neighbours = new ArrayList<>();
        public boolean removed;
        /**
         * Filled by add from the server's node_id, and by undo from the id the caller passed in.
         */
        public String nodeId = "";

        /** Why it failed, in words. "" when it worked. */
        public String why() { return error == null ? "" : error.trim(); }
    }

    /** Search the graph. Runs on the caller's thread — call it from a worker. */
    public static Answer search(Context ctx, String pairToken, String query, int k) {
        // The limit is clamped to 1..20, so k=0 sends limit=1 and k=50 sends limit=20. The query
        // is URL-encoded so that spaces or "&" can't split the parameters.
        String q = "/search?q=" + enc(query) + "&limit=" + Math.max(1, Math.min(k, 20));
        Answer a = new Answer();
        String[] r = net(ctx).call("GET", q, null, pairToken);
        // A missing or non-numeric status parses to 0, which reason() reports as no connection.
        a.code = parseInt(r[0]);
        JSONObject o = json(r[1]);
        // A 200 whose body is not a JSON object still counts as failed.
        a.ok = a.code == 200 && o != null;
        // Fields are read even from a failed reply, so the server's error text can reach reason().
        if (o != null) {
            a.graphId = o.optString("graph_id", "");
            a.space = o.optString("space", "");
            a.name = o.optString("name", "");
            a.error = o.optString("error", "");
            JSONArray nodes = o.optJSONArray("nodes");
            if (nodes != null) {
                for (int i = 0; i < nodes.length(); i++) {
                    JSONObject n = nodes.optJSONObject(i);
                    // Entries in nodes that are not objects are skipped rather than added as empty
                    // hits.
                    if (n != null) a.hits.add(Hit.from(n));
                }
            }
        }
        // reason() keeps the server's trimmed text unless the code has a fixed phrase of its own.
        if (!a.ok) a.error = reason(a.code, a.error);
        return a;
    }

    /** One node with its edges and neighbours. Runs on the caller's thread. */
    public static Answer around(Context ctx, String pairToken, String nodeId) {
        Answer a = new Answer();
        String[] r = net(ctx).call("GET", "/around?id=" + enc(nodeId), null, pairToken);
        a.code = parseInt(r[0]);
        JSONObject o = json(r[1]);
        a.ok = a.code == 200 && o != null;
        if (o != null) {
            a.graphId = o.optString("graph_id", "");
            a.space = o.optString("space", "");
            a.name = o.optString("name", "");
            a.error = o.optString("error", "");
            JSONObject n = o.optJSONObject("node");
            if (n != null) a.node = Hit.from(n);
            JSONArray edges = o.optJSONArray("edges");
            if (edges != null) {
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject e = edges.optJSONObject(i);
                    // Each edge becomes a three-slot array in src, rel, dst order, and missing
                    // keys become "".
                    if (e != null) a.edges.add(new String[] {
                        e.optString("src", ""), e.optString("rel", ""), e.optString("dst", "") });
                }
            }
            JSONArray nbrs = o.optJSONArray("neighbours");
            if (nbrs != null) {
                for (int i = 0; i < nbrs.length(); i++) {
                    JSONObject nb = nbrs.optJSONObject(i);
                    if (nb != null) a.neighbours.add(Hit.from(nb));
                }
            }
        }
        if (!a.ok) a.error = reason(a.code, a.error);
        return a;
    }

    /** Write one node, tagged "svyaz-app". Runs on the caller's thread. */
    public static Answer add(Context ctx, String pairToken, String id, String type,
                             String title, String body) {
        JSONObject req = new JSONObject();
        try {
            req.put("id", id);
            req.put("type", type);
            req.put("title", title);
            req.put("body", body);
            // Every node written through this route carries the single tag svyaz-app.
            req.put("tags", new JSONArray(new String[] { "svyaz-app" }));
        } catch (Exception e) { }
        Answer oa = new Answer();
        String[] r = net(ctx).call("POST", "/node", req.toString(), pairToken);
        oa.code = parseInt(r[0]);
        JSONObject o = json(r[1]);
        // A 200 is not enough here: the body must also report "ok":true.
        oa.ok = oa.code == 200 && o != null && o.optBoolean("ok", false);
        if (o != null) {
            oa.nodeId = o.optString("node_id", "");
            oa.graphId = o.optString("graph_id", "");
            oa.space = o.optString("space", "");
            oa.name = o.optString("name", "");
            oa.error = o.optString("error", "");
        }
        if (!oa.ok) oa.error = reason(oa.code, oa.error);
        return oa;
    }

    /** Remove one node. ok only when the server answers removed=true. Runs on the caller's thread. */
    public static Answer undo(Context ctx, String pairToken, String nodeId) {
        JSONObject req = new JSONObject();
        try { req.put("node_id", nodeId); } catch (Exception e) { }
        Answer u = new Answer();
        String[] r = net(ctx).call("POST", "/undo", req.toString(), pairToken);
        u.code = parseInt(r[0]);
        JSONObject o = json(r[1]);
        // removed is taken from the body whatever the status, but ok still needs a 200 as well.
        u.removed = o != null && o.optBoolean("removed", false);
        u.ok = u.code == 200 && u.removed;
        // Echoes the requested id, so the caller knows which node the answer is about even when
        // the body is empty.
        u.nodeId = nodeId;
        if (o != null) {
            u.graphId = o.optString("graph_id", "");
            u.name = o.optString("name", "");
            u.error = o.optString("error", "");
        }
        if (!u.ok) u.error = reason(u.code, u.error);
        return u;
    }

    /** Revoke the pair token on the server. */
    public static Answer revoke(Context ctx, String pairToken) {
        Answer a = new Answer();
        // Sends an empty JSON object as the body; the token being revoked travels as the bearer
        // itself.
        String[] r = net(ctx).call("POST", "/revoke", "{}", pairToken);
        a.code = parseInt(r[0]);
        JSONObject o = json(r[1]);
        a.ok = a.code == 200 && o != null && o.optBoolean("ok", false);
        if (o != null) a.error = o.optString("error", "");
        if (!a.ok) a.error = reason(a.code, a.error);
        return a;
    }

    /** The server's list of graphs, or null. Runs on the caller's thread. */
    public static JSONArray list(Context ctx) {
        // The only route sent without a bearer. A failed call or a body that is not an object
        // gives null, and so does a body with no graphs array.
        JSONObject o = json(net(ctx).call("GET", "/list", null, null)[1]);
        return o == null ? null : o.optJSONArray("graphs");
    }

    /** Turn a failure into a short phrase; code 0 means no connection. */
    static String reason(int code, String serverError) {
        // The checks run in order, so codes 0, 401, 502 and 504 always get the fixed phrase, even
        // when the server sent its own error text.
        if (code == 0) return "память недоступна: нет связи";
        if (code == 401) return "память недоступна: граф отвязан — сопряги заново (Настройки → «Память»)";
        if (code == 502 || code == 504) return "память недоступна: граф не ответил";
        // Any other code keeps the server's trimmed text. When there is none, the code is shown: a
        // bare 500 gives the generic phrase ending in 500.
        if (serverError != null && !serverError.trim().isEmpty()) return serverError.trim();
        return "память недоступна: сервер ответил " + code;
    }

    // ---- transport ----

    private static int parseInt(String s) {
        // Null, blank or garbled status text maps to 0, the no-connection code.
        try { return Integer.parseInt(s == null ? "0" : s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    private static JSONObject json(String body) {
        // Only bodies that start with "{" are parsed. A JSON array, an HTML page or a body with
        // leading whitespace all count as no body.
        if (body == null || body.isEmpty() || !body.startsWith("{")) return null;
        try { return new JSONObject(body); } catch (Exception e) { return null; }
    }

    static String enc(String s) {
        // A null string encodes as "", so a null query sends "q=".
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return ""; }
    }

    private MemoryApi() {}
}
