/*
 * Keeps the place list. load tries each address from Dns.fileTargets and writes the raw JSON to
 * the cache file only after it parses; if none succeed, it falls back to cachedList. Every cached*
 * reader reparses that file on each call, and both paths append the user's own servers via
 * withMine. Latency results and failure marks share one prefs file under "ping:" and "dead:" key
 * prefixes. ping measures TCP connect time after protectSocket.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Узлы (места) подключения. Список — с сервера, /vpn/app/servers.json:
 * {"version":N,"nodes":[{"id","country","city","flag","host","port","direct_host","direct_port"}…],
 *  "exits":[id…],"probe":{"url","size","sha256"}}; копия — files/servers.json.
 * К списку сервера добавляются свои серверы («Мой сервер», Byos). Замеры задержки — TCP-подключение
 * в обход туннеля; замеры и отметки «не отвечал» — в prefs bpvpn_nodes.
 */
public final class Nodes {

    private Nodes() {}

    static final String URL_LIST = "https://app.example/vpn/app/servers.json";
    private static final String FILE = "servers.json";
    private static final String PREFS = "bpvpn_nodes";

    /** Шёл ли последний замер мимо туннеля. */
    private static volatile boolean lastOutside = true;

    /**
     * Until parse fills them, the strings are "" and both ports are 0. parse itself defaults port
     * to 443 and directPort to 0.
     */
    public static final class Node {
        public String id = "";
        public String country = "";
        public String city = "";
        public String flag = "";
        public String host = "";
        public int port;
        public String directHost = "";
        public int directPort;

        /** «Страна, город» — что есть. */
        public String place() {
            // Trimmed parts are joined only when both exist: country "A" with city "B" gives "A,
            // B", and a blank city gives "A".
            String c = country == null ? "" : country.trim();
            String t = city == null ? "" : city.trim();
            if (c.isEmpty()) return t;
            return t.isEmpty() ? c : c + ", " + t;
        }
    }

    /**
     * error stays "" and fromCache false on a network success. Only the fallback path sets them.
     */
    public static final class Result {
        public List<Node> nodes = new ArrayList<>();
        public String error = "";
        public boolean fromCache;
    }

