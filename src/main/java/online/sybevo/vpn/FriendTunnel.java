/*
 * Turns the tunnel state reported by the server into a sing-box JSON config and into the texts and
 * numbers shown on the tunnel card. View.parse reads the server response, with the hub and friend
 * data nested. toJson and fromJson write and read a flat copy of the same fields. buildConfig
 * refuses to run until canRise() confirms the five connection fields are present, then splits the
 * hub endpoint into host and port. statusWord, hint, trafficText, percent and canSwitch are pure
 * functions of a View and the flags or byte counts passed to them.
 */
package online.sybevo.vpn;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend Tunnel — pure helpers.
 *
 * buildConfig() assembles a sing-box config with a TUN inbound, a "direct" outbound
 * for all traffic and a WireGuard endpoint tagged "friend". route.rules send ONLY the
 * friend's address over "friend"; final = direct. auto_route/strict_route are not set.
 */
public final class FriendTunnel {
    private FriendTunnel() {}

    /**
     * Used both as the WireGuard listen_port and as the fallback port when the hub endpoint has no
     * port that can be parsed.
     */
    public static final int LISTEN_PORT = 51830;
    public static final int MTU = 1360;
    /**
     * 500 × 1048576 = 524,288,000 bytes; trafficText and percent fall back to it whenever the
     * given limit is zero or negative.
     */
    public static final long LIMIT_BYTES = 500L * 1048576L;

    /**
     * on() and limitReached() compare against these constants, so any other state string,
     * including "", counts as neither on nor at the limit.
     */
    public static final String ST_OFF = "off";
    public static final String ST_ON = "on";
    public static final String ST_LIMIT = "limit_reached";

    /** sing-box config JSON: direct outbound + friend wireguard endpoint, with a route
     *  rule for the friend's address only. Throws if a mandatory field is missing. */
    public static String buildConfig(View v) throws JSONException {
        // Checked before any JSON is built, so a View missing any of the five connection fields
        // produces no partial config.
        if (!v.canRise()) throw new JSONException("не хватает данных конфига");
        // For "hub.example:51820" the host is "hub.example" and the port is 51820; for
        // "hub.example" the port falls back to LISTEN_PORT.
        String host = endpointHost(v.hubEndpoint);
        int port = endpointPort(v.hubEndpoint);

        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("level", "warn"));

        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.put("address", new JSONArray().put(v.myAddress));
        tun.put("mtu", MTU);
        // With auto_route and strict_route off, sing-box installs no system routes of its own for
        // this TUN interface.
        tun.put("auto_route", false);
        tun.put("strict_route", false);
        tun.put("stack", "gvisor");
        root.put("inbounds", new JSONArray().put(tun));

        // Plain egress for everything not routed to the friend.
        root.put("outbounds", new JSONArray().put(new JSONObject().put("type", "direct").put("tag", "direct")));

        JSONObject peer = new JSONObject();
        peer.put("address", host);
        peer.put("port", port);
        peer.put("public_key", v.hubKey);
        // The peer's allowed_ips holds just the friend's address, matching the single ip_cidr
        // route rule below.
        peer.put("allowed_ips", new JSONArray().put(v.friendAddress)); // friend only
        peer.put("persistent_keepalive_interval", 25);

        JSONObject wg = new JSONObject();
        wg.put("type", "wireguard");
        wg.put("tag", "friend");
        // The same local address is given to the TUN inbound and to the WireGuard endpoint.
        wg.put("address", new JSONArray().put(v.myAddress));
        wg.put("private_key", v.privateKey);
        wg.put("listen_port", LISTEN_PORT);
        wg.put("peers", new JSONArray().put(peer));
        root.put("endpoints", new JSONArray().put(wg));

        // ONLY the friend's address over "friend"; final -> direct.
        JSONObject rule = new JSONObject();
        rule.put("ip_cidr", new JSONArray().put(v.friendAddress));
        rule.put("outbound", "friend");
        JSONObject route = new JSONObject();
        route.put("rules", new JSONArray().put(rule));
        route.put("final", "direct");
        // Lets sing-box bind outgoing connections to the default network interface.
        route.put("auto_detect_interface", true);
        root.put("route", route);

