/*
 * Displays live tunnel traffic. While the screen is resumed, tick runs poll every second: it reads
 * the tunnel's cumulative rx/tx byte counters, shows the per-second speed and the totals, and
 * pushes the deltas plus the latest ping to TrafficView. Once per resume, geo runs 300 ms later on
 * a worker thread, checks the tunnel state, location and ping, and updates labels back on the UI
 * thread. That also refreshes lastPing, which poll feeds to the chart.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

public class DataActivity extends Activity {

    private TrafficView traffic;
    private TextView speed;
    private TextView sub;
    private TextView total;
    private TextView server;
    private TextView place;

    /**
     * Previous counter readings; -1 marks that no baseline has been taken since onResume.
     */
    private long lastRx = -1, lastTx = -1;
    private int lastPing = 0;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override public void run() { poll(); ui.postDelayed(this, 1000); }
    };
    private final Runnable tickFast = new Runnable() {
        @Override public void run() { pollSpeedOnly(); ui.postDelayed(this, 1000); }
    };
    private final Runnable geo = new Runnable() {
        @Override public void run() {
            new Thread(() -> {
                // Network lookups run off the main thread; only the view updates are posted back
                // with runOnUiThread.
                boolean on = TunnelService.isTunnelActive(DataActivity.this);
                NetInfo.Geo g = NetInfo.geo(DataActivity.this);
                int p = NetInfo.pingMs();
                runOnUiThread(() -> {
                    lastPing = p;
                    sub.setText(p > 0 ? "пинг " + p + " мс" : "пинг —");
                    if (on && g.ip != null && !g.ip.isEmpty()) {
                        server.setText("VLESS · " + g.ip);
                        place.setText(g.city.isEmpty() ? ""
                            : g.city + (g.country.isEmpty() ? "" : ", " + g.country));
                    } else {
                        server.setText("VLESS · —");
                        place.setText("туннель выключен");
                    }
                });
            }).start();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_data);
        Nav.highlight(this, 0);

        speed = findViewById(R.id.dSpeed);
        sub = findViewById(R.id.dSub);
        total = findViewById(R.id.dTotal);
        server = findViewById(R.id.dServer);
        place = findViewById(R.id.dPlace);
        traffic = findViewById(R.id.dTraffic);

        findViewById(R.id.dClosed).setOnClickListener(v -> finish());
    }

    @Override protected void onResume() {
        super.onResume();
        // Resetting the baseline makes the first poll after a pause only record counters, so a
        // long gap is not reported as one second of traffic.
        lastRx = -1;
        lastTx = -1;
        ui.post(tick);
        // geo does not repost itself, so location and ping refresh once per resume.
        ui.postDelayed(geo, 300);
    }

    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
        ui.removeCallbacks(geo);
    }

    private void poll() {
        long rx = NetInfo.tunnelRx();
        long tx = NetInfo.tunnelTx();
        if (lastRx < 0) { lastRx = rx; lastTx = tx; speed.setText("↓ —   ↑ —"); return; }
        // Because polls are 1 s apart, each delta is bytes per second. Clamping at 0 hides
        // negative values if a counter goes backwards.
        long dRx = Math.max(0, rx - lastRx);
        long dTx = Math.max(0, tx - lastTx);
        lastRx = rx; lastTx = tx;
        speed.setText("↓ " + NetInfo.speed(dRx) + "   ↑ " + NetInfo.speed(dTx));
        total.setText("скачано " + human(rx) + " · отдано " + human(tx));
        traffic.push(dRx, dTx, lastPing);
    }

    private void pollSpeedOnly() {
        poll();
    }

    private static String human(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        double kb = bytes / 1024.0;
        // Thresholds are in powers of 1024, e.g. 500 → "500 Б" and 5 242 880 → "5.0 МБ".
        if (kb < 1024) return String.format(Locale.US, "%.0f КБ", kb);
        double mb = kb / 1024;
        if (mb < 1024) return String.format(Locale.US, "%.1f МБ", mb);
        return String.format(Locale.US, "%.2f ГБ", mb / 1024);
    }
}
