package online.sybevo.vpn;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сборщик конфигурации ядра Xray из ключа vless://.
 *
 * Парсит ссылку vless://UUID@host:port?type=ws&security=tls&sni=&host=&path=&fp=&flow=
 * и строит конфиг: TUN-вход → vless+ws+tls; к своему домену ядро
 * подключается по фиксированному адресу узла (см. dialAddress).
 */
public final class XrayConfigBuilder {

    private XrayConfigBuilder() { }

    /**
     * TAG_IN and TAG_PROXY tie the config together: the routing rule matches traffic by the
     * inbound tag and names its outbound by tag, so renaming one here changes both ends at once.
     */
    static final String TAG_IN = "tun-in";
    static final String TAG_PROXY = "proxy";
    static final String TAG_DIRECT = "direct";
    static final String TUN_NAME = "tun0";
    static final String TUN_ADDRESS = "172.19.0.1";
    static final int TUN_PREFIX = 30;
    static final String TUN_DNS = "1.1.1.1";

    /**
     * @param key ключ vless://...
     * @param coreMtu MTU туннеля; 0 и меньше — 1500
     */
    public static String build(String key, int coreMtu) throws JSONException {
        // Parsing comes first so a bad key fails before any JSON is built; for example, coreMtu 0
        // or -1 yields MTU 1500, while 1280 is kept.
        Link l = parse(key);
        int mtu = coreMtu > 0 ? coreMtu : 1500;

        JSONObject root = new JSONObject();

        // уровень лога ядра
        JSONObject log = new JSONObject();
        log.put("loglevel", "warning");
        root.put("log", log);

        // DNS ядра — внешние резолверы
        JSONObject dns = new JSONObject();
        dns.put("servers", new JSONArray().put(TUN_DNS).put("8.8.8.8"));
        root.put("dns", dns);

        // TUN-вход: имя интерфейса и MTU
        JSONObject tunSettings = new JSONObject();
        tunSettings.put("name", TUN_NAME);
        tunSettings.put("MTU", mtu);

        // sniffing не включаем
        JSONObject tunIn = new JSONObject();
        tunIn.put("tag", TAG_IN);
        tunIn.put("protocol", "tun");
        tunIn.put("settings", tunSettings);
        root.put("inbounds", new JSONArray().put(tunIn));

        // Xray uses the first outbound as the default for traffic no rule matches, so the proxy
        // must stay ahead of the direct outbound.
        root.put("outbounds", new JSONArray()
                .put(proxyOutbound(l))
                .put(directOutbound()));

        // всё, что пришло из TUN, — в прокси
        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "AsIs");
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        rule.put("inboundTag", new JSONArray().put(TAG_IN));
        rule.put("outboundTag", TAG_PROXY);
        routing.put("rules", new JSONArray().put(rule));
        root.put("routing", routing);

