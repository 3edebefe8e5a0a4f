package online.sybevo.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.TunOptions;

/**
 * Владелец TUN в процессе: открывает TUN, защищает сокеты и следит за сетевыми интерфейсами.
 */
public interface TunHost {
    Context getApplicationContext();

    int openTun(TunOptions opts) throws Exception;

    boolean protect(int fd);

    void startInterfaceMonitor(InterfaceUpdateListener listener);

    void stopInterfaceMonitor();

    /**
     * These two match Context signatures, so an Android Service implementing this interface
     * satisfies them by inheritance.
     */
    Object getSystemService(String name);

    PackageManager getPackageManager();

    /** Строка ошибки ядра. По умолчанию ничего не делает. */
    default void onCoreErrorLine(String line) {}
}
