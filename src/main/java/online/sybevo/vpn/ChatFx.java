package online.sybevo.vpn;

import android.content.Context;
import android.provider.Settings;

/**
 * Единый тайминг анимаций Chat: все длительности — здесь. {@link #ms} обнуляет длительность
 * целиком, если анимации выключены в настройках приложения или системная
 * «animator duration scale» = 0.
 */
public final class ChatFx {
    private ChatFx() {}

    // --- пресеты длительностей (мс) ---
    /** появление/скролл сообщения/баннера — выразительно, но не медленно */
    public static final long BUBBLE_MS = 120;
    /** исчезновение — почти мгновенно */
    public static final long FADE_MS = 120;
    /** сдвиг ленты под вновь появившийся баннер так же резок, как входящее */
    public static final long BUBBLE_SHIFT_MS = 120;
    /** анимация появления нижней панели (bottom-sheet) */
    public static final long SHEET_MS = 220;
    /** прокрутка ленты к последнему сообщению */
    public static final long SCROLL_MS = 150;
    /** нажатие кнопки (масштаб) */
    public static final long BUTTON_MS = 200;
    /** дыхание точки статуса: полный цикл in→out */
    public static final long BREATH_MS = 2000;
    /** «печатает…»: шаг смены количества точек и полный цикл */
    public static final long DOTS_STEP_MS = 120;
    public static final long DOTS_CYCLE_MS = 900;

    private static final String PREFS = "chat_fx";
    private static final String KEY_ON = "animations_on";

    /** пользовательская настройка (по умолчанию — включены) */
    public static boolean userEnabled(Context context) {
        // With no context, animations count as on.
        if (context == null) return true;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true);
    }

    public static void setUserEnabled(Context context, boolean on) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    /** «уменьшить движение» в системе: общий множитель длительности нулевой */
    public static boolean reduceMotion(Context context) {
        if (context == null) return false;
        try {
            // An unset value defaults to scale 1, and only exactly 0 counts as reduced motion. A
            // failed read also counts as not reduced.
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** реально ли проигрывать анимацию */
    public static boolean enabled(Context context) {
        // Both switches must allow motion. Either one alone turns animation off.
        return userEnabled(context) && !reduceMotion(context);
    }

    /** длительность с учётом выключателей: 0 — без анимации */
    public static long ms(Context context, long durationMs) {
        // Callers pass a preset, and a result of 0 means the change should be applied at once
        // without animating.
        return enabled(context) ? durationMs : 0;
    }
}
