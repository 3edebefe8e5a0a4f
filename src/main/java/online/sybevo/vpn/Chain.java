/*
 * Recognises the "msk-pl" places value and, for that value only, supplies entry and exit node
 * names, labels, status lines and the entrance path; every method returns an empty string for any
 * other value. apply() first checks with usable() that a vless link points at an accepted host
 * over WebSocket, and only then rewrites the link's path query parameter.
 */
package online.sybevo.vpn;

/** The two-hop chain: Moscow entrance → Polish exit. */
public final class Chain {
    /** Place id of the Moscow → Poland chain. */
    public static final String PLACE_ID = "chain-msk-pl";
    /** Places value that selects the Moscow → Poland chain. */
    public static final String MSK_PL = "msk-pl";
    /** The entry node. */
    static final String ENTRY_NODE = "moscow";
    /** Entrance path for the Moscow-to-Poland chain. */
    static final String PATH_MSK_PL = "/cf";

    private Chain() {}

    public static boolean isChain(String places) {
        // Surrounding whitespace is ignored and null counts as empty, so " msk-pl " selects the
        // chain while null does not.
        return MSK_PL.equals(places == null ? "" : places.trim());
    }

    public static String entryNode(String places) { return isChain(places) ? ENTRY_NODE : ""; }

    public static String entryLabel(String places) {
        if (!isChain(places)) return "";
        return "Москва";
    }

    public static String exitLabel(String places) {
        if (!isChain(places)) return "";
        return "Польша";
    }

    public static String title(String places) {
        if (!isChain(places)) return "";
        return entryLabel(places) + " → " + exitLabel(places);
    }

    public static String exitNode(String places) {
        return isChain(places) ? "poland" : "";
    }

    static String path(String places) {
        return isChain(places) ? PATH_MSK_PL : "";
    }

    /**
     * Retarget a vless link to this chain's entrance path by setting or replacing its path parameter.
     */
    public static String apply(String entryLink, String places) {
        String link = entryLink == null ? "" : entryLink.trim();
        if (!isChain(places) || !usable(link)) return link;
        // Only the slashes are percent-encoded, so "/cf" becomes "%2Fcf".
        String path = path(places).replace("/", "%2F");
        int question = link.indexOf('?');
        // Only a '#' after the '?' starts the fragment; usable() has already ensured that a '?'
        // exists.
        int fragment = link.indexOf('#', question);
        String head = link.substring(0, question + 1);
        String query = fragment < 0 ? link.substring(question + 1) : link.substring(question + 1, fragment);
        String tail = fragment < 0 ? "" : link.substring(fragment);
        StringBuilder output = new StringBuilder();
        boolean placed = false;
        for (String item : query.split("&")) {
            if (item.isEmpty()) continue;
            if (output.length() > 0) output.append('&');
            if (item.startsWith("path=") || item.equals("path")) {
                output.append("path=").append(path);
                placed = true;
            } else {
                output.append(item);
            }
        }
        // The leading '&' is sound because usable() required a type=ws item, so output is never
        // empty at this point.
        if (!placed) output.append("&path=").append(path);
        return head + output + tail;
    }

    /** A link is usable for the chain only when it terminates at our entry node over a WebSocket. */
    static boolean usable(String link) {
        if (link == null || !link.startsWith("vless://")) return false;
        int at = link.indexOf('@');
        int question = link.indexOf('?');
        // A missing '?' gives -1, which is below any '@' position, so this same test rejects it.
        if (at < 0 || question < at) return false;
        String hostPort = link.substring(at + 1, question);
        String host;
        if (hostPort.startsWith("[")) {
            host = hostPort.substring(1, hostPort.indexOf(']'));
        } else host = hostPort.split(":")[0];
        // The host must be accepted by Dns.isOwnHost or equal the literal entry address that
        // line() also shows.
        if (!Dns.isOwnHost(host) && !"203.0.113.10".equals(host)) return false;
        String query = link.substring(question + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) query = query.substring(0, fragment);
        // Only an exact "type=ws" item counts; "type=WS" or "type=wss" do not.
        for (String item : query.split("&")) if (item.equals("type=ws")) return true;
        return false;
    }

    public static String line(String places) {
        if (!isChain(places)) return "";
        return "цепочка: вход " + entryLabel(places) + " (203.0.113.10) → выход " + exitLabel(places)
                + ", путь " + path(places);
    }

    public static String skipLine(String places) {
        if (!isChain(places)) return "";
        return "цепочка: ключ не от входного узла (не наш домен или не веб-сокет) — иду обычным путём";
    }
}
