package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Агент в фоне: пока тумблер «Агент» в настройках включён, служба держит процесс
 * живым с постоянным уведомлением, чтобы агент отвечал и при закрытом приложении.
 */
public class AgentService extends Service {
    private static final String PREFS = "svyaz_agent_service";
    private static final String KEY_ON = "on";

    public static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false);
    }

    /** Запомнить выбор и сразу поднять или остановить службу. */
    public static void setEnabled(Context c, boolean on) {
        Context app = c.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
        try {
            // Off goes through the service too: it stops itself after startForeground, so a start
            // still on its way is never stopped before it (the system would end the app for that).
            if (on) app.startForegroundService(new Intent(app, AgentService.class));
            else app.startService(new Intent(app, AgentService.class));
        } catch (Throwable t) {
            new ConfigStore(app).appendLog("агент: служба не запустилась — " + t);
            Log.w("SVYAZ-AGENT", "setEnabled: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(Notify.CH_AGENT, "Агент",
                    NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, Notify.CH_AGENT)
                .setContentTitle("Агент на связи")
                .setContentText("Отвечает и при закрытом приложении. Выключается в настройках")
                .setSmallIcon(R.drawable.ic_stat_svyaz)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(Notify.SLOT_AGENT, n);
        // Выключили, пока команда шла, — не держим уведомление (startForeground уже был).
        if (!enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
