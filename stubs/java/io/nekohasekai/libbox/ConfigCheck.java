// Stand-in for the sing-box engine binding (io.nekohasekai.libbox 1.12, gomobile AAR), not the real
// library. This part decodes the config the way the engine would refuse it: JSON, inbounds,
// outbounds and endpoints with the fields each type needs, and route/DNS references to known tags.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ConfigCheck {
    private ConfigCheck() {}

    static JSONObject check(String text) throws Exception {
        JSONObject c;
        try {
            c = new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        Set<String> tags = new HashSet<>();
        JSONArray inbounds = c.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            String where = "inbound[" + i + "]";
            String type = in.optString("type");
            // Only tun, mixed and socks inbounds pass here, while sing-box also accepts further
            // inbound types such as http and shadowsocks.
            if (!"tun".equals(type) && !"mixed".equals(type) && !"socks".equals(type))
                throw new Exception(where + ": unknown inbound type: " + type);
            if ("tun".equals(type)) {
                int mtu = in.optInt("mtu", 9000);
                if (mtu < 576 || mtu > 65535) throw new Exception(where + ": invalid mtu " + mtu);
                List<String> addrs = tunAddresses(in);
                if (addrs.isEmpty()) throw new Exception(where + ": missing tun address");
                for (String a : addrs) cidr(where, a);
            }
        }
        JSONArray outbounds = c.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.getJSONObject(i);
            String where = "outbound[" + i + "]";
            tag(where, o, tags);
            String type = o.optString("type");
            switch (type) {
                case "direct": case "block": case "dns": break;
                case "vless": vless(where, o); break;
                // Outbound types other than direct, block, dns and vless are refused here,
                // although sing-box also supports types such as shadowsocks, vmess and trojan.
                default: throw new Exception(where + ": unknown outbound type: " + type);
            }
        }
        JSONArray endpoints = c.optJSONArray("endpoints");
        for (int i = 0; endpoints != null && i < endpoints.length(); i++) {
            JSONObject e = endpoints.getJSONObject(i);
            String where = "endpoint[" + i + "]";
            tag(where, e, tags);
            if (!"wireguard".equals(e.optString("type")))
                throw new Exception(where + ": unknown endpoint type: " + e.optString("type"));
            wireguard(where, e);
        }
        if (tags.isEmpty()) throw new Exception("missing outbounds");
        Set<String> dnsTags = new HashSet<>();
        JSONObject dns = c.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            dnsTags.add(s.optString("tag"));
            String detour = s.optString("detour", "");
            if (!detour.isEmpty() && !tags.contains(detour))
                throw new Exception("dns/server[" + i + "]: detour outbound not found: " + detour);
        }
        if (dns != null && dns.has("final") && !dnsTags.contains(dns.getString("final")))
            throw new Exception("dns: default server not found: " + dns.getString("final"));
        JSONObject route = c.optJSONObject("route");
        if (route != null) {
            String fin = route.optString("final", "");
            if (!fin.isEmpty() && !tags.contains(fin)) throw new Exception("route: default outbound not found: " + fin);
            String resolver = route.optString("default_domain_resolver", "");
            if (!resolver.isEmpty() && !dnsTags.contains(resolver))
                throw new Exception("route: default domain resolver not found: " + resolver);
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject r = rules.getJSONObject(i);
                String out = r.optString("outbound", "");
                if (!out.isEmpty() && !tags.contains(out))
                    throw new Exception("route/rules[" + i + "]: outbound not found: " + out);
                String action = r.optString("action", "route");
                if (!action.matches("route|reject|sniff|hijack-dns|route-options|resolve"))
                    throw new Exception("route/rules[" + i + "]: unknown rule action: " + action);
            }
        }
        return c;
    }

    /** The tun's addresses: legacy inet4_address (string or list) or address (list). */
    static List<String> tunAddresses(JSONObject in) {
        List<String> out = new ArrayList<>();
        for (String key : new String[]{"inet4_address", "address"}) {
            Object v = in.opt(key);
            if (v instanceof String) out.add((String) v);
            if (v instanceof JSONArray) for (int i = 0; i < ((JSONArray) v).length(); i++) out.add(((JSONArray) v).optString(i));
        }
        return out;
    }

    private static void tag(String where, JSONObject o, Set<String> tags) throws Exception {
        String tag = o.optString("tag", "");
        if (tag.isEmpty()) throw new Exception(where + ": missing tag");
        if (!tags.add(tag)) throw new Exception(where + ": duplicate tag: " + tag);
    }

    private static void vless(String where, JSONObject o) throws Exception {
        if (o.optString("server", "").isEmpty()) throw new Exception(where + ": missing server address");
        port(where, o.optInt("server_port", 0));
        String uuid = o.optString("uuid", "");
        try {
            if (!UUID.fromString(uuid).toString().equalsIgnoreCase(uuid)) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new Exception(where + ": parse uuid: invalid UUID: " + uuid);
        }
        String flow = o.optString("flow", "");
        if (!flow.isEmpty() && !"xtls-rprx-vision".equals(flow)) throw new Exception(where + ": unsupported flow: " + flow);
        JSONObject transport = o.optJSONObject("transport");
        if (transport != null && !transport.optString("type").matches("ws|grpc|http|httpupgrade"))
            throw new Exception(where + ": unknown transport type: " + transport.optString("type"));
        JSONObject tls = o.optJSONObject("tls");
        JSONObject reality = tls == null ? null : tls.optJSONObject("reality");
        if (reality != null && reality.optBoolean("enabled")) {
            byte[] key;
            try {
                key = Base64.getUrlDecoder().decode(reality.optString("public_key", ""));
            } catch (IllegalArgumentException e) {
                key = new byte[0];
            }
            if (key.length != 32) throw new Exception(where + ": decode public_key: invalid REALITY public key");
            if (!reality.optString("short_id", "").matches("[0-9a-fA-F]{0,16}"))
                throw new Exception(where + ": decode short_id: invalid REALITY short ID");
        }
    }

    private static void wireguard(String where, JSONObject e) throws Exception {
        key32(where + ": private_key", e.optString("private_key", ""));
        JSONArray addrs = e.optJSONArray("address");
        if (addrs == null || addrs.length() == 0) throw new Exception(where + ": missing local address");
        for (int i = 0; i < addrs.length(); i++) cidr(where, addrs.optString(i));
        JSONArray peers = e.optJSONArray("peers");
        if (peers == null || peers.length() == 0) throw new Exception(where + ": missing peers");
        for (int i = 0; i < peers.length(); i++) {
            JSONObject p = peers.getJSONObject(i);
            String pw = where + "/peer[" + i + "]";
            if (p.optString("address", "").isEmpty()) throw new Exception(pw + ": missing server address");
            port(pw, p.optInt("port", 0));
            key32(pw + ": public_key", p.optString("public_key", ""));
            JSONArray allowed = p.optJSONArray("allowed_ips");
            for (int k = 0; allowed != null && k < allowed.length(); k++) cidr(pw, allowed.optString(k));
        }
    }

    private static void key32(String what, String b64) throws Exception {
        byte[] k;
        try {
            k = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            k = new byte[0];
        }
        if (k.length != 32) throw new Exception(what + ": invalid key");
    }

    private static void port(String where, int port) throws Exception {
        if (port < 1 || port > 65535) throw new Exception(where + ": invalid server port " + port);
    }

    private static void cidr(String where, String s) throws Exception {
        int slash = s.indexOf('/');
        try {
            if (slash < 0) throw new IllegalArgumentException();
            byte[] a = java.net.InetAddress.getByName(s.substring(0, slash)).getAddress();
            int bits = Integer.parseInt(s.substring(slash + 1));
            if (!s.substring(0, slash).matches("[0-9a-fA-F.:]+") || bits < 0 || bits > a.length * 8)
                throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new Exception(where + ": invalid prefix: " + s);
        }
    }
}
