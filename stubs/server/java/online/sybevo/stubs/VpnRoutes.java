package online.sybevo.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for the VPN side of the app's servers (not the real service), on {@link StubServer}:
 * device registration and access keys (vpn-service.example, keys.example), the node list and the
 * direct lists (app.example, from the data files stubs/data/nodes.json and direct.json), netcfg.json,
 * and the friend tunnel API (svc.example). State lives in memory: devices and their tokens, access
 * codes, revoked devices, friend tunnels with their addresses and keys, a node list set by a test.
 */
public final class VpnRoutes {

    private static final Map<StubServer, VpnRoutes> INSTALLED = new WeakHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> tokenToDev = new HashMap<>();
    private final Map<String, String> devToToken = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    /** Devices the owner has not confirmed yet: registration answers state no_access. */
    private final Set<String> unconfirmed = new HashSet<>();
    /** Access code → the uuid of its key; closed codes map to null. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> autoUuid = new HashMap<>();
    private final Map<String, Map<String, String>> friends = new HashMap<>();
    private final Map<String, JSONObject> tunnels = new HashMap<>();
    private final Map<String, String> addresses = new LinkedHashMap<>();
    private final String hubKey = key32();
    private volatile String dns = "direct";
    /** The node list served; null: the data file's. */
    private volatile JSONObject nodeList;
    private volatile boolean nodesDown;
    private volatile boolean autoKeyDown;

    private VpnRoutes() {}

    /** Adds the routes once per server and returns their state. */
    public static synchronized VpnRoutes install(StubServer s) {
        VpnRoutes r = INSTALLED.get(s);
        if (r != null) return r;
        r = new VpnRoutes();
        VpnRoutes v = r;
        s.route("vpn-service.example", "/vpn/device/register", v::register);
        s.route("keys.example", "/vpn/c/", v::codeKey);
        s.route("vpn-service.example", "/vpn/app/key/auto", v::autoKey);
        s.route("app.example", "/vpn/app/netcfg.json", q -> StubServer.Reply.json(200, new JSONObject().put("dns", v.dns)));
        s.route("app.example", "/vpn/app/servers.json", q -> v.nodesDown
                ? error(503, "список узлов недоступен") : StubServer.Reply.json(200, v.nodeList()));
        s.route("app.example", "/vpn/app/direct.json", q -> StubServer.Reply.json(200, data("direct.json")));
        s.route("svc.example", "/api/svyaz/tunnel", v::tunnel);
        INSTALLED.put(s, r);
        return r;
    }

    // ---- what tests set up ----

    public synchronized void addCode(String code) { codes.put(code.toUpperCase(), UUID.randomUUID().toString()); }

    public synchronized void closeCode(String code) { codes.put(code.toUpperCase(), null); }

    public synchronized String uuidOfCode(String code) { return codes.get(code.toUpperCase()); }

    public synchronized void revoke(String dev) { revoked.add(dev); }

    public synchronized void confirm(String dev, boolean confirmed) {
        if (confirmed) unconfirmed.remove(dev); else unconfirmed.add(dev);
    }

    public void setDns(String mode) { dns = mode; }

    public synchronized void befriend(String dev, String friendId, String nickname) {
        friends.computeIfAbsent(dev, k -> new HashMap<>()).put(friendId, nickname);
    }

    /** Counts traffic on a device's friend tunnel, as the hub would. */
    public synchronized void addTraffic(String dev, long bytes) throws Exception {
        JSONObject t = tunnels.get(dev);
        if (t != null) t.put("used_bytes", t.optLong("used_bytes") + bytes);
    }

    /** The nodes the list serves from now on, in its format; null: the data file's again. */
    public void setNodes(JSONArray nodes) throws Exception {
        nodeList = nodes == null ? null : new JSONObject().put("version", 1).put("nodes", nodes);
    }

    /** While down, the node list answers 503. */
    public void setNodesDown(boolean down) { nodesDown = down; }

    /** While down, the automatic key answers 503. */
    public void setAutoKeyDown(boolean down) { autoKeyDown = down; }

    /** The device a token was issued to, or null: one registry for every host. */
    public synchronized String deviceOf(String token) { return tokenToDev.get(token); }

    // ---- handlers ----

    synchronized StubServer.Reply register(StubServer.Request q) throws Exception {
        if (!"POST".equals(q.method)) return error(405, "method");
        JSONObject in = new JSONObject(q.text());
        String dev = in.optString("dev", "");
        if (dev.isEmpty()) return error(400, "нет устройства");
        if (revoked.contains(dev)) return StubServer.Reply.json(403,
                new JSONObject().put("state", "revoked").put("error", "устройство отозвано"));
        if (unconfirmed.contains(dev)) return StubServer.Reply.json(200, new JSONObject().put("state", "no_access"));
        return StubServer.Reply.json(200, new JSONObject().put("state", "ok").put("token", newToken(dev)));
    }

    private synchronized StubServer.Reply codeKey(StubServer.Request q) throws Exception {
        StubServer.Reply denied = deviceCheck(q);
        if (denied != null) return denied;
        String name = q.path.substring("/vpn/c/".length());
        if (!name.endsWith(".key")) return error(404, "нет такого");
        String code = name.substring(0, name.length() - 4).toUpperCase();
        if (!codes.containsKey(code)) return error(404, "код не найден");
        String uuid = codes.get(code);
        if (uuid == null) return error(410, "код закрыт");
        return StubServer.Reply.text(200, link(uuid, node(q.param("node"))));
    }

