package online.sybevo.vpn;

import android.content.Context;

/**
 * Откат на прошлую версию: сервер называет её в version.json (поле prev), а файл
 * качается и ставится тем же путём, что и обновление ({@link Updater#install}).
 */
public final class PrevVersion {
    private PrevVersion() {}

    public interface Callback { void onResult(Info info, String err); }

    public interface InstallCallback {
        void stage(String stage);
        void done(boolean ok, String message);
    }

    public static final class Info {
        public String versionName = "";
        final Updater.Info file;
        Info(Updater.Info file) { this.file = file; versionName = file.versionName; }
    }

    /** Спросить сервер о прошлой версии; ответ — в фоне: info или текст ошибки. */
    public static void find(Context ctx, Callback cb) {
        Updater.check(ctx, (info, err) -> {
            if (info == null) cb.onResult(null, err == null ? "сервер не ответил" : err);
            else if (info.prev == null) cb.onResult(null, "сервер не назвал прошлую версию");
            else cb.onResult(new Info(info.prev), null);
        });
    }

    /** Код версии из названия: «1.306» → 306; 0 — не разобрать. */
    public static int codeOf(String versionName) {
        if (versionName == null) return 0;
        int dot = versionName.indexOf('.');
        String tail = versionName.substring(dot + 1);
        int end = 0;
        while (end < tail.length() && Character.isDigit(tail.charAt(end))) end++;
        try { return end == 0 ? 0 : Integer.parseInt(tail.substring(0, end)); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Скачать прошлую версию (с докачкой) и открыть установщик. */
    public static void install(Context ctx, Info info, InstallCallback cb) {
        Updater.install(ctx, info.file, new Updater.InstallCallback() {
            @Override public void onProgress(String message) { cb.stage(message); }
            @Override public void onDone(boolean installed, String error) {
                cb.done(installed, installed
                        ? "установщик открыт — подтверди установку " + info.versionName
                        : "не вышло: " + (error == null || error.isEmpty() ? "неизвестная ошибка" : error));
            }
        });
    }
}
