package online.sybevo.vpn;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in SSH server for tests (not a real host): Debian's openssh-server started on 127.0.0.1
 * inside the test's network namespace, with a throw-away user and keys made at test time. The
 * test JVM runs as root there, so it can add the user and start /usr/sbin/sshd.
 */
final class SshdFixture implements AutoCloseable {

    static final String USER = "svyterm";

    final int port;
    /** The client's private key (OpenSSH text), the one the user's authorized_keys allows. */
    final String clientKey;
    /** The host key's fingerprint as ssh-keygen prints it ("SHA256:…"). */
    final String hostFingerprint;
    private final Process sshd;

    private SshdFixture(int port, String clientKey, String hostFingerprint, Process sshd) {
        this.port = port; this.clientKey = clientKey; this.hostFingerprint = hostFingerprint; this.sshd = sshd;
    }

    static SshdFixture start() throws Exception {
        if (run("id", "-u", USER) != 0) run("useradd", "-m", "-s", "/bin/bash", USER);
        run("usermod", "-p", "*", USER);   // no password, but not a locked account
        Path dir = Files.createTempDirectory("sshd");
        new File(dir.toString()).setReadable(true, false);
        new File(dir.toString()).setExecutable(true, false);
        check(run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host"));
        check(run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/client"));
        Files.copy(dir.resolve("client.pub"), dir.resolve("authorized_keys"));
        new File(dir + "/authorized_keys").setReadable(true, false);
        Process fp = new ProcessBuilder("ssh-keygen", "-l", "-E", "sha256", "-f", dir + "/host.pub").start();
        String fingerprint = new String(fp.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split(" ")[1];
        fp.waitFor();

        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
        Files.writeString(dir.resolve("sshd_config"), String.join("\n",
                "Port " + port, "ListenAddress 127.0.0.1", "HostKey " + dir + "/host",
                "PidFile " + dir + "/sshd.pid", "AuthorizedKeysFile " + dir + "/authorized_keys",
                "StrictModes no", "UsePAM no", "PasswordAuthentication no",
                "KbdInteractiveAuthentication no", "PubkeyAuthentication yes", "AllowUsers " + USER, ""));
        Files.createDirectories(Path.of("/run/sshd"));
        Process p = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        long until = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", port), 500); break; }
            catch (Exception e) {
                if (!p.isAlive() || System.currentTimeMillis() > until)
                    throw new IllegalStateException("sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
                Thread.sleep(50);
            }
        }
        return new SshdFixture(port, Files.readString(dir.resolve("client")), fingerprint, p);
    }

    private static int run(String... cmd) throws Exception {
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    private static void check(int rc) { if (rc != 0) throw new IllegalStateException("exit " + rc); }

    @Override public void close() throws Exception {
        sshd.destroy();
        sshd.waitFor();
    }
}
