// Stand-in for the project's Xray engine binding (online.sybevo.libxray, gomobile), not the real
// library: only the members the app calls. It moves no packets.
package online.sybevo.libxray;

public interface Protector {
    boolean protect(long fd);
}
