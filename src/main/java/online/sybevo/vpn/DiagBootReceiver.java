/*
 * Starts the diagnostics foreground service after a boot-completed, quickboot power-on or
 * own-package-replaced broadcast, but only when DiagService.enabled reports diagnostics on. Other
 * actions are ignored. The outcome goes to both the ConfigStore log and logcat.
 */
package online.sybevo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Поднимает канал удалённой диагностики после перезагрузки устройства или после
 * обновления самого приложения (MY_PACKAGE_REPLACED), если диагностика включена.
 * Отказ запуска ловится и пишется строкой в общий лог.
 */
public class DiagBootReceiver extends BroadcastReceiver {
  private static final String TAG = "SVYAZ-DIAG";

  @Override public void onReceive(Context context, Intent intent) {
    // A null intent yields a null action, which matches none of the checked actions, so the method
    // returns at the first check.
    String action = intent == null ? null : intent.getAction();

    boolean postReboot = Intent.ACTION_BOOT_COMPLETED.equals(action)
        || "android.intent.action.QUICKBOOT_POWERON".equals(action);

    boolean postUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

    if (!postReboot && !postUpdate) return;

    if (!DiagService.enabled(context)) return;

    String why = postReboot ? "после перезагрузки" : "после обновления приложения";
    try {
      context.startForegroundService(new Intent(context, DiagService.class));
      new ConfigStore(context).appendLog("диагностика: канал поднят сам " + why);
      Log.i(TAG, "канал диагностики поднят " + why);
    } catch (Throwable t) {
      String message = "диагностика: не удалось поднять канал " + why + ": " + t;
      new ConfigStore(context).appendLog(message);
      Log.w(TAG, message);
    }
  }
}
