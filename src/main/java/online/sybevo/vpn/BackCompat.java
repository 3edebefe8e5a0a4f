package online.sybevo.vpn;

import android.app.Activity;
import android.os.Build;

/**
 * Мост к системному предиктивному «назад» (Android 13+). На более старых версиях ничего не делает.
 */
final class BackCompat {
    private BackCompat() {}

    static void register(Activity a, Runnable back) {
        // The back-invoked dispatcher exists only from API 33. Older versions keep default back
        // handling.
        if (Build.VERSION.SDK_INT < 33) return;
        try {
            a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    0 /* OnBackInvokedDispatcher.PRIORITY_DEFAULT */, back::run);
        } catch (Throwable ignored) { /* недоступен — дефолтное «назад», без падения */ }
    }
}