    /** Список с сервера; не вышло — из сохранённой копии (fromCache, error — почему). */
    static Result load(Context ctx) {
        Result r = new Result();
        // This default survives only if fileTargets yields no address at all.
        String error = "нет связи";
        for (String u : Dns.fileTargets(URL_LIST)) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(8000);
                c.setRequestProperty("User-Agent", "BPVPN/1.306");
                int code = c.getResponseCode();
                // A non-200 status remembers its code and tries the next address.
                if (code != 200) {
                    error = "сервер ответил " + code;
                    continue;
                }
                String body;
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    in.transferTo(out);
                    body = out.toString("UTF-8");
                }
                // Parsing comes before the write, so a body that is not JSON throws and leaves the
                // old cache untouched.
                List<Node> nodes = parse(new JSONObject(body));
                try (FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), FILE))) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
                r.nodes = withMine(ctx, nodes);
                return r;
            } catch (Exception e) {
                // Only the last failure is kept, so error describes the final address tried.
                error = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // The cached list may be empty or only the user's own servers. error says why the network
        // failed.
        r.nodes = cachedList(ctx);
        r.fromCache = true;
        r.error = error;
        return r;
    }

    /** Сохранённый список (со своими серверами); никогда не null. */
    static List<Node> cachedList(Context ctx) {
        // A missing or unreadable file still yields the user's own servers.
        JSONObject j = cached(ctx);
        return withMine(ctx, j == null ? new ArrayList<>() : parse(j));
    }

    /** Узел по id из сохранённого списка; null — нет такого. */
    static Node cachedCurrent(Context ctx, String nodeId) {
        if (nodeId == null || nodeId.isEmpty()) return null;
        // A linear search over a freshly parsed list that includes own servers. An empty id never
        // matches.
        for (Node n : cachedList(ctx)) if (nodeId.equals(n.id)) return n;
        return null;
    }

    /** Порядок выходов от сервера; нет его — порядок списка. */
    static List<String> exitOrder(Context ctx) {
        List<String> out = new ArrayList<>();
        JSONObject j = cached(ctx);
        JSONArray a = j == null ? null : j.optJSONArray("exits");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        // Falls back to list order only when "exits" is missing or empty. The fallback leaves out
        // the user's own servers.
        if (out.isEmpty() && j != null) for (Node n : parse(j)) out.add(n.id);
        return out;
    }

    /** Цель пробы объёмом от сервера {url, size, sha256}; null — нет. */
    static JSONObject cachedProbe(Context ctx) {
        JSONObject j = cached(ctx);
        return j == null ? null : j.optJSONObject("probe");
    }

    static Map<String, Integer> cachedPings(Context ctx) {
        Map<String, Integer> out = new HashMap<>();
        // Keeps only "ping:" keys with Integer values and strips the prefix: "ping:x" becomes "x".
        for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
            if (e.getKey().startsWith("ping:") && e.getValue() instanceof Integer)
                out.put(e.getKey().substring(5), (Integer) e.getValue());
        }
        return out;
    }

    static void savePings(Context ctx, Map<String, Integer> pings) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        // Null keys or values are skipped. Stored entries not in the map are kept.
        for (Map.Entry<String, Integer> p : pings.entrySet()) {
            if (p.getKey() != null && p.getValue() != null) e.putInt("ping:" + p.getKey(), p.getValue());
        }
        e.apply();
    }

    /** id → с какого момента (мс) узел не отвечает. */
    static Map<String, Long> deadNodes(Context ctx) {
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
            if (e.getKey().startsWith("dead:") && e.getValue() instanceof Long)
                out.put(e.getKey().substring(5), (Long) e.getValue());
        }
        return out;
    }

    static void markDead(Context ctx, String id) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences p = prefs(ctx);
        // Отметка хранит первое молчание, повторная её не сдвигает.
        if (!p.contains("dead:" + id)) p.edit().putLong("dead:" + id, System.currentTimeMillis()).apply();
    }

    static void clearDead(Context ctx, String id) {
        // A null id is ignored. Removing a missing key is harmless.
        if (id != null) prefs(ctx).edit().remove("dead:" + id).apply();
    }

    /** Узел молчал меньше 10 минут назад — мерить его снова рано. */
    static boolean shouldSkipProbe(Map<String, Long> dead, String id, long nowMs) {
        // Skips only with a positive timestamp still inside NodeSwitch.SWITCH_WINDOW_MS. For
        // example, with a window of W, since=1000 and now=1000+W−1 skips, while now=1000+W probes.
        Long since = dead == null || id == null ? null : dead.get(id);
        return since != null && since > 0 && nowMs - since < NodeSwitch.SWITCH_WINDOW_MS;
    }

    static boolean lastMeasuredOutside(Context ctx) {
        // ctx is unused. The value comes from the most recent attempt, made on any thread.
        return lastOutside;
    }

    /** Задержка TCP до host:port, 3 попытки по 3 с; ≤0 — не ответил. */
    static int ping(Context ctx, String host, int port) {
        return ping(ctx, host, port, 3, 3000);
    }

    /** Задержка TCP (мс) до host:port в обход туннеля: первая удачная из tries попыток; -1 — нет ответа. */
    static int ping(Context ctx, String host, int port, int tries, int timeoutMs) {
        // Invalid input returns -1 at once and leaves lastOutside as it was.
        if (host == null || host.isEmpty() || port <= 0) return -1;
        // Math.max forces at least one attempt even when tries is zero or negative.
        for (int i = 0; i < Math.max(1, tries); i++) {
            try (Socket s = new Socket()) {
                // protectSocket has to run before connect. A probe counts as outside if protection
                // worked or no tunnel is active.
                lastOutside = TunnelService.protectSocket(s) || !TunnelService.isTunnelActive(ctx);
                long t0 = System.nanoTime();
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                // Rounded-down milliseconds, floored at 1, so a sub-millisecond connect is not
                // mistaken for ≤0 failure: 0.4 ms reports 1.
                return (int) Math.max(1, (System.nanoTime() - t0) / 1_000_000L);
            } catch (Exception ignored) {
                // следующая попытка
            }
        }
        return -1;
    }

    /** Задержка до узла: основной адрес, не ответил — прямой. */
    static int pingNode(Context ctx, Node n) {
        if (n == null) return -1;
        int ms = ping(ctx, n.host, n.port);
        // The direct address is tried only after the main one fails. A directPort of 0 makes that
        // ping return -1 immediately.
        if (ms <= 0 && n.directHost != null && !n.directHost.isEmpty()) ms = ping(ctx, n.directHost, n.directPort);
        return ms;
    }

    /** Одна попытка до основного адреса узла. */
    static int pingNodeQuick(Context ctx, Node n, int timeoutMs) {
        return n == null ? -1 : ping(ctx, n.host, n.port, 1, timeoutMs);
    }

    /** Слово о качестве связи по задержке. */
    static String quality(int ms) {
        // ≤0 means no answer, under 100 ms and under 250 ms are the two better grades, and
        // anything else is slow.
        if (ms <= 0) return "нет ответа";
        if (ms < 100) return "отлично";
        if (ms < 250) return "хорошо";
        return "медленно";
    }

    /**
     * Entries without an id are skipped, and a missing "nodes" array gives an empty list. Ports
     * default to 443 and 0.
     */
    private static List<Node> parse(JSONObject j) {
        List<Node> out = new ArrayList<>();
        JSONArray a = j.optJSONArray("nodes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || o.optString("id", "").isEmpty()) continue;
            Node n = new Node();
            n.id = o.optString("id");
            n.country = o.optString("country", "");
            n.city = o.optString("city", "");
            n.flag = o.optString("flag", "");
            n.host = o.optString("host", "");
            n.port = o.optInt("port", 443);
            n.directHost = o.optString("direct_host", "");
            n.directPort = o.optInt("direct_port", 0);
            out.add(n);
        }
        return out;
    }

    private static List<Node> withMine(Context ctx, List<Node> nodes) {
        // Works on a copy, so the caller's list is not changed. Any Throwable from Byos leaves
        // just the server's nodes.
        List<Node> out = new ArrayList<>(nodes);
        try {
            for (Byos.Node mine : Byos.nodes(ctx)) out.add(Byos.asPlace(mine));
        } catch (Throwable ignored) {
            // свои серверы не прочитались — список сервера всё равно годится
        }
        return out;
    }

    private static JSONObject cached(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            // Returns null when the file is absent or is not valid JSON.
            return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context gives every caller the same prefs file whatever ctx is passed.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
