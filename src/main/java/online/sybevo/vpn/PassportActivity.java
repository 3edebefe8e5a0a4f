package online.sybevo.vpn;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Экран «Паспорт Связи» — текстовый снимок состояния приложения, который пользователь
 * может скопировать и вставить в чат поддержки.
 *
 * Сам текст собирает {@link Passport}. Сбор ходит в сеть (туннельный и прямой IP),
 * поэтому идёт в фоновом потоке; в UI-поток возвращается только готовый текст.
 */
public class PassportActivity extends Activity {

    private ConfigStore store;
    private TextView summary;
    private TextView result;
    /**
     * Последний собранный паспорт (полный текст). Volatile: пишется из фонового потока
     * {@code refresh()}, читается {@code copyPassport()} в UI-потоке.
     */
    private volatile String passport = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport);
        store = new ConfigStore(this);

        summary = findViewById(R.id.passSummary);
        result = findViewById(R.id.passResult);

        findViewById(R.id.passClose).setOnClickListener(v -> finish());

        // «Скопировать» — кладём в буфер обмена весь собранный паспорт.
        findViewById(R.id.passCopy).setOnClickListener(v -> copyPassport());

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Сбор паспорта в фоне: поля из хранилища и состояния ядра, сетевые запросы выхода,
     * затем текст паспорта показывается в UI-потоке. Сбои отдельных полей не роняют сбор.
     */
    private void refresh() {
        // The placeholder stays on screen until the background collection posts the full text.
        // copyPassport falls back to whatever is shown here.
        summary.setText("Собираю паспорт…");
        // Both onCreate and onResume call this, so opening the screen starts two collections.
        // Whichever finishes last sets passport and the shown text.
        new Thread(() -> {
            String text;
            Passport.Fields f = new Passport.Fields();
            f.versionName = "1.306";
            f.versionCode = String.valueOf(BuildConfig.VERSION_CODE);
            // --- Узел ---
            try {
                Nodes.Node n = Nodes.cachedCurrent(this, store.nodeId());
                f.node = n == null ? "" : n.place();
                f.pingMs = TunnelService.lastProbeMs; // RTT из последнего probe
                // Нет свежего замера — быстрый пинг узла, чтобы паспорт показал число.
                if (f.pingMs <= 0 && n != null) f.pingMs = Nodes.pingNodeQuick(this, n, 3000);
            } catch (Throwable ignored) {}
            // --- Выход через туннель и напрямую; состояние ядра. Сеть — здесь, в фоновом потоке.
            f.exitViaVpn = tunnelExit();
            f.exitDirect = directExit();
            f.coreRunning = TunnelService.coreRunningNow();
            f.coreState = stateWord(TunnelService.lastState);
            // The uptime is clamped at zero so that a connectedSince later than the current clock
            // never yields a negative duration. When the core is not running it is 0.
            f.coreUptimeMs = f.coreRunning
                    ? Math.max(0L, System.currentTimeMillis() - TunnelService.connectedSince()) : 0L;
            // --- Наш учёт ---
            f.keyAtMs = store.keyAt();
            // Готовность чата — есть ли токен в ChatCredentialStore.
            f.chatToken = new ChatCredentialStore(getApplicationContext()).isReady();
            // A null or whitespace-only device token both count as absent.
            f.deviceToken = store.devToken() != null && !store.devToken().trim().isEmpty();
            f.lastError = store.lastError() != null ? store.lastError().trim() : "";
            f.lastErrorAtMs = store.lastErrorAt();
            // --- Раздельный туннель ---
            f.split = SplitTunnel.summary(store.splitMode(), store.splitPackages());
            // --- Доступность сервиса ---
            f.probe = store.probe();
            text = Passport.text(f);

            final String out = text;
            // This is written before posting to the UI thread, so a copy can already take the full
            // text while the screen still shows the placeholder.
            passport = out; // полный паспорт — для копирования
            runOnUiThread(() -> {
                // Once the activity is finishing, its views are no longer updated.
                if (isFinishing()) return;
                summary.setText(out);
                // This clears the previous copy result, so an old "copied" line never sits under a
                // new passport.
                result.setText("");
            });
        }, "passport").start();
    }

    /** Короткое состояние ядра по-русски для паспорта. */
    private static String stateWord(String state) {
        // Null gives an empty string. Any state other than the three known ones reads as
        // "выключено".
        if (state == null) return "";
        if ("on".equals(state)) return "подключено";
        if ("connecting".equals(state)) return "подключение";
        if ("error".equals(state)) return "ошибка";
        return "выключено";
    }

    /** Внешний IP через туннель; пусто — если IP не узнан. */
    private String tunnelExit() {
        try {
            // When the tunnel is down, a readable reason is returned instead of an IP. An empty
            // string means only that the IP is unknown.
            if (!TunnelService.isTunnelActive(this)) return "туннель не поднят";
            NetInfo.Geo g = NetInfo.geo(this);
            // The dash is treated as NetInfo's "no value" and mapped to empty.
            return (g == null || g.ip == null || "—".equals(g.ip)) ? "" : g.ip;
        } catch (Throwable t) { return ""; }
    }

    /** Внешний IP напрямую (мимо туннеля). Вызывается в фоновом потоке. */
    private String directExit() {
        HttpURLConnection c = null;
        try {
            // With no physical network, a request could not bypass the tunnel.
            if (SupportNet.physical(this) == null) return "нет сети мимо туннеля";
            c = SupportNet.open(this, "https://1.1.1.1/cdn-cgi/trace");
            // Connect and read limits are 6 s each, so a dead route costs this thread up to about
            // 12 s.
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent", "SVYAZ/1.306");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("ip=")) {
                        String ip = line.substring(3).trim();
                        return ip.isEmpty() ? "" : ip;
                    }
                }
            }
            return "";
        } catch (Throwable t) {
            // Any failure reads the same as "IP not found": an empty string.
            return "";
        } finally {
            // The connection is released on every path, including early returns.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Копирует в буфер обмена весь собранный паспорт. Если паспорт ещё не собран — берём
     * то, что сейчас на экране. Сбой буфера обмена показывается строкой в карточке.
     */
    private void copyPassport() {
        // Before the first collection finishes, the placeholder "Собираю паспорт…" is what gets
        // copied.
        String text = (passport != null && !passport.isEmpty()) ? passport : summary.getText().toString();
        if (text == null || text.trim().isEmpty()) {
            Toast.makeText(this, "Паспорт ещё не собран", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A missing manager is raised as an exception so that the single catch below reports
            // it in the card.
            if (cm == null) throw new IllegalStateException("нет буфера обмена");
            cm.setPrimaryClip(ClipData.newPlainText("Паспорт Связи", text));
            result.setText("паспорт скопирован — можно вставить в чат поддержки");
            // Only the length goes to the log, not the passport text.
            store.appendLog("паспорт Связи скопирован (" + text.length() + " знаков)");
        } catch (Exception e) {
            result.setText("не удалось скопировать: " + e.getClass().getSimpleName());
        }
    }
}
