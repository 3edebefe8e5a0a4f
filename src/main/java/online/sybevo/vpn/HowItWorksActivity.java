/*
 * Shows an explanation screen built from the asset how_it_works.md. readSections() loads the whole
 * asset as text, and the static parse() splits it into sections, kept apart from the reading so it
 * can run without an Activity. onCreate() renders each section as an optional bold title followed
 * by one text view holding all of that section's paragraphs. If the asset can't be read or parses
 * to nothing, a single fallback message is shown instead.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Объяснение по разделам из assets/how_it_works.md.
 *
 * Файл — разделы "## Заголовок" и абзацы через пустую строку;
 * строки внутри абзаца сливаются через пробел в один текст. */
public class HowItWorksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);
        findViewById(R.id.howBack).setOnClickListener(v -> finish());

        LinearLayout body = findViewById(R.id.howBody);
        List<Section> sections = readSections();
        // The list is empty when the asset fails to open or read, or when it yields no sections.
        if (sections.isEmpty()) {
            body.addView(paragraph("Не удалось открыть объяснения. Напишите на "
                    + "support@helpdesk.example — ответим словами.", 13));
            return;
        }
        for (Section s : sections) {
            // Sections opened by a "# " heading have an empty title, so only their body is shown.
            if (!s.title.isEmpty()) body.addView(title(s.title));
            body.addView(paragraph(s.body(), 13));
        }
    }

    static final class Section {
        final String title;
        final List<String> paragraphs = new ArrayList<>();
        Section(String title) { this.title = title; }
        /**
         * Joins paragraphs with a single newline, for example ["a", "b"] becomes "a\nb". A section
         * with no paragraphs yields "".
         */
        String body() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < paragraphs.size(); i++) {
                if (i > 0) b.append('\n');
                b.append(paragraphs.get(i));
            }
            return b.toString();
        }
    }

    List<Section> readSections() {
        List<Section> out = new ArrayList<>();
        StringBuilder raw = new StringBuilder();
        // Any exception during opening or reading returns an empty list, and any text read so far
        // is discarded.
        try (InputStream in = getAssets().open("how_it_works.md");
             BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) raw.append(line).append('\n');
        } catch (Exception e) {
            return out;
        }
        return parse(raw.toString());
    }

    /** Разбор текста на разделы, отдельно от чтения. */
    static List<Section> parse(String text) {
        List<Section> out = new ArrayList<>();
        Section cur = null;
        StringBuilder para = new StringBuilder();
        // The -1 limit keeps trailing empty strings; these only trigger a flush.
        for (String line : text.split("\n", -1)) {
            String t = line.trim();
            if (t.startsWith("## ")) {
                flush(cur, para);
                // The heading text after "## " is trimmed, so "##   Intro  " gives the title
                // "Intro".
                cur = new Section(t.substring(3).trim());
                out.add(cur);
            } else if (t.startsWith("# ")) {
                flush(cur, para);
                cur = new Section(""); // заголовок документа — не показываем
                out.add(cur);
            } else if (t.isEmpty()) {
                flush(cur, para);
            } else {
                // Lines within one paragraph are joined with spaces, so "foo" followed by "bar"
                // becomes "foo bar".
                if (para.length() > 0) para.append(' ');
                para.append(t);
            }
        }
        flush(cur, para);
        // Removes untitled sections that have no text, such as a "# Doc" line followed directly by
        // "## A". Titled sections that have no text are kept.
        out.removeIf(s -> s.title.isEmpty() && s.paragraphs.isEmpty());
        return out;
    }

    private static void flush(Section cur, StringBuilder para) {
        if (cur != null && para.length() > 0) cur.paragraphs.add(para.toString());
        // The buffer is cleared even when cur is null, so any text before the first heading is
        // dropped.
        para.setLength(0);
    }

    private TextView title(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(15);
        tv.setTextColor(getResources().getColor(R.color.sv_txt, getTheme()));
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        float d = getResources().getDisplayMetrics().density;
        // Padding is converted from dp to pixels using the display density: 20 above and 4 below.
        tv.setPadding(0, (int) (20 * d), 0, (int) (4 * d));
        return tv;
    }

    private TextView paragraph(String text, int sizeSp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(getResources().getColor(R.color.sv_text_ter, getTheme()));
        // Adds 3dp of extra spacing between lines, with the line-height multiplier left at 1.
        tv.setLineSpacing(3f * getResources().getDisplayMetrics().density, 1f);
        return tv;
    }
}
