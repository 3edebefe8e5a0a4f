package online.sybevo.vpn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Куда вести пользователя в настройки уведомлений — чистая логика без android.*.
 */
final class NotifySettings {

    /**
     * These are the values of the Android Settings action and extra constants; the system matches
     * them exactly.
     */
    static final String ACTION_APP = "android.settings.APP_NOTIFICATION_SETTINGS";
    static final String ACTION_CHANNEL = "android.settings.CHANNEL_NOTIFICATION_SETTINGS";
    static final String EXTRA_APP_PACKAGE = "android.provider.extra.APP_PACKAGE";
    static final String EXTRA_CHANNEL_ID = "android.provider.extra.CHANNEL_ID";

    /**
     * Must equal Notify.CH_CONNECTION, otherwise the settings screen opens a different channel.
     */
    static final String CHANNEL_CONNECTION = "bpvpn";

    /** Куда вести — действие плюс готовые extras. */
    static final class Spec {
        final String action;
        final Map<String, String> extras;

        Spec(String action, Map<String, String> extras) {
            this.action = action;
            // Copied at construction with insertion order kept, so later changes to the caller's
            // map do not reach the Spec.
            this.extras = Collections.unmodifiableMap(new LinkedHashMap<>(extras));
        }

        /** Ведёт ли на экран канала. */
        boolean channel() {
            return ACTION_CHANNEL.equals(action);
        }
    }

    /**
     * На экран канала — когда это разрешено и канал задан, иначе на общий экран
     * приложения.
     */
    static Spec choose(boolean channelScreen, String pkg, String channel) {
        // A null or blank channel falls back to the app screen even when channelScreen is true.
        String c = channel == null ? "" : channel.trim();
        if (channelScreen && !c.isEmpty()) {
            Map<String, String> x = new LinkedHashMap<>();
            x.put(EXTRA_APP_PACKAGE, pkg);
            x.put(EXTRA_CHANNEL_ID, c);
            return new Spec(ACTION_CHANNEL, x);
        }
        return app(pkg);
    }

    /** Общий экран уведомлений приложения. */
    static Spec app(String pkg) {
        Map<String, String> x = new LinkedHashMap<>();
        x.put(EXTRA_APP_PACKAGE, pkg);
        return new Spec(ACTION_APP, x);
    }

    /** Слово о состоянии уведомлений: приложения, затем канала и его важности. */
    static String stateWord(boolean appEnabled, boolean channelExists, int importance) {
        // Checked in this order: disabled app notifications hide the channel state. Importance
        // zero or below covers IMPORTANCE_NONE.
        if (!appEnabled) return "выключены";
        if (!channelExists) return "ещё не создан";
        if (importance <= 0) return "выключено";
        return "включено";
    }

    private NotifySettings() {
    }
}
