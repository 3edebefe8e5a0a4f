/*
 * Compresses a text packet with gzip and uploads it into an app folder through the Disk REST API,
 * using an OAuth token, and returns the packet name. upload checks the token and body, packs the
 * bytes and checks their size, then makes two requests through an Opener. The first is a GET that
 * asks for an upload address, which href scans out of the JSON reply. The second is a PUT of the
 * bytes to that address. read and tail turn replies into short error text.
 */
package online.sybevo.vpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

/**
 * Дисковый канал: устройство загружает свой исходящий пакет (gzip) в каталог
 * приложения на Яндекс.Диске по OAuth-токену.
 *
 * Транспорт (HttpURLConnection) подставляется через {@link Opener}.
 */
public final class DiskChannel {
    private DiskChannel() {}

    /** API Диска и каталог пакетов. */
    public static final String API = "https://cloud-api.yandex.net/v1/disk";
    public static final String DIR = "app:/svyaz-journals";
    /** Предельный размер сжатого пакета. */
    public static final int MAX_PACKET = 2 * 1024 * 1024;

    public static final int CONNECT_MS = 3000;
    public static final int READ_MS = 15000;

    /** Токен задан, если после обрезки пробелов в нём больше 10 символов. */
    public static boolean enabled(String token) {
        // Eleven or more characters after trimming pass. A null, blank or shorter token makes
        // upload throw before any network call.
        return token != null && token.trim().length() > 10;
    }

    /** Имя пакета: до 48 допустимых символов source + метка, .log.gz. */
    public static String packetName(String source, long unixNano) {
        // Keeps only letters, digits, '.', '-' and '_', and stops once 48 are kept. For example, "
        // dev#1/a " with unixNano 42 gives "dev1a-42.log.gz", and a null or fully rejected source
        // becomes "unknown".
        StringBuilder a = new StringBuilder();
        String s = source == null ? "" : source.trim();
        for (int i = 0; i < s.length() && a.length() < 48; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') a.append(c);
        }
        if (a.length() == 0) a.append("unknown");
        return a + "-" + unixNano + ".log.gz";
    }

    /** gzip текста в UTF-8. */
    public static byte[] pack(String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream(b);
        g.write(text.getBytes("UTF-8"));
        // finish writes the last deflate block and the gzip trailer into the buffer; without it
        // toByteArray would return an incomplete stream.
        g.finish();
        g.close();
        return b.toByteArray();
    }

    /** Проброс транспорта: открывает соединение по адресу. */
    public interface Opener {
        /**
         * upload calls this twice: once for the API address and once for the upload address
         * returned by the first request.
         */
        HttpURLConnection open(String url) throws Exception;
    }

    public static final Opener DIRECT = new Opener() {
        @Override
        public HttpURLConnection open(String url) throws Exception {
            return (HttpURLConnection) new URL(url).openConnection();
        }
    };

    /** Загружает один пакет на Диск; возвращает имя загруженного пакета. */
    public static String upload(String token, String source, long unixNano, String body, Opener open)
            throws Exception {
        return upload(API, DIR, token, source, unixNano, body, open);
    }

    public static String upload(String api, String dir, String token, String source, long unixNano,
                                String body, Opener open) throws Exception {
        // Both checks run before compression and before any connection is opened.
        if (!enabled(token)) throw new IllegalStateException("токен Диска не задан");
        if (body == null || body.trim().isEmpty()) throw new IllegalArgumentException("пустой пакет");
        byte[] gz = pack(body);
        if (gz.length > MAX_PACKET) {
            throw new IllegalStateException("пакет " + gz.length + " Б больше лимита " + MAX_PACKET);
        }
        String name = packetName(source, unixNano);
        // The full path, such as "app:/svyaz-journals/dev1a-42.log.gz", is URL-encoded into the
        // query, so ':' and '/' are sent as escapes.
        String path = dir + "/" + name;

        // 1) Выпрашиваем адрес заливки (с перезаписью).
        HttpURLConnection step1 = open.open(api + "/resources/upload?overwrite=true&path="
                + URLEncoder.encode(path, "UTF-8"));
        try {
            step1.setRequestMethod("GET");
            // The token is trimmed the same way enabled measured it. Only this first request
            // carries the Authorization header; the PUT to href has none.
            step1.setRequestProperty("Authorization", "OAuth " + token.trim());
            step1.setRequestProperty("User-Agent", "svyaz-app/disk-channel");
            step1.setConnectTimeout(CONNECT_MS);
            step1.setReadTimeout(READ_MS);
            int code = step1.getResponseCode();
            // The body is read before the code is checked, so a failure message can include the
            // server's text.
            String body1 = read(step1);
            if (code != 200) {
                throw new IllegalStateException("Диск: адрес загрузки ответил " + code + " " + tail(body1));
            }
            String href = href(body1);
            if (href == null) throw new IllegalStateException("Диск: в ответе нет адреса загрузки");

            // 2) Льём байты (201 создан / 202 принято / 200 перезаписан — все на успех).
            HttpURLConnection up = open.open(href);
            try {
                up.setRequestMethod("PUT");
                up.setDoOutput(true);
                // The byte count is known up front, so the body goes out with a fixed
                // Content-Length instead of being buffered or chunked.
                up.setFixedLengthStreamingMode(gz.length);
                up.setRequestProperty("User-Agent", "svyaz-app/disk-channel");
                up.setConnectTimeout(CONNECT_MS);
                up.setReadTimeout(READ_MS);
                up.getOutputStream().write(gz);
                up.getOutputStream().flush();
                int c = up.getResponseCode();
                if (c != 201 && c != 202 && c != 200) {
                    throw new IllegalStateException("Диск: загрузка ответила " + c + " " + tail(read(up)));
                }
            } finally {
                // Each connection is disconnected in its own finally block, the PUT before the
                // GET, whether its step succeeded or threw.
                up.disconnect();
            }
        } finally {
            step1.disconnect();
        }
        return name;
    }

    /** Достаёт "href" из ответа Диска без JSON-зависимости. */
    static String href(String json) {
        if (json == null) return null;
        int k = json.indexOf("\"href\"");
        if (k < 0) return null;
        int q1 = json.indexOf('"', json.indexOf(':', k) + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2).replace("\\/", "/").replace("\\u0026", "&");
    }

    static String read(HttpURLConnection c) {
        try {
            // Codes of 400 and above are read from the error stream. Any exception yields an empty
            // string.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Reading stops at end of stream or once 8192 or more bytes are held, so the text is
            // bounded only roughly, not to an exact size.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && b.size() < 8192) b.write(buf, 0, n);
            in.close();
            return new String(b.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String tail(String s) {
        if (s == null) return "";
        return s.length() > 160 ? s.substring(0, 160) + "…" : s;
    }

}
