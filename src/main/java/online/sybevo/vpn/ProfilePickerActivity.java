package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Выбор профиля агента для чата. Вход: current — открытый профиль, key_on — есть ли
 * ключ модели для ответа на самом телефоне. Результат: profile — выбранный id и,
 * если реестр с моста успел обновиться, registry — его сырой JSON.
 */
public class ProfilePickerActivity extends Activity {

    private LinearLayout listView;
    private TextView stateView;
    private String current;
    private boolean keyOn;
    private volatile String fresh;

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        setContentView(R.layout.activity_profile_picker);
        listView = findViewById(R.id.pickList);
        stateView = findViewById(R.id.pickState);
        findViewById(R.id.pickBack).setOnClickListener(v -> finish());
        current = AgentProfiles.normalizeId(getIntent().getStringExtra("current"));
        keyOn = getIntent().getBooleanExtra("key_on", false);
        show(AgentLink.cachedRegistry(this));
        stateView.setText("обновляю список профилей…");
        new Thread(() -> {
            String raw = AgentLink.fetchProfiles(this);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (raw == null || raw.isEmpty()) {
                    stateView.setText("список с моста не получен: " + AgentLink.problem(this));
                    return;
                }
                fresh = raw;
                show(raw);
                stateView.setText("");
            });
        }, "profile-picker").start();
    }

    /** Список профилей: из реестра моста, а без него — встроенный; «Телефон» есть всегда. */
    private void show(String raw) {
        List<AgentProfiles.Profile> all = AgentProfiles.parse(raw);
        if (all.isEmpty()) all = AgentProfiles.builtin();
        if (AgentProfiles.find(all, "local") == null) all.add(AgentProfiles.find(AgentProfiles.builtin(), "local"));
        listView.removeAllViews();
        for (AgentProfiles.Profile p : all) listView.addView(row(p));
    }

    private View row(AgentProfiles.Profile p) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText((p.id.equals(current) ? "✓ " : "") + p.name());
        title.setTextSize(16);
        title.setTextColor(getColor(R.color.tz_text));
        row.addView(title);
        String note = p.stateText();
        if ("local".equals(p.id) && !keyOn) note = "нужен ключ модели: Настройки → Агент";
        if (!p.scope.isEmpty()) note = note.isEmpty() ? p.scope : note + " · " + p.scope;
        TextView sub = new TextView(this);
        sub.setText(note);
        sub.setTextSize(12);
        sub.setTextColor(getColor(R.color.tz_dim));
        row.addView(sub);
        row.setContentDescription(p.name());
        row.setOnClickListener(v -> {
            Intent out = new Intent().putExtra("profile", p.id);
            if (fresh != null) out.putExtra("registry", fresh);
            setResult(RESULT_OK, out);
            finish();
        });
        return row;
    }
}
