/*
 * Turns an interface-registry element into an action: the id overload looks the element up and
 * hands it to the element overload, which switches on the element's action string to open a
 * screen, flip the chat loop flag or open an external link. A missing element, an unknown action
 * or any Throwable from an action ends in a log line under TAG and is never thrown to the caller.
 * Each screen launch adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not
 * an Activity, such as the application context.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Действия элементов реестра интерфейса.
 * Отсутствующий элемент — НЕ авария, а запись в лог.
 */
public final class UiActions {

    private static final String TAG = "UI-REGISTRY";

    private UiActions() { }

    /** Элемент по id → действие; его нет → запись в лог, не падение. */
    public static void perform(Context a, String id) {
        UiRegistry.Element el = UiRegistry.element(id);
        // A null lookup result means the id is not in the registry, so nothing runs and only an
        // info line is logged.
        if (el == null) {
            Log.i(TAG, "действие: элемента «" + id
                + "» нет в реестре — ничего не делаю");
            return;
        }
        perform(a, el);
    }

    /** Действие элемента. Сбой ОДНОГО действия НЕ роняет приложение. */
    public static void perform(Context a, UiRegistry.Element el) {
        // A null context or element returns silently, without even a log line.
        if (a == null || el == null) { return; }
        try {
            switch (el.action) {
                case "app.chat":
                    a.startActivity(new Intent(a, ChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                // Both action names fall through to the same screen.
                case "app.miniapp":
                case "app.board":
                    a.startActivity(new Intent(a, MiniAppActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "app.about":
                    // Ведём к настройкам.
                    a.startActivity(new Intent(a, SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "toggle.harness":
                    // Reads the current flag and writes its negation, so when the loop is on,
                    // setLoop(false) runs and the "off" line is logged. The inner catch means a
                    // failed log write still leaves the toggle applied and skips the outer
                    // warning.
                    boolean now = SvyazChat.loopEnabled(a);
                    SvyazChat.setLoop(a, !now);
                    try {
                        new ConfigStore(a).appendLog(!now
                            ? "харнес: включён (реестр интерфейса)"
                            : "харнес: выключен (реестр интерфейса)");
                    } catch (Throwable ignored) { }
                    break;
                case "app.link":
                    // Внешняя ссылка — ТОЛЬКО https.
                    if (el.url != null && el.url.startsWith("https://")) {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(el.url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        Log.i(TAG, "действие app.link без https-ссылки: "
                            + el.id);
                    }
                    break;
                case "vpn.settings":
                    a.startActivity(new Intent(a, SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "vpn.node":
                    a.startActivity(new Intent(a, ServersActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "vpn.toggle":
                    a.startActivity(new Intent(a, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                // "ui.noop" and every action not listed above share this branch, which only logs
                // the action and element id.
                case "ui.noop":
                default:
                    Log.i(TAG, "действие «" + el.action
                        + "» ничего не делает (элемент " + el.id + ")");
                    break;
            }
        } catch (Throwable t) {
            // Catching Throwable also covers the ActivityNotFoundException that startActivity can
            // throw when no activity handles the intent.
            Log.w(TAG, "действие «" + el.action + "» не выполнено: " + t);
        }
    }
}
