/*
 * Dispatches agent command broadcasts by action and logs each one through ConfigStore. A command
 * either stops TunnelService, starts it, stores a code and derives a key from it before starting,
 * or runs a TLS probe through AgentBridge. Any exception from a branch is caught and logged. After
 * every intent that carries an action, AgentBridge.write publishes the store's current state.
 */
package online.sybevo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Принимает команды агента:
 *   CMD_START, CMD_STOP, CMD_SET_CODE (extra "code"), CMD_TLS_TEST
 */
public class CmdReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Intents without an action are dropped before a store is created or any state is written.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        ConfigStore store = new ConfigStore(context);
        try {
            switch (action) {
                case "online.sybevo.vpn.CMD_STOP":
                    store.appendLog("команда агента: отключить");
                    // Stopping goes through startService with the STOP action, while both start
                    // branches use startForegroundService.
                    context.startService(new Intent(context, TunnelService.class)
                            .setAction("online.sybevo.vpn.STOP"));
                    break;
                case "online.sybevo.vpn.CMD_START":
                    store.appendLog("команда агента: подключить");
                    // A key is derived only when none is stored but a code is, and it is saved
                    // with the "code" source tag; an existing key is kept. The stored code is
                    // passed here without uppercasing.
                    if (store.key().trim().isEmpty() && !store.code().trim().isEmpty()) {
                        store.setKey(AgentBridge.keyUrl(store.code()), "code");
                    }
                    context.startForegroundService(new Intent(context, TunnelService.class)
                            .setAction("online.sybevo.vpn.START"));
                    break;
                case "online.sybevo.vpn.CMD_SET_CODE":
                    String code = intent.getStringExtra("code");
                    // A null or blank extra leads to no log entry, no store change and no start.
                    if (code != null && !code.trim().isEmpty()) {
                        store.appendLog("команда агента: код " + code.trim());
                        // The code is trimmed and uppercased with Locale.ROOT, so " ab12 " is
                        // stored as "AB12" and the key is derived from "AB12"; only the log line
                        // keeps the trimmed original case.
                        store.setCode(code.trim().toUpperCase(Locale.ROOT));
                        store.setKey(AgentBridge.keyUrl(code.trim().toUpperCase(Locale.ROOT)), "code");
                        context.startForegroundService(new Intent(context, TunnelService.class)
                                .setAction("online.sybevo.vpn.START"));
                    }
                    break;
                case "online.sybevo.vpn.CMD_TLS_TEST":
                    store.appendLog("команда агента: самопроверка TLS");
                    AgentBridge.tlsProbe(context.getApplicationContext(), store);
                    break;
            }
        } catch (Exception e) {
            // Only the exception message is logged, and it can be null.
            store.appendLog("команда агента не выполнена: " + e.getMessage());
        }
        // This call sits outside the try, so state is written even after a failed command or an
        // unrecognised action.
        AgentBridge.write(context, store);   // обновление состояния для агента
    }
}
