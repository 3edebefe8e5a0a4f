// Stand-in for the project's Xray engine binding (online.sybevo.libxray, gomobile), not the real
// library: only the members the app calls. It checks the config it is given (inbounds, outbounds,
// a vless outbound with address, port and id) and the TUN descriptor; it moves no packets.
package online.sybevo.libxray;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Libxray {
    private static volatile String dir = "";
    private static volatile Protector protector;
    private static volatile boolean running;

    private Libxray() {}

    public static void init(String filesDir) throws Exception {
        if (filesDir == null || filesDir.isEmpty()) throw new Exception("init: empty files dir");
        dir = filesDir;
    }

    public static void setProtector(Protector p) { protector = p; }

    public static String version() { return "stand-in"; }

    public static synchronized void start(String configJson, long tunFd) throws Exception {
        if (dir.isEmpty()) throw new Exception("start: init was not called");
        if (running) throw new Exception("start: xray is already running");
        if (protector == null) throw new Exception("start: no protector set");
        if (tunFd < 0) throw new Exception("start: invalid tun fd " + tunFd);
        JSONObject c;
        try {
            c = new JSONObject(configJson);
        } catch (Exception e) {
            throw new Exception("infra/conf: failed to parse json config: " + e.getMessage());
        }
        JSONArray in = c.optJSONArray("inbounds");
        JSONArray out = c.optJSONArray("outbounds");
        if (in == null || in.length() == 0) throw new Exception("infra/conf: no inbounds");
        if (out == null || out.length() == 0) throw new Exception("infra/conf: no outbounds");
        for (int i = 0; i < out.length(); i++) {
            JSONObject o = out.getJSONObject(i);
            if (!"vless".equals(o.optString("protocol"))) continue;
            JSONArray vnext = o.optJSONObject("settings") == null ? null : o.getJSONObject("settings").optJSONArray("vnext");
            JSONObject v = vnext == null ? null : vnext.optJSONObject(0);
            if (v == null || v.optString("address").isEmpty() || v.optInt("port") <= 0)
                throw new Exception("infra/conf: VLESS: invalid server address or port");
            JSONArray users = v.optJSONArray("users");
            if (users == null || users.length() == 0 || users.getJSONObject(0).optString("id").isEmpty())
                throw new Exception("infra/conf: VLESS: no user id");
        }
        running = true;
    }

    public static String state() { return running ? "running" : "stopped"; }

    public static synchronized void stop() { running = false; }

    public static boolean running() { return running; }
}
