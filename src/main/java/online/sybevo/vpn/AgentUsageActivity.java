/*
 * Shows a screen of token-usage summaries, one card per period. Each time the screen comes back to
 * the foreground, a background thread loads every stored record and summarizes it for each period
 * returned for the current moment. The results are then posted to the main thread, which clears
 * the container and rebuilds everything in code. The rebuilt screen has an intro paragraph, one
 * card per period with its total, its parts and a per-model breakdown, and a footer with the
 * record count. Sizes are converted from dp and colors are resolved against the current theme.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Экран «Расход токенов агента».
 *
 * Показываем числа из ответов провайдера
 * (prompt / completion / total). Если usage не пришёл — пишем
 * «оценка недоступна», а не нули.
 *
 * Данные читаются в фоновом потоке, вывод — на главном.
 */
public class AgentUsageActivity extends Activity {

    /**
     * Container every reload draws into; it is assigned in onCreate, which runs before the
     * onResume that triggers the first reload.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_agent_usage);
        findViewById(R.id.usageBack).setOnClickListener(v -> finish());
        body = findViewById(R.id.usageBody);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        // The time is captured once, so all periods are computed against the same instant.
        final long now = System.currentTimeMillis();
        new Thread(() -> {
            List<AgentUsage.Rec> all = AgentUsage.load(this);
            List<AgentUsage.Period> ps = AgentUsage.periods(now);
            List<AgentUsage.Summary> summaries = new ArrayList<>();
            for (AgentUsage.Period p : ps) {
                // Summaries are added in the same order as the periods, and draw pairs them by
                // index.
                summaries.add(AgentUsage.summarize(all, p.from, p.to));
            }
            runOnUiThread(() -> {
                // The thread can finish after the user has left; this skips touching views of a
                // closing activity.
                if (isFinishing() || isDestroyed()) return;
                // Clearing first keeps repeated onResume calls from stacking duplicate cards.
                body.removeAllViews();
                draw(ps, summaries, all.size());
            });
        }, "agent-usage-read").start();
    }

    private void draw(List<AgentUsage.Period> ps, List<AgentUsage.Summary> ss, int totalRecords) {
        body.addView(paragraph("Считается на этом телефоне из ответов провайдера"
            + " (prompt / completion / total). На наш сервер расход не уходит."
            + " Если провайдер не вернул usage — пишем «оценка недоступна», а не нули.", 12.5f));

        for (int i = 0; i < ps.size(); i++) {
            AgentUsage.Period p = ps.get(i);
            AgentUsage.Summary s = ss.get(i);
            body.addView(block(p.title, s));
        }

        // The count is the number of records loaded in this pass; 5000 here is only part of the
        // displayed text.
        body.addView(paragraph("Записей на телефоне: " + AgentUsage.num(totalRecords)
            + ". Хранится в приложении, самая старая отрезается после "
            + AgentUsage.num(5000) + " запросов.", 12f));
    }

    private LinearLayout block(String title, AgentUsage.Summary s) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card);
        int pad = dp(14);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);

        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(13);
        t.setTextColor(color(R.color.sv_text_dim));
        card.addView(t);

        TextView total = new TextView(this);
        total.setText(AgentUsage.totalText(s));
        total.setTextSize(20);
        total.setTextColor(color(R.color.sv_txt));
        total.setTypeface(null, android.graphics.Typeface.BOLD);
        total.setPadding(0, dp(2), 0, 0);
        card.addView(total);

        TextView parts = new TextView(this);
        parts.setText(AgentUsage.subText(s));
        parts.setTextSize(12.5f);
        parts.setTextColor(color(R.color.sv_text_ter));
        parts.setPadding(0, dp(2), 0, 0);
        card.addView(parts);

        // Разбивка по моделям.
        for (AgentUsage.ModelSum m : s.models) {
            // One line per model in the summary; the larger top padding separates it from the
            // totals above.
            TextView mt = new TextView(this);
            mt.setText(AgentUsage.modelText(m));
            mt.setTextSize(12.5f);
            mt.setTextColor(color(R.color.sv_text_dim));
            mt.setPadding(0, dp(6), 0, 0);
            mt.setGravity(Gravity.START);
            card.addView(mt);
        }
        return card;
    }

    private TextView paragraph(String text, float size) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(color(R.color.sv_text_dim));
        // Adds a fixed extra gap of 3 dp in pixels between lines, with no scaling multiplier.
        t.setLineSpacing(dp(3), 1f);
        t.setPadding(0, 0, 0, dp(12));
        return t;
    }

    private int color(int res) {
        return getResources().getColor(res, getTheme());
    }

    private int dp(int v) {
        // Rounds to whole pixels; for example, 14 dp at density 2.75 gives 38.5, which rounds to
        // 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
