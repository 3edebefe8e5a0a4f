package online.sybevo.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Главный экран: кольцо подключения (тап — включить или выключить защиту),
 * строка состояния и нижняя панель. Флаги запуска: "connect" — подключиться,
 * "update" — обновить приложение, "chooseLocation" — выбрать место.
 */
public class MainActivity extends Activity {

    private static final int REQ_VPN = 1;
    private static final int REQ_PLACE = 2;

    private RingView ring;
    private TextView ringLabel;
    private TextView stateText;

    private final BroadcastReceiver stateRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { render(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        ring = findViewById(R.id.ring);
        ringLabel = findViewById(R.id.ringLabel);
        stateText = findViewById(R.id.stateText);
        ring.setOnClickListener(v -> toggle());
        Nav.bind(this, R.id.navHome);
        // После пересоздания экрана флаги запуска уже выполнены.
        if (b == null) handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(TunnelService.ACTION_STATE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stateRx, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateRx, f);
        }
        render();
    }

    @Override protected void onStop() {
        unregisterReceiver(stateRx);
        super.onStop();
    }

    private void handle(Intent i) {
        if (i == null) return;
        if (i.getBooleanExtra("connect", false)) connect();
        if (i.getBooleanExtra("update", false)) update();
        if (i.getBooleanExtra("chooseLocation", false)) {
            startActivityForResult(new Intent(this, PlacesActivity.class), REQ_PLACE);
        }
    }

    private void render() {
        TunnelState.Snapshot s = TunnelState.snapshot(this);
        ring.setMode(RingSignal.modeFor(s.state, false));
        ringLabel.setText(s.on() || s.connecting() ? "Выключить" : "Включить");
        stateText.setText(TunnelState.banner(s));
    }

    private void toggle() {
        TunnelState.Snapshot s = TunnelState.snapshot(this);
        if (s.on() || s.connecting()) {
            stop();
        } else {
            connect();
        }
    }

    /** Разрешение системы на VPN (один раз), затем запуск туннеля. */
    private void connect() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN);
            return;
        }
        start();
    }

    private void start() {
        startForegroundService(new Intent(this, TunnelService.class)
                .setAction(TunnelService.ACTION_START));
    }

    private void stop() {
        startService(new Intent(this, TunnelService.class)
                .setAction(TunnelService.ACTION_STOP));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_VPN) {
            if (res == RESULT_OK) {
                start();
            } else {
                stateText.setText("без разрешения на VPN защиту не включить");
            }
        } else if (req == REQ_PLACE && res == RESULT_OK) {
            // Новое место — перезапуск туннеля, если он включён.
            String st = new ConfigStore(this).state();
            if (!"on".equals(st) && !"connecting".equals(st) && !"error".equals(st)) return;
            stop();
            new Handler(getMainLooper()).postDelayed(this::start, 1200);
        }
    }

    /** Проверка версии и установка; ход — всплывающими строками. */
    private void update() {
        say("проверяю обновление…");
        Updater.check(this, (info, err) -> runOnUiThread(() -> {
            if (info == null) {
                say(err == null ? "у тебя последняя версия" : "обновление: " + err);
                return;
            }
            Updater.install(this, info, new Updater.InstallCallback() {
                @Override public void onProgress(String message) {
                    runOnUiThread(() -> say(message));
                }
                @Override public void onDone(boolean installed, String error) {
                    if (!installed) runOnUiThread(() -> say("обновление: " + error));
                }
            });
        }));
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
