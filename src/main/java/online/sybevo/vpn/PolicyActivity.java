/*
 * Shows the privacy policy: onCreate wires the back button to finish and fills the text view with
 * readPolicy, which returns the UTF-8 text of the policy.md asset or a fixed fallback message.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Экран политики конфиденциальности; текст читается из assets/policy.md.
 */
public class PolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        findViewById(R.id.polBack).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.polText)).setText(readPolicy());
    }

    /** Текст политики из assets/policy.md; если файл не читается —
     *  запасной текст с контактом. */
    private String readPolicy() {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = getAssets().open("policy.md");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // readLine strips line endings, so each line gets '\n' back.
            for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
        } catch (Exception e) {
            // Any failure, including a missing asset, drops partial text for this fallback.
            return "Не удалось открыть текст политики. Напишите на support@mail.example — пришлём действующую редакцию.";
        }
        // trim removes the final '\n' appended after the last line.
        return sb.toString().trim();
    }
}
