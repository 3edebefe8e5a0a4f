/*
 * Sets up a remote server over SSH on a background thread and reports progress to a Listener as
 * four numbered steps. run starts a thread that calls work. work opens a session through
 * openSession, where host keys are pinned per host in SharedPreferences, then checks for root or
 * passwordless sudo and a supported OS. It then uploads the script with upload and runs it through
 * execStream, passing cleaned output lines on as notes. The script's output is parsed into a
 * Byos.Ready, after which the phone tries candidate addresses for TCP reachability and finally
 * attempts a TLS handshake with tlsProbe. Results go out through listener.done or listener.fail,
 * and the session is disconnected on every exit from work.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchChangedHostKeyException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sets up the user's own server over SSH: uploads and runs the install script,
 * reads back the connection parameters, then checks the node's port and TLS
 * from the phone and hands the result to the listener.
 */
public final class ByosClient {

    /** Where the install script is placed on the server. */
    static final String REMOTE_SCRIPT = "/tmp/svy-setup.sh";
    /**
     * Bound for each short command, 40 s.
     */
    static final long EXEC_TIMEOUT_MS = 40_000L;
    /**
     * 900 000 ms is 15 minutes, which matches the timeout message shown in work.
     */
    static final long INSTALL_TIMEOUT_MS = 900_000L;

    /**
     * work passes step indexes 0 to 3 to Listener.step, which makes four steps.
     */
    public static final int STEPS = 4;
    public static final String STEP_ACCESS = "Проверка доступа";
    public static final String STEP_CHECK = "Самопроверка";
    public static final String STEP_INSTALL = "Установка на сервер";
    public static final String STEP_PORT = "Открытие порта";

    private ByosClient() {}

    /**
     * Returns at once. Every listener callback is made from the new "byos-setup" thread, not from
     * the caller's thread.
     */
    public static void run(final Context ctx, final String host, final int port, final String user,
                           final String password, final String key, final String script,
                           final Listener listener) {
        new Thread(() -> work(ctx, host, port, user, password, key, script, listener), "byos-setup")
                .start();
    }

