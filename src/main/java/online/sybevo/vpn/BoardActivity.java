package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Задачи владельца: доска задач по разделам. Данные — {@link BoardNet}, разбор и
 * возраст — {@link BoardScreen}. На карточку из «Ждут тебя» можно ответить.
 */
public class BoardActivity extends Activity {
    private LinearLayout list;
    private TextView state;
    private boolean loading;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_board);
        list = findViewById(R.id.boardList);
        state = findViewById(R.id.boardState);
        findViewById(R.id.boardBack).setOnClickListener(v -> finish());
        findViewById(R.id.boardReload).setOnClickListener(v -> load());
        load();
    }

    private void load() {
        if (loading) return;
        loading = true;
        state.setText("загружаю доску…");
        new Thread(() -> {
            BoardNet.Resp r = BoardNet.get(getApplicationContext());
            BoardScreen bs = r.ok() ? BoardScreen.parse(r.body, 0) : null;
            runOnUiThread(() -> {
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                if (bs == null) { state.setText(r.error); return; }
                if (!bs.ok) { state.setText(bs.error); return; }
                render(bs);
            });
        }, "board-get").start();
    }

    private void render(BoardScreen bs) {
        state.setText("в работе " + bs.countDoing + " · ждут тебя " + bs.countWaiting
                + " · очередь " + bs.countQueue + " · блок " + bs.countBlocked
                + " · закрыто сегодня " + bs.countClosedToday);
        list.removeAllViews();
        long now = System.currentTimeMillis() / 1000;
        for (BoardScreen.Group g : bs.groups) {
            TextView h = text(g.title + " · " + g.size(), 13, R.color.sv_text_ter);
            h.setPadding(0, dp(14), 0, dp(6));
            list.addView(h);
            for (BoardScreen.Card c : g.cards) list.addView(card(c, now));
        }
    }

    private View card(BoardScreen.Card c, long now) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.sv_card);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);
        TextView t = text(c.title.isEmpty() ? c.id : c.title, 15, c.alarm ? R.color.sv_red : R.color.sv_txt);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(t);
        String meta = (c.project.isEmpty() ? "" : c.project + " · ") + BoardScreen.age(c.since(), now)
                + (c.owner.isEmpty() ? "" : " · " + c.owner);
        card.addView(text(meta, 12, R.color.sv_text_dim));
        if (!c.brief.isEmpty()) card.addView(text(c.brief, 13, R.color.sv_text_dim));
        if (c.needsAnswer) {
            card.addView(text("ответить ▸", 13, R.color.sv_apricot));
            card.setOnClickListener(v -> askAnswer(c));
        }
        return card;
    }

    private void askAnswer(BoardScreen.Card c) {
        EditText box = new EditText(this);
        box.setHint("ответ по задаче");
        new AlertDialog.Builder(this)
                .setTitle(c.title.isEmpty() ? c.id : c.title)
                .setView(box)
                .setPositiveButton("Ответить", (d, w) -> {
                    String text = box.getText().toString();
                    if (!BoardScreen.answerReady(c.id, text)) {
                        Toast.makeText(this, "Нужен текст ответа до 4000 знаков", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(() -> {
                        BoardNet.Resp r = BoardNet.answer(getApplicationContext(), c.id, text);
                        runOnUiThread(() -> {
                            Toast.makeText(this, r.ok() ? "Ответ ушёл" : "Не ушло: " + r.error,
                                    Toast.LENGTH_LONG).show();
                            if (r.ok() && !isFinishing()) load();
                        });
                    }, "board-answer").start();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private TextView text(String s, int sp, int color) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(getResources().getColor(color, getTheme()));
        return v;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
