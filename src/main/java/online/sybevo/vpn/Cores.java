package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ядра туннеля и общий на процесс снимок сетевых интерфейсов, который они отдают движку
 * (getInterfaces). Снимок один на всё: его обновляют и TunnelService, и тоннель с другом.
 */
final class Cores {

    private Cores() {}

    /** Интерфейсы в формате ядра; публикуются заменой volatile-ссылки. */
    static volatile List<io.nekohasekai.libbox.NetworkInterface> cachedInterfaces = new ArrayList<>();

    /** Те же интерфейсы в виде CoreIface.Entry. */
    static volatile List<CoreIface.Entry> cachedIfaces = Collections.emptyList();

    /** Ядро sing-box для тоннеля с другом: TUN, protect и монитор сети берёт у host. */
    static VpnCore createFriend(TunHost host, ConfigStore store) {
        return new CoreBridge(host, store);
    }
}
