package online.sybevo.stubs;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the update server and the owner's task board (not the real services).
 * updates.example: /vpn/app/version.json names the published release (and the previous one, for
 * rollback) with sha256 and size of package bytes made here at test time; /vpn/app/apk/<code>.apk
 * serves those bytes, honouring "Range: bytes=N-" with 206 (416 past the end); /vpn/app/update/report
 * keeps the reports the app sends. The agent bridge's /agent/miniapp/token hands out the board
 * link, and svyaz.example/board/api serves the board, whose reply moves a card to "doing".
 */
public final class UpdateRoutes {
    private static final Map<StubServer, UpdateRoutes> INSTALLED = new LinkedHashMap<>();

    /** One package on the server. */
    public static final class Release {
        public final int code; public final String name; public final byte[] bytes; public final String sha256;
        Release(int code, String name, int size) {
            this.code = code; this.name = name;
            bytes = new byte[size];
            new Random(code).nextBytes(bytes);
            sha256 = sha(bytes);
        }
        JSONObject json() throws Exception {
            return new JSONObject().put("versionCode", code).put("versionName", name)
                    .put("url", "https://updates.example/vpn/app/apk/" + code + ".apk")
                    .put("sha256", sha256).put("size", bytes.length);
        }
    }

    private final Map<Integer, Release> files = new LinkedHashMap<>();
    private Release current, prev, arch;
    private String archKey = "";
    private String ring = "";
    private int status = 200, apkStatus = 200, cutNext;
    /** version.json requests answered, "Range" headers of the package requests, reports received. */
    public int versionHits;
    public final List<String> ranges = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();
    /** Board lanes and the answers given. */
    public final Map<String, JSONArray> lanes = new LinkedHashMap<>();
    public final List<JSONObject> answers = new ArrayList<>();
    private final String boardKey = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);

    public static synchronized UpdateRoutes install(StubServer s) {
        UpdateRoutes r = INSTALLED.get(s);
        if (r != null) return r;
        UpdateRoutes u = new UpdateRoutes();
        s.route("updates.example", "/vpn/app/version.json", u::version)
         .route("updates.example", "/vpn/app/apk/", u::apk)
         .route("updates.example", "/vpn/app/update/report", u::report)
         .route("api.site.example", "/agent/miniapp/token", u::token)
         .route("svyaz.example", "/board/api", u::board);
        INSTALLED.put(s, u);
        return u;
    }

    /** Publish a release: size bytes of package made now, under a release ring ("" = none). */
    public synchronized Release publish(int code, String name, String ring, int size) {
        current = files.computeIfAbsent(code, c -> new Release(c, name, size));
        this.ring = ring == null ? "" : ring;
        return current;
    }

    /** Name the previous release for rollback (code 0 = none). */
    public synchronized Release previous(int code, String name, int size) {
        prev = code <= 0 ? null : files.computeIfAbsent(code, c -> new Release(c, name, size));
        return prev;
    }

    /** Name a package of its own for one architecture ("arm64", "armv7"), given in version.json by url alone. */
    public synchronized Release arch(String key, int code, int size) {
        archKey = key;
        arch = files.computeIfAbsent(code, c -> new Release(c, "", size));
        return arch;
    }

    /** Answer version.json with this HTTP status (200 = normal). */
    public synchronized void status(int code) { status = code; }

    /** Answer package requests with this HTTP status (200 = serve the bytes). */
    public synchronized void apkStatus(int code) { apkStatus = code; }

    /** The next whole-file download breaks off after n bytes (a 200 with a short body), whatever apkStatus says. */
    public synchronized void cutNext(int n) { cutNext = n; }

    public synchronized void reset() {
        files.clear(); current = null; prev = null; arch = null; archKey = ""; ring = ""; status = 200; apkStatus = 200; cutNext = 0;
        versionHits = 0;
        ranges.clear(); reports.clear(); lanes.clear(); answers.clear();
    }

    private synchronized StubServer.Reply version(StubServer.Request r) throws Exception {
        versionHits++;
        if (status != 200) return StubServer.Reply.json(status, new JSONObject().put("error", "unavailable"));
        if (current == null) return StubServer.Reply.json(404, new JSONObject().put("error", "no release"));
        JSONObject o = current.json().put("ring", ring).put("notes", "выпуск " + current.name);
        if (prev != null) o.put("prev", prev.json());
        if (arch != null) o.put("urls", new JSONObject().put(archKey, new JSONObject().put("url", arch.json().getString("url"))));
        return StubServer.Reply.json(200, o);
    }

    private synchronized StubServer.Reply apk(StubServer.Request r) {
        String tail = r.path.substring("/vpn/app/apk/".length()).replace(".apk", "");
        Release f;
        try { f = files.get(Integer.parseInt(tail)); } catch (NumberFormatException e) { f = null; }
        if (f == null) return StubServer.Reply.text(404, "no such package");
        String range = r.header("Range");
        ranges.add(range == null ? "" : range);
        boolean whole = range == null || !range.startsWith("bytes=");
        if (whole && cutNext > 0) {
            int n = Math.min(cutNext, f.bytes.length);
            cutNext = 0;
            return new StubServer.Reply(200, "application/vnd.android.package-archive",
                    java.util.Arrays.copyOf(f.bytes, n));
        }
        if (apkStatus != 200) return StubServer.Reply.text(apkStatus, "unavailable");
        if (whole) return new StubServer.Reply(200, "application/vnd.android.package-archive", f.bytes);
        long from = Long.parseLong(range.substring(6, range.indexOf('-')));
        if (from >= f.bytes.length) {
            return StubServer.Reply.text(416, "").header("Content-Range", "bytes */" + f.bytes.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(f.bytes, (int) from, f.bytes.length);
        return new StubServer.Reply(206, "application/vnd.android.package-archive", part)
                .header("Content-Range", "bytes " + from + "-" + (f.bytes.length - 1) + "/" + f.bytes.length);
    }

    private synchronized StubServer.Reply report(StubServer.Request r) throws Exception {
        if (!"POST".equals(r.method)) return StubServer.Reply.json(405, "{}");
        JSONObject o = new JSONObject(r.text());
        if (o.optString("dev").isEmpty() || o.optInt("ver") <= 0) {
            return StubServer.Reply.json(400, new JSONObject().put("error", "dev and ver required"));
        }
        reports.add(o);
        return StubServer.Reply.json(200, new JSONObject().put("ok", true));
    }

    private StubServer.Reply token(StubServer.Request r) throws Exception {
        return StubServer.Reply.json(200, new JSONObject().put("url", "https://svyaz.example/board/?k=" + boardKey));
    }

    /** Put a card into a lane of the board (test data). */
    public synchronized void card(String lane, String id, String title, long updatedSec) throws Exception {
        lanes.computeIfAbsent(lane, k -> new JSONArray())
                .put(new JSONObject().put("id", id).put("title", title).put("updated", updatedSec));
    }

    private synchronized StubServer.Reply board(StubServer.Request r) throws Exception {
        if (!boardKey.equals(r.param("k"))) return StubServer.Reply.json(403, new JSONObject().put("error", "чужая ссылка"));
        if (r.path.equals("/board/api/reply") && "POST".equals(r.method)) {
            JSONObject a = new JSONObject(r.text());
            JSONArray waiting = lanes.getOrDefault("waiting_owner", new JSONArray());
            for (int i = 0; i < waiting.length(); i++) {
                JSONObject c = waiting.getJSONObject(i);
                if (!c.optString("id").equals(a.optString("task_id"))) continue;
                waiting.remove(i);
                lanes.computeIfAbsent("doing", k -> new JSONArray()).put(c);
                answers.add(a);
                return StubServer.Reply.json(200, new JSONObject().put("ok", true));
            }
            return StubServer.Reply.json(404, new JSONObject().put("error", "нет такой задачи"));
        }
        JSONObject o = new JSONObject().put("updated", "now");
        for (Map.Entry<String, JSONArray> e : lanes.entrySet()) o.put(e.getKey(), e.getValue());
        return StubServer.Reply.json(200, o);
    }

    private static String sha(byte[] b) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