    private static void work(Context ctx, String host, int port, String user, String password,
                             String key, String script, final Listener listener) {
        // A null or blank script fails step 0 before any network work is done.
        if (script == null || script.trim().isEmpty()) {
            listener.step(0, "fail");
            listener.fail(Byos.noScript(), 0);
            return;
        }
        Session session = null;
        // Records the step in progress so the generic catch can mark that step failed. At 0 the
        // exception is classified as a connection problem; later values report an interrupted
        // install.
        int at = 0;
        try {
            listener.step(0, "run");
            listener.note("Соединяюсь с " + host + ":" + port + "…");
            session = openSession(ctx, host, port, user, password, key);

            // не root — пробуем sudo без пароля; любая ошибка тут значит «прав нет»
            String sudo = "";
            // The trimmed output of id -u must be exactly "0". Anything else means not root,
            // including the empty string exec returns for a failed command with no output.
            boolean root = "0".equals(exec(session, "id -u", EXEC_TIMEOUT_MS).trim());
            if (!root) {
                try {
                    // sudo -n never prompts, so a sudo that needs a password fails instead of
                    // waiting for input. A result of "0" means root through sudo, and the prefix
                    // is then put in front of the install command.
                    String probe = exec(session, "sudo -n id -u", EXEC_TIMEOUT_MS);
                    if ("0".equals(probe.trim())) {
                        sudo = "sudo -n ";
                        listener.note("Пользователь " + user + " не root — работаю через sudo");
                    } else {
                        listener.step(0, "fail");
                        listener.fail(Byos.noRoot(), 0);
                        return;
                    }
                } catch (Exception sudoDead) {
                    listener.step(0, "fail");
                    listener.fail(Byos.noRoot(), 0);
                    return;
                }
            }

            String osrelease = "";
            try {
                // If the read fails, osrelease stays empty and is still passed to osProblem.
                osrelease = exec(session, "cat /etc/os-release", EXEC_TIMEOUT_MS);
            } catch (Exception ignored) {
                // не смогли прочитать os-release — проверяем пустую строку
            }
            String unsupportedOs = Byos.osProblem(osrelease);
            if (unsupportedOs != null) {
                listener.step(0, "fail");
                listener.fail(Byos.badOs(unsupportedOs), 0);
                return;
            }
            // PRETTY_NAME feeds the notes and later serves as the fallback for ready.os.
            String osPretty = Byos.field(osrelease, "PRETTY_NAME");
            listener.step(0, "ok");
            listener.note(osPretty.isEmpty() ? "Доступ есть, права root"
                          : "Доступ есть, права root · " + osPretty);

            listener.step(1, "run");
            at = 1;
            listener.note("Передаю установщик…");
            // The upload must finish before the script is run from REMOTE_SCRIPT.
            upload(session, script);
            listener.note("Запускаю установку — это может занять до 10 минут");
            String out;
            try {
                // execStream discards the channel's stderr, so 2>&1 folds the script's errors into
                // stdout, where both the parser and the callback see them. A line is shown only if
                // it is non-empty after clean and shorter than 220 characters.
                out = execStream(session, sudo + "bash " + REMOTE_SCRIPT + " 2>&1", INSTALL_TIMEOUT_MS, line -> {
                    // 2>&1 — stderr идёт в общий вывод; на экран только короткие очищенные строки
                    String show = clean(line);
                    if (!show.isEmpty() && show.length() < 220) listener.note(show);
                });
            } catch (java.net.SocketTimeoutException stuck) {
                // Only a timeout of the install gets this message. Any other exception reaches the
                // outer catch with at set to 1.
                listener.step(1, "fail");
                listener.fail(Byos.script("Установка не закончилась за 15 минут. Проверьте сервер "
                        + "и повторите: второй запуск ничего не ломает."), 1);
                return;
            }
            final Byos.Ready ready;
            try {
                // The connection parameters are parsed from the full collected output, and a parse
                // failure is reported against step 1.
                ready = Byos.parseReady(out);
            } catch (Byos.Fail f) {
                listener.step(1, "fail");
                listener.fail(f, 1);
                return;
            }
            // When the installer reports no OS name, the PRETTY_NAME read earlier fills it in.
            if (ready.os.isEmpty()) ready.os = osPretty;
            listener.step(1, "ok");
            listener.note(ready.port443Taken
                    ? "Установлено. Порт 443 был занят — узел поднят на " + ready.port
                    : "Установлено, узел слушает порт " + ready.port);

            listener.step(2, "run");
            at = 2;
            // пробуем адреса-кандидаты с телефона, пока один не ответит
            String reachableHost = null;
            int ping = -1;
            // Candidates come from the entered host and the installer's host. The first one with a
            // positive ping wins, and that value is shown as milliseconds.
            for (String cand : Byos.hostCandidates(host, ready.host)) {
                listener.note("Проверяю порт с телефона: " + cand + ":" + ready.port);
                int p = Nodes.ping(ctx, cand, ready.port, 2, 5_000);
                if (p > 0) {
                    reachableHost = cand;
                    ping = p;
                    break;
                }
            }
            if (reachableHost == null) {
                listener.step(2, "fail");
                listener.fail(Byos.port(), 2);
                return;
            }
            // The comparison ignores case. When another candidate answered, ready.host is replaced
            // and the link is rebuilt, so the returned link points at the address the phone
            // reached.
            if (!reachableHost.equalsIgnoreCase(ready.host)) {
                // адрес из установщика не ответил — берём тот, что ответил, и пересобираем ссылку
                listener.note("Установщик определил адрес " + ready.host
                        + " — с телефона он не отвечает; беру введённый " + reachableHost);
                ready.host = reachableHost;
                try {
                    ready.link = Byos.makeLink(ready.uuid, ready.host, ready.port, ready.pbk,
                            ready.sid, ready.sni, "");
                } catch (Byos.Fail f) {
                    listener.step(2, "fail");
                    listener.fail(f, 2);
                    return;
                }
            }
            listener.step(2, "ok");
            listener.note("Порт открыт, ответ " + ping + " мс");

            listener.step(3, "run");
            at = 3;
            // TCP ответил — пробуем TLS-рукопожатие с SNI узла
            String tls = tlsProbe(ready.host, ready.port, ready.sni, 8_000);
            listener.step(3, "ok");
            listener.note(tls);
            listener.done(ready, osPretty);
        } catch (Byos.Fail f) {
            // A Byos.Fail that escapes the steps is reported with atStep -1, and no step is marked
            // failed.
            listener.fail(f, -1);
        } catch (Exception e) {
            Log.i("SVYAZ-BYOS", "исключение: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            listener.step(at, "fail");
            listener.fail(at == 0 ? classify(e)
                    : Byos.script("Связь с сервером прервалась во время установки. "
                    + "Повторите: второй запуск ничего не ломает."), at);
        } finally {
            // Runs on every exit from work, including the early returns.
            if (session != null) try { session.disconnect(); } catch (Exception ignore) {}
        }
    }

    static Session openSession(Context ctx, String host, int port, String user, String password,
                               String key) throws Exception {
        JSch jsch = new JSch();
        jsch.setHostKeyRepository(new Pins(ctx));
        // A null key is treated as empty. A non-empty key gets a trailing newline before it is
        // loaded as the identity "byos".
        String k = key == null ? "" : key.trim();
        if (!k.isEmpty()) {
            if (!k.endsWith("\n")) k += "\n";
            jsch.addIdentity("byos", k.getBytes(StandardCharsets.UTF_8), null, null);
        }
        Session s = jsch.getSession(user, host, port);
        // The password is used only when no key was given, and an empty password is never set.
        if (k.isEmpty()) {
            if (password == null) password = "";
            if (!password.isEmpty()) s.setPassword(password);
        }
        Properties cfg = new Properties();
        // With "yes", JSch consults Pins and refuses a key that Pins reports as CHANGED, throwing
        // JSchChangedHostKeyException, which classify maps to Byos.hostKey.
        cfg.put("StrictHostKeyChecking", "yes"); // host key: Pins below
        cfg.put("PreferredAuthentications", "publickey,password,keyboard-interactive");
        s.setConfig(cfg);
        // Sends a keepalive every 20 s so the session is not left idle during the long install.
        s.setServerAliveInterval(20_000);
        s.connect(15_000);
        return s;
    }

    static String exec(Session s, String cmd, long timeoutMs) throws Exception {
        return execStream(s, cmd, timeoutMs, null);
    }

    /**
     * Runs a command and returns its stdout. With a callback, every non-empty
     * output line (up to 4000 bytes) is passed on as it arrives. Throws
     * SocketTimeoutException once the deadline from start has passed.
     */
    static String execStream(Session s, String cmd, long timeoutMs, Consumer<String> onLine)
            throws Exception {
        ChannelExec ch = (ChannelExec) s.openChannel("exec");
        ch.setCommand(cmd);
        // Nothing is sent to the command's standard input.
        ch.setInputStream(null);
        ch.setErrStream(new ByteArrayOutputStream()); // stderr отбрасывается
        InputStream out = ch.getInputStream();
        ch.connect(5_000);
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The deadline counts from the start, not from the last output, so a script that keeps
        // printing still stops at timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                boolean data = false;
                // available() is polled instead of making a blocking read, so the deadline is
                // checked even while the command prints nothing.
                int av = out.available();
                if (av > 0) {
                    int n = out.read(buf, 0, Math.min(buf.length, av));
                    if (n > 0) {
                        data = true;
                        all.write(buf, 0, n);
                        // A \r or a \n ends a line, and empty lines are skipped, so "a\r\nb\n"
                        // yields "a" and "b". Bytes past 4000 are dropped until the next
                        // terminator. Trailing text with no terminator never reaches onLine but
                        // stays in the result.
                        if (onLine != null) for (int i = 0; i < n; i++) {
                            byte b = buf[i];
                            if (b == '\n' || b == '\r') {
                                if (line.size() > 0) {
                                    onLine.accept(line.toString("UTF-8"));
                                    line.reset();
                                }
                            } else if (line.size() < 4000) line.write(b);
                        }
                    }
                }
                // The loop ends only when the channel has closed and its output is fully drained.
                if (ch.isClosed() && out.available() == 0) break;
                if (System.currentTimeMillis() > deadline)
                    throw new java.net.SocketTimeoutException("exec timeout");
                // The thread sleeps 30 ms only after a pass that read nothing.
                if (!data) Thread.sleep(30);
            }
        } finally {
            // The channel is disconnected on timeout as well as on normal exit.
            try { ch.disconnect(); } catch (Exception ignore) {}
        }
        String result = all.toString("UTF-8");
        // ошибка без вывода при обычном exec — пустая строка
        if (ch.getExitStatus() > 0 && onLine == null && result.trim().isEmpty()) {
            return "";
        }
        return result;
    }

    /** SFTP endpoint /tmp/svy-setup.sh; base64 через exec как запасной путь. */
    static void upload(Session s, String script) throws Exception {
        byte[] data = script.getBytes(StandardCharsets.UTF_8);
        try {
            ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(8_000);
            try {
                sftp.put(new java.io.ByteArrayInputStream(data), REMOTE_SCRIPT);
            } finally {
                sftp.disconnect();
            }
            exec(s, "chmod 700 " + REMOTE_SCRIPT, EXEC_TIMEOUT_MS);
        } catch (Exception noSftp) {
            // Any failure in the SFTP path, including the chmod, falls back to this exec path.
            String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
            // The chunks are appended with >>, so a leftover .b64 file from an earlier run has to
            // be removed first.
            exec(s, "rm -f " + REMOTE_SCRIPT + ".b64", EXEC_TIMEOUT_MS);
            // Example: 4000 base64 characters go up as 1500, 1500 and 1000 characters in three
            // commands. The base64 alphabet has no single quote, so each single-quoted chunk
            // passes through unchanged.
            final int CHUNK = 1500;
            for (int i = 0; i < b64.length(); i += CHUNK)
                exec(s, "printf '%s' '" + b64.substring(i, Math.min(b64.length(), i + CHUNK))
                        + "' >> " + REMOTE_SCRIPT + ".b64", EXEC_TIMEOUT_MS);
            // Joined with &&, so the chmod and the cleanup run only if decoding succeeded.
            exec(s, "base64 -d " + REMOTE_SCRIPT + ".b64 > " + REMOTE_SCRIPT
                    + " && chmod 700 " + REMOTE_SCRIPT + " && rm -f " + REMOTE_SCRIPT + ".b64",
                    EXEC_TIMEOUT_MS);
        }
    }

    /**
     * TLS handshake with the node's SNI (or the host when no SNI is set).
     * Returns a status text for the user and never throws.
     */
    static String tlsProbe(String host, int port, String sni, int timeoutMs) {
        // The SNI name falls back to the host when sni is null or empty.
        String name = (sni == null || sni.isEmpty()) ? host : sni;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
                @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
            }}, new SecureRandom());
            try (Socket tcp = new Socket()) {
                // Both the connect and the reads during the handshake are bounded by timeoutMs.
                tcp.connect(new InetSocketAddress(host, port), timeoutMs);
                tcp.setSoTimeout(timeoutMs);
                // autoClose is true, so closing tls also closes the underlying tcp socket.
                SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(tcp, name, port, true);
                SSLParameters p = tls.getSSLParameters();
                // Sets SNI explicitly to name, the same name passed to createSocket.
                p.setServerNames(Collections.singletonList(new SNIHostName(name)));
                tls.setSSLParameters(p);
                tls.startHandshake();
                String proto = tls.getSession().getProtocol();
                tls.close();
                return "Проверено: порт отвечает по TLS (" + proto + ", имя " + name + ")";
            }
        } catch (Exception e) {
            // Any failure, from DNS to the handshake, yields this same text.
            return "Порт открыт. Рукопожатие TLS не подтвердилось — узел поднят, "
                    + "но проверка маскировки с телефона не прошла";
        }
    }

    /** Убирает символы ESC и отбрасывает строки, начинающиеся с «W:». */
    private static String clean(String s) {
        if (s == null) return "";
        String no = s.replace("\u001b", "").trim();
        // The W: check runs after trimming, so leading spaces don't hide such a line.
        return no.startsWith("W:") ? "" : no;
    }

    /**
     * The server's host key (SHA-256) is remembered at the first connection to each host and
     * port; a later connection that shows another key is refused before any password is sent.
     */
    private static final class Pins implements HostKeyRepository {
        private final SharedPreferences pins;

        Pins(Context ctx) { pins = ctx.getSharedPreferences("svyaz_byos_pins", Context.MODE_PRIVATE); }

        @Override public int check(String host, byte[] key) {
            String fp = TerminalActivity.fingerprint(key);
            // The pin is stored under "pin_" followed by the host string JSch passes in.
            String stored = pins.getString("pin_" + host, "");
            // The first key seen for a host is stored; apply writes it without waiting.
            if (stored.isEmpty()) pins.edit().putString("pin_" + host, fp).apply();
            // Returns OK when nothing was stored yet or the fingerprints match, and CHANGED
            // otherwise.
            return stored.isEmpty() || stored.equals(fp) ? OK : CHANGED;
        }
        /**
         * add and both removes do nothing, so the pins change only through check.
         */
        @Override public void add(HostKey hk, UserInfo ui) { }
        @Override public void remove(String host, String type) { }
        @Override public void remove(String host, String type, byte[] key) { }
        @Override public String getKnownHostsRepositoryID() { return "byos"; }
        /**
         * Both lookups return an empty array.
         */
        @Override public HostKey[] getHostKey() { return new HostKey[0]; }
        @Override public HostKey[] getHostKey(String host, String type) { return new HostKey[0]; }
    }

    static Byos.Fail classify(Throwable t) {
        // The message is lowercased with Locale.ROOT so the substring matches don't depend on the
        // device locale; a null message becomes "".
        String m = (t.getMessage() == null ? "" : t.getMessage()).toLowerCase(Locale.ROOT);
        // Type checks come before the message checks, so a Byos.Fail passes through unchanged.
        if (t instanceof Byos.Fail) return (Byos.Fail) t;
        if (t instanceof JSchChangedHostKeyException) return Byos.hostKey();
        // The substrings are tested in order, so a message holding both "auth fail" and "timeout"
        // counts as an auth error.
        if (m.contains("auth fail") || m.contains("auth cancel") || m.contains("userauth") || m.contains("invalid key"))
            return Byos.auth();
        if (m.contains("timeout") || m.contains("timed out")) return Byos.noNet();
        if (m.contains("refused") || m.contains("unknownhost") || m.contains("unreachable")
                || m.contains("no route") || m.contains("connection reset"))
            return Byos.noNet();
        // The fallback when no type or substring matched.
        return Byos.Fail.of("net", "Не удалось подключиться",
                "Сервер не принял соединение по SSH. Проверьте адрес, порт и что SSH на сервере включён.");
    }

    public interface Listener {
        /**
         * Step indexes run 0 to 3, the same as in work.
         */
        void step(int step, String state); // run | ok | fail
        void note(String text);
        void done(Byos.Ready ready, String osPretty);
        /**
         * atStep is -1 when the failure is not tied to a step.
         */
        void fail(Byos.Fail f, int atStep);
    }
}
