// Stand-in for the sing-box engine binding (io.nekohasekai.libbox 1.12, gomobile AAR), not the real
// library: only the members the app calls. It checks the config it is given and reports through the
// PlatformInterface; it moves no packets.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private int index, mtu, flags, type;
    private String name = "";
    private StringIterator addresses;
    private boolean metered;

    public void setIndex(int v) { index = v; }
    public void setMTU(int v) { mtu = v; }
    public void setName(String v) { name = v; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public void setFlags(int v) { flags = v; }
    public void setType(int v) { type = v; }
    public void setMetered(boolean v) { metered = v; }

    String name() { return name; }
    int index() { return index; }
}
