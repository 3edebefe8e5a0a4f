package online.sybevo.vpn;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Конфиг sing-box.
 *  • raw JSON  — используется как есть (mtu и раздельное туннелирование
 *    правятся там, где есть tun-блок);
 *  • ссылка vless:// — собирается конфиг под sing-box с tun-входом,
 *    прокси-выходом и direct-выходом.
 */
public final class ConfigBuilder {

    private ConfigBuilder() {}

    /**
     * Only the outer braces are checked after trimming, and validity is left to JSONObject
     * parsing. For example, " {..} " counts as JSON but "[1]" does not; a null argument throws
     * NullPointerException.
     */
    public static boolean isRawJson(String s) {
        String t = s.trim();
        return t.startsWith("{") && t.endsWith("}");
    }

    public static String build(String select, int mtu, String outInterface)
            throws JSONException {
        return build(select, mtu, outInterface, false, true);
    }

    public static String build(String select, int mtu, String outInterface,
                               boolean fakeDns)
            throws JSONException {
        return build(select, mtu, outInterface, fakeDns, true);
    }

    public static String build(String select, int mtu, String outInterface,
                               boolean fakeDns, boolean bindInterface)
            throws JSONException {
        return build(select, mtu, outInterface, fakeDns, bindInterface,
                DirectList.builtin());
    }

    public static String build(String select, int mtu, String outInterface,
                               boolean fakeDns, boolean bindInterface,
                               List<String> extraDirect)
            throws JSONException {
        return build(select, mtu, outInterface, fakeDns, bindInterface,
                extraDirect, null);
    }

    public static String build(String select, int mtu, String outInterface,
                               boolean fakeDns, boolean bindInterface,
                               List<String> extraDirect,
                               List<String> extraDirectCidr)
            throws JSONException {
        return build(select, mtu, outInterface, fakeDns, bindInterface,
                extraDirect, extraDirectCidr, null, null);
    }

    public static String build(String select, int mtu, String outInterface,
                               boolean fakeDns, boolean bindInterface,
                               List<String> extraDirect,
                               List<String> extraDirectCidr,
                               List<String> vpnApps,
                               List<String> directApps)
            throws JSONException {
        // On the raw JSON path, outInterface, fakeDns, bindInterface and the extra direct lists
        // are ignored; only the mtu and the app split are applied.
        if (isRawJson(select)) {
            JSONObject cfg = applyMtu(new JSONObject(select), mtu);
            applySplit(cfg, vpnApps, directApps);
            // toString(2) pretty-prints the result with two-space indentation.
            return cfg.toString(2);
        }
        JSONObject cfg = buildFromLink(select.trim(), mtu, outInterface,
                fakeDns, bindInterface, extraDirect, extraDirectCidr,
                vpnApps, directApps);
        return cfg.toString(2);
    }

