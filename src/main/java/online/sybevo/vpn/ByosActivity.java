/*
 * Lets the user turn their own SSH server into a VPN node: a form collects host, port, login and
 * password or key, and startSetup checks them, saves the credentials and hands a bundled setup
 * script to ByosClient.run with this activity as listener. ByosClient reports back through step,
 * note, done and fail; each posts to the UI thread, which updates four progress rows, the error
 * box or the ready box. On success finishOk builds a Byos.Node, replaces older nodes for the same
 * host and selects it. connectNow then reopens MainActivity asking it to connect. The running flag
 * blocks a second start until done or fail arrives.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Подключить свой сервер: форма SSH-доступа → настройка через ByosClient → добавление узла в «Места». */
public class ByosActivity extends Activity implements ByosClient.Listener {

    /**
     * Boolean extra set to true on the intent that connectNow sends to MainActivity.
     */
    public static final String EXTRA_CONNECT = "connect";

    // поля формы
    private EditText fName, fHost, fPort, fUser, fPass, fKey;
    // состояние установки
    private TextView note, setupBtn;
    /**
     * Only one of these outcome panels is meant to be shown at a time; startSetup hides the error
     * and ready boxes and shows the steps box.
     */
    private LinearLayout stepsBox, errorBox, readyBox;
    private TextView errorTitle, errorText;
    private TextView readyTitle, readyText, readyBtn;
    /**
     * Index in this list is the step number that ByosClient passes to step and fail, so rows 0–3
     * match the four names built in buildStepRows.
     */
    private final List<TextView[]> stepRows = new ArrayList<>(); // [метка, текст, статус]

    /**
     * Set on the UI thread in startSetup and cleared in fail or finishOk, so a double tap cannot
     * start two runs at once.
     */
    private volatile boolean running = false;
    /**
     * Cleared at each start and set to the server's result only after a successful finishOk.
     */
    private Byos.Ready lastReady;

    /**
     * Views are looked up before the listeners and prefill use them; prefill may already show the
     * ready box for an existing node.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_byos);

        fName  = findViewById(R.id.byosName);
        fHost  = findViewById(R.id.byosHost);
        fPort  = findViewById(R.id.byosPort);
        fUser  = findViewById(R.id.byosUser);
        fPass  = findViewById(R.id.byosPass);
        fKey   = findViewById(R.id.byosKey);
        note      = findViewById(R.id.byosNote);
        setupBtn  = findViewById(R.id.byosSetupBtn);
        stepsBox  = findViewById(R.id.byosSteps);
        errorBox  = findViewById(R.id.byosError);
        errorTitle = findViewById(R.id.byosErrorTitle);
        errorText  = findViewById(R.id.byosErrorText);
        readyBox   = findViewById(R.id.byosReady);
        readyTitle = findViewById(R.id.byosReadyTitle);
        readyText  = findViewById(R.id.byosReadyText);
        readyBtn   = findViewById(R.id.byosConnect);

        findViewById(R.id.byosBack).setOnClickListener(v -> finish());
        setupBtn.setOnClickListener(v -> startSetup());
        readyBtn.setOnClickListener(v -> connectNow());

        buildStepRows();
        prefill();
    }

    /** Если узел уже есть — подставить его данные, чтоб не вводить заново. */
    private void prefill() {
        // Only the first stored node is used to fill the form, even when several exist.
        List<Byos.Node> all = Byos.nodes(this);
        if (all.isEmpty()) return;
        Byos.Node n = all.get(0);
        // An empty SSH host falls back to the node's VPN host, and a port of 0 or less shows as
        // 22.
        String sshHost = n.sshHost == null || n.sshHost.isEmpty() ? n.host : n.sshHost;
        fHost.setText(sshHost);
        fPort.setText(String.valueOf(n.sshPort > 0 ? n.sshPort : 22));
        fUser.setText(n.sshUser == null || n.sshUser.isEmpty() ? "root" : n.sshUser);
        if (fName.getText().toString().trim().isEmpty()) fName.setText(n.label);
        // Saved credentials are looked up by the SSH host and the node's stored sshPort, and a
        // saved login overrides the node's sshUser.
        Byos.Cred c = Byos.cred(this, sshHost, n.sshPort);
        if (!c.pass.isEmpty()) fPass.setText(c.pass);
        if (!c.key.isEmpty())  fKey.setText(c.key);
        if (!c.user.isEmpty()) fUser.setText(c.user);
        setupBtn.setText("Настроить заново");
        showReady(n, "Сервер уже настроен", "Узел «" + n.label +
                "» есть в «Местах». Подключиться можно сейчас, а настройку запустить заново — она ничего не ломает.");
    }

