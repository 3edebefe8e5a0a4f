package online.sybevo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// После перезагрузки или обновления приложения возвращает слежение за сетью,
// если оно включено в настройках.
public class NetAutoBootReceiver extends BroadcastReceiver {
    private static final String TAG = "SVYAZ-NETAUTO";

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action and ends at the early return below.
        String action = intent == null ? null : intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean replaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        // Only boot (either action) and replacement of this package go on; every other broadcast
        // is ignored.
        if (!boot && !replaced) return;

        if (!new ConfigStore(context).netAuto()) return;   // слежение не включено — ничего не делаем

        Log.i(TAG, "после " + (boot ? "перезагрузки" : "обновления") + " — возвращаю слежение за сетью");
        NetWatchService.sync(context);
    }
}
