package online.sybevo.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in for the user's own server (not a real one) that the own-server setup reaches over SSH:
 * Debian's openssh-server ({@code /usr/sbin/sshd}, package openssh-server) started with its own
 * config on 127.0.0.1 inside the test network namespace, for a throw-away user made at test time
 * (an ordinary user with root through sudo without a password, from a sudoers drop-in, since the
 * setup needs root; no password, so a password never fits) who logs in with a throw-away RSA key;
 * SFTP is on. sshd runs in mount and PID namespaces of its own: /run is empty (no systemd, so the
 * setup starts the node in the background), /usr/local/bin and /usr/local/etc are folders of this
 * server, so the setup's files stay off the machine's own. The Xray that the setup finds installed
 * there is the stand-in stubs/server/engine/xray. {@link #close} ends sshd and all that it started,
 * removes the user, the drop-in, what the setup uploaded and the server's folders.
 */
public final class OwnServer implements AutoCloseable {

    /** Per namespace, so that checkouts testing side by side (SYBEVO_NS) keep their users apart. */
    public static final String USER = "svybyos" + (System.getenv("SYBEVO_NS") == null ? "" : "-" + System.getenv("SYBEVO_NS"));
    private static final Path SUDOERS = Path.of("/etc/sudoers.d", USER);

    public final int port;
    /** The user's private key, PEM text, as the user pastes it into the form. */
    public final String key;
    /** The host key's fingerprint as ssh-keygen prints it ("SHA256:…"). */
    public final String hostFingerprint;
    private final Path dir;
    private final Process sshd;

    private OwnServer(int port, String key, String hostFingerprint, Path dir, Process sshd) {
        this.port = port; this.key = key; this.hostFingerprint = hostFingerprint; this.dir = dir; this.sshd = sshd;
    }

    public static OwnServer start() throws Exception {
        return start(true);
    }

    /** With engine false the server has no Xray, and no internet to fetch one. */
    public static OwnServer start(boolean engine) throws Exception {
        Path dir = Files.createTempDirectory("own-server");
        Files.createDirectories(dir.resolve("bin"));
        Files.createDirectories(dir.resolve("etc"));
        if (engine) {
            Files.copy(Path.of("stubs/server/engine/xray"), dir.resolve("bin/xray"));
            Files.setPosixFilePermissions(dir.resolve("bin/xray"), PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        run("userdel", "-f", USER);
        Files.deleteIfExists(SUDOERS);
        // An upload left by an interrupted run would be root's, and the user could not replace it.
        Files.deleteIfExists(Path.of("/tmp/svy-setup.sh"));
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", dir.resolve("user_key").toString());
        Files.copy(dir.resolve("user_key.pub"), dir.resolve("authorized_keys"));
        if (run("useradd", "-M", "-d", dir.toString(), "-s", "/bin/bash", "-p", "*", USER) != 0)
            throw new IllegalStateException("useradd failed");
        // Root through "sudo -n"; SSH_CONNECTION kept, as the setup script takes its address from it.
        Files.writeString(SUDOERS, USER + " ALL=(ALL) NOPASSWD: ALL\nDefaults:" + USER + " env_keep += \"SSH_CONNECTION\"\n");
        Files.setPosixFilePermissions(SUDOERS, PosixFilePermissions.fromString("r--r-----"));
        // sshd reads the authorized keys as the user.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx--x--x"));
        Files.setPosixFilePermissions(dir.resolve("authorized_keys"), PosixFilePermissions.fromString("rw-r--r--"));
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        String cfg = "ListenAddress 127.0.0.1\n"
                + "HostKey " + dir.resolve("host_key") + "\n"
                + "PidFile " + dir.resolve("sshd.pid") + "\n"
                + "AuthorizedKeysFile " + dir.resolve("authorized_keys") + "\n"
                + "StrictModes no\nUsePAM no\nPermitRootLogin prohibit-password\n"
                + "PasswordAuthentication yes\nKbdInteractiveAuthentication no\n"
                + "AllowUsers " + USER + "\nSubsystem sftp internal-sftp\nLogLevel ERROR\n";
        Files.writeString(dir.resolve("sshd_config"), cfg);
        String mounts = "mount -t tmpfs tmpfs /run && mkdir /run/sshd"
                + " && mount --bind " + dir.resolve("bin") + " /usr/local/bin"
                + " && mount --bind " + dir.resolve("etc") + " /usr/local/etc";
        Process p = new ProcessBuilder("unshare", "--mount", "--pid", "--fork", "--kill-child", "sh", "-c",
                mounts + " && exec /usr/sbin/sshd -D -e -f " + dir.resolve("sshd_config") + " -p " + port)
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("sshd.log").toFile()).start();
        Process fp = new ProcessBuilder("ssh-keygen", "-l", "-E", "sha256", "-f", dir.resolve("host_key.pub").toString()).start();
        String fingerprint = new String(fp.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(" ")[1];
        fp.waitFor();
        OwnServer s = new OwnServer(port, Files.readString(dir.resolve("user_key")), fingerprint, dir, p);
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return s;
            } catch (Exception notYet) {
                if (!p.isAlive()) break;
                Thread.sleep(50);
            }
        }
        String log = Files.exists(dir.resolve("sshd.log")) ? Files.readString(dir.resolve("sshd.log")) : "";
        s.close();
        throw new IllegalStateException("sshd did not start: " + log);
    }

    /** The config that the setup wrote for the node (/usr/local/etc/svyaz/config.json on this server). */
    public String nodeConfig() throws Exception {
        return Files.readString(dir.resolve("etc/svyaz/config.json"));
    }

    private static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); return -1; }
        return p.exitValue();
    }

    @Override
    public synchronized void close() throws Exception {
        // unshare ignores SIGTERM; once killed, it kills sshd, the namespace's first process, and with
        // it every process the setup started there.
        sshd.destroyForcibly();
        sshd.waitFor(5, TimeUnit.SECONDS);
        run("userdel", "-f", USER);
        Files.deleteIfExists(SUDOERS);
        // What the setup left on "the server".
        Files.deleteIfExists(Path.of("/tmp/svy-setup.sh"));
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(f);
        }
    }
}