    /**
     * Builds one row per setup step (marker, name, status), clearing any old rows first so a
     * second call does not duplicate them.
     */
    private void buildStepRows() {
        stepRows.clear();
        stepsBox.removeAllViews();
        String[] names = {"Проверка доступа", "Установка на сервер", "Открытие порта", "Самопроверка"};
        for (int i = 0; i < names.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the label below gets weight 1 so the
            // status text is pushed to the right edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) lp.topMargin = dp(10);
            row.setLayoutParams(lp);

            TextView mark = new TextView(this);
            mark.setText("·");
            mark.setTextSize(15);
            mark.setTextColor(getResources().getColor(R.color.tz_dim));
            mark.setMinWidth(dp(22));
            row.addView(mark);

            TextView label = new TextView(this);
            label.setText(names[i]);
            label.setTextSize(14);
            label.setTextColor(getResources().getColor(R.color.tz_text));
            label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(label);

            TextView status = new TextView(this);
            status.setText("ожидает");
            status.setTextSize(13);
            status.setTextColor(getResources().getColor(R.color.tz_dim));
            row.addView(status);

            stepsBox.addView(row);
            stepRows.add(new TextView[] {mark, label, status});
        }
    }

    /** run — идёт, ok — готово, fail — остановились, wait — ещё ждёт. */
    private void setStep(int i, String state) {
        // Step numbers outside 0–3 are ignored instead of throwing.
        if (i < 0 || i >= stepRows.size()) return;
        TextView[] r = stepRows.get(i);
        switch (state) {
            case "run":
                r[0].setText("→");
                r[0].setTextColor(getResources().getColor(R.color.tz_accent));
                r[2].setText("идёт");
                r[2].setTextColor(getResources().getColor(R.color.tz_accent));
                break;
            case "ok":
                r[0].setText("✓");
                r[0].setTextColor(getResources().getColor(R.color.tz_ok));
                r[2].setText("готово");
                r[2].setTextColor(getResources().getColor(R.color.tz_ok));
                break;
            case "fail":
                r[0].setText("✕");
                r[0].setTextColor(getResources().getColor(R.color.tz_error));
                r[2].setText("ошибка");
                r[2].setTextColor(getResources().getColor(R.color.tz_error));
                break;
            // Covers "wait" and any unrecognised state string, resetting the row to its idle look.
            default:
                r[0].setText("·");
                r[0].setTextColor(getResources().getColor(R.color.tz_dim));
                r[2].setText("ожидает");
                r[2].setTextColor(getResources().getColor(R.color.tz_dim));
        }
    }

