package online.sybevo.vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Плитка в быстрых настройках — включает/выключает VPN «в шторке».
 * Нажали — поднимаем/гасим туннель сервисом, без захода в приложение. Если согласие
 * на VPN ещё не выдано, плитка открывает системное окно-разрешение.
 */
public class SvyazTileService extends TileService {

    private BroadcastReceiver stateRx;

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The receiver is registered before the first draw, so a state change arriving while the
        // panel opens still triggers a redraw.
        listen(true);     // слушаем рассылку состояния — рисуем живое состояние туннеля
        refresh();
    }

    @Override
    public void onStopListening() {
        listen(false);
        super.onStopListening();
    }

    @Override
    public void onDestroy() {
        // This also unregisters here in case the panel-close callback never came. A second
        // listen(false) does nothing.
        listen(false);
        super.onDestroy();
    }

    @Override
    public void onClick() {
        super.onClick();
        ConfigStore cfg = new ConfigStore(this);
        String state = cfg.state();
        // "connecting" counts as on, so a tap during connection stops the tunnel instead of
        // starting it again.
        boolean on = "on".equals(state) || "connecting".equals(state);
        cfg.appendLog("плитка в шторке: человек нажал — " + (on ? "выключить защиту" : "включить защиту"));

        if (on) {
            // Глушим фоном экшеном STOP.
            try {
                startService(new Intent(this, TunnelService.class)
                        .setAction("online.sybevo.vpn.STOP"));
            } catch (Throwable t) {
                cfg.appendLog("плитка: останов не запустился — " + t);
            }
            // This draws the state as stored now. The STATE broadcast redraws the tile later while
            // the panel is listening.
            refresh();
            return;
        }

        // Включаем.
        VpnSlot.clearLost(this);
        // prepare() → null, когда VPN-согласие уже выдано: тогда сервис просто запускается.
        // Иначе показываем системный диалог-разрешение (на Android 14+ — через PendingIntent).
        Intent perm = null;
        try { perm = VpnService.prepare(this); }
        catch (Throwable t) { cfg.appendLog("плитка: проверка разрешения не удалась — " + t); }
        if (perm != null) {
            cfg.appendLog("плитка: система просит подтверждение VPN — показываю системное окно");
            try {
                // The PendingIntent overload of startActivityAndCollapse exists only from API 34.
                // Older versions take the plain Intent.
                if (Build.VERSION.SDK_INT >= 34) {
                    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent,
                    // refreshed with the current consent intent on each tap.
                    PendingIntent pi = PendingIntent.getActivity(this, 7, perm,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    startActivityAndCollapse(pi);
                } else {
                    startActivityAndCollapse(perm);
                }
            } catch (Throwable t) {
                cfg.appendLog("плитка: системное окно не открылось — " + t);
            }
            // The service is not started here. After consent is given, the next tap finds
            // prepare() returning null and starts it.
            return;
        }
        try {
            startForegroundService(new Intent(this, TunnelService.class)
                    .setAction("online.sybevo.vpn.START"));
        } catch (Throwable t) {
            cfg.appendLog("плитка: служба не запустилась — " + t);
        }
        refresh();
    }

    /** Рисует плитку по текущему состоянию туннеля. */
    private void refresh() {
        Tile t = getQsTile();
        // There is no tile outside the listening window, so there is nothing to draw.
        if (t == null) return;
        String state = new ConfigStore(this).state();
        boolean on = "on".equals(state);
        boolean connecting = "connecting".equals(state);
        // While connecting, the tile shows as active, so a tap still reaches onClick and stops it.
        t.setState((on || connecting) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel("СВЯЗЬ");
        // Tile.setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            t.setSubtitle(on ? "защита включена"
                    : (connecting ? "подключаемся…" : "защита выключена"));
        }
        t.updateTile();
    }

    /**
     * Слушает рассылку состояния туннеля — плитка обновляется вживую, пока панель открыта.
     * Регистрируется на видимость панели (onStartListening), отцепляется по её закрытии.
     */
    private void listen(boolean on) {
        if (on) {
            // This guards against registering a second receiver when listening starts twice.
            if (stateRx != null) return;
            stateRx = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
            IntentFilter f = new IntentFilter("online.sybevo.vpn.STATE");
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    // From API 33 a runtime receiver takes an export flag. NOT_EXPORTED means only
                    // this app's broadcasts reach it.
                    registerReceiver(stateRx, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(stateRx, f);
                }
            } catch (Throwable ignored) {
                // Clearing the field keeps listen(false) from unregistering a receiver that was
                // never registered.
                stateRx = null;
            }
        } else {
            if (stateRx == null) return;
            try { unregisterReceiver(stateRx); } catch (Throwable ignored) {}
            stateRx = null;
        }
    }
}
