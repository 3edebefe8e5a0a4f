// Stand-in for the sing-box engine binding (io.nekohasekai.libbox 1.12, gomobile AAR), not the real
// library: only the members the app calls. It checks the config it is given and reports through the
// PlatformInterface; it moves no packets.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private boolean started, closed;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    /** As sing-box does: the default-interface monitor first, then one TUN per tun inbound. */
    public synchronized void start() throws Exception {
        if (closed) throw new Exception("service is closed");
        if (started) throw new Exception("service already started");
        JSONObject route = config.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface")
                && platform.usePlatformAutoDetectInterfaceControl()) {
            monitor = this::defaultInterface;
            platform.startDefaultInterfaceMonitor(monitor);
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"tun".equals(in.optString("type"))) continue;
            int fd = platform.openTun(new Tun(in));
            if (fd < 0) throw new Exception("start inbound/tun[" + in.optString("tag") + "]: open tun: invalid fd " + fd);
            platform.writeLog("INFO inbound/tun[" + in.optString("tag") + "]: started at tun0 (fd " + fd + ")");
        }
        // Only tun inbounds and the interface monitor get set up here: mixed and socks inbounds
        // open no listening port and no outbound connects to a server, whereas the real sing-box
        // engine listens on those inbounds and dials its outbounds.
        started = true;
        platform.writeLog("INFO sing-box started");
    }

    public synchronized void close() throws Exception {
        if (closed) return;
        closed = true;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        if (started) platform.writeLog("INFO sing-box closed");
        started = false;
    }

    /** The engine looks the reported interface up in the platform's list. */
    private void defaultInterface(String name, int index, boolean expensive, boolean constrained) {
        try {
            boolean known = false;
            NetworkInterfaceIterator it = platform.getInterfaces();
            while (it != null && it.hasNext()) {
                NetworkInterface n = it.next();
                if (n.name().equals(name) && n.index() == index) known = true;
            }
            platform.writeLog(known
                    ? "INFO network: updated default interface " + name + ", index " + index
                    : "ERROR network: default interface " + name + " (index " + index + ") is not in the interface list");
        } catch (Exception e) {
            platform.writeLog("ERROR network: read interfaces: " + e.getMessage());
        }
    }

    /** The options of one tun inbound, as the engine hands them to openTun. */
    private static final class Tun implements TunOptions {
        private final JSONObject in;

        Tun(JSONObject in) { this.in = in; }

        @Override public int getMTU() { return in.optInt("mtu", 9000); }

        @Override public RoutePrefixIterator getInet4Address() {
            List<RoutePrefix> out = new ArrayList<>();
            for (String cidr : ConfigCheck.tunAddresses(in)) {
                if (cidr.contains(":")) continue;
                int slash = cidr.indexOf('/');
                out.add(new RoutePrefix(cidr.substring(0, slash), Integer.parseInt(cidr.substring(slash + 1))));
            }
            return new RoutePrefixIterator() {
                int i;
                @Override public boolean hasNext() { return i < out.size(); }
                @Override public RoutePrefix next() { return out.get(i++); }
            };
        }

        /** The address right after the tun's own one, as sing-box serves DNS there. */
        @Override public StringBox getDNSServerAddress() throws Exception {
            RoutePrefixIterator it = getInet4Address();
            if (!it.hasNext()) throw new Exception("no IPv4 address on the tun inbound");
            byte[] a = java.net.InetAddress.getByName(it.next().address()).getAddress();
            a[3]++;
            return new StringBox(java.net.InetAddress.getByAddress(a).getHostAddress());
        }

        @Override public StringIterator getIncludePackage() { return strings(in.optJSONArray("include_package")); }

        @Override public StringIterator getExcludePackage() { return strings(in.optJSONArray("exclude_package")); }

        private static StringIterator strings(JSONArray a) {
            return new StringIterator() {
                int i;
                @Override public int len() { return a == null ? 0 : a.length() - i; }
                @Override public boolean hasNext() { return a != null && i < a.length(); }
                @Override public String next() { return a.optString(i++); }
            };
        }
    }
}
