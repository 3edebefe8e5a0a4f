/*
 * Lets a registered user connect an AI model by key. The spinner, address and model fields are
 * restored from AgentConfig preferences, and the stored encrypted key is decrypted into savedKey
 * but never shown in the field. Connect runs KeyDetect on a background thread; on success it saves
 * the detected provider, address, model and key, then closes the screen. Test checks the current
 * fields through LlmClient and saves them on success. Both use the typed key if there is one and
 * otherwise the stored key, and each save or erase ends in reloadKey, which alone maps the stored
 * key onto the header, the key hint and the off button.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Экран ИИ-агента: ключ модели, провайдер, а адрес и модель — под спойлером
 * «Для опытных».
 */
public class AgentActivity extends Activity {

    /**
     * Each row is read as a name at index 0, a base address at 1 and a default model at 2. The
     * last row is the only one for which connect sends the typed address.
     */
    private static final String[][] PROVIDERS = AgentConfig.PROVIDERS;

    private Spinner provider;
    private EditText baseInput;
    private EditText modelInput;
    private EditText keyInput;
    private TextView header;
    private TextView status;
    private Button testBtn;
    private Button offBtn;
    private Button connectBtn;
    private TextView advanced;
    private View advBox;

    /** Расшифрованный сохранённый ключ — в поле не подставляется. */
    private String savedKey = "";
    private boolean advOpen = false;

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        setContentView(R.layout.activity_agent);
        Nav.bind(this, R.id.navMore);

