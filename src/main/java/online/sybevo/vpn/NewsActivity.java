/*
 * Builds the announcements screen entirely in code: a header with a back arrow that finishes the
 * activity, and a scrolling column that first shows a placeholder. onCreate lays out the views and
 * then calls load. load requests the whole feed (since 0) and, back on the UI thread, replaces the
 * column with one card per item, in reverse of the server's order. After rendering, the largest id
 * seen is written through ConfigStore.setLastNewsId.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Экран "Объявления": лента новостей. Открытие экрана запоминает
 * самый свежий id объявления.
 */
public class NewsActivity extends Activity {

    /**
     * Created in onCreate before load, which reads and writes the stored announcement id through
     * it.
     */
    private ConfigStore store;
    /**
     * Inner column of the ScrollView, which load clears and refills.
     */
    private LinearLayout list;
    /**
     * The same placeholder serves the empty and the error state. removeAllViews detaches it, and
     * it is re-added only when there is nothing to show.
     */
    private TextView empty;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new ConfigStore(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int bg = 0xFF101012;
        root.setBackgroundColor(bg);
        int pad = dp(16);
        root.setPadding(pad, dp(14), pad, dp(10));

        // шапка: назад + заголовок
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextColor(0xFFFBB26A);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        back.setPadding(dp(4), 0, dp(14), 0);
        head.addView(back);
        TextView tTitle = new TextView(this);
        tTitle.setText("Объявления");
        tTitle.setTextColor(0xFFFAFAFA);
        tTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tTitle.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(tTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // A height of 0 with weight 1 lets the scroll area take all the height left under the
        // header.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(-1, 0, 1);
        svLp.topMargin = dp(12);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        root.addView(sv, svLp);

        empty = new TextView(this);
        empty.setText("Пока объявлений нет");
        empty.setTextColor(0xFF6B6B73);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, dp(28), 0, 0);
        list.addView(empty);

        setContentView(root);
        // Called last so that list and empty already exist when the result arrives.
        load();
    }

    private void load() {
        // The callback arrives on the fetch thread, so every view change is posted with
        // runOnUiThread.
        News.fetch(this, 0, (items, err) -> runOnUiThread(() -> {
            list.removeAllViews();
            // With no items, an error shows its message and a null error shows the plain
            // placeholder. When items did arrive, err is not shown at all.
            if (items == null || items.isEmpty()) {
                empty.setText(err == null ? "Пока объявлений нет"
                        : "Не удалось получить объявления: " + err);
                list.addView(empty);
                return;
            }
            // Starting from the stored value keeps the saved id from going down. With stored 5 and
            // items 3, 7, 6 the result is 7; with items 2, 4 it stays 5.
            int maxId = store.lastNewsId();
            // One formatter is made per load and shared by all cards, and the Russian locale gives
            // Russian month names.
            SimpleDateFormat fmt = new SimpleDateFormat("d MMM, HH:mm", new Locale("ru"));
            // выводим в обратном порядке
            for (int i = items.size() - 1; i >= 0; i--) {
                News.Item it = items.get(i);
                list.addView(card(it, fmt));
                if (it.id > maxId) maxId = it.id;
            }
            // запоминаем самый свежий id
            store.setLastNewsId(maxId);
        }));
    }

    /**
     * Builds one rounded card. The date is always shown, and the title and body only when
     * non-empty. An important item gets a different title colour.
     */
    private View card(News.Item it, SimpleDateFormat fmt) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF18181B);
        bg.setCornerRadius(dp(16));
        box.setBackground(bg);
        box.setPadding(dp(16), dp(14), dp(16), dp(16));

        TextView date = new TextView(this);
        // ts is in seconds and Date takes milliseconds, so ts 1700 becomes 1,700,000 ms. A missing
        // ts (0) shows the epoch start.
        date.setText(fmt.format(new Date(it.ts * 1000L)));
        date.setTextColor(0xFF6B6B73);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        box.addView(date);

        if (!TextUtils.isEmpty(it.title)) {
            TextView t = new TextView(this);
            t.setText(it.title);
            t.setTextColor(it.important ? 0xFFFBB26A : 0xFFFAFAFA);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(0, dp(4), 0, 0);
            box.addView(t);
        }
        if (!TextUtils.isEmpty(it.body)) {
            TextView b = new TextView(this);
            b.setText(it.body);
            b.setTextColor(0xFFA1A1AA);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            b.setLineSpacing(dp(3), 1f);
            b.setPadding(0, dp(6), 0, 0);
            box.addView(b);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the bottom margin spaces consecutive
        // cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(16) is 44 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
