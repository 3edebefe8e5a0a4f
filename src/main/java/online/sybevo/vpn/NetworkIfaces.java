/*
 * Builds the device's interface list in the shape the core library expects and picks the main
 * network from it. refresh walks the java.net interfaces and skips down, loopback and tun/wg ones.
 * It turns each remaining interface into a core interface object plus a CoreIface.Entry and sorts
 * them into usable and fallback lists with CoreIface.usable. The chosen lists are stored in Cores
 * and returned. defaultIface matches ConnectivityManager's non-VPN internet networks by interface
 * name against such a list and returns the name, the slot and a metered flag.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.OsConstants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Список сетевых интерфейсов устройства для ядра и выбор основной сети.
 */
final class NetworkIfaces {

    private NetworkIfaces() {}

    /**
     * Перечислить рабочие интерфейсы, переложить их в формат ядра и запомнить
     * в {@link Cores}.
     *
     * @return записи об интерфейсах, которые переданы ядру
     */
    static List<CoreIface.Entry> refresh(Context context, ConfigStore store) {
        // lib and out are filled in step, so item i in one describes the same interface as item i
        // in the other.
        List<io.nekohasekai.libbox.NetworkInterface> lib = new ArrayList<>();
        List<CoreIface.Entry> out = new ArrayList<>();

        // Интерфейсы, которые CoreIface.usable не принял, — запасной список:
        // он идёт в дело, только если пригодных нет вовсе.
        List<io.nekohasekai.libbox.NetworkInterface> libFallback = new ArrayList<>();
        List<CoreIface.Entry> outFallback = new ArrayList<>();
        try {
            // An exception stops the walk, but the interfaces collected before it are still used.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif == null || !nif.isUp() || nif.isLoopback()) continue;
                String name = nif.getName();
                // Tunnel-style interfaces (tun, wg) are left out of the core's list.
                if (name == null || name.startsWith("tun") || name.startsWith("wg")) continue;

                io.nekohasekai.libbox.NetworkInterface b = new io.nekohasekai.libbox.NetworkInterface();
                b.setIndex(nif.getIndex());
                // Falls back to 1500 when reading the MTU throws.
                int mtu = 1500;
                try { mtu = nif.getMTU(); } catch (Exception ignored) {}
                b.setMTU(mtu);
                b.setName(name);

                List<String> addrs = new ArrayList<>();
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a == null || a.isLinkLocalAddress()) continue;
                    // Адреса с зоной вида «%wlan0» пропускаем.
                    String h = a.getHostAddress();
                    if (h == null || h.contains("%")) continue;
                    int pre = ia.getNetworkPrefixLength();
                    if (pre < 0) pre = (a instanceof Inet4Address) ? 32 : 128;
                    addrs.add(h + "/" + pre);
                }
                b.setAddresses(new Lists.Strings(addrs));

                // Down interfaces were already skipped, so IFF_UP is always set here;
                // point-to-point links get IFF_POINTOPOINT, all others IFF_BROADCAST.
                int flags = (nif.isUp() ? OsConstants.IFF_UP : 0) | OsConstants.IFF_RUNNING
                        | (nif.isPointToPoint() ? OsConstants.IFF_POINTOPOINT : OsConstants.IFF_BROADCAST);
                if (nif.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
                b.setFlags(flags);

                int type = CoreIface.typeOf(name);
                b.setType(type);
                // Тип 1 — мобильная сеть.
                b.setMetered(type == 1);

                CoreIface.Entry entry = new CoreIface.Entry(name, nif.getIndex(), type,
                        addrs.size(), type == 1);
                // Usability is judged only by the number of addresses that survived the filters
                // above.
                if (!CoreIface.usable(addrs.size())) {
                    libFallback.add(b);
                    outFallback.add(entry);
                    continue;
                }
                lib.add(b);
                out.add(entry);
            }
        } catch (Exception e) {
            if (store != null) store.appendLog("туннель с другом: список интерфейсов — " + e);
        }
        // Example: if every interface was rejected by usable, the fallback lists replace the empty
        // ones so the core still gets something; if both are empty, empty lists are stored.
        if (lib.isEmpty() && !libFallback.isEmpty()) {
            lib = libFallback;
            out = outFallback;
        }
        // The cached lists are replaced on every call, even when the new ones are empty.
        Cores.cachedInterfaces = lib;
        Cores.cachedIfaces = out;
        return out;
    }

    /**
     * Основная сеть устройства: её имя, её номер в списке ядра и платная ли она.
     *
     * @return {@code [имя, номер в списке ядра, "1"/"0" = платная]} или
     * {@code null}, когда подходящая сеть не нашлась
     */
    static String[] defaultIface(Context context,
            List<CoreIface.Entry> ifaces) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;

            // The first network that passes every check is returned, in the order the system lists
            // them.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // Нужна сеть с интернетом, которая сама не VPN.
                if (caps == null
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    continue;
                }
                LinkProperties props = cm.getLinkProperties(network);
                if (props == null || props.getInterfaceName() == null) continue;

                String name = props.getInterfaceName();
                int slot = CoreIface.indexOf(ifaces, name);
                // Only a positive slot from CoreIface.indexOf is accepted; other names are
                // skipped.
                if (slot <= 0) continue;

                // A network counts as metered unless it reports NOT_METERED.
                boolean metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

                return new String[]{name, String.valueOf(slot), metered ? "1" : "0"};
            }
        } catch (Throwable ignored) {
        }
        // Reached when no network matched or when any call above threw.
        return null;
    }
}
