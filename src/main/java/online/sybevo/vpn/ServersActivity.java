/*
 * Shows the stored servers as cards built in code, lets the user add, edit or delete them through
 * dialogs, and returns the chosen server's id to the caller as the activity result. The id passed
 * in under EXTRA_CURRENT is kept in currentId. It marks one card as in use and picks the server
 * offered to the agent. It is replaced after a save and cleared when that server is deleted. Every
 * change goes through ServerStore and then render(), which rebuilds the whole list from the store.
 * Granting agent access posts the server's host, port, user and name as JSON from a background
 * thread and reports the HTTP status in a toast.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Менеджер серверов терминала: список, добавление, правка, удаление и выбор сервера,
 * а также выдача агенту доступа к серверу.
 */
public class ServersActivity extends Activity {

    /**
     * Set only by pick(), together with RESULT_OK; leaving through srvBack finishes without
     * setting any result.
     */
    public static final String EXTRA_PICKED = "picked"; // id выбранного сервера
    /**
     * Input extra read once in onCreate; the value is not re-read on later resumes.
     */
    public static final String EXTRA_CURRENT = "current";

    private ServerStore store;
    /**
     * Kept non-null after onCreate, so it can always be passed to equals when cards are compared
     * against it.
     */
    private String currentId = "";
    private LinearLayout list;
    private TextView state;
    /**
     * Pixel sizes converted once from dp in onCreate, before any card is built, because every card
     * builder reads them.
     */
    private int pad16;
    private int pad12;
    private int pad8;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_servers);
        Nav.bind(this, 0);
        pad16 = dp(16);
        pad12 = dp(12);
        pad8 = dp(8);
        store = new ServerStore(this);
        list = findViewById(R.id.srvList);
        state = findViewById(R.id.srvState);
        currentId = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_CURRENT);
        // getStringExtra returns null when the extra is absent, so a missing value also ends up as
        // an empty id.
        if (currentId == null) currentId = "";
        findViewById(R.id.srvBack).setOnClickListener(v -> finish());
        findViewById(R.id.srvAdd).setOnClickListener(v -> edit(null, null));
    }

    /**
     * Rebuilding on every resume also covers the first show, since onResume always follows
     * onCreate.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * Clears and refills the list from the store: one card per server, then the agent card. With
     * no servers, only the empty-state card is shown and the count label is blanked.
     */
    private void render() {
        List<ServerStore.Server> servers = store.list();
        list.removeAllViews();
        if (servers.isEmpty()) {
            state.setText("");
            list.addView(emptyCard());
            return;
        }
        // Exactly one server uses the singular label; any other count, such as 2 or 21, uses the
        // same plural word.
        state.setText(servers.size() == 1 ? "1 сервер" : servers.size() + " серверов");
        for (ServerStore.Server s : servers) list.addView(card(s));
        list.addView(agentCard(servers));
    }

    /** Пустое состояние: не «пока ничего нет», а куда нажать и что нужно. */
    private View emptyCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.sv_card);
        card.setPadding(pad16, pad16, pad16, pad16);
        TextView h = new TextView(this);
        h.setText("Серверов пока нет");
        h.setTextColor(getResources().getColor(R.color.sv_txt));
        h.setTextSize(16);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(h);
        TextView d = new TextView(this);
        d.setText("Нажми «＋» справа сверху. Нужны адрес, логин и пароль — они останутся только на телефоне.");
        d.setTextColor(getResources().getColor(R.color.sv_text_dim));
        d.setTextSize(13);
        d.setLineSpacing(dp(4), 1);
        d.setPadding(0, dp(6), 0, 0);
        card.addView(d);
        return card;
    }

    /**
     * Builds one server card with three parts: a header with connectName() plus an in-use tag for
     * the current id, a monospaced user@host:port line, and three text actions.
     */
    private View card(ServerStore.Server s) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.sv_card);
        card.setPadding(pad16, pad12, pad16, pad8);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(10);
        card.setLayoutParams(clp);

        // Строка заголовка: имя и метка «в работе» у текущего сервера.
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(this);
        name.setText(s.connectName());
        name.setTextColor(getResources().getColor(R.color.sv_txt));
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(name);
        if (s.id.equals(currentId)) {
            TextView tag = new TextView(this);
            tag.setText("в работе");
            tag.setTextColor(getResources().getColor(R.color.sv_apricot));
            tag.setTextSize(11);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.leftMargin = dp(8);
            tag.setLayoutParams(tlp);
            head.addView(tag);
        }
        card.addView(head);

        TextView addr = new TextView(this);
        // For example, user root on port 22 shows as root@<host>:22.
        addr.setText(s.user + "@" + s.host + ":" + s.port);
        addr.setTextColor(getResources().getColor(R.color.sv_text_dim));
        addr.setTextSize(13);
        addr.setTypeface(Typeface.MONOSPACE);
        addr.setPadding(0, dp(4), 0, dp(10));
        card.addView(addr);

        // Действия — текстом, без иконок.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView connect = new TextView(this);
        connect.setText("Подключиться");
        connect.setTextColor(0xFF12151B);
        connect.setTextSize(13);
        connect.setTypeface(Typeface.DEFAULT_BOLD);
        connect.setGravity(Gravity.CENTER);
        connect.setBackgroundResource(R.drawable.sv_btn_accent);
        connect.setPadding(dp(18), 0, dp(18), 0);
        connect.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        connect.setOnClickListener(v -> pick(s));
        actions.addView(connect);
        TextView change = textAction("Изменить", getResources().getColor(R.color.sv_text_ter));
        change.setOnClickListener(v -> edit(s, null));
        actions.addView(change);
        TextView delete = textAction("Удалить", getResources().getColor(R.color.sv_red));
        delete.setOnClickListener(v -> askDelete(s));
        actions.addView(delete);
        card.addView(actions);

        // A tap anywhere on the card also picks the server. The action views handle their own
        // taps, so Edit and Delete do not pick as well.
        card.setOnClickListener(v -> pick(s));
        return card;
    }

    /**
     * Shared style for the text-only actions: 13sp centred text, 12dp side padding, 48dp tall and
     * only as wide as its text.
     */
    private TextView textAction(String t, int color) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextColor(color);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(pad12, 0, pad12, 0);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        return tv;
    }

    /** Карточка агента. Доступ агенту выдаётся только кнопкой ниже. */
    private View agentCard(List<ServerStore.Server> servers) {
        // The server offered here is fixed when the card is built, because the click lambda
        // captures cur. A later change to currentId only shows after the next render().
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.sv_card);
        card.setPadding(pad16, pad12, pad16, pad12);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(6);
        card.setLayoutParams(clp);

        TextView h = new TextView(this);
        h.setText("Доступ агента");
        h.setTextColor(getResources().getColor(R.color.sv_txt));
        h.setTextSize(15);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(h);

        ServerStore.Server cur = serveToAgent(servers);
        TextView d = new TextView(this);
        d.setText(cur == null
                ? "Добавь сервер, чтобы дать агенту доступ."
                : "Агент получит адрес и логин «" + cur.connectName()
                        + "», чтобы настроить сервер. Пароль останется только на телефоне.");
        d.setTextColor(getResources().getColor(R.color.sv_text_dim));
        d.setTextSize(13);
        d.setLineSpacing(dp(3), 1);
        d.setPadding(0, dp(6), 0, dp(10));
        card.addView(d);

        TextView b = textAction("Разрешить агенту", getResources().getColor(R.color.sv_apricot));
        b.setOnClickListener(v -> {
            if (cur == null) { Toast.makeText(this, "Сначала добавь сервер", Toast.LENGTH_SHORT).show(); return; }
            grantAgent(cur);
        });
        card.addView(b);
        return card;
    }

    /**
     * Returns the current server if its id is in the list, otherwise the first stored server, and
     * null only for an empty list. For example, with currentId empty or pointing at a deleted
     * server, the first card's server is used.
     */
    private ServerStore.Server serveToAgent(List<ServerStore.Server> servers) {
        for (ServerStore.Server s : servers) if (s.id.equals(currentId)) return s;
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * Hands the id back to the caller and closes; nothing is written to the store here.
     */
    private void pick(ServerStore.Server s) {
        Intent r = new Intent();
        r.putExtra(EXTRA_PICKED, s.id);
        setResult(RESULT_OK, r);
        finish();
    }

    /** Добавление и правка — один диалог. */
    private void edit(ServerStore.Server existing, String ignored) {
        // One form for both cases. With existing null, name and host start empty, port at 22 and
        // login at root; otherwise the fields hold the stored values. The password field always
        // starts empty.
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(pad16, pad8, pad16, 0);
        EditText name = field(f, "Название (например, Москва-вход)",
                existing == null ? "" : existing.name);
        EditText host = field(f, "Адрес (IP или домен)", existing == null ? "" : existing.host);
        EditText port = field(f, "Порт", existing == null ? "22" : String.valueOf(existing.port));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText user = field(f, "Логин", existing == null ? "root" : existing.user);
        EditText pass = field(f, "Пароль (пусто — не менять)", "");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Новый сервер" : "Сервер")
                .setView(f)
                .setPositiveButton("Сохранить", (a, b) -> {
                    ServerStore.Server s = new ServerStore.Server();
                    // Carries over id, passEnc, keyEnc and lastUsed, which the form does not edit.
                    // A new server keeps the defaults of new Server().
                    if (existing != null) { s.id = existing.id; s.passEnc = existing.passEnc;
                        s.keyEnc = existing.keyEnc; s.lastUsed = existing.lastUsed; }
                    s.name = name.getText().toString().trim();
                    s.host = host.getText().toString().trim();
                    s.user = user.getText().toString().trim();
                    // Any text that is not an integer, such as "abc" or an empty field, falls back
                    // to port 22.
                    try { s.port = Integer.parseInt(port.getText().toString().trim()); }
                    catch (Exception e) { s.port = 22; }
                    // The name may be empty; only host and login are required. Returning here
                    // still closes the dialog, so the typed values are lost.
                    if (s.host.isEmpty() || s.user.isEmpty()) {
                        Toast.makeText(this, "Нужны адрес и логин", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The password is read untrimmed, unlike the other fields, and passed to
                    // upsert with null as the third argument.
                    String p = pass.getText().toString();
                    ServerStore.Server saved = store.upsert(s, p, null);
                    // The saved server becomes current, so after render() its card carries the
                    // in-use tag and it is the one offered to the agent.
                    currentId = saved.id;
                    Toast.makeText(this, "Сохранено: " + saved.connectName(), Toast.LENGTH_SHORT).show();
                    render();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Appends each field to the form in call order, so the order of the field() calls sets the
     * order on screen.
     */
    private EditText field(LinearLayout parent, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setTextSize(15);
        parent.addView(e);
        return e;
    }

    private void askDelete(ServerStore.Server s) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить сервер?")
                .setMessage("«" + s.connectName() + "» исчезнет из списка. Терминал останется.")
                .setPositiveButton("Удалить", (a, b) -> {
                    store.remove(s.id);
                    // Clearing a deleted current id makes the agent card fall back to the first
                    // remaining server.
                    if (s.id.equals(currentId)) currentId = "";
                    Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show();
                    render();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void grantAgent(ServerStore.Server s) {
        // Network I/O runs on a new thread because Android forbids it on the main thread. Results
        // return through runOnUiThread because toasts must be shown from the UI thread.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject b = new JSONObject();
                // Only host, port, user and display name go into the body; passEnc, keyEnc and any
                // typed password are not sent.
                b.put("host", s.host); b.put("port", s.port); b.put("user", s.user);
                b.put("name", s.connectName());
                URL u = new URL("https://service.example/vpn/term/agent-grant");
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Connect and read each wait at most 15 seconds before throwing, which lands in
                // the catch below.
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(b.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status completes the request. Only 200 counts as success; any other
                // status, 201 included, is shown as the raw code.
                int code = c.getResponseCode();
                runOnUiThread(() -> Toast.makeText(this,
                        code == 200 ? "Агент получил доступ к серверу" : "Сервер ответил " + code,
                        Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // When e.getMessage() is null, string concatenation makes the toast end with the
                // word null.
                runOnUiThread(() -> Toast.makeText(this,
                        "Не удалось: " + e.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                // c stays null if URL creation or openConnection threw, hence the check before
                // disconnecting.
                if (c != null) c.disconnect();
            }
        }).start();
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result. For example, 16dp
     * at density 2.0 gives 32 pixels, and 1dp at density 1.5 gives 1.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
