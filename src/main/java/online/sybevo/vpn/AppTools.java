package online.sybevo.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Действия приложения для агентов: переход в раздел, включение связи, описание экрана
 * и состояние службы доступности (через неё агент видит экран телефона).
 */
public final class AppTools {

    /** Адрес, который BrowserActivity откроет при следующем запуске (и сотрёт). */
    public static volatile String pendingUrl;

    /** Раздел, открытый последним переходом (его ставит SvyazTools.goTo). */
    static volatile String current = "";

    private AppTools() {}

    /** Перейти в раздел; ответ начинается с «открыл», если переход удался. */
    public static String goTo(Context ctx, String section) {
        return new SvyazTools(ctx).goTo(section);
    }

    /** id раздела, открытого последним, или "" — переходов ещё не было. */
    public static String currentSection() {
        return current;
    }

    /** Название раздела для человека. */
    public static String sectionTitle(String id) {
        switch (id == null ? "" : id) {
            case "home": return "Главное";
            case "browser": return "Браузер";
            case "chat": return "Чат";
            case "terminal": return "Терминал";
            case "settings": return "Настройки";
            case "data": return "Данные";
            case "news": return "Новости";
            default: return id == null ? "" : id;
        }
    }

    /** Что на экране приложения: раздел и заголовок окна. */
    public static String screen(Activity a) {
        if (a == null) return "экран приложения неизвестен";
        CharSequence title = a.getTitle();
        String section = current.isEmpty() ? "" : " (раздел «" + sectionTitle(current) + "»)";
        return "экран " + a.getClass().getSimpleName() + section
                + (title == null || title.length() == 0 ? "" : ": " + title);
    }

    /** Включить или выключить связь — те же команды, что шлёт CmdReceiver. */
    public static String vpn(Context ctx, boolean on) {
        Context app = ctx.getApplicationContext();
        ConfigStore store = new ConfigStore(app);
        store.appendLog(on ? "агент: подключить" : "агент: отключить");
        app.startForegroundService(new Intent(app, TunnelService.class)
                .setAction(on ? "online.sybevo.vpn.START" : "online.sybevo.vpn.STOP"));
        return on ? "включаю связь" : "выключаю связь";
    }

    /** Служба доступности запущена и подключена системой. */
    public static boolean a11yOn() {
        return SvyazA11yService.instance != null;
    }

    /** Состояние службы доступности словами. */
    public static String a11yState(Context ctx) {
        if (a11yOn()) return "включена";
        String listed = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName me = new ComponentName(ctx, SvyazA11yService.class);
        for (String item : listed == null ? new String[0] : listed.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(item))) {
                return "числится в настройках, но не запущена";
            }
        }
        return "выключена";
    }

    /** Открыть системные настройки доступности; ответ — текст для тоста. */
    public static String openA11ySettings(Context ctx) {
        try {
            ctx.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "Найди «Связь» в списке и включи доступ к экрану";
        } catch (Exception e) {
            return "Настройки доступности не открылись: " + e.getMessage();
        }
    }
}