        return root.toString();
    }

    /**
     * Splits at the last colon, and only when it sits after index 0. A null endpoint yields "",
     * and ":51820" is returned unchanged.
     */
    static String endpointHost(String hubEndpoint) {
        String ep = hubEndpoint == null ? "" : hubEndpoint.trim();
        int i = ep.lastIndexOf(':');
        if (i > 0) return ep.substring(0, i);
        return ep;
    }

    /**
     * A missing colon or a non-numeric tail, as in "host:abc", falls back to LISTEN_PORT, for
     * example 51830.
     */
    static int endpointPort(String hubEndpoint) {
        String ep = hubEndpoint == null ? "" : hubEndpoint.trim();
        int i = ep.lastIndexOf(':');
        if (i > 0) {
            try { return Integer.parseInt(ep.substring(i + 1)); } catch (Exception ignored) {}
        }
        return LISTEN_PORT;
    }

    /** Status phrase for the card. "подключён" needs the tunnel on (locally and on the
     *  server) AND the friend online. */
    public static String statusWord(View v, boolean friendOnline, boolean tunnelOnServer) {
        // The order matters. The limit state wins over everything else. A tunnel that is off
        // locally and one that is off on the server both read as not connected.
        if (v == null) return "не подключён";
        if (v.limitReached()) return "лимит исчерпан";
        if (!v.on() || !tunnelOnServer) return "не подключён";
        return friendOnline ? "подключён" : "друг офлайн";
    }

    /** Hint line for the card. */
    public static String hint(View v, boolean friendOnline, boolean tunnelOnServer) {
        if (v == null) return "";
        if (v.limitReached()) return "Лимит 500 МБ на этот месяц закончился — включится с 1-го числа.";
        // Applies only when the tunnel is on both locally and on the server but the friend is
        // offline.
        if (v.on() && tunnelOnServer && !friendOnline)
            return "Друг сейчас не в сети — соединение поднимется, когда он появится.";
        // Chosen when the local state is on while tunnelOnServer is false.
        if (v.on() && !tunnelOnServer)
            return "На сервере туннель числится включённым, в приложении — нет. Включи заново.";
        // The server's message is shown only when none of the state-driven hints above applies.
        if (!v.message.isEmpty()) return v.message;
        return "";
    }

    /** Traffic-bar text: "<used> МБ из <limit> МБ". */
    public static String trafficText(long usedBytes, long limitBytes) {
        // Used bytes are clamped to 0..limit. With 700 MB used against the default limit, the text
        // is "500,0 МБ из 500 МБ".
        long lim = limitBytes > 0 ? limitBytes : LIMIT_BYTES;
        long used = Math.max(0, usedBytes);
        if (used > lim) used = lim;
        return mb(used) + " МБ из " + wholeMb(lim) + " МБ";
    }

    /**
     * Truncates to one decimal and uses a comma. 1572864 gives "1,5", and 1048575 gives "0,9"
     * rather than "1,0".
     */
    static String mb(long bytes) {
        return BigDecimal.valueOf(bytes)
            .divide(BigDecimal.valueOf(1048576L), 1, RoundingMode.DOWN)
            .toPlainString().replace('.', ',');
    }

    /**
     * Integer division, so 524288000 gives "500".
     */
    static String wholeMb(long bytes) {
        return String.valueOf(bytes / 1048576L);
    }

    /** Enabling the toggle is allowed while not at the limit. */
    public static boolean canSwitch(View v) {
        // A null View cannot be switched.
        return v != null && !v.limitReached();
    }

    /** 0..100 fill for the traffic progress bar. */
    public static int percent(long usedBytes, long limitBytes) {
        // Integer division truncates: 262144000 of 524288000 gives 50, and anything under 1% of
        // the limit gives 0.
        long lim = limitBytes > 0 ? limitBytes : LIMIT_BYTES;
        if (usedBytes <= 0) return 0;
        if (usedBytes >= lim) return 100;
        return (int) ((usedBytes * 100L) / lim);
    }

    /** Parsed server state of the tunnel. */
    public static final class View {
        public String state = "";
        public String month = "";
        public String myAddress = "";
        public String friendAddress = "";
        public String friendId = "";
        public String friendNick = "";
        public String privateKey = "";
        public String hubEndpoint = "";
        public String hubKey = "";
        public String config = "";
        public long usedBytes = 0;
        /**
         * A server value of 0 or below is kept here; trafficText and percent substitute
         * LIMIT_BYTES.
         */
        public long limitBytes = LIMIT_BYTES;
        public String message = "";

        public boolean on() { return ST_ON.equals(state); }
        public boolean limitReached() { return ST_LIMIT.equals(state); }

        /**
         * month, config, friendId and friendNick are not required for building the config.
         */
        public boolean canRise() {
            return !myAddress.isEmpty() && !privateKey.isEmpty() && !hubEndpoint.isEmpty()
                    && !hubKey.isEmpty() && !friendAddress.isEmpty();
        }

        /**
         * Reads the server's nested layout. hub.endpoint and hub.public_key fill the hub fields.
         * friend.address is used only when the top-level friend_address is empty.
         */
        static View parse(JSONObject o) {
            View v = new View();
            if (o == null) return v;
            v.state = o.optString("state", "");
            v.month = o.optString("month", "");
            v.myAddress = o.optString("my_address", "");
            v.friendAddress = o.optString("friend_address", "");
            v.privateKey = o.optString("my_private_key", "");
            v.config = o.optString("config", "");
            v.message = o.optString("message", "");
            v.usedBytes = o.optLong("used_bytes", 0);
            v.limitBytes = o.optLong("limit_bytes", LIMIT_BYTES);
            JSONObject hub = o.optJSONObject("hub");
            if (hub != null) {
                v.hubEndpoint = hub.optString("endpoint", "");
                v.hubKey = hub.optString("public_key", "");
            }
            JSONObject friend = o.optJSONObject("friend");
            if (friend != null) {
                v.friendId = friend.optString("public_id", "");
                v.friendNick = friend.optString("nickname", "");
                if (v.friendAddress.isEmpty()) v.friendAddress = friend.optString("address", "");
            }
            return v;
        }

        /**
         * Writes a flat layout with hub_endpoint, hub_key, friend_id and friend_nick, including
         * the private key. config is not written, so a round trip through fromJson leaves config
         * empty.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("state", state);
                o.put("month", month);
                o.put("my_address", myAddress);
                o.put("friend_address", friendAddress);
                o.put("friend_id", friendId);
                o.put("friend_nick", friendNick);
                o.put("hub_endpoint", hubEndpoint);
                o.put("hub_key", hubKey);
                o.put("used_bytes", usedBytes);
                o.put("limit_bytes", limitBytes);
                o.put("message", message);
                o.put("my_private_key", privateKey);
            } catch (JSONException ignored) {}
            return o;
        }

        /**
         * Expects toJson's flat keys, not parse's nested hub and friend objects. Feeding a server
         * response here leaves the hub and friend fields empty.
         */
        static View fromJson(JSONObject o) {
            View v = new View();
            if (o == null) return v;
            v.state = o.optString("state", "");
            v.month = o.optString("month", "");
            v.myAddress = o.optString("my_address", "");
            v.friendAddress = o.optString("friend_address", "");
            v.friendId = o.optString("friend_id", "");
            v.friendNick = o.optString("friend_nick", "");
            v.hubEndpoint = o.optString("hub_endpoint", "");
            v.hubKey = o.optString("hub_key", "");
            v.usedBytes = o.optLong("used_bytes", 0);
            v.limitBytes = o.optLong("limit_bytes", LIMIT_BYTES);
            v.message = o.optString("message", "");
            v.privateKey = o.optString("my_private_key", "");
            return v;
        }
    }
}
