package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Нижняя панель (layout nav_bar): главная, чат, «ещё» (настройки).
 * Выбранная вкладка отмечена; 0 — не отмечена ни одна.
 */
public final class Nav {

    private static final int[] TABS = { R.id.navHome, R.id.navChat, R.id.navMore };
    private static final Class<?>[] SCREENS = {
        MainActivity.class, ChatActivity.class, SettingsActivity.class
    };

    private Nav() {}

    public static void bind(Activity a, int selectedId) {
        for (int i = 0; i < TABS.length; i++) {
            View tab = a.findViewById(TABS[i]);
            if (tab == null) continue;
            final int id = TABS[i];
            final Class<?> screen = SCREENS[i];
            tab.setSelected(id == selectedId);
            tab.setOnClickListener(v -> {
                // Своя вкладка — уже здесь.
                if (id == selectedId) return;
                a.startActivity(new Intent(a, screen)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            });
        }
    }

    /** То же, что bind. */
    public static void highlight(Activity a, int selectedId) {
        bind(a, selectedId);
    }
}
