/*
 * Shows a support code and a summary text on screen, and renders the summary as a QR matrix that
 * another phone's camera can read. onCreate reads both strings from the launching intent and fills
 * in defaults. It then starts a worker thread that builds the QR modules and posts either the
 * matrix or an error message back to the UI thread. The long-press and copy-button handlers both
 * put the summary, not the bare code, on the clipboard.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/** Код поддержки + QR в виде видимого квадратика. Для считывания с другого телефона. */
public class SupportCodeActivity extends Activity {

    public static final String EXTRA_CODE = "code";

    /** Текст рядом с кодом и внутри QR — чтобы и глаза, и сам квадратик. */
    public static final String EXTRA_SUMMARY = "summary";

    private String code = "";
    private String summary = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_support_code);

        code = getIntent().getStringExtra(EXTRA_CODE);
        summary = getIntent().getStringExtra(EXTRA_SUMMARY);
        if (code == null) code = "";
        // A missing or blank summary becomes a fixed fallback string, so the QR always has text to
        // encode.
        if (summary == null || summary.trim().isEmpty()) summary = "SVYAZ 1.306";
        // Код дописывается в сводку, если его там ещё нет — тогда его покроет и QR.
        if (summary.indexOf(code) < 0) summary = summary + " k=" + code;

        // When code is empty, indexOf("") returns 0, so nothing is appended and " k=" never shows
        // up alone.
        final TextView tv = findViewById(R.id.kCode);
        tv.setText(code);
        ((TextView) findViewById(R.id.kSummary)).setText(summary);

        // QR в фоне: генерация — дело не мгновенное.
        final QrView qr = findViewById(R.id.kQr);
        final TextView qrNote = findViewById(R.id.kQrNote);
        // The thread is never cancelled, so its result may arrive after the screen is closed.
        new Thread(() -> {
            boolean[][] m = null;
            String err = "";
            try {
                m = QrCode.of(summary).modules();
            } catch (Exception ex) {
                err = "QR не построился: " + ex;
            }
            final boolean[][] fm = m;
            final String ferr = err;
            runOnUiThread(() -> {
                // Skips touching the views when the result lands after the activity has begun
                // finishing.
                if (isFinishing()) return;
                // fm stays null only when QrCode threw; then the QR view is hidden and the
                // exception text is shown instead.
                if (fm == null) {
                    qr.setVisibility(android.view.View.GONE);
                    qrNote.setText(ferr);
                } else {
                    qr.setModules(fm);
                    qrNote.setText("наведи камеру другого телефона — в коде версия, "
                            + "отказ, узел и время");
                }
            });
        }, "svyaz-qr").start();

        tv.setOnLongClickListener(v -> { copy(); return true; });
        findViewById(R.id.kCopy).setOnClickListener(v -> copy());
        findViewById(R.id.kBack).setOnClickListener(v -> finish());
    }

    private void copy() {
        try {
            ClipboardManager cb =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb == null) throw new IllegalStateException("буфер недоступен");
            // Copies summary rather than code; after onCreate, summary already contains the code
            // unless the code is empty.
            cb.setPrimaryClip(ClipData.newPlainText("код поддержки «Связь»", summary));
            Toast.makeText(this, "Код и сводка скопированы", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Any failure, including the explicit one for a missing clipboard service, is reported
            // in a long toast instead of crashing.
            Toast.makeText(this, "Не удалось скопировать: " + ex, Toast.LENGTH_LONG).show();
        }
    }
}
