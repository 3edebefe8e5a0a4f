package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Идентификатор устройства для сервера: случайный, создаётся один раз
 * и хранится в настройках приложения (bpvpn/device_id).
 */
public final class Checkin {
    private Checkin() { }

    public static synchronized String deviceId(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("bpvpn", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