        ConfigStore store = new ConfigStore(this);
        // Unregistered accounts get a dialog that cannot be cancelled, then an early return. In
        // that case no view field below is bound; onResume checks for that.
        if (!Registration.registered(store)) {
            new AlertDialog.Builder(this)
                    .setTitle("Сначала зарегистрируйтесь")
                    .setMessage("Агент появляется в аккаунте после регистрации: номер заводит сервер, "
                            + "а ник и аватар выбираются на экране «Аккаунт».")
                    .setPositiveButton("К аккаунту", (d, w) -> {
                        startActivity(new Intent(this, AccountActivity.class));
                        finish();
                    })
                    .setNegativeButton("Закрыть", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            store.appendLog("агент: экран ключа закрыт — аккаунт не зарегистрирован");
            Registration.refreshAsync(this, store, () -> { });
            return;
        }

        provider = findViewById(R.id.prvProvider);
        baseInput = findViewById(R.id.inpBase);
        modelInput = findViewById(R.id.inpModel);
        keyInput = findViewById(R.id.inpKey);
        header = findViewById(R.id.txtStatus);
        status = findViewById(R.id.txtCheck);
        testBtn = findViewById(R.id.btnTest);
        offBtn = findViewById(R.id.btnOff);
        connectBtn = findViewById(R.id.btnConnect);
        advanced = findViewById(R.id.btnAdvanced);
        advBox = findViewById(R.id.advBox);

        List<String> names = new ArrayList<>();
        // Spinner positions match PROVIDERS rows one to one, which the listener, restore and both
        // save calls rely on when they use the position as a row index.
        for (String[] p : PROVIDERS) names.add(p[0]);
        provider.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));

        restore();
        showAdvanced(false);

        advanced.setOnClickListener(v -> showAdvanced(!advOpen));

        // Смена провайдера подставляет его адрес и модель — но только если
        // пользователь сам их не подправил; иначе молча теряются правки.
        provider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Only the first two rows fill fields here. A field counts as untouched when it is
                // empty or holds any provider's preset, so switching between presets replaces it
                // while a custom address or model stays.
                if (pos < 2) {
                    if (isEmpty(baseInput.getText().toString()) || isPresetBase()) {
                        baseInput.setText(PROVIDERS[pos][1]);
                    }
                    if (isEmpty(modelInput.getText().toString()) || isPresetModel()) {
                        modelInput.setText(PROVIDERS[pos][2]);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) { }
        });

        connectBtn.setOnClickListener(v -> connect());
        testBtn.setOnClickListener(v -> test());
        offBtn.setOnClickListener(v -> confirmOff());
        findViewById(R.id.btnUsage).setOnClickListener(v ->
                startActivity(new Intent(this, AgentUsageActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is re-read on every resume, so status, hint and the off button follow the stored
        // value rather than what this screen last set. Unregistered, the views are not bound.
        if (header != null) reloadKey();
    }

    // ───────────────────────── спойлер ─────────────────────────

    private void showAdvanced(boolean open) {
        advOpen = open;
        advBox.setVisibility(open ? View.VISIBLE : View.GONE);
        advanced.setText(open ? "Для опытных ▾" : "Для опытных ▸");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Совпадает ли адрес в поле с адресом одного из провайдеров. */
    private boolean isPresetBase() {
        // Both sides pass through AgentForm.base, so the comparison is made on that form and not
        // on the raw text. Rows with an empty address are skipped so they cannot match.
        String now = AgentForm.base(baseInput.getText().toString());
        for (String[] p : PROVIDERS) {
            if (!p[1].isEmpty() && AgentForm.base(p[1]).equals(now)) return true;
        }
        return false;
    }

    private boolean isPresetModel() {
        String now = modelInput.getText().toString().trim();
        for (String[] p : PROVIDERS) {
            if (now.equals(p[2])) return true;
        }
        // An empty model also counts as a preset, so the listener fills it in.
        return isEmpty(now);
    }

    // ───────────────────────── состояние ─────────────────────────

    private void restore() {
        SharedPreferences p = AgentConfig.prefs(this);
        int id = p.getInt("provider", 0);
        // The stored index is clamped into the spinner's range, so 7 with three rows selects row
        // 2. The unclamped id still picks the fallback address and model below.
        provider.setSelection(Math.max(0, Math.min(id, PROVIDERS.length - 1)));

        String base = p.getString("base_url", "");
        // A stored address or model wins. Only an empty one falls back to the preset, which for
        // ids outside 0..1 is the fixed address and an empty model.
        baseInput.setText(isEmpty(base) ? presetBase(id) : base);
        String model = p.getString("model", "");
        modelInput.setText(isEmpty(model) ? presetModel(id) : model);

        reloadKey();
    }

    private static String presetBase(int id) {
        return id >= 0 && id < 2 ? PROVIDERS[id][1] : "https://api.deepseek.com/v1";
    }

    private static String presetModel(int id) {
        return id >= 0 && id < 2 ? PROVIDERS[id][2] : "";
    }

    /** Перечитывает сохранённый ключ и обновляет статус, подсказку и кнопку «Отключить». */
    private void reloadKey() {
        SharedPreferences p = AgentConfig.prefs(this);
        String enc = p.getString("key_enc", "");
        // A null decrypt result is treated like no key, so the screen shows not connected instead
        // of failing.
        String dec = isEmpty(enc) ? "" : Crypto.decrypt(enc);
        savedKey = dec == null ? "" : dec.trim();
        boolean connected = !savedKey.isEmpty();

        String model = p.getString("model", "");
        // The header names the stored model, not the one in the field, so unsaved edits never show
        // as working.
        header.setText(connected ? AgentForm.working(model) : "не подключён");
        keyInput.setHint(connected ? AgentForm.savedHint(savedKey) : "sk-…");
        offBtn.setVisibility(connected ? View.VISIBLE : View.GONE);

        if (!connected && isEmpty(status.getText().toString())) status.setText("");
    }

    /** Ключ из поля, а если поле пустое — сохранённый. */
    private String key() {
        String typed = keyInput.getText().toString().trim();
        // A typed key overrides the saved one, so an empty field still lets Connect and Test reuse
        // the stored key.
        return typed.isEmpty() ? savedKey : typed;
    }

    // ───────────────────────── главное действие ─────────────────────────

    private void connect() {
        String key = key();
        if (key.isEmpty()) {
            status.setText("сначала введи ключ модели");
            keyInput.requestFocus();
            return;
        }
        // The typed address is sent only for the last spinner row. For every other row an empty
        // string is passed instead.
        String base = provider.getSelectedItemPosition() == PROVIDERS.length - 1
                ? baseInput.getText().toString() : "";
        ConfigStore store = new ConfigStore(this);

        // Both buttons stay disabled until the result arrives, so a second tap cannot start
        // another run meanwhile.
        connectBtn.setEnabled(false);
        testBtn.setEnabled(false);
        header.setText("подключаю…");
        status.setText("один запрос к /models…");

        new Thread(() -> {
            KeyDetect.Result r = KeyDetect.detect(key, base, modelInput.getText().toString());
            runOnUiThread(() -> {
                // The result comes back after a network call. If the screen is already closing, no
                // view is touched and nothing is saved.
                if (isFinishing()) return;
                connectBtn.setEnabled(true);
                testBtn.setEnabled(true);

                if (r.ok) {
                    int providerIndex = r.providerIndex();
                    // The index is clamped for the spinner as in restore, but AgentConfig.save
                    // stores the unclamped value.
                    provider.setSelection(Math.max(0, Math.min(providerIndex,
                            PROVIDERS.length - 1)));
                    baseInput.setText(r.base);
                    modelInput.setText(r.model);
                    // Ключ сохраняем сразу по успешному определению.
                    AgentConfig.save(this, providerIndex, r.base, r.model, key);
                    keyInput.setText("");
                    reloadKey();
                    header.setText(AgentForm.working(r.model));
                    status.setText(r.line());
                    store.appendLog("агент: ключ принят — " + r.line()
                            + ", запросов " + r.requests);
                    Toast.makeText(this, "Агент подключён: " + r.model,
                            Toast.LENGTH_SHORT).show();
                    // The screen closes 1500 ms later so the success text and toast stay visible
                    // briefly. The isFinishing check skips a second finish if the user already
                    // left.
                    header.postDelayed(() -> {
                        if (!isFinishing()) finish();
                    }, 1500);
                } else {
                    // reloadKey replaces the connecting header with the stored state, so a failed
                    // detection leaves an earlier saved key in effect.
                    reloadKey();
                    status.setText(errorText(r));
                    store.appendLog("агент: автоопределение не вышло — " + r.error
                            + ", HTTP " + r.httpCode + ", запросов " + r.requests);
                }
            });
        }, "agent-detect").start();
    }

    private String errorText(KeyDetect.Result r) {
        if ("ключ не принят".equals(r.error)) {
            // A refused key without an HTTP code is reported as 401: httpCode 0 gives the same
            // text as 401, while 403 keeps its own code.
            return AgentForm.denied(r.httpCode > 0 ? r.httpCode : 401);
        }
        if ("нет сети".equals(r.error)) {
            return "нет сети — провайдер не ответил; если он закрыт из РФ, "
                    + "включи наш VPN";
        }
        if ("ключ пустой".equals(r.error)) return "сначала введи ключ модели";
        return (r.provider.isEmpty() ? "провайдер" : r.provider)
                + " не дал списка моделей — проверь ключ, а адрес и модель "
                + "можно задать в «Для опытных»";
    }

    private void test() {
        String key = key();
        // Unlike connect, Test always uses the address field, run through AgentForm.base, together
        // with whichever spinner row is current.
        String base = AgentForm.base(baseInput.getText().toString());
        String model = modelInput.getText().toString().trim();
        ConfigStore store = new ConfigStore(this);

        if (key.isEmpty()) {
            status.setText("сначала введи ключ модели");
            return;
        }
        status.setText("проверяю ключ…");
        testBtn.setEnabled(false);

        LlmClient.testKey(base, key, model, new LlmClient.Cb() {
            @Override
            public void ok(String text, AgentUsage.Usage u, long ms) {
                testBtn.setEnabled(true);
                // A successful test saves exactly the address, model and key that were tested,
                // along with the current spinner position.
                AgentConfig.save(AgentActivity.this,
                        provider.getSelectedItemPosition(), base, model, key);
                keyInput.setText("");
                reloadKey();
                status.setText(AgentForm.ok(model, ms));
                store.appendLog("агент: ключ принят, " + model + ", ответ " + ms + " мс");
                // Usage is recorded with the reply length in characters, or 0 when the reply text
                // is null.
                AgentUsage.append(AgentActivity.this, model, u,
                        text == null ? 0 : text.length(), ms);
            }

            @Override
            public void fail(String message, int httpCode) {
                testBtn.setEnabled(true);
                // Failures are split by HTTP code. 401 and 403 mean the key was refused, any other
                // positive code is a provider error, and 0 or below means no response.
                if (httpCode == 401 || httpCode == 403) {
                    status.setText(AgentForm.denied(httpCode));
                    store.appendLog("агент: ключ не принят, HTTP " + httpCode);
                } else if (httpCode > 0) {
                    status.setText(AgentForm.providerError(httpCode, message));
                    store.appendLog("агент: провайдер ответил HTTP " + httpCode);
                } else {
                    status.setText(AgentForm.offline(message));
                    store.appendLog("агент: нет связи с провайдером");
                }
            }
        });
    }

    private void confirmOff() {
        new AlertDialog.Builder(this)
                .setTitle("Отключить агента?")
                .setMessage("Ключ модели будет стёрт с этого телефона. "
                        + "Адрес и модель останутся — подключить обратно можно одним ключом.")
                .setPositiveButton("Отключить", (d, w) -> {
                    // forget reports whether a key existed, which only changes the log line. The
                    // status is cleared before reloadKey so no old check result remains under the
                    // not-connected header.
                    boolean had = AgentConfig.forget(this);
                    keyInput.setText("");
                    status.setText("");
                    reloadKey();
                    new ConfigStore(this).appendLog("агент: "
                            + (had ? "отключён, ключ стёрт" : "ключа не было"));
                })
                .setNegativeButton("Оставить", null)
                .show();
    }
}
