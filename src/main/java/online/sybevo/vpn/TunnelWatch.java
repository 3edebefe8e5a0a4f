package online.sybevo.vpn;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;

/**
 * СЛУЖБА СВЯЗИ · слушает broadcast online.sybevo.vpn.STATE и решает,
 * что с этим делать.
 *
 * Дедуп — на уровне изменения state: если пришёл тот же state, молчим.
 * Последний известный state хранится в SharedPreferences, чтобы переживать
 * убийство процесса.
 *
 * «Вернуть в чат сам» — только если агент ждёт действия: окно ожидания
 * задаётся через noteActionExpected и гасится clearExpected.
 */
public final class TunnelWatch {

    private static final String TAG = "SVYAZ-TUNNEL";

    private static final String PREFS = "bpvpn_tunnel_watch";
    private static final String K_LAST = "last_state";
    private static final String K_PENDING_TS = "pending_ts";
    private static final String K_PENDING_TEXT = "pending_text";
    private static final String K_EXPECT_UNTIL = "expect_action_until";

    private static volatile boolean chatVisible = false;
    /** Колбэк открытого чата; null — текст смены остаётся отложенным. */
    private static volatile Listener listener = null;
    private static BroadcastReceiver rx = null;

    public interface Listener {
        /** Смена состояния, которую нужно показать человеку словами. */
        void onTunnelMessage(String text);
    }

    private TunnelWatch() {}

    public static void start(Context ctx) {
        // Later calls do nothing once rx is set. rx is assigned before registration, so a failed
        // registration is not retried by another start().
        if (rx != null) return;
        final Context app = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The intent's extras are ignored. The state is always re-read through
                // TunnelState.snapshot, so repeated broadcasts of one state collapse in the dedup
                // below.
                onState(app);
            }
        };
        IntentFilter f = new IntentFilter("online.sybevo.vpn.STATE");
        try {
            // RECEIVER_NOT_EXPORTED: чужие приложения этот broadcast прислать не могут.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(rx, f);
            }
            Log.i(TAG, "сторож состояния связи подписан на online.sybevo.vpn.STATE");
        } catch (Exception e) {
            Log.w(TAG, "сторож состояния не подписан: " + e);
        }
    }

    /* ───────────────────── хэндшейк с ChatActivity ───────────────────── */

    /** Чат на экране — возвращать в него не нужно. */
    static void setChatVisible(boolean v) { chatVisible = v; }

    static void setListener(Listener l) { listener = l; }

    /**
     * Агент ждёт действия человека до untilMs — если к смене состояния человек
     * ушёл из чата, вернуть его туда.
     */
    static void noteActionExpected(Context ctx, long untilMs) {
        prefs(ctx).edit().putLong(K_EXPECT_UNTIL, untilMs).apply();
        Log.i(TAG, "жду действие человека до " + untilMs);
    }

    static boolean actionExpected(Context ctx) {
        // The default 0 and any past deadline both mean nothing is expected.
        return prefs(ctx).getLong(K_EXPECT_UNTIL, 0L) > System.currentTimeMillis();
    }

    static void clearExpected(Context ctx) {
        prefs(ctx).edit().remove(K_EXPECT_UNTIL).apply();
    }

    /**
     * Забрать отложенный текст смены. Возвращает найденный текст (или null)
     * и зачищает его, чтобы не показался дважды.
     */
    static String takePending(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String txt = p.getString(K_PENDING_TEXT, "");
        // An empty stored text counts as nothing pending and yields null.
        if (txt == null || txt.isEmpty()) return null;
        p.edit().remove(K_PENDING_TEXT).remove(K_PENDING_TS).apply();
        return txt;
    }

    /* ───────────────────── основная логика ───────────────────── */

    private static void onState(Context ctx) {
        long t0 = SystemClock.elapsedRealtime();
        try {
            TunnelState.Snapshot s = TunnelState.snapshot(ctx);
            SharedPreferences p = prefs(ctx);
            String last = p.getString(K_LAST, "");

            // первый запуск — запоминаем и молчим, сообщить о «смене» нечего
            if (last.isEmpty()) {
                p.edit().putString(K_LAST, s.state).apply();
                return;
            }
            // ДЕДУП: state не менялся — молчим
            if (last.equals(s.state)) return;

            String text = TunnelState.changeText(last, s);
            // The pending text is written before the listener check, so with no chat attached it
            // survives process death until takePending. The timestamp is stored in seconds, not
            // milliseconds.
            p.edit()
                    .putString(K_LAST, s.state)
                    .putString(K_PENDING_TEXT, text)
                    .putLong(K_PENDING_TS, System.currentTimeMillis() / 1000L)
                    .apply();

            Log.i(TAG, "смена состояния " + last + " → " + s.state
                    + " проговорена: «" + text + "» · " + s.asFields());

            // слушатель есть — доставляем сразу, отложенный текст не нужен
            Listener l = listener;
            if (l != null) {
                // Pending text is dropped before delivery, so takePending cannot show the same
                // change a second time.
                p.edit().remove(K_PENDING_TEXT).remove(K_PENDING_TS).apply();
                l.onTunnelMessage(text);
                Log.i(TAG, "лента и плашка обновлены через "
                        + (SystemClock.elapsedRealtime() - t0) + " мс от события службы");
            } else {
                // The return to chat is attempted only when no listener took the message.
                maybeReturnToChat(ctx, last, s);
            }
        } catch (Throwable t) {
            Log.w(TAG, "событие состояния не разобрано: " + t);
        }
    }

    /**
     * Вернуть в чат, только если чат не на виду, агент ждёт действия,
     * приложение видно человеку и состояние уже устоялось.
     */
    private static void maybeReturnToChat(Context ctx, String last, TunnelState.Snapshot s) {
        if (chatVisible) {
            Log.i(TAG, "чат на виду — возвращать некуда");
            return;
        }
        if (!actionExpected(ctx)) {
            Log.i(TAG, "действия агента не ждём — в чат не тяну (было "
                    + last + " → " + s.state + ")");
            return;
        }
        if (!appVisible(ctx)) {
            Log.i(TAG, "человек в другом приложении — в чат не выдёргиваю");
            return;
        }
        // Connecting keeps the expectation window, so a later settled state (on, off, error) can
        // still bring the person back while the window is open.
        if (s.connecting()) {
            Log.i(TAG, "ещё подключаемся — верну, когда состояние устоится");
            return;
        }
        // The expectation is cleared before starting the activity, giving at most one return per
        // window even if startActivity throws.
        clearExpected(ctx);
        Intent in = new Intent(ctx, ChatActivity.class);
        // NEW_TASK is required when starting an activity from the application context.
        // REORDER_TO_FRONT brings an existing ChatActivity forward instead of stacking a new one.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            ctx.startActivity(in);
            Log.i(TAG, "вернул в чат: состояние " + last + " → " + s.state
                    + " после действия агента");
            new ConfigStore(ctx).appendLog("чат: вернул в чат после действия агента ("
                    + last + " → " + s.state + ")");
        } catch (Exception e) {
            Log.w(TAG, "в чат не вернул: " + e);
        }
    }

    /** Процесс приложения сейчас виден пользователю. */
    static boolean appVisible(Context ctx) {
        try {
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            Iterator<ActivityManager.RunningAppProcessInfo> it =
                    am.getRunningAppProcesses().iterator();
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo p = it.next();
                if (p.processName == null
                        || !p.processName.equals(ctx.getPackageName())) continue;
                // Lower importance values mean more visible, so foreground and visible processes
                // pass. Only the process named exactly as the package is checked. A null process
                // list throws and ends up as false.
                return p.importance
                        <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
