package online.sybevo.vpn;

/**
 * Сравнение сохранённой ссылки vless с текущим узлом: нужно ли заново получать ссылку.
 */
public final class PlaceKey {

    private PlaceKey() {}

    /** {@code host:port} из ссылки vless. */
    public static String addressOf(String vless) {
        if (vless == null) return "";
        String s = vless.trim();
        int at = s.indexOf('@');
        if (at < 0) return "";
        int start = at + 1;
        int end = s.length();
        // '/' — путь, '?' — query, '#' — имя узла. Ищем первый из них.
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '?' || c == '/' || c == '#') { end = i; break; }
        }
        return s.substring(start, end).trim();
    }

    /** {@code host:port} узла. */
    public static String addressOf(Nodes.Node n) {
        return (n == null || n.host == null || n.host.isEmpty())
                ? "" : n.host + ":" + n.port;
    }

    /**
     * Нужно ли получать ссылку заново, несмотря на сохранённую. Если известен id узла из
     * ключа — сравниваем его с id текущего узла; иначе сравниваем адрес ссылки с основным
     * и прямым адресом узла.
     */
    public static boolean needsRefetch(String cached, String nodeIdFromKey, Nodes.Node current) {
        // Without a known current node, or without a vless link, the cached link is kept.
        if (current == null || current.id == null || current.id.isEmpty()) return false;
        if (cached == null || !cached.trim().startsWith("vless://")) return false;
        String nodeId = nodeIdFromKey == null ? "" : nodeIdFromKey.trim();
        // A node id carried in the key overrides any address comparison.
        if (!nodeId.isEmpty()) return !nodeId.equals(current.id);
        String addr = addressOf(cached);
        if (addr.isEmpty()) return true; // битая ссылка не может быть доверенной
        if (addr.equalsIgnoreCase(addressOf(current))) return false;
        // Once the main address differs, a node with no direct host always forces a refetch.
        return current.directHost == null || current.directHost.isEmpty()
                || !addr.equalsIgnoreCase(current.directHost + ":" + current.directPort);
    }
}
