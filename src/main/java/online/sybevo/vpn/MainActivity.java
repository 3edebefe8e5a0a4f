/*
 * Wires the main screen. render rebuilds the ring, banner, error card and update button from the
 * TunnelState snapshot and ConfigStore, and reruns on each state broadcast while the screen is
 * started. Ring taps go through toggle. A missing key is fetched first via getKey, then connect
 * gets system VPN consent before start and stop send actions to TunnelService. Consent and
 * place-picker results come back through onActivityResult.
 */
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Главный экран: кольцо подключения (тап — включить или выключить защиту),
 * строка состояния, карточка ошибки с кнопкой, «Обновить» и нижняя панель. Ключа нет —
 * его спрашивают у сервера (AutoKey). Флаги запуска: "connect" — подключиться,
 * "update" — обновить приложение, "chooseLocation" — выбрать место.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the VPN consent dialog from the place
     * picker.
     */
    private static final int REQ_VPN = 1;
    private static final int REQ_PLACE = 2;

    private RingView ring;
    private TextView ringLabel;
    private TextView stateText;
    private ConfigStore store;
    private View errorCard;
    private TextView errorTitle;
    private TextView errorText;
    private Button errorAction;
    private Button updateButton;
    /** Ошибка на карточке; null — карточки нет. */
    private HumanError shownError;

    /**
     * Registered in onStart and removed in onStop, so only a visible screen redraws on state
     * changes.
     */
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
        store = new ConfigStore(this);
        errorCard = findViewById(R.id.errorCard);
        errorTitle = findViewById(R.id.errorTitle);
        errorText = findViewById(R.id.errorText);
        errorAction = findViewById(R.id.errorAction);
        errorAction.setOnClickListener(v -> retry());
        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(v -> update());
        Nav.bind(this, R.id.navHome);
        // После пересоздания экрана флаги запуска уже выполнены.
        if (b == null) handle(getIntent());
    }

    /**
     * setIntent makes getIntent return this newest intent rather than the one that created the
     * screen.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(TunnelService.ACTION_STATE);
        // From API 33 a runtime receiver must declare whether it is exported. This one is not, so
        // other apps cannot trigger it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stateRx, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateRx, f);
        }
        render();
        // A key request runs on every start while no key exists, without force.
        if (needKey()) getKey(false, null);
    }

    @Override protected void onStop() {
        unregisterReceiver(stateRx);
        super.onStop();
    }

    /**
     * The extras are independent. One intent can connect, check for an update and open the place
     * picker, in that order.
     */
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
        // Ключ не пришёл (AutoKey хранит причину) — «Ключ не получен», иначе ошибка туннеля.
        shownError = needKey() && !store.getS(AutoKey.K_ERR, "").isEmpty() ? HumanError.NO_KEY
                : "error".equals(s.state) ? HumanError.of(s.error) : null;
        // NO_KEY takes priority: with no key and a stored AutoKey error, it shows even when the
        // tunnel state is "error".
        errorCard.setVisibility(shownError == null ? View.GONE : View.VISIBLE);
        if (shownError != null) {
            errorTitle.setText(shownError.title);
            errorText.setText(shownError.text);
            errorAction.setText(shownError.actionLabel);
        }
        // The button shows only when updKind is exactly "available".
        updateButton.setVisibility("available".equals(store.updKind()) ? View.VISIBLE : View.GONE);
    }

    /** Ключа нет совсем: ни своего или авто, ни вписанного, ни кода. */
    private boolean needKey() {
        // True only when all three sources are absent, so a bare access code alone counts as
        // having a key.
        return !AutoKey.hasOwnKey(this, store) && !store.hasKey() && store.code().isEmpty();
    }

    /** Ключ по устройству; получен — then, нет — карточка «Ключ не получен». */
    private void getKey(boolean force, Runnable then) {
        // The AutoKey callback is moved onto the UI thread. then runs only on success. On failure,
        // render shows the card from the stored error.
        AutoKey.request(this, store, force, (ok, err) -> runOnUiThread(() -> {
            render();
            if (ok && then != null) then.run();
        }));
    }

    /** Кнопка карточки: вход — к ключу и коду в настройках, иначе снова ключ (force) или подключение. */
    private void retry() {
        // A card that asks for login goes to settings. Otherwise force bypasses whatever AutoKey
        // would reuse, then connects.
        if (shownError != null && shownError.login) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (needKey()) {
            getKey(true, this::connect);
        } else {
            connect();
        }
    }

    private void toggle() {
        TunnelState.Snapshot s = TunnelState.snapshot(this);
        // Connecting counts as on, so a tap during connection stops it.
        if (s.on() || s.connecting()) {
            stop();
        } else if (needKey()) {
            getKey(false, this::connect);
        } else {
            connect();
        }
    }

    /** Разрешение системы на VPN (один раз), затем запуск туннеля. */
    private void connect() {
        // prepare returns null once consent exists. Otherwise the dialog's answer arrives in
        // onActivityResult as REQ_VPN.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN);
            return;
        }
        start();
    }

    private void start() {
        // ACTION_START goes through startForegroundService. ACTION_STOP, below, uses plain
        // startService.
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
                // Refusal only changes the status text. The next ring tap asks again.
                stateText.setText("без разрешения на VPN защиту не включить");
            }
        } else if (req == REQ_PLACE && res == RESULT_OK) {
            // Новое место — перезапуск туннеля, если он включён.
            String st = new ConfigStore(this).state();
            // Only a running, connecting or failed tunnel is restarted. Otherwise there is nothing
            // to restart.
            if (!"on".equals(st) && !"connecting".equals(st) && !"error".equals(st)) return;
            stop();
            // start is posted 1200 ms after stop, not at once, so the two requests do not reach
            // the service back to back.
            new Handler(getMainLooper()).postDelayed(this::start, 1200);
        }
    }

    /** Проверка версии и установка, если есть новее; ход — всплывающими строками. */
    private void update() {
        say("проверяю обновление…");
        // A null info or hasUpdate false ends with a toast: an error text if err is set, else an
        // up-to-date message.
        Updater.check(this, (info, err) -> runOnUiThread(() -> {
            if (info == null || !info.hasUpdate) {
                say(err == null ? "у тебя последняя версия" : "обновление: " + err);
                return;
            }
            Updater.install(this, info, new Updater.InstallCallback() {
                @Override public void onProgress(String message) {
                    runOnUiThread(() -> say(message));
                }
                @Override public void onDone(boolean installed, String error) {
                    // A successful install shows no toast from here. Only failures are reported.
                    if (!installed) runOnUiThread(() -> say("обновление: " + error));
                }
            });
        }));
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
