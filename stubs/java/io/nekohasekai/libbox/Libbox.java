// Stand-in for the sing-box engine binding (io.nekohasekai.libbox 1.12, gomobile AAR), not the real
// library: only the members the app calls. It checks the config it is given and reports through the
// PlatformInterface; it moves no packets.
package io.nekohasekai.libbox;

public abstract class Libbox {
    private static volatile SetupOptions options;

    private Libbox() {}

    public static void setup(SetupOptions o) throws Exception {
        if (o == null || o.basePath().isEmpty()) throw new Exception("setup: base path is empty");
        options = o;
    }

    /** Checks the config as sing-box would decode it; a bad one is refused here, before start. */
    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        if (options == null) throw new Exception("libbox: setup was not called");
        if (platform == null) throw new Exception("missing platform interface");
        return new BoxService(ConfigCheck.check(configContent), platform);
    }
}
