package online.sybevo.vpn;

import android.content.Context;

/**
 * Звуки и вибрация чата: выключатели пользователя из настроек. Хранятся рядом с
 * выключателем анимаций ({@link ChatFx}), по умолчанию включены.
 */
public final class ChatSounds {
    private ChatSounds() {}

    private static final String PREFS = "chat_fx";
    private static final String KEY_SOUNDS = "sounds_on";
    private static final String KEY_HAPTICS = "haptics_on";

    public static boolean soundsEnabled(Context context) {
        return flag(context, KEY_SOUNDS);
    }

    public static void setSoundsEnabled(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SOUNDS, on).apply();
    }

    public static boolean hapticsEnabled(Context context) {
        return flag(context, KEY_HAPTICS);
    }

    public static void setHapticsEnabled(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_HAPTICS, on).apply();
    }

    private static boolean flag(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, true);
    }
}