    static void applySplit(JSONObject cfg, List<String> vpnApps,
                           List<String> directApps) throws JSONException {
        if (cfg == null) return;
        // A config without an inbounds array is left unchanged. Entries that are not objects, or
        // whose type is not "tun", are skipped.
        JSONArray inbounds = cfg.optJSONArray("inbounds");
        if (inbounds == null) return;
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in == null || !"tun".equals(in.optString("type"))) continue;
            applySplitToTun(in, vpnApps, directApps);
        }
    }

    static void applySplitToTun(JSONObject tun, List<String> vpnApps,
                                List<String> directApps) throws JSONException {
        if (tun == null) return;
        JSONArray include = packageArray(vpnApps);
        JSONArray exclude = packageArray(directApps);
        // The include list wins. With vpnApps ["com.a"] and directApps ["com.b"], the tun gets
        // include_package ["com.a"] and loses any exclude_package. If both lists filter down to
        // empty, the tun's existing keys are left as they are.
        if (include.length() > 0) {
            tun.put("include_package", include);
            tun.remove("exclude_package");
        } else if (exclude.length() > 0) {
            tun.put("exclude_package", exclude);
            tun.remove("include_package");
        }
    }

    private static JSONArray packageArray(List<String> packages) {
        JSONArray arr = new JSONArray();
        if (packages == null) return arr;
        for (String p : packages) {
            // Entries rejected by SplitTunnel.isPackageName are dropped, and accepted names are
            // stored trimmed.
            if (SplitTunnel.isPackageName(p)) arr.put(p.trim());
        }
        return arr;
    }

    /**
     * Блокирующий конфиг: только tun, outbound block и route.final=block.
     */
    public static String buildBlock(int mtu, List<String> vpnApps,
                                    List<String> directApps)
            throws JSONException {
        // The config has only a block outbound. Its single route rule carries no match conditions
        // and rejects, and final also points to block.
        JSONObject cfg = new JSONObject();

        JSONObject log = new JSONObject();
        log.put("level", "warn");
        cfg.put("log", log);

        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.put("inet4_address", "172.19.0.1/30");
        tun.put("mtu", mtu);
        tun.put("auto_route", true);
        tun.put("strict_route", true);
        tun.put("stack", "mixed");
        tun.put("gso", false);
        tun.put("sniff", true);
        // The same per-app lists decide which apps' traffic enters this blocking tunnel.
        applySplitToTun(tun, vpnApps, directApps);
        cfg.put("inbounds", new JSONArray().put(tun));

        cfg.put("outbounds", new JSONArray()
                .put(new JSONObject().put("type", "block").put("tag", "block")));

        JSONObject route = new JSONObject();
        route.put("final", "block");
        route.put("rules", new JSONArray().put(
                new JSONObject().put("action", "reject").put("method", "default")));
        cfg.put("route", route);
        return cfg.toString(2);
    }

    /** Ставит mtu во все tun-входы готового JSON (если такие есть). */
    private static JSONObject applyMtu(JSONObject cfg, int mtu) throws JSONException {
        JSONArray inbounds = cfg.optJSONArray("inbounds");
        if (inbounds != null) {
            for (int i = 0; i < inbounds.length(); i++) {
                // getJSONObject throws JSONException on a non-object inbound, whereas applySplit
                // skips such entries through optJSONObject.
                JSONObject in = inbounds.getJSONObject(i);
                if ("tun".equals(in.optString("type"))) in.put("mtu", mtu);
            }
        }
        // withQuicBlock returns its argument unchanged, so raw configs receive no extra rule here.
        return withQuicBlock(cfg);
    }

    public static final boolean QUIC_BLOCK_ON = false;
    static final int QUIC_PORT = 443;
    static final String TUN_STACK = "mixed";

    /** Правило reject для UDP/443 (QUIC). */
    static JSONObject quicBlockRule() throws JSONException {
        // In link-built configs this is the first route rule.
        return new JSONObject().put("action", "reject").put("method", "default")
                .put("network", "udp").put("port", QUIC_PORT);
    }

    /** Возвращает конфиг без изменений. */
    static JSONObject withQuicBlock(JSONObject cfg) throws JSONException {
        return cfg;
    }

    // --- сборка из vless://-ссылки ---------------------------------
    private static JSONObject buildFromLink(String raw, int mtu, String outInterface,
                                            boolean fakeDns,
                                            boolean bindInterface,
                                            List<String> extraDirect,
                                            List<String> extraDirectCidr,
                                            List<String> vpnApps,
                                            List<String> directApps)
            throws JSONException {
        // vless://uuid@host:port?...#tag
        String url = raw.toLowerCase(Locale.ROOT).startsWith("vless://")
                ? "vless://" + raw.substring(8) : raw;
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || !u.getScheme().startsWith("vless"))
            throw new JSONException("нужен ключ vless://… или JSON конфига");
        String uuid = u.getUserInfo();
        String server = u.getHost();
        // getPort returns -1 when no port is given, which falls back to 443. The user-info part
        // becomes the uuid.
        int port = u.getPort() > 0 ? u.getPort() : 443;
        if (uuid == null || server == null)
            throw new JSONException("в ключе нет адреса или uuid");

        String type = q(u, "type", "tcp");
        String security = q(u, "security", "none");
        // sni falls back to the host parameter and then to the link's host. For example,
        // "?type=ws&host=cdn.example.com" without sni gives both sni and the ws Host header
        // "cdn.example.com".
        String sni = q(u, "sni", q(u, "host", server));
        String wsHost = q(u, "host", "");
        String path = q(u, "path", "/");
        String flow = q(u, "flow", "");
        // Through q, an empty parameter value counts as absent, so "fp=" still yields "chrome".
        String fp = q(u, "fp", "chrome");
        String pbk = q(u, "pbk", "");
        String sid = q(u, "sid", "");
        String serviceName = q(u, "serviceName", "");

        // непригодный REALITY-ключ → ошибка
        String bad = realityProblem(security, sni, pbk);
        if (!bad.isEmpty()) throw new JSONException(bad);

        JSONObject proxy = new JSONObject();
        proxy.put("type", "vless");
        proxy.put("tag", "proxy");
        // свой хост заменяется зашитым адресом сервера
        proxy.put("server", Dns.isOwnHost(server) ? "203.0.113.10" : server);
        proxy.put("server_port", port);
        proxy.put("uuid", uuid);
        if (!flow.isEmpty()) proxy.put("flow", flow);

        // Any other type, including the default "tcp", adds no transport object.
        if ("ws".equals(type)) {
            JSONObject tr = new JSONObject();
            tr.put("type", "ws");
            tr.put("path", path);
            if (!wsHost.isEmpty())
                tr.put("headers", new JSONObject().put("Host", wsHost));
            proxy.put("transport", tr);
        } else if ("grpc".equals(type)) {
            JSONObject tr = new JSONObject();
            tr.put("type", "grpc");
            if (!serviceName.isEmpty()) tr.put("service_name", serviceName);
            proxy.put("transport", tr);
        }

        // Any other security value, including the default "none", adds no tls block. uTLS is
        // always enabled when TLS is present.
        if ("tls".equals(security) || "reality".equals(security)) {
            JSONObject tls = new JSONObject();
            tls.put("enabled", true);
            tls.put("server_name", sni);
            tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", fp));
            if ("reality".equals(security)) {
                tls.put("reality", new JSONObject()
                        .put("enabled", true).put("public_key", pbk).put("short_id", sid));
            }
            proxy.put("tls", tls);
        }

        // tun-входной блок
        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.put("inet4_address", "172.19.0.1/30");
        tun.put("mtu", mtu);
        tun.put("auto_route", true);
        tun.put("strict_route", true);
        // TUN_STACK holds the same "mixed" value that buildBlock writes literally.
        tun.put("stack", TUN_STACK);
        tun.put("gso", false);
        tun.put("sniff", true);
        applySplitToTun(tun, vpnApps, directApps);

        JSONObject dns = dnsSection(fakeDns);

        // маршруты: QUIC → reject; dns → хайджак; свой сервер → direct;
        // дополнительные домены и CIDR → direct; остальное → прокси
        JSONObject rOwnServer = new JSONObject()
                .put("domain_suffix", new JSONArray().put(server)).put("outbound", "direct");
        JSONArray rules = new JSONArray();
        rules.put(quicBlockRule());
        addDnsHijack(rules);
        rules.put(rOwnServer);
        if (extraDirect != null && !extraDirect.isEmpty()) {
            JSONArray domains = new JSONArray();
            for (String d : extraDirect) {
                // Null, empty and the server's own name are skipped because rOwnServer already
                // covers the server; other duplicates are kept.
                if (d == null || d.isEmpty() || d.equals(server)) continue;
                domains.put(d);
            }
            if (domains.length() > 0)
                rules.put(new JSONObject().put("domain_suffix", domains)
                        .put("outbound", "direct"));
        }
        if (extraDirectCidr != null && !extraDirectCidr.isEmpty()) {
            JSONArray cidrs = new JSONArray();
            for (String c : extraDirectCidr)
                if (c != null && c.contains("/")) cidrs.put(c);
            if (cidrs.length() > 0)
                rules.put(new JSONObject().put("ip_cidr", cidrs)
                        .put("outbound", "direct"));
        }
        JSONObject route = new JSONObject();
        route.put("rules", rules);
        route.put("final", "proxy");
        // Domain names in outbounds, such as the proxy server host, are resolved through
        // dns-local, which goes out direct.
        route.put("default_domain_resolver", "dns-local");
        // default_interface is set only when binding is requested and a non-empty name is given;
        // auto_detect_interface is set in every case.
        if (bindInterface && outInterface != null && !outInterface.isEmpty()) {
            route.put("default_interface", outInterface);
        }
        route.put("auto_detect_interface", true);

        JSONObject direct = new JSONObject();
        direct.put("type", "direct");
        direct.put("tag", "direct");

        JSONObject cfg = new JSONObject();
        cfg.put("log", new JSONObject()
                .put("level", "warn").put("timestamp", true).put("output", ""));
        cfg.put("dns", dns);
        cfg.put("inbounds", new JSONArray().put(tun));
        // The proxy outbound is listed first, ahead of direct.
        cfg.put("outbounds", new JSONArray().put(proxy).put(direct));
        cfg.put("route", route);
        return cfg;
    }

    /** DNS-блок конфига: при fakeDns — DNS по TLS через прокси, иначе напрямую. */
    static JSONObject dnsSection(boolean fakeDns) throws JSONException {
        JSONObject dns = new JSONObject();
        JSONArray servers = new JSONArray();
        // dns-local is always present because route.default_domain_resolver refers to it. With
        // fakeDns, two DNS-over-TLS servers through the proxy are added and dns-remote becomes
        // final. Otherwise dns-direct uses the same plain address through direct.
        servers.put(new JSONObject().put("tag", "dns-local").put("address", "1.1.1.1").put("detour", "direct"));
        if (fakeDns) {
            servers.put(new JSONObject()
                    .put("tag", "dns-remote").put("address", "tls://1.1.1.1").put("detour", "proxy"));
            servers.put(new JSONObject()
                    .put("tag", "dns-remote2").put("address", "tls://8.8.8.8").put("detour", "proxy"));
            dns.put("final", "dns-remote");
        } else {
            servers.put(new JSONObject()
                    .put("tag", "dns-direct").put("address", "1.1.1.1").put("detour", "direct"));
            dns.put("final", "dns-direct");
        }
        dns.put("servers", servers);
        // ipv4_only matches the tun's IPv4-only address.
        dns.put("strategy", "ipv4_only");
        return dns;
    }

    static void addDnsHijack(JSONArray rules) throws JSONException {
        // The sniff action comes first so the detected protocol is available when the following
        // "protocol": "dns" rule is checked.
        rules.put(new JSONObject().put("action", "sniff"));
        rules.put(new JSONObject()
                .put("protocol", "dns").put("action", "hijack-dns"));
    }

    private static String q(Uri u, String name, String def) {
        String v = u.getQueryParameter(name);
        return (v == null || v.isEmpty()) ? def : v;
    }

    /**
     * Проверка REALITY-ключа. Не-REALITY → "" (пропустить). Иначе — понятное
     * сообщение о проблеме или "", если ключ пригоден.
     */
    static String realityProblem(String security, String sni, String pbk) {
        // Null values are treated as empty. The comparison is exact and case-sensitive, so
        // "REALITY" returns "" and is not checked.
        String sec = security == null ? "" : security.trim();
        if (!"reality".equals(sec)) return "";
        String key = pbk == null ? "" : pbk.trim();
        String snm = sni == null ? "" : sni.trim();
        if (key.isEmpty()) {
            return "в ключе нет public-key REALITY (pbk) — нужен новый ключ";
        }
        // After trimming, the key must be exactly 43 characters long. Each character must be in
        // A–Z, a–z or 0–9, or be '-' or '_'.
        if (key.length() != 43) {
            return "public-key REALITY (pbk) испорчен: " + key.length()
                    + " знаков вместо 43 — нужен новый ключ";
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')
                    && (c < '0' || c > '9') && c != '-' && c != '_') {
                return "public-key REALITY (pbk) испорчен: недопустимый знак — нужен новый ключ";
            }
        }
        // The sni must be non-empty and must not look like an IP address.
        if (snm.isEmpty()) {
            return "в ключе REALITY нет имени маскировки (sni) — нужен ключ с sni";
        }
        if (isAddress(snm)) {
            return "в ключе REALITY вместо имени маскировки адрес (sni) — сервер ответит чужим сертификатом; нужен ключ с sni";
        }
        return "";
    }

    /** sni = адрес? IPv4 (цифры и точки) или IPv6 (двоеточие). Домен — нет. */
    private static boolean isAddress(String host) {
        String h = host;
        // Brackets are stripped first. For example, "[::1]" becomes "::1", whose colon makes it an
        // address.
        if (h.startsWith("[") && h.endsWith("]"))
            h = h.substring(1, h.length() - 1);
        if (h.indexOf(':') >= 0) return true;           // IPv6 точно не домен
        int dots = 0;
        for (int i = 0; i < h.length(); i++)
            if (h.charAt(i) == '.') dots++;
        if (dots != 3) return false;                     // домен / мусор
        for (String part : h.split("\\.", -1)) {
            if (part.isEmpty() || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++)
                if (!Character.isDigit(part.charAt(i))) return false;
        }
        return true;                                     // IPv4
    }
}