    /** Issued by device: the app sends dev and model; a new device is registered here. */
    private synchronized StubServer.Reply autoKey(StubServer.Request q) throws Exception {
        if (autoKeyDown) return error(503, "сервер ключей недоступен");
        String dev = q.param("dev");
        if (dev == null || dev.isEmpty()) return error(400, "нет устройства");
        if (revoked.contains(dev)) return StubServer.Reply.json(403,
                new JSONObject().put("ok", false).put("error", "устройство отозвано"));
        if (!devToToken.containsKey(dev)) newToken(dev);
        JSONObject node = node(q.param("node"));
        String uuid = autoUuid.computeIfAbsent(dev, k -> UUID.randomUUID().toString());
        return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("key", link(uuid, node))
                .put("profile", "auto").put("node", node.getString("id")));
    }

    private synchronized StubServer.Reply tunnel(StubServer.Request q) throws Exception {
        String dev = tokenToDev.get(bearer(q));
        if (dev == null || revoked.contains(dev)) return StubServer.Reply.json(403,
                new JSONObject().put("ok", false).put("code", "auth"));
        JSONObject t = tunnels.get(dev);
        if (t == null) tunnels.put(dev, t = new JSONObject().put("state", "off").put("used_bytes", 0L));
        if ("POST".equals(q.method) && q.path.endsWith("/off")) {
            t.put("state", "off");
        } else if ("POST".equals(q.method)) {
            String friend = new JSONObject(q.text()).optString("friend_id", "");
            String nick = friends.getOrDefault(dev, Map.of()).get(friend);
            if (nick == null) return StubServer.Reply.json(409,
                    new JSONObject().put("ok", false).put("code", "not_friends"));
            if (t.optLong("used_bytes") >= 500L * 1048576L) return StubServer.Reply.json(429,
                    new JSONObject().put("ok", false).put("code", "limit_reached").put("state", "limit_reached"));
            if (!t.has("my_private_key")) t.put("my_private_key", key32());
            t.put("state", "on").put("friend_id", friend).put("nickname", nick);
        }
        JSONObject out = new JSONObject().put("ok", true).put("state", t.getString("state"))
                .put("month", java.time.YearMonth.now().toString())
                .put("used_bytes", t.optLong("used_bytes")).put("limit_bytes", 500L * 1048576L);
        if ("on".equals(t.getString("state"))) {
            String friend = t.getString("friend_id");
            out.put("my_address", address(dev)).put("my_private_key", t.getString("my_private_key"))
                    .put("hub", new JSONObject().put("endpoint", "hub.example:51820").put("public_key", hubKey))
                    .put("friend", new JSONObject().put("public_id", friend).put("nickname", t.getString("nickname"))
                            .put("address", address("friend:" + friend)));
        }
        return StubServer.Reply.json(200, out);
    }

    // ---- helpers ----

    /** A new token for the device; its earlier ones stay valid (the app registers from several places at once). */
    private String newToken(String dev) {
        String token = UUID.randomUUID().toString().replace("-", "");
        devToToken.put(dev, token);
        tokenToDev.put(token, dev);
        return token;
    }

    /** null when the Bearer token belongs to a live device (and to the dev named in the query). */
    private StubServer.Reply deviceCheck(StubServer.Request q) throws Exception {
        String dev = tokenToDev.get(bearer(q));
        if (dev == null) return error(401, "токен устройства не принят");
        String asked = q.param("dev");
        if (asked != null && !asked.equals(dev)) return error(401, "токен другого устройства");
        if (revoked.contains(dev)) return StubServer.Reply.json(403,
                new JSONObject().put("ok", false).put("error", "устройство отозвано"));
        return null;
    }

    private static String bearer(StubServer.Request q) {
        String a = q.header("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
    }

    private JSONObject nodeList() throws Exception {
        JSONObject l = nodeList;
        return l != null ? l : data("nodes.json");
    }

    /** The node asked for, or the first one of the list. */
    private JSONObject node(String id) throws Exception {
        JSONArray nodes = nodeList().getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("id").equals(id)) return nodes.getJSONObject(i);
        }
        return nodes.getJSONObject(0);
    }

    private static String link(String uuid, JSONObject node) throws Exception {
        String host = node.getString("host");
        return "vless://" + uuid + "@" + host + ":" + node.getInt("port")
                + "?encryption=none&type=ws&security=tls&sni=" + host + "&host=" + host
                + "&path=%2Fws&fp=chrome#" + node.getString("id");
    }

    private String address(String who) {
        return addresses.computeIfAbsent(who, k -> "10.77.0." + (addresses.size() + 2) + "/32");
    }

    private static String key32() {
        byte[] k = new byte[32];
        RANDOM.nextBytes(k);
        return Base64.getEncoder().encodeToString(k);
    }

    private static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Path.of("stubs", "data", name)), StandardCharsets.UTF_8));
    }

    private static StubServer.Reply error(int status, String text) throws Exception {
        return StubServer.Reply.json(status, new JSONObject().put("error", text));
    }
}
