/*
 * Talks JSON over HTTP to a room server through HttpURLConnection. Each public method names an
 * endpoint and hands off to request, which sends the optional token header and body, reads the
 * reply and parses it into a map. A reply that is not JSON is replaced by a map holding a fixed
 * error message. A status of 400 or above becomes a RoomsException carrying that map, and I/O
 * failures become a RoomsException with status 503. Each call opens and disconnects its own
 * connection, so an instance holds only its fixed settings.
 */
package online.sybevo.rooms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** HTTP client for Business Rooms. Uses only java.net. HTTP 4xx/5xx and
 * connection failures turn into a {@link RoomsException} carrying the parsed
 * body. */
public final class RoomsClient {

    private final String baseUrl;
    private final String token;
    private final int timeoutMs;

    public RoomsClient(String baseUrl, String token) {
        this(baseUrl, token, 60000);
    }

    public RoomsClient(String baseUrl, String token, int timeoutMs) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        this.timeoutMs = timeoutMs;
    }

    public String url() {
        return baseUrl;
    }

    /** GET /health. */
    public Map<String, Object> health() throws RoomsException {
        return request("GET", "/health", null);
    }

    /** GET /manifest — registration document. */
    public Map<String, Object> registration() throws RoomsException {
        return request("GET", "/manifest", null);
    }

    /** POST /call — invoke a tool. */
    public Map<String, Object> call(String tool, Map<String, Object> args) throws RoomsException {
        return call(tool, args, false, 0);
    }

    /** POST /call with an explicit confirm flag. */
    public Map<String, Object> call(String tool, Map<String, Object> args, boolean confirm) throws RoomsException {
        return call(tool, args, confirm, 0);
    }

    /** POST /call; wait>0 asks the room to hold the request up to that many
     * seconds (capped at 30 here) for an async tool's result. */
    public Map<String, Object> call(String tool, Map<String, Object> args, boolean confirm, int waitSeconds)
            throws RoomsException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("tool", tool);
        // Copies args so that adding confirm never changes the caller's map; confirm travels
        // inside args, not at the top level of the request.
        Map<String, Object> argv = args != null ? new LinkedHashMap<>(args) : new LinkedHashMap<>();
        if (confirm) {
            argv.put("confirm", Boolean.TRUE);
        }
        request.put("args", argv);
        if (waitSeconds > 0) {
            // Sent as a long and clamped, so 45 becomes 30, while zero or a negative value leaves
            // the field out.
            request.put("wait", (long) Math.min(waitSeconds, 30));
        }
        return request("POST", "/call", Json.write(request));
    }

    /** GET /journal. */
    public Map<String, Object> journal() throws RoomsException {
        return request("GET", "/journal", null);
    }

    private Map<String, Object> request(String method, String path, String body) throws RoomsException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod(method);
            // Connecting is capped at 5 seconds even when reads may take longer; the default 60000
            // gives 5000 ms to connect and 60000 ms to read.
            conn.setConnectTimeout(Math.min(timeoutMs, 5000));
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Accept", "application/json");
            // With a null token the header is left off entirely.
            if (token != null) {
                conn.setRequestProperty("X-Room-Token", token);
            }
            if (body != null) {
                byte[] data = Json.utf8(body);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends an exact Content-Length, so the body is streamed rather
                // than buffered by the connection.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // Error replies are read from the error stream, which can be null; readAll turns null
            // into an empty string.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(stream);
            Map<String, Object> json;
            try {
                // An empty body yields an empty map, so an error status with no body ends up with
                // the message "HTTP " plus the status, e.g. "HTTP 404".
                json = text.length() == 0 ? new LinkedHashMap<>() : Json.parseObject(text);
            } catch (RuntimeException e) {
                json = new LinkedHashMap<>();
                json.put("error", "ответ не JSON");
            }
            if (status >= 400) {
                Object message = json.get("error");
                throw new RoomsException(status, message instanceof String
                        ? (String) message : ("HTTP " + status), json);
            }
            return json;
        } catch (RoomsException e) {
            throw e;
        } catch (IOException e) {
            Map<String, Object> body2 = new LinkedHashMap<>();
            body2.put("error", "комната недоступна");
            throw new RoomsException(503, "комната недоступна", body2);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports end (-1), collecting the raw bytes before decoding
            // them as UTF-8 all at once.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return Json.fromUtf8(out.toByteArray());
    }

    /** HTTP-level error from the room; {@link #body} holds the parsed JSON body. */
    public static final class RoomsException extends Exception {
        /**
         * Either the server's own status or 503 for transport failures.
         */
        public final int httpStatus;
        public final Map<String, Object> body;

        public RoomsException(int httpStatus, String message, Map<String, Object> body) {
            super(message);
            this.httpStatus = httpStatus;
            this.body = body;
        }
    }
}