        // Indented by two spaces; XrayCore.withCoreLog parses this text again, adds the error log
        // path and raises loglevel to info.
        return root.toString(2);
    }

    static JSONObject proxyOutbound(Link l) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", l.uuid);
        user.put("encryption", "none");
        // An empty or absent flow is left out entirely instead of being sent as an empty string.
        if (l.flow != null && !l.flow.isEmpty()) user.put("flow", l.flow);

        JSONObject server = new JSONObject();
        server.put("address", dialAddress(l.host));
        server.put("port", l.port);
        server.put("users", new JSONArray().put(user));

        JSONObject settings = new JSONObject();
        settings.put("vnext", new JSONArray().put(server));

        JSONObject ws = new JSONObject();
        ws.put("path", l.path);
        JSONObject headers = new JSONObject();
        headers.put("Host", l.wsHost);
        ws.put("headers", headers);

        JSONObject stream = new JSONObject();
        stream.put("network", "ws");
        if ("tls".equals(l.security)) {
            JSONObject tls = new JSONObject();
            // serverName and fingerprint come from the sni and fp fields, which parse has already
            // defaulted to the host chain and chrome.
            tls.put("serverName", l.sni);
            tls.put("fingerprint", l.fp);
            tls.put("allowInsecure", false);
            stream.put("security", "tls");
            stream.put("tlsSettings", tls);
        } else {
            stream.put("security", "none");
        }
        stream.put("wsSettings", ws);

        JSONObject out = new JSONObject();
        out.put("tag", TAG_PROXY);
        out.put("protocol", "vless");
        out.put("settings", settings);
        out.put("streamSettings", stream);
        return out;
    }

    static JSONObject directOutbound() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("tag", TAG_DIRECT);
        out.put("protocol", "freedom");
        return out;
    }

    /**
     * Адрес подключения к прокси: свой домен → фиксированный IPv4 узла,
     * остальное — как есть.
     */
    static String dialAddress(String host) {
        // When Dns.isOwnHost accepts the host, the core dials a fixed IPv4 literal instead of
        // resolving the name; port, SNI and the WebSocket Host header still come from the link.
        return Dns.isOwnHost(host) ? "203.0.113.10" : host;
    }

    // ─── разбор ссылки ──────────────────────────────────────────────────────────

    static final class Link {
        /**
         * These defaults match what parse uses for a missing field, so a key with no query keeps
         * port 443, path "/" and fingerprint chrome.
         */
        String uuid = "", host = "";
        int port = 443;
        String type = "ws", security = "tls";
        String sni = "", wsHost = "", path = "/", fp = "chrome", flow = "", serviceName = "";
    }

    static Link parse(String raw) throws JSONException {
        if (raw == null) throw new JSONException("нет ключа: пустая строка");
        String s = raw.trim();
        int hash = s.indexOf('#');
        // The fragment is cut before anything else, so a '?' or '@' inside the display name is
        // never read as a query or user separator.
        if (hash >= 0) s = s.substring(0, hash);   // имя после # ядру не нужно
        String lower = s.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("vless://")) {
            // ключи других схем не для этой сборки
            throw new JSONException("ядро xray работает по ключу vless://…, а пришло другое");
        }
        s = s.substring(8);

        String query = "";
        int qi = s.indexOf('?');
        if (qi >= 0) {
            query = s.substring(qi + 1);
            s = s.substring(0, qi);
        }
        // The last '@' splits user from address; at <= 0 rejects both a missing '@' and an empty
        // part before it.
        int at = s.lastIndexOf('@');
        if (at <= 0) throw new JSONException("в ключе нет uuid или адреса узла");

        Link l = new Link();
        l.uuid = s.substring(0, at).trim();
        String hp = s.substring(at + 1).trim();
        // For example, "[2001:db8::1]:8443" gives host 2001:db8::1 and port 8443; with nothing
        // after ']' the port stays 443.
        if (hp.startsWith("[")) {                         // ipv6 в скобках
            int rb = hp.indexOf(']');
            if (rb < 0) throw new JSONException("в ключе испорчен адрес узла");
            l.host = hp.substring(1, rb);
            String tail = hp.substring(rb + 1);
            if (tail.startsWith(":")) l.port = intOf(tail.substring(1), 443);
        } else {
            // The last colon separates the port: "node.example:0" or "node.example:abc" keeps 443
            // through intOf, and a host without a colon is taken whole.
            int c = hp.lastIndexOf(':');
            if (c > 0) {
                l.host = hp.substring(0, c);
                l.port = intOf(hp.substring(c + 1), 443);
            } else {
                l.host = hp;
            }
        }
        if (l.uuid.isEmpty()) throw new JSONException("в ключе нет uuid");
        if (l.host.isEmpty()) throw new JSONException("в ключе нет адреса узла");

        Map<String, String> q = parseQuery(query);
        l.type = pick(q, "type", "ws");
        l.security = pick(q, "security", "tls");
        // sni falls back to the host parameter, then to the node address; wsHost falls back to
        // sni. With only host=cdn.example both become cdn.example, and with neither both equal
        // l.host.
        l.sni = pick(q, "sni", pick(q, "host", l.host));
        l.wsHost = pick(q, "host", l.sni);
        l.path = pick(q, "path", "/");
        l.fp = pick(q, "fp", "chrome");
        l.flow = pick(q, "flow", "");
        l.serviceName = pick(q, "serviceName", "");

        // Поддерживается только vless+ws+tls — на другое ругаемся явно,
        // не строим заведомо битый конфиг.
        if ("reality".equals(l.security)) throw new JSONException(
                "ключ REALITY: ветка xray собрана под security=tls, нужен ключ с tls");
        // The REALITY test runs first so such keys get their own message; type is checked before
        // the general security test.
        if (!"ws".equals(l.type)) throw new JSONException(
                "ядро xray в этой ветке собрано под type=ws, а в ключе type=" + l.type
                        + " — нужен ключ с ws");
        if (!"tls".equals(l.security)) throw new JSONException(
                "ядро xray в этой ветке собрано под security=tls, а в ключе "
                        + l.security + " — нужен ключ с tls");
        return l;
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // Keys are lowercased and values percent-decoded; a repeated key keeps its last value,
            // and a pair without '=' maps to an empty string that pick treats as absent.
            m.put(k.toLowerCase(Locale.ROOT), percent(v));
        }
        return m;
    }

    private static String pick(Map<String, String> m, String key, String dflt) {
        String v = m.get(key.toLowerCase(Locale.ROOT));
        // An empty value counts as missing, so "sni=" falls back to the default just like no sni
        // at all.
        return (v == null || v.isEmpty()) ? dflt : v;
    }

    static String percent(String v) {
        if (v == null || v.indexOf('%') < 0) return v == null ? "" : v;
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // The bound check makes sure both hex digits exist: "%2Fws" becomes "/ws", while "%zz"
            // or a trailing "%2" is copied literally. Each valid pair becomes one char with that
            // code, and '+' is left as is.
            if (c == '%' && i + 2 < v.length()) {
                int hi = Character.digit(v.charAt(i + 1), 16);
                int lo = Character.digit(v.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    sb.append((char) ((hi << 4) + lo));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int intOf(String s, int dflt) {
        // Zero, negative or non-numeric input returns dflt, so "0" and "x" both give 443 for the
        // port.
        try { int v = Integer.parseInt(s.trim()); return v > 0 ? v : dflt; }
        catch (Exception e) { return dflt; }
    }
}
