/*
 * Prepares and stores a user's own VPN server that is set up over SSH. Setup failures are built as
 * Fail values that carry an E_* code plus a title and text for display. Installer output goes
 * through parseReady, which finds the last JSON line with "ready", checks its fields and returns a
 * Ready with a vless link, building the link with makeLink when the script sent none. osProblem
 * and field read os-release text to reject unsupported systems. Profiles and SSH credentials live
 * in one SharedPreferences file. Profiles are read once into a static volatile cache; upsert and
 * remove rewrite the whole list through save, which replaces the cache.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Режим «свой сервер».
 *
 * Пользователь поднимает VPN на своём сервере по SSH. Здесь — логика без Android UI:
 *  • профили «Мой сервер» как {@link Nodes.Node} id=my-…;
 *  • ошибка развёртывания с конкретной причиной и человеческим текстом;
 *  • разбор ответа скрипта svy-setup.sh;
 *  • хранение профилей и учётных данных SSH.
 */
public final class Byos {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Byos() {}

    /** Префикс id профилей «моего сервера». */
    public static final String PREFIX = "my-";

    /* ─────────────────────────────────────────────────────────────
       ОШИБКА РАЗВОРАЧИВАНИЯ
       ───────────────────────────────────────────────────────────── */

    /** Причины остановки разворачивания. */
    public static final String E_AUTH      = "auth";      // пароль или ключ не подошёл
    public static final String E_NET       = "net";       // сервер не ответил / SSH не открылся
    public static final String E_OS        = "os";        // система вне поддержки
    public static final String E_PORT      = "port";      // узел не принял соединение
    public static final String E_SCRIPT    = "script";    // скрипт сообщил об ошибке
    public static final String E_JSON      = "json";      // скрипт не вернул пригодный JSON
    public static final String E_NO_SCRIPT = "noscript";  // установщик не вложен в сборку
    public static final String E_ROOT      = "root";      // SSH прошёл, но прав root нет

    /** Исключение разворачивания с человеческим текстом в полях. */
    public static final class Fail extends Exception {
        /**
         * Holds one of the E_* constants, so callers can branch on the cause without reading the
         * display text.
         */
        public final String code;
        public final String title;
        public final String text;

        public Fail(String code, String title, String text) {
            // The exception message joins title and text with ". ", so title "A" and text "B" give
            // the message "A. B".
            super(title + ". " + text);
            this.code = code;
            this.title = title;
            this.text = text;
        }

        public static Fail of(String code, String title, String text) {
            return new Fail(code, title, text);
        }
    }

    /** Пароль/ключ не подошёл. */
    public static Fail auth() {
        return Fail.of(E_AUTH, "Пароль не подошёл",
                "Сервер не принял пароль или ключ. Проверьте данные и попробуйте снова.");
    }

    /** Вход получился, но прав root нет. */
    public static Fail noRoot() {
        return Fail.of(E_ROOT, "Нет прав root",
                "Сервер пустил, но прав root у пользователя нет: "
                        + "установка меняет службы и порт. Впишите root или пользователя с sudo без пароля.");
    }

    /** Система вне поддержки установщика. */
    public static Fail badOs(String osName) {
        // A null or empty system name is replaced by a fixed wording, so the text never ends with
        // an empty name.
        return Fail.of(E_OS, "Система не подходит",
                "Нужны Debian 12 или новее либо Ubuntu 22.04 или новее. "
                        + "На сервере: " + (osName == null || osName.isEmpty() ? "неизвестная система" : osName)
                        + ".");
    }

    /** Сервер молчит — проверь адрес и порт SSH. */
    public static Fail noNet() {
        return Fail.of(E_NET, "Сервер не отвечает",
                "Проверьте адрес, порт SSH и что сервер включён, затем попробуйте снова.");
    }

    /** Ключ SSH-сервера не тот, что был при первом подключении. */
    public static Fail hostKey() {
        return Fail.of(E_NET, "Ключ сервера сменился",
                "Сервер показал не тот ключ SSH, что при первом подключении: возможна подмена. "
                        + "Пароль не отправлен.");
    }

