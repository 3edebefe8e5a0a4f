package online.sybevo.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the user's own server (not a real one) that the own-server setup reaches over SSH:
 * Debian's openssh-server ({@code /usr/sbin/sshd}, package openssh-server) started with its own
 * config on 127.0.0.1 inside the test network namespace, for a throw-away user made at test time
 * (an ordinary user with root through sudo without a password, from a sudoers drop-in, since the
 * setup needs root; no password, so a password never fits) who logs in with a throw-away RSA key;
 * SFTP is on. The node port that the installed server would open is a plain TLS listener on
 * 127.0.0.1 ({@link #openNode}). {@link #close} stops sshd, removes the user, the drop-in and what
 * the setup uploaded.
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
    private ServerSocket node;

    private OwnServer(int port, String key, String hostFingerprint, Path dir, Process sshd) {
        this.port = port; this.key = key; this.hostFingerprint = hostFingerprint; this.dir = dir; this.sshd = sshd;
    }

    public static OwnServer start() throws Exception {
        Path dir = Files.createTempDirectory("own-server");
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
        Files.createDirectories(Path.of("/run/sshd"));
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
        Process p = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString(),
                "-p", String.valueOf(port)).redirectErrorStream(true)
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

    /** Opens the node's port: a TLS listener on 127.0.0.1 (certificate: the stub server's). */
    public synchronized void openNode(int nodePort) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket ss = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", nodePort));
        node = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (SSLSocket c = (SSLSocket) ss.accept()) {
                    c.setSoTimeout(3000);
                    c.startHandshake();
                } catch (Exception ignored) {
                    // a TCP-only probe or a closed listener
                }
            }
        }, "own-server-node");
        t.setDaemon(true);
        t.start();
    }

    private static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); return -1; }
        return p.exitValue();
    }

    @Override
    public synchronized void close() throws Exception {
        if (node != null) node.close();
        sshd.destroy();
        sshd.waitFor(5, TimeUnit.SECONDS);
        run("userdel", "-f", USER);
        Files.deleteIfExists(SUDOERS);
        // What the setup left on "the server".
        Files.deleteIfExists(Path.of("/tmp/svy-setup.sh"));
        File[] files = dir.toFile().listFiles();
        for (File f : files == null ? new File[0] : files) Files.deleteIfExists(f.toPath());
        Files.deleteIfExists(dir);
    }
}
