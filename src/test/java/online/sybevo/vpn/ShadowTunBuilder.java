package online.sybevo.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow for VpnService.Builder: the system VPN service is not there under Robolectric, and
 * Builder's address methods call InetAddress.parseNumericAddress, which only Android's libcore has.
 * It records what the service asks for and, on establish(), hands out a descriptor of a pipe, as the
 * system hands out the TUN's.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** One line per established interface: "addresses | routes | dns | mtu". */
    static final List<String> ESTABLISHED = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dns = new ArrayList<>();
    private int mtu;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        synchronized (ESTABLISHED) {
            ESTABLISHED.add(String.join(",", addresses) + " | " + String.join(",", routes) + " | "
                    + String.join(",", dns) + " | " + mtu);
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
