package online.sybevo.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Проба тоннеля объёмом: скачивает файл известного размера и sha256 за отведённое
 * время и по тому, сколько дошло и совпал ли отпечаток, выносит приговор.
 *
 * Две пробы:
 *  • быстрая-сторож: 32 КиБ за 8 с;
 *  • полная: 64 КиБ за 12 с.
 * Место обрыва переводится в порог по лесенке 8/16/32/64/256 КБ.
 */
public final class VolumeProbe {

    public static final int FULL_BYTES = 64 * 1024;
    public static final int WATCH_BYTES = 32 * 1024;

    public static final int DEADLINE_MS = 12_000;
    public static final int WATCH_DEADLINE_MS = 8_000;

    /** Тайм-аут соединения и чтения сокета. */
    static final int CONNECT_MS = 6_000;

    /** Границы, в которых обрыв потока считается CUT. */
    static final int CUT_MIN_RUNTIME = 8 * 1024;
    /**
     * This equals WATCH_BYTES, and a break at or below it counts as CUT.
     */
    static final int CUT_MAX_RUNTIME = 32 * 1024;

    /** Лесенка порогов, КБ. */
    static final int[] LADDER_KB = {8, 16, 32, 64, 256};
    /** Ожидаемые sha256 запасных целей по размеру в байтах. */
    private static final Map<Integer, String> PINNED = new LinkedHashMap<>();
    static {
        // Keys are byte sizes and must cover every ladder step, since pinned looks up these exact
        // sizes after rounding.
        PINNED.put((8) * 1024, "fc25464cfa116ccfe8bfcf9e8bc095b1e4cdcfc40e26ade2be58884bb6b648f2");
        PINNED.put((16) * 1024, "11ec8ff5d35f04eaedefcd02ffc5391c5e9d43299ebd739316d3c303ad6f3672");
        PINNED.put((32) * 1024, "be9b795e95c7b4940cc40e023cfda1b4f22ed97d8c44d8ebc45625db532a2b12");
        PINNED.put((64) * 1024, "34dd6758c2908cf5be0e411173f61877f8faf2dcdcfed135b5a5fa90577447bc");
        PINNED.put((256) * 1024, "6faefade5a638cd3545d638dd5754763658e32209e69420cb559b7650d4bf93a");
    }

    /** Приговор. */
    public enum Verdict {
        /** Дошло всё и sha256 совпал. */
        OK,
        /** Поток оборвался, не дойдя дальше 32 КиБ. */
        CUT,
        /** Дошло больше 32 КиБ, но не всё, или всё дошло, а sha256 не совпал. */
        SHORT,
        /** Не дошло ни байта, или цель/сервер пробы негодны. */
        DEAD,
    }

    /** Результат одной пробы объёмом. */
    public static final class Result {
        /**
         * Defaults are DEAD and empty strings, so sentence and logLine work on a result returned
         * early.
         */
        public Verdict verdict = Verdict.DEAD;
        public int got;
        public int want;
        public long ms;
        /** Ближайшая к месту обрыва ступень лесенки, КБ. */
        public int thresholdKb;
        /** sha256 принятых байтов в hex. */
        public String sha = "";
        public boolean shaOk;
        public boolean watch;
        public String url = "";
        /** Пояснение для лога. */
        public String why = "";

        public boolean ok() { return verdict == Verdict.OK; }
        public boolean cut() { return verdict == Verdict.CUT; }

        /** Коротко — одна фраза. */
        public String sentence() {
            switch (verdict) {
                case OK:    return "через туннель прошло " + kb(want) + " КБ за " + seconds(ms) + " с";
                case CUT:   return "туннель режут, порог ~" + thresholdKb + " КБ";
                case SHORT: return "через туннель дошло " + kb(got) + " КБ из " + kb(want);
                case DEAD:
                default:    return "через туннель не прошло ничего";
            }
        }

        /** Для лога — длиннее, с числами, sha256, пояснением и URL. */
        public String logLine() {
            StringBuilder b = new StringBuilder();
            b.append(watch ? "проба объёмом (сторож)" : "проба объёмом");
            b.append(": ").append(got).append(" Б из ").append(want)
                    .append(" за ").append(seconds(ms)).append(" с — ").append(sentence());
            if (want > 0) b.append(" [").append(percent(got, want)).append("%]");
            if (!sha.isEmpty()) {
                b.append("; sha256 ").append(shaOk ? "совпал" : "НЕ совпал").append(" ").append(shortSha(sha));
            }
            if (!why.isEmpty()) b.append("; ").append(why);
            b.append("; источник ").append(url);
            return b.toString();
        }
    }

