package online.sybevo.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Исключение приложения из оптимизации батареи, чтобы система не усыпляла туннель в фоне.
 */
public final class BatteryOpt {

    private BatteryOpt() {}

    /** Уже исключены из оптимизации? */
    public static boolean ignoring(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or any exception reads as not exempt, so the screen shows the
            // restricted status.
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { return false; }
    }

    /** Короткое русское слово статуса для экрана. */
    public static String statusWord(Context ctx) {
        return ignoring(ctx) ? "без ограничений" : "ограничена — туннель может отвалиться";
    }

    /**
     * Есть ли в этой системе активность для запроса исключения из оптимизации.
     * При false запрос не запускаем.
     */
    public static boolean canAsk(Context ctx) {
        try {
            return ctx.getPackageManager().resolveActivity(requestIntent(ctx), 0) != null;
        } catch (Throwable t) { return false; }
    }

    private static Intent requestIntent(Context ctx) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        return i;
    }

    /** Системный диалог запроса исключения. true = диалог вызван.
     *  Сначала проверяем, что активность для запроса существует. */
    public static boolean ask(Context ctx) {
        try {
            // NEW_TASK lets this start from a non-activity context.
            Intent i = requestIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Some systems lack this screen. Resolving first returns false instead of throwing.
            if (ctx.getPackageManager().resolveActivity(i, 0) == null) return false;
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Общий список приложений с настройкой оптимизации батареи. */
    public static boolean openList(Context ctx) {
        try {
            // This screen is started without checking that it resolves. If it is missing, the
            // catch returns false.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }
}
