package online.sybevo.vpn;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Служба доступности «Связи»: через неё агент видит экран телефона и нажимает (SvyazDevice).
 * Система запускает её, когда владелец включит «Связь» в настройках доступности;
 * пока она подключена, {@link #instance} не пуст.
 */
public class SvyazA11yService extends AccessibilityService {

    /** Подключённая служба или null. */
    static volatile SvyazA11yService instance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Экран читается по запросу агента, события не копим.
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