    /** Установка прошла, но узел не принял соединение. */
    public static Fail port() {
        return Fail.of(E_PORT, "Порт не открылся",
                "Установка прошла, но узел не принял соединение. "
                        + "Проверьте firewall на сервере и повторите настройку.");
    }

    /** Общий отказ скрипта. Непустой текст ошибки скрипта показывается как есть. */
    public static Fail script(String error) {
        // A null error is treated like an empty one; parseReady passes "" when the JSON has no
        // "error" key, so the generic text is shown.
        return Fail.of(E_SCRIPT, "Установка не прошла",
                error == null || error.isEmpty()
                        ? "Сервер прервал установку. Подробности — в строке ниже. Можно повторить."
                        : error);
    }

    /** Ответ установщика не разобран или не прошёл проверки. */
    public static Fail badAnswer() {
        return Fail.of(E_JSON, "Ответ сервера не разобран",
                "Установка прошла, но приложение не поняло ответ установщика. "
                        + "Повторите настройку — второй запуск безопасен.");
    }

    /** Установщик не вложен в сборку. */
    public static Fail noScript() {
        return Fail.of(E_NO_SCRIPT, "Установщик не вложен",
                "В этой сборке нет файла установки (assets/byos/svy-setup.sh). Сообщите в поддержку — "
                        + "это ошибка сборки, данные сервера тут ни при чём.");
    }

    /* ─────────────────────────────────────────────────────────────
       ОТВЕТ СКРИПТА
       ───────────────────────────────────────────────────────────── */

    /** Разобранный ответ скрипта. */
    public static final class Ready {
        public String host = "";
        public int port = 443;
        public String uuid = "";
        public String pbk = "";
        public String sid = "";
        public String sni = "";
        public String link = "";
        public String os = "";
        /** Был ли порт 443 занят. */
        public boolean port443Taken;
    }

    /**
     * Разбирает последний JSON с полем "ready" в выводе скрипта. Берётся именно он: скрипт может
     * раньше напечатать свои диагностические строки. Пустой/битый вывод — {@link #badAnswer()}.
     */
    public static Ready parseReady(String out) throws Fail {
        // Null output counts as an unreadable answer rather than a script failure.
        if (out == null) throw badAnswer();
        String json = null;
        String[] lines = out.split("\n");
        // Lines are scanned from the end, so the last matching line wins. For "log
        // {x}\n{\"ready\":true,...}", the first line is skipped because it lacks "ready", and the
        // second line is taken.
        for (int i = lines.length - 1; i >= 0; i--) {
            String ln = lines[i];
            if (ln == null) continue;
            int at = ln.indexOf('{');
            if (at < 0) continue;
            // Text before the first brace, such as a log prefix, is cut off; trim also drops a
            // trailing carriage return from CRLF output.
            String cand = ln.substring(at).trim();
            if (cand.contains("\"ready\"")) { json = cand; break; }
        }
        // No line held both a brace and the quoted key "ready".
        if (json == null) throw badAnswer();

        JSONObject j;
        try {
            j = new JSONObject(json);
        } catch (Exception e) {
            throw badAnswer();
        }

        // A missing or non-boolean "ready" counts as false, so the script's "error" text (or the
        // generic text) is thrown as E_SCRIPT.
        if (!j.optBoolean("ready", false)) {
            String err = j.optString("error", "");
            throw script(err);
        }

        Ready r = new Ready();
        r.host = j.optString("host", "").trim();
        // A missing port defaults to 443; a port present but outside 1..65535 is rejected below.
        r.port = j.optInt("port", 443);
        r.uuid = j.optString("uuid", "").trim();
        r.pbk = j.optString("pbk", "").trim();
        r.sid = j.optString("sid", "").trim();
        r.sni = j.optString("sni", "").trim();
        r.link = j.optString("link", "").trim();
        r.os = j.optString("os", "").trim();
        // When the script omits "port443taken", any port other than 443 implies 443 was busy, e.g.
        // port 8443 gives true and port 443 gives false.
        r.port443Taken = j.optBoolean("port443taken", r.port != 443);

        // Ровно тот минимум, без которого link был бы мусором.
        if (r.host.isEmpty() || r.port <= 0 || r.port > 65535) throw badAnswer();
        if (r.link.isEmpty()) {
            // Скрипт не прислал link — собираем сами из полей ответа.
            r.link = makeLink(r.uuid, r.host, r.port, r.pbk, r.sid, r.sni, "");
        } else if (!r.link.startsWith("vless://")) {
            throw badAnswer();
        }
        return r;
    }