    /** Цель пробы объёмом. */
    public static final class Target {
        public String url = "";
        public String sha = "";
        public int bytes;
        /** Метка источника цели. */
        public String source = "запасная";

        Target() {}

        Target(String u, String s, int b, String src) {
            url = u;
            sha = s == null ? "" : s;
            bytes = b;
            source = src;
        }
    }

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private VolumeProbe() {}

    // ---------------------------------------------------------------- классификация

    /**
     * Чистый классификатор — никакого IO.
     *
     * @param got   принятые байты
     * @param want  ждали
     * @param done  тело дочитано до размера цели
     * @param sha   sha256 принятых байтов
     * @param shaOk совпал с ожидаемым
     * @param ms    сколько заняла
     * @param why   почему не дошло (для лога)
     */
    static Result classify(int got, int want, boolean done, String sha, boolean shaOk, long ms, String why) {
        // got is clamped at zero. With the 32 KiB watch probe, any partial body lands in CUT,
        // because SHORT by size needs more than 32 KiB.
        Result r = new Result();
        r.got = Math.max(0, got);
        r.want = want;
        r.ms = ms;
        r.sha = sha == null ? "" : sha;
        r.shaOk = shaOk;
        r.why = why == null ? "" : why;

        // An empty expected sha makes shaOk false, so such a target can reach SHORT but never OK.
        if (done && r.got >= want) {
            if (shaOk) {
                r.verdict = Verdict.OK;
                // Clears any reason passed in, so an OK result logs none.
                r.why = "";
            } else {
                // Размер дошёл, но содержимое не то, что ждали.
                r.verdict = Verdict.SHORT;
                r.why = (r.why.isEmpty() ? "" : r.why + "; ")
                        + "размер совпал, а содержимое другое — поток портят";
            }
        } else if (r.got == 0) {
            r.verdict = Verdict.DEAD;
            if (r.why.isEmpty()) r.why = "ни одного байта";
        } else if (r.got <= CUT_MAX_RUNTIME) {
            // Оборвалось в пределах первых 32 КиБ — поток режут.
            r.verdict = Verdict.CUT;
            r.thresholdKb = thresholdKb(r.got);
        } else {
            // Дошло больше 32 КиБ, но не всё.
            r.verdict = Verdict.SHORT;
            r.thresholdKb = thresholdKb(r.got);
            if (r.why.isEmpty()) r.why = "поток оборвался";
        }
        return r;
    }

