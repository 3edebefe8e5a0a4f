package online.sybevo.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in (not the real service) for what the harness library talks to:
 * <ul>
 * <li>the bridge at BuildConfig.AGENT_URL (https://api.site.example/agent): {@link BridgeRoutes},
 * the one stand-in of that server for every caller, installed with these routes;</li>
 * <li>a file host (https://files.example/models/…) serving the model files that a test puts here
 * with {@link #putFile}, with Range requests answered 206 for resumed downloads.</li>
 * </ul>
 */
public final class HarnessRoutes {

    public static final String FILES_HOST = "files.example";

    private static final Set<StubServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Model files by path, and how many bytes of each were served. */
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    public static final Map<String, Long> SERVED = Collections.synchronizedMap(new LinkedHashMap<>());

    private HarnessRoutes() {}

    public static synchronized void install(StubServer s) throws Exception {
        if (!INSTALLED.add(s)) return;
        BridgeRoutes.install(s);
        s.route(FILES_HOST, "/models/", HarnessRoutes::file);
    }

    /** Puts a model file on the file host; returns its URL. */
    public static synchronized String putFile(String name, byte[] data) {
        FILES.put("/models/" + name, data);
        SERVED.remove("/models/" + name);
        return "https://" + FILES_HOST + "/models/" + name;
    }

    // GET /models/<name>: the whole file, or from "Range: bytes=N-" with 206 and Content-Range.
    private static StubServer.Reply file(StubServer.Request r) {
        byte[] data;
        synchronized (HarnessRoutes.class) { data = FILES.get(r.path); }
        if (data == null) return StubServer.Reply.text(404, "нет файла");
        String range = r.header("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= data.length) return StubServer.Reply.text(416, "за концом файла");
        byte[] body = java.util.Arrays.copyOfRange(data, from, data.length);
        SERVED.merge(r.path, (long) body.length, Long::sum);
        StubServer.Reply reply = new StubServer.Reply(range == null ? 200 : 206, "application/octet-stream", body);
        return range == null ? reply : reply.header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    }
}