    /** Собирает vless-ссылку (reality, tcp, xtls-rprx-vision). Неверные поля — {@link #badAnswer()}. */
    public static String makeLink(String uuid, String host, int port,
                                  String pbk, String sid, String sni, String name) throws Fail {
        // Checks run before anything is appended, so a bad field never yields a partial link;
        // every failure is reported as badAnswer.
        if (!isUuid(uuid)) throw badAnswer();
        if (host == null || host.trim().isEmpty()) throw badAnswer();
        if (pbk == null || !isPbk(pbk)) throw badAnswer();
        if (sni == null || sni.trim().isEmpty() || isIp(sni)) throw badAnswer();
        String sid0 = sid == null ? "" : sid.trim();
        // sid is optional, but when present it must be hex of at most 32 characters.
        if (!sid0.isEmpty() && !isHex(sid0)) throw badAnswer();

        String h = host.trim();
        // A bare IPv6 address is bracketed so its colons stay apart from the port separator.
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) h = "[" + h + "]";
        StringBuilder sb = new StringBuilder("vless://");
        sb.append(uuid.trim()).append('@').append(h).append(':').append(port)
          .append("?encryption=none&security=reality&sni=").append(enc(sni.trim()))
          .append("&fp=chrome&pbk=").append(enc(pbk.trim()))
          .append("&type=tcp&flow=xtls-rprx-vision");
        // sid бывает пустым — тогда параметр не добавляем.
        if (!sid0.isEmpty()) sb.append("&sid=").append(enc(sid0));
        String frag = name == null ? "" : name.trim();
        // URLEncoder encodes a space as '+', so the name "My box" becomes the fragment #My+box.
        if (!frag.isEmpty()) sb.append('#').append(enc(frag));
        return sb.toString();
    }

    /* ─────────────────────────────────────────────────────────────
       ПРОВЕРКИ
       ───────────────────────────────────────────────────────────── */

    /** Адреса узла без пустых и повторов (без учёта регистра), в порядке ввода. */
    public static java.util.List<String> hostCandidates(String ip, String domain) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        addHost(out, ip);
        addHost(out, domain);
        return out;
    }

    private static void addHost(java.util.List<String> out, String host) {
        if (host == null) return;
        String h = host.trim();
        if (h.isEmpty()) return;
        // A linear scan suffices because at most two entries are ever added.
        for (String s : out) if (s.equalsIgnoreCase(h)) return;
        out.add(h);
    }

    /**
     * Accepts the 8-4-4-4-12 layout of hex digits in either case; it does not look at version or
     * variant nibbles.
     */
    public static boolean isUuid(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.length() != 36) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Indexes 8, 13, 18 and 23 are the four dash positions of a 36-character UUID.
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false;
            } else if (!isHexChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** pbk — x25519 public base64url без паддинга, ровно 43 символа. */
    public static boolean isPbk(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.length() != 43) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean b64 = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!b64) return false;
        }
        return true;
    }

    /**
     * An empty string passes here; makeLink calls this only for a non-empty sid.
     */
    private static boolean isHex(String s) {
        if (s.length() > 32) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!isHexChar(s.charAt(i))) return false;
        }
        return true;
    }

    /** IPv4 или IPv6 — грубая проверка: только цифры, точки и двоеточия. */
    public static boolean isIp(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || c == '.' || c == ':';
            if (!ok) return false;
        }
        return true;
    }

    private static String enc(String s) {
        // If encoding throws, the raw text is used so link building still finishes.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /**
     * Система вне поддержки? Возвращает человеческое имя (Debian 10), если
     * установщик не возьмётся; null — подходит; пустая строка — данных о системе нет.
     */
    public static String osProblem(String osrc) {
        // Returns three kinds of result: "" when there is no data, so the caller should not block;
        // null when the system is supported; otherwise a name to show in badOs.
        if (osrc == null || osrc.trim().isEmpty()) return "";   // не разобрали — не рубим
        String id = field(osrc, "ID").toLowerCase(Locale.ROOT);
        String vid = field(osrc, "VERSION_ID");
        String pretty = field(osrc, "PRETTY_NAME");
        // PRETTY_NAME is preferred. Without it the name is "ID VERSION_ID", e.g. "debian 11". When
        // both ID and PRETTY_NAME are absent, the result is the empty id, the same value as "no
        // data".
        String name = pretty.isEmpty() ? (id + " " + vid).trim() : pretty;
        if (id.equals("debian")) {
            // For VERSION_ID "11" and PRETTY_NAME "Debian GNU/Linux 11 (bullseye)", major gives 11
            // < 12, so the pretty name is returned; "12" returns null.
            return major(vid) >= 12 ? null : (name.isEmpty() ? "Debian " + vid : name);
        }
        if (id.equals("ubuntu")) {
            // For "22.04", major gives 22, so the system passes; for "20.04", major gives 20 and
            // the name is returned.
            return major(vid) >= 22 ? null : (name.isEmpty() ? "Ubuntu " + vid : name);
        }
        // Any distribution other than debian or ubuntu is reported as unsupported under its name.
        return name.isEmpty() ? id : name;
    }

    /**
     * Takes only the leading digits before the first dot: "22.04" gives 22, "12a" gives 12,
     * "bookworm" gives 0. A string starting with a dot stays whole and gives 0.
     */
    private static int major(String v) {
        if (v == null) return 0;
        v = v.trim();
        int dot = v.indexOf('.');
        if (dot > 0) v = v.substring(0, dot);
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < v.length() && v.charAt(i) >= '0' && v.charAt(i) <= '9'; i++) {
            d.append(v.charAt(i));
        }
        if (d.length() == 0) return 0;
        // A digit run too long for an int throws in parseInt and gives 0, the same as no version.
        try { return Integer.parseInt(d.toString()); } catch (Exception e) { return 0; }
    }

    /** Значение KEY=value (или KEY="value") из os-release. Пусто — не нашли. */
    public static String field(String osrc, String key) {
        if (osrc == null || key == null) return "";
        for (String line : osrc.split("\n")) {
            String ln = line.trim();
            // The '=' in the prefix keeps key "ID" from matching "ID_LIKE=" or "VERSION_ID="; the
            // first matching line wins.
            if (ln.startsWith(key + "=")) {
                String v = ln.substring(key.length() + 1).trim();
                // Only paired double quotes are stripped; single-quoted values are returned with
                // their quotes.
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return "";
    }

    /* ─────────────────────────────────────────────────────────────
       ХРАНИЛИЩЕ «МОЙ СЕРВЕР»
       ───────────────────────────────────────────────────────────── */

    /** Профиль «мой сервер». id всегда с {@link #PREFIX}. */
    public static final class Node {
        /**
         * Normally produced by idFor, so it is "my-" plus the lowercased host, a colon and the
         * port.
         */
        public String id = "";
        public String label = "Мой сервер";
        public String host = "";
        public int port = 443;
        /** Полная vless-ссылка. */
        public String vless = "";
        public String sshHost = "";
        public int sshPort = 22;
        public String sshUser = "root";
        public String system = "";
        public long setupAt = 0L;
    }

    public static boolean isMyNode(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    /** id для (host,port): один сервер = один профиль, повторная настройка его обновляет. */
    public static String idFor(String host, int port) {
        // ("Example.COM ", 443) gives "my-example.com:443"; a null host gives "my-:443". Host case
        // therefore never creates a second profile.
        String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return PREFIX + h + ":" + port;
    }

    private static SharedPreferences sp(Context c) {
        // Uses the application context, so the preferences file is the same whatever component is
        // passed in.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * null means "not loaded yet". save replaces the list and forget resets it. Readers take one
     * snapshot of the reference, so a concurrent save cannot swap the list mid-iteration.
     */
    private static volatile List<Node> cache;

    /** Все профили «мой сервер». Кэшируется; сохранение обновляет кэш. */
    public static List<Node> nodes(Context c) {
        // A null context gets a fresh empty list and leaves the cache untouched.
        if (c == null) return new ArrayList<>();
        List<Node> cur = cache;
        // The cached list itself is returned, so callers share the same Node objects.
        if (cur != null) return cur;
        List<Node> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString(K_NODES, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j == null) continue;
                Node n = new Node();
                n.id = j.optString("id", "");
                n.label = j.optString("label", "Мой сервер");
                n.host = j.optString("host", "");
                n.port = j.optInt("port", 443);
                // The vless link is the only profile field stored through Crypto; everything else
                // is plain JSON.
                n.vless = Crypto.decrypt(j.optString("vless", ""));
                n.sshHost = j.optString("sshHost", "");
                n.sshPort = j.optInt("sshPort", 22);
                n.sshUser = j.optString("sshUser", "root");
                n.system = j.optString("system", "");
                n.setupAt = j.optLong("setupAt", 0L);
                // Без id или host профиль мёртвый — лучше он исчезнет из списка.
                if (!n.id.isEmpty() && !n.host.isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {
            // Битое хранилище = то, что успели прочитать.
        }
        // Whatever was read, even a partial list after a parse error, stays cached until the next
        // save or forget.
        cache = out;
        return out;
    }

    public static Node byId(Context c, String id) {
        if (id == null || id.isEmpty()) return null;
        // Returns the first profile with that id, or null; a null or empty id never triggers a
        // storage read.
        for (Node n : nodes(c)) if (n.id.equals(id)) return n;
        return null;
    }

    /** vless-ссылка профиля «мой сервер» по id. Пусто — не наш id или профиль пропал. */
    public static String linkFor(Context c, String id) {
        // Ids without the prefix return "" before storage is touched.
        if (!isMyNode(id)) return "";
        Node n = byId(c, id);
        return n == null || n.vless == null ? "" : n.vless;
    }

    /** Добавляет или обновляет профиль. Возвращает то, что лежит в хранилище. */
    public static Node upsert(Context c, Node node) {
        // The list is copied, but the Node objects inside are the cached ones, so updating
        // existing changes them in place.
        List<Node> all = new ArrayList<>(nodes(c));
        Node existing = null;
        for (Node e : all) {
            // The loop does not break, so if ids were ever duplicated the last match is the one
            // updated.
            if (e.id.equals(node.id)) existing = e;
        }
        if (existing == null) {
            all.add(node);
        } else {
            // Every field except id is copied; the stored instance is returned, not the argument.
            existing.label = node.label; existing.host = node.host; existing.port = node.port;
            existing.vless = node.vless; existing.sshHost = node.sshHost; existing.sshPort = node.sshPort;
            existing.sshUser = node.sshUser; existing.system = node.system; existing.setupAt = node.setupAt;
            node = existing;
        }
        save(c, all);
        return node;
    }

    public static void remove(Context c, String id) {
        List<Node> all = new ArrayList<>();
        // All entries with the id are dropped. The list is rewritten even when nothing matched; a
        // null id matches nothing.
        for (Node n : nodes(c)) if (!n.id.equals(id)) all.add(n);
        save(c, all);
    }

    private static void save(Context c, List<Node> all) {
        JSONArray a = new JSONArray();
        for (Node n : all) {
            JSONObject j = new JSONObject();
            try {
                j.put("id", n.id);
                j.put("label", n.label);
                j.put("host", n.host);
                j.put("port", n.port);
                // The link is encrypted on write to match the decrypt call in nodes.
                j.put("vless", Crypto.encrypt(n.vless));
                j.put("sshHost", n.sshHost);
                j.put("sshPort", n.sshPort);
                j.put("sshUser", n.sshUser);
                j.put("system", n.system);
                j.put("setupAt", n.setupAt);
                a.put(j);
            } catch (Exception ignored) {
                // один битый профиль не должен потерять остальные
            }
        }
        // apply writes to disk asynchronously, but the cache is replaced at once, so later reads
        // through nodes already see the new list.
        sp(c).edit().putString(K_NODES, a.toString()).apply();
        // The cache gets its own copy, so later changes to the caller's list do not leak into it.
        cache = new ArrayList<>(all);
    }

    /** Сброс кэша. */
    static void forget() { cache = null; }

    /** Профиль «мой сервер» как место списка. */
    public static Nodes.Node asPlace(Node n) {
        Nodes.Node x = new Nodes.Node();
        x.id = n.id;
        // The label goes into the country field and the host into the city field; an empty label
        // falls back to the default title.
        x.country = (n.label == null || n.label.isEmpty()) ? "Мой сервер" : n.label;
        x.city = n.host;
        x.flag = "";
        x.host = n.host;
        x.port = n.port;
        return x;
    }

    /* ───────── УЧЁТКИ ─────────
       Учётные данные SSH по (host, port); пароль и ключ хранятся зашифрованными. */
    private static String credKey(String host, int port) { return "cred_" + idFor(host, port); }

    /**
     * The user name is stored as plain text and the password and key through Crypto; null password
     * or key is stored as an encrypted empty string. The whole entry under the key is overwritten.
     */
    public static void saveCred(Context c, String host, int port, Cred cr) {
        if (c == null || host == null || host.isEmpty() || cr == null) return;
        JSONObject j = new JSONObject();
        try {
            j.put("user", cr.user);
            j.put("pass", Crypto.encrypt(cr.pass == null ? "" : cr.pass));
            j.put("key", Crypto.encrypt(cr.key == null ? "" : cr.key));
        } catch (Exception ignored) { /* сохраняется то, что успели записать */ }
        sp(c).edit().putString(credKey(host, port), j.toString()).apply();
    }

    /** Учётки или Cred по умолчанию. */
    public static Cred cred(Context c, String host, int port) {
        Cred out = new Cred();
        if (c == null || host == null || host.isEmpty()) return out;
        try {
            // With no saved entry, "{}" yields the defaults, user root with empty password and
            // key.
            JSONObject j = new JSONObject(sp(c).getString(credKey(host, port), "{}"));
            out.user = j.optString("user", "root");
            out.pass = Crypto.decrypt(j.optString("pass", ""));
            out.key = Crypto.decrypt(j.optString("key", ""));
            // An empty stored user falls back to root, like the default in Cred.
            if (out.user.isEmpty()) out.user = "root";
        } catch (Exception ignored) {
            // остаётся то, что успели прочитать
        }
        return out;
    }

    public static void forgetCred(Context c, String host, int port) {
        if (c == null || host == null) return;
        // Removing a key that was never saved changes nothing; unlike saveCred, an empty host is
        // not refused here.
        sp(c).edit().remove(credKey(host, port)).apply();
    }

    public static final class Cred {
        public String user = "root";
        public String pass = "";
        public String key = "";
    }

    /**
     * This one file holds both the "nodes" list and every "cred_my-host:port" credential entry.
     */
    private static final String PREFS = "svyaz_byos";
    private static final String K_NODES = "nodes";
}