    private void startSetup() {
        if (running) return;
        String host = fHost.getText().toString().trim();
        String portS = fPort.getText().toString().trim();
        String user = fUser.getText().toString().trim();
        String pass = fPass.getText().toString();
        String key = fKey.getText().toString();

        int port = 22;
        // A port that does not parse keeps the default 22, so "abc" passes validation as 22, while
        // "70000" parses and is rejected by the range check below.
        try { if (!portS.isEmpty()) port = Integer.parseInt(portS); } catch (Exception ignored) {}

        // проверка данных формы
        if (host.isEmpty()) {
            showError("Нет адреса", "Впишите IP или домен сервера — тот, к которому подключаетесь по SSH.");
            return;
        }
        if (port < 1 || port > 65535) {
            showError("Порт не тот", "Порт SSH — число от 1 до 65535. Обычно 22.");
            return;
        }
        if (user.isEmpty()) {
            showError("Нет логина", "Впишите логин для SSH. Обычно root.");
            return;
        }
        // Either a password or a key is enough; the values are checked trimmed but saved and sent
        // untrimmed.
        if (pass.trim().isEmpty() && key.trim().isEmpty()) {
            showError("Нет пароля", "Нужен пароль или приватный ключ — без него сервер не пустит.");
            return;
        }

        String script = "";
        // readAsset already returns "" on failure, so a missing or empty asset ends up in the
        // noScript error.
        try { script = readAsset("byos/svy-setup.sh"); } catch (Exception ignored) {}
        if (script.trim().isEmpty()) {
            Byos.Fail f = Byos.noScript();
            showError(f.title, f.text);
            return;
        }

        // запоминаем доступ — второй раз вводить не придётся
        Byos.Cred c = new Byos.Cred();
        c.user = user; c.pass = pass; c.key = key;
        // Credentials are stored before the run starts, so they are kept even if setup then fails.
        Byos.saveCred(this, host, port, c);

        final String name = fName.getText().toString().trim();
        running = true;
        lastReady = null;
        setupBtn.setEnabled(false);
        setupBtn.setText("Настраиваю…");
        errorBox.setVisibility(View.GONE);
        readyBox.setVisibility(View.GONE);
        stepsBox.setVisibility(View.VISIBLE);
        // Every row goes back to "wait" so marks from a previous attempt do not linger.
        for (int i = 0; i < stepRows.size(); i++) setStep(i, "wait");
        note.setText("");
        new ConfigStore(this).appendLog("свой сервер: настройка " + host + ":" + port + " по SSH, пользователь " + user);
        Log.i("SVYAZ-BYOS", "старт: " + host + ":" + port + " user=" + user);
        // Callbacks arrive through this activity's step, note, done and fail methods.
        ByosClient.run(this, host, port, user, pass, key, script, this);
    }

