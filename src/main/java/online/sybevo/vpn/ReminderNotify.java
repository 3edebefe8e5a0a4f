/*
 * Shows one reminder text as a system notification on its own channel. show is the only entry
 * point: it creates or updates the channel, builds a pending intent to ChatActivity, and posts the
 * notification under the next id from a shared atomic counter.
 */
package online.sybevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/** Показывает сработавшее напоминание как обычное уведомление
 *  в отдельном канале напоминаний. Тап открывает чат.
 *  Всё обёрнуто в Throwable-ловушку: кривое уведомление не должно валить
 *  поток планировщика. */
public final class ReminderNotify {
    /** Канал уведомлений-напоминаний. */
    static final String CHANNEL = "agent-reminders";
    private static final String TAG = "SVYAZ-REMIND";
    /**
     * The counter starts at the current millis modulo 100_000, so the first id falls in 0..99_999.
     * getAndIncrement keeps ids distinct even when show runs on several threads at once.
     */
    private static final AtomicInteger NEXT_ID =
            new AtomicInteger((int) (System.currentTimeMillis() % 100_000));

    private ReminderNotify() {}

    public static void show(Context app, String text) {
        if (app == null) return;
        // Null or blank text becomes a fixed default label; any other text is trimmed before use.
        String t = text == null || text.trim().isEmpty()
                ? "напоминание" : text.trim();
        try {
            NotificationManager nm = (NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel that already exists is allowed and only updates its name and
            // description, so doing this on every call is harmless.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Напоминания агента",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Что агент обещал напомнить в "
                    + "назначенное время");
            nm.createNotificationChannel(ch);

            Intent open = new Intent(app, ChatActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every reminder uses request code 0 and the same intent, so all of them share one
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes it in place.
            PendingIntent pi = PendingIntent.getActivity(app, 0, open,
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);

            // The collapsed line is capped at 120 characters: a 150-character text shows its first
            // 120 plus "…", while BigTextStyle shows the full text when expanded.
            Notification.Builder b = new Notification.Builder(app, CHANNEL)
                    .setContentTitle("Напоминание")
                    .setContentText(t.length() > 120
                            ? t.substring(0, 120) + "…" : t)
                    .setStyle(new Notification.BigTextStyle().bigText(t))
                    .setSmallIcon(R.drawable.ic_stat_svyaz)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            // id из счётчика, начатого от времени, — уведомления не заменяют друг друга
            nm.notify(NEXT_ID.getAndIncrement(), b.build());
        } catch (Throwable e) {
            Log.w(TAG, "уведомление не показалось: " + e);
        }
    }
}