    /** Ближайшая к принятому объёму ступень лесенки, КБ. */
    static int thresholdKb(int got) {
        // Rounds to whole KiB first, then picks the nearest step, and ties go up. For example, 24
        // KiB is 8 away from both 16 and 32 and yields 32, and 160 KiB yields 256.
        int gotKb = (int) Math.round(got / 1024.0);
        int best = LADDER_KB[0];
        int bestD = Integer.MAX_VALUE;
        for (int kb : LADDER_KB) {
            int d = Math.abs(kb - gotKb);
            // При равном расстоянии берём большую ступень.
            if (d < bestD || (d == bestD && kb > best)) {
                bestD = d;
                best = kb;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- цель

    /**
     * Цель пробы объёмом для данного размера. Для полной пробы — цель с сервера из
     * кэша, если она подходит по размеру; иначе запасная.
     */
    public static Target target(Context ctx, int bytes) {
        if (bytes == FULL_BYTES) {
            try {
                JSONObject probe = Nodes.cachedProbe(ctx);
                if (probe != null) {
                    String url = probe.optString("url", "");
                    int sz = probe.optInt("size", 0);
                    // A server target is used only when its size equals the full probe or is
                    // unset, and an unset size becomes FULL_BYTES. Any failure reading the cache
                    // falls through to the pinned target.
                    if (!url.isEmpty() && (sz == bytes || sz <= 0)) {
                        String sha = probe.optString("sha256", "");
                        return new Target(url, sha, sz > 0 ? sz : bytes, "сервер");
                    }
                }
            } catch (Throwable ignored) {}
        }
        return pinned(bytes);
    }

    /**
     * Запасная цель. Нестандартный размер округляется вниз до ступени лесенки,
     * но не ниже первой.
     */
    static Target pinned(int bytes) {
        String sha = PINNED.get(bytes);
        if (sha == null) {
            // Rounds down to the largest ladder step not above bytes, but never below 8 KiB. For
            // example, 100000 becomes 65536, 4000 becomes 8192, and anything over 256 KiB becomes
            // 262144.
            int round = LADDER_KB[0] * 1024;
            for (int kb : LADDER_KB) {
                if (kb * 1024 <= bytes) round = kb * 1024;
            }
            sha = PINNED.get(round);
            bytes = round;
        }
            return new Target("https://speed.cloudflare.com/__down?bytes=" + bytes,
                    sha == null ? "" : sha, bytes, "запасная");
    }

    /** Размеры ступеней лесенки в байтах, по возрастанию. */
    public static List<Integer> ladder() {
        List<Integer> out = new ArrayList<>();
        // For example, this gives 8192, 16384, 32768, 65536, 262144.
        for (int kb : LADDER_KB) out.add(kb * 1024);
        return out;
    }

    // ---------------------------------------------------------------- форматирование

    static int kb(int bytes) {
        // Rounds to the nearest whole KiB, so 1536 bytes gives 2.
        return Math.max(0, (int) Math.round(bytes / 1024.0));
    }

    static String seconds(long ms) {
        // Locale.ROOT keeps the decimal separator a dot, so 12345 ms gives "12.3".
        return String.format(Locale.ROOT, "%.1f", ms / 1000.0);
    }

    static int percent(int got, int want) {
        if (want <= 0) return 0;
        return (int) Math.round(got * 100.0 / want);
    }

    static String shortSha(String sha) {
        // Returns the first 12 characters followed by an ellipsis. Shorter input comes back as is,
        // and null becomes "".
        return (sha == null || sha.length() < 12) ? (sha == null ? "" : sha) : sha.substring(0, 12) + "…";
    }

    // ---------------------------------------------------------------- fetch

    /**
     * Скачивает цель по HTTPS и классифицирует результат. Блокирующий.
     * Тело читается не дальше размера цели и не дольше {@code deadlineMs}.
     */
    public static Result fetch(Target target, int deadlineMs, boolean watch) {
        Result r = new Result();
        if (target == null || target.url == null || target.url.trim().isEmpty() || target.bytes <= 0) {
            r.verdict = Verdict.DEAD;
            r.why = "цель пробы не задана";
            return r;
        }
        r.want = target.bytes;
        r.url = target.url;
        r.watch = watch;

        long t0 = SystemClock.elapsedRealtime();
        Socket sock = null;
        InputStream in = null;
        boolean bodyDone = false;
        int got = 0;
        String why = "";

        MessageDigest md = null;
        try { md = MessageDigest.getInstance("SHA-256"); } catch (Exception ignored) { }

        try {
            String host = hostOf(target.url);
            int port = portOf(target.url);
            String path = pathOf(target.url);
            // This return and the non-200 one below skip classify, leaving got at 0 and the
            // verdict DEAD. The finally block still closes the socket.
            if (host.isEmpty()) {
                r.verdict = Verdict.DEAD;
                r.why = "в адресе пробы нет имени";
                return r;
            }

            // Сначала обычное TCP-соединение с тайм-аутом, затем TLS поверх него.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(addrs[0], port), CONNECT_MS);
            plain.setSoTimeout(CONNECT_MS);
            // autoClose is true, so closing sock in the finally block also closes the TCP socket.
            // Only the first resolved address is tried.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host, port, true);
            sock = ssl;
            ssl.setSoTimeout(CONNECT_MS);
            ssl.startHandshake();

            String request = new StringBuilder()
                    .append("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(host).append("\r\n")
                    .append("User-Agent: svyaz-probe/").append(watch ? "watch" : "full").append("\r\n")
                    .append("Accept: */*\r\n")
                    .append("Accept-Encoding: identity\r\n")
                    .append("Cache-Control: no-cache\r\n")
                    .append("Connection: close\r\n\r\n")
                    .toString();
            OutputStream out = ssl.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.flush();

            in = ssl.getInputStream();

            // Заголовки читаем побайтно до пустой строки, чтобы sha считался только по телу.
            StringBuilder head = new StringBuilder();
            int b;
            // Reads one byte at a time so no body byte is buffered past the blank line. A header
            // over 8 KiB stops the scan.
            while ((b = in.read()) >= 0) {
                head.append((char) b);
                int n = head.length();
                if (n >= 4 && head.charAt(n - 4) == '\r' && head.charAt(n - 3) == '\n'
                        && head.charAt(n - 2) == '\r' && head.charAt(n - 1) == '\n') break;
                if (n > 8 * 1024) break;
            }
            // The first 12 characters, such as "HTTP/1.1 200", are used only in the log message.
            String status = head.length() >= 12 ? head.substring(0, 12) : head.toString();
            String[] statusParts = head.toString().split("\r\n", 2)[0].split(" ");
            if (statusParts.length < 2 || !statusParts[1].equals("200")) {
                r.verdict = Verdict.DEAD;
                r.ms = SystemClock.elapsedRealtime() - t0;
                r.why = "сервер пробы ответил " + status.trim();
                return r;
            }

            // Тело читаем не дальше размера цели, проверяя срок между чтениями.
            byte[] buf = new byte[4096];
            int n;
            while (got < target.bytes) {
                // The deadline is checked only between reads, so one blocked read can overrun it
                // by up to CONNECT_MS. A full probe can therefore end near 18 s rather than 12 s.
                if (SystemClock.elapsedRealtime() - t0 > deadlineMs) {
                    why = "не успело за " + seconds(deadlineMs) + " с";
                    break;
                }
                // Never asks for more than the remaining bytes, so the hash covers at most the
                // target size even if the server sends more.
                int want = Math.min(buf.length, target.bytes - got);
                try {
                    n = in.read(buf, 0, want);
                } catch (SocketTimeoutException te) {
                    why = "поток встал (нет данных " + (CONNECT_MS / 1000) + " с)";
                    break;
                }
                if (n < 0) { why = "поток закончился раньше срока"; break; }
                if (n == 0) continue;
                if (md != null) md.update(buf, 0, n);
                got += n;
            }
            boolean done = got >= target.bytes;
            bodyDone = done;
        } catch (SocketTimeoutException te) {
            why = "поток встал (нет данных " + (CONNECT_MS / 1000) + " с)";
        } catch (SSLException ssle) {
            why = "защищённое соединение не установилось: " + ssle.getMessage();
        } catch (SocketException se) {
            why = "соединение сброшено: " + se.getMessage();
        } catch (UnknownHostException uhe) {
            why = "имя пробы не разрешилось: " + uhe.getMessage();
        } catch (Exception e) {
            why = String.valueOf(e);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
            if (sock != null) try { sock.close(); } catch (Exception ignored) { }
        }

        long ms = SystemClock.elapsedRealtime() - t0;
        // There is no hash when nothing arrived or SHA-256 is unavailable, and shaOk is then
        // false. equalsIgnoreCase lets an upper-case expected hash match the lower-case hex
        // output.
        String sha = md == null || got <= 0 ? "" : hex(md.digest());
        boolean shaOk = !target.sha.isEmpty() && sha.equalsIgnoreCase(target.sha);

        Result out = classify(got, target.bytes, bodyDone, sha, shaOk, ms, why);
        out.url = target.url;
        out.watch = watch;
        return out;
    }

    /** Разбор URL пробы: хост, порт (по умолчанию 443), путь с запросом. */
    static String hostOf(String url) {
        try { return new URL(url).getHost(); } catch (Exception e) { return ""; }
    }

    static int portOf(String url) {
        try {
            int p = new URL(url).getPort();
            // getPort is -1 when the URL has no port, and that maps to 443 whatever the scheme.
            return p > 0 ? p : 443;
        } catch (Exception e) { return 443; }
    }

    static String pathOf(String url) {
        try {
            URL u = new URL(url);
            // An empty path becomes "/". The query is kept and the fragment dropped.
            String p = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            if (u.getQuery() != null) p += "?" + u.getQuery();
            return p;
        } catch (Exception e) { return "/"; }
    }

    /** Байты в hex, нижний регистр, без разделителей. */
    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // "%02x" prints a byte as two unsigned digits, so byte -85 becomes "ab".
        for (byte x : d) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }
}