    private String readAsset(String path) {
        // Reads the whole asset in 8 KB chunks until read returns -1, then decodes it as UTF-8.
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    // ---- события от ByosClient -------------------------------------------------------

    @Override public void step(int n, String state) {
        Log.i("SVYAZ-BYOS", "шаг " + n + ": " + state);
        // The listener may be called off the main thread, so view changes are posted with
        // runOnUiThread.
        runOnUiThread(() -> setStep(n, state));
    }

    @Override public void note(String note) {
        // Blank or null notes are dropped, leaving the previous note on screen.
        runOnUiThread(() -> { if (note != null && !note.trim().isEmpty()) this.note.setText(note.trim()); });
    }

    @Override public void done(Byos.Ready ready, String system) {
        Log.i("SVYAZ-BYOS", "готово: " + ready.host + ":" + ready.port +
                ", порт443 занят: " + ready.port443Taken + ", система " + system);
        runOnUiThread(() -> finishOk(ready, system));
    }

    @Override public void fail(Byos.Fail f, int step) {
        Log.i("SVYAZ-BYOS", "отказ " + f.code + " на шаге " + step + ": " + f.title);
        runOnUiThread(() -> {
            running = false;
            setupBtn.setEnabled(true);
            setupBtn.setText("Попробовать снова");
            // A negative step means the failure is not tied to a row, so only the error box is
            // shown.
            if (step >= 0) setStep(step, "fail");
            showError(f.title, f.text);
            new ConfigStore(this).appendLog("свой сервер: отказ — " + f.title + " (" + f.code + ")");
        });
    }

    /**
     * Runs on the UI thread. The SSH host, port and login are read from the form again rather than
     * from values captured at start, so edits made during setup end up in the node.
     */
    private void finishOk(Byos.Ready ready, String system) {
        running = false;
        setupBtn.setEnabled(true);
        setupBtn.setText("Настроить заново");

        String host = fHost.getText().toString().trim();
        int sshPort = 22;
        // An unparsable port field falls back to 22, as in startSetup.
        try { sshPort = Integer.parseInt(fPort.getText().toString().trim()); } catch (Exception ignored) {}
        String name = fName.getText().toString().trim();
        if (name.isEmpty()) name = "Мой сервер";

        Byos.Node node = new Byos.Node();
        node.id = Byos.idFor(ready.host, ready.port);
        node.label = name;
        node.host = ready.host;
        node.port = ready.port;
        node.vless = ready.link;                 // ссылка, которую отдал сервер
        node.sshHost = host;
        node.sshPort = sshPort;
        node.sshUser = fUser.getText().toString().trim();
        // The system name reported with done wins; the server's os field is used only when it is
        // null or empty.
        node.system = system == null || system.isEmpty() ? ready.os : system;
        node.setupAt = System.currentTimeMillis();
        try {
            // сервер ссылку не отдал — собираем её сами из параметров
            if (node.vless == null || node.vless.isEmpty()) {
                // makeLink may throw Byos.Fail; then the error is shown and nothing is saved,
                // though the button has already been re-enabled above.
                node.vless = Byos.makeLink(ready.uuid, ready.host, ready.port,
                        ready.pbk, ready.sid, ready.sni, name);
            }
        } catch (Byos.Fail f) {
            showError(f.title, f.text);
            return;
        }

        // повторная настройка обновляет тот же узел, а не плодит двойника
        for (Byos.Node other : Byos.nodes(this)) {
            if (other.id.equals(node.id)) continue;        // это и есть тот самый узел, оставляем
            if (node.host.equalsIgnoreCase(other.host)) Byos.remove(this, other.id);
        }
        Byos.upsert(this, node);
        ConfigStore cs = new ConfigStore(this);
        // The new node becomes the selected one right away, before the user presses connect.
        cs.setNodeId(node.id);                    // новый узел — сразу выбранный
        cs.appendLog("свой сервер: узел «" + name + "» добавлен, порт " + ready.port +
                (node.system.isEmpty() ? "" : ", " + node.system));
        lastReady = ready;

        // When port443Taken is set, the message explains why the node listens on another port, for
        // example 8443 instead of 443.
        String warn443 = ready.port443Taken
                ? " Порт 443 был занят, поэтому узел слушает " + ready.port + "."
                : "";
        showReady(node, "Готово: «" + name + "» в «Местах»",
                "Адрес " + node.host + ":" + node.port + "." + warn443 +
                        " Ключ сохранён на телефоне. Нажмите «Подключиться» — VPN поднимется сразу.");
        note.setText("Настройка завершена");
        Toast.makeText(this, "Сервер настроен", Toast.LENGTH_SHORT).show();
    }

    private void showReady(Byos.Node node, String title, String text) {
        readyTitle.setText(title);
        readyText.setText(text);
        readyBox.setVisibility(View.VISIBLE);
        readyBtn.setText("Подключиться");
        // The node id is kept as the button's tag; connectNow reads it back to select that node.
        readyBtn.setTag(node.id);
    }

    /** Выбрать свой узел и вернуться на главный экран с подключением. */
    private void connectNow() {
        Object tag = readyBtn.getTag();
        String id = tag == null ? "" : String.valueOf(tag);
        ConfigStore cs = new ConfigStore(this);
        if (!id.isEmpty()) cs.setNodeId(id);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(EXTRA_CONNECT, true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Only reveals the error box; the steps and ready boxes keep their current visibility.
     */
    private void showError(String title, String text) {
        errorTitle.setText(title);
        errorText.setText(text);
        errorBox.setVisibility(View.VISIBLE);
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. dp(10) on a 2.0 density
     * screen gives 20.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
