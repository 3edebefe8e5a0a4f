package online.sybevo.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Приложение работает только зарегистрированному.
 *  Зарегистрирован = сервер уже признал устройство, или на устройстве есть
 *  телефон или ник. При запуске тихо допрашиваем сервер — и если там уже
 *  знают владельца устройства, агент открывается сам. */
public final class Registration {
    /** Показ вместо чата, пока не зарегистрировался. */
    public static final String NEED =
            "Сначала зарегистрируйтесь";

    /**
     * Process-wide and set before the network attempt, so a slow or failed attempt still holds off
     * the next one for RETRY_MS.
     */
    private static long lastTryAt;
    private static final long RETRY_MS = 60_000;

    private Registration() {}

    /** Есть ли на устройстве хоть один признак личности. */
    public static boolean registered(ConfigStore config) {
        if (config == null) return false;
        // Server recognition is enough even when no phone or nick is stored.
        if (config.registeredWithServer()) return true;      // сервер назвал профилю
        return registered(config.userPhone(), config.socNick());
    }

    /** Признаки зарегистрированности по телефону/нику (без ConfigStore). */
    public static boolean registered(String phone, String nick) {
        return phoneKnown(phone) || nickKnown(nick);
    }

    static boolean phoneKnown(String phone) {
        if (phone == null) return false;
        // Only a non-empty first element from Phone.normalize counts, so a non-empty raw string is
        // not enough on its own.
        return !Phone.normalize(phone)[0].isEmpty();
    }

    /** Ник допустим: 3–20 символов, латинские буквы/цифры/_. */
    static boolean nickKnown(String nick) {
        if (nick == null) return false;
        String n = nick.trim();
        // Length is measured after trim: " ab " is 2 characters and fails, while " abc " passes.
        if (n.length() < 3 || n.length() > 20) return false;
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Only ASCII letters pass, so a Cyrillic nick fails.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /** Тихо допросить сервер (не чаще раза в минуту): сначала телефон по
     *  устройству, затем ник из соцсети. Если уже зарегистрирован —
     *  ifRegistered зовётся сразу; иначе после попытки, на главном потоке. */
    public static void refreshAsync(final Context ctx,
                                    final ConfigStore config,
                                    final Runnable ifRegistered) {
        if (ctx == null || config == null) return;
        if (registered(config)) {
            if (ifRegistered != null) ifRegistered.run();
            return;
        }
        final long now = System.currentTimeMillis();
        // Inside the window the call returns without running ifRegistered at all.
        if (now - lastTryAt < RETRY_MS) return;               // не долбим чаще
        lastTryAt = now;
        // The thread holds the application context, not the caller's, so it can outlive an
        // activity.
        final Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // 1) сервер назвал телефон по устройству
            try {
                String phone = Feedback.fetchPhone(app, config);
                if (phone != null && !phone.isEmpty())
                    config.appendLog("регистрация: сервер назвал номер — "
                            + "агент открыт");
            } catch (Exception e) {
                config.appendLog("регистрация: номер не получен ("
                        + e.getClass().getSimpleName() + ")");
            }
            // 2) ник той соцсети, с которой вошёл юзер
            if (!registered(config)) {
                try {
                    SocApi.Person person = SocApi.profile(app);
                    if (person != null && nickKnown(person.nickname)) {
                        config.setSocNick(person.nickname);
                        config.appendLog("регистрация: ник в системе — "
                                + "агент открыт");
                    }
                } catch (Exception e) {
                    config.appendLog("регистрация: ник не получен ("
                            + e.getClass().getSimpleName() + ")");
                }
            }
            // Posted even when both steps failed, so the callback has to re-check registered()
            // itself.
            if (ifRegistered != null) main.post(ifRegistered);
        }, "svyaz-registration").start();
    }
}
