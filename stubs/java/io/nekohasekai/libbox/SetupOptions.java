// Stand-in for the sing-box engine binding (io.nekohasekai.libbox 1.12, gomobile AAR), not the real
// library: only the members the app calls. It checks the config it is given and reports through the
// PlatformInterface; it moves no packets.
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath = "", workingPath = "", tempPath = "", username = "";
    private boolean fixAndroidStack;

    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setUsername(String v) { username = v; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }

    String basePath() { return basePath; }
}
