package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * «Мои серверы» владельца: его серверы из менеджера терминала ({@link ServerStore}).
 * Нажатие на сервер открывает терминал и сразу входит на него; «Изменить» ведёт в
 * {@link ServersActivity}, где серверы добавляют, правят и дают к ним доступ агенту.
 */
public class OwnerServersActivity extends Activity {
    private static final int REQ_EDIT = 4101;

    private ServerStore store;
    private LinearLayout list;
    private TextView state;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_owner_servers);
        store = new ServerStore(this);
        list = findViewById(R.id.ownList);
        state = findViewById(R.id.ownState);
        findViewById(R.id.ownBack).setOnClickListener(v -> finish());
        findViewById(R.id.ownEdit).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ServersActivity.class), REQ_EDIT));
    }

    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        List<ServerStore.Server> servers = store.list();
        list.removeAllViews();
        state.setText(servers.isEmpty() ? "серверов пока нет — добавь в «Изменить»"
                : servers.size() == 1 ? "1 сервер" : servers.size() + " серверов");
        for (ServerStore.Server srv : servers) list.addView(card(srv));
    }

    private View card(ServerStore.Server srv) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.sv_card);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);
        TextView name = new TextView(this);
        name.setText(srv.connectName());
        name.setTextColor(getResources().getColor(R.color.sv_txt, getTheme()));
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(name);
        TextView addr = new TextView(this);
        addr.setText(srv.user + "@" + srv.host + ":" + srv.port);
        addr.setTextColor(getResources().getColor(R.color.sv_text_dim, getTheme()));
        addr.setTextSize(13);
        addr.setTypeface(Typeface.MONOSPACE);
        card.addView(addr);
        card.setOnClickListener(v -> openTerminal(srv.id));
        return card;
    }

    /** Терминал берёт самый свежий сервер: отмечаем выбранный и просим войти сразу. */
    private void openTerminal(String id) {
        store.touch(id);
        startActivity(new Intent(this, TerminalActivity.class).putExtra("autoConnect", true));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_EDIT || res != RESULT_OK || data == null) return;
        String picked = data.getStringExtra(ServersActivity.EXTRA_PICKED);
        if (picked != null && !picked.isEmpty()) openTerminal(picked);
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
