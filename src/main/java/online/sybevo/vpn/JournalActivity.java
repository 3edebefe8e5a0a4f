/*
 * Shows the app journal from ConfigStore and offers five actions on it: send to support, copy to
 * the clipboard, save to Downloads, share, and open a screen with the code and summary. Send,
 * save, share and the code screen each run on a background thread. Each of them first calls
 * prepare(), which builds one SupportPacket per activity instance, so the code sent, saved and
 * shown is the same. Results return to the UI thread through runOnUiThread and are dropped if the
 * activity is finishing. Save and share share savedFile, so sharing reuses the file that was last
 * saved.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Журнал работы приложения.
 *
 * <p>Поверх показа журнала: отправка в поддержку (см. {@link Support}),
 * копирование в буфер, сохранение файлом, «Поделиться» и экран с кодом и сводкой.
 */
public class JournalActivity extends Activity {

    private ConfigStore store;
    /** Собранный пакет — чтобы код в экране совпадал с тем, что уехал в поддержку. */
    private SupportPacket packet;
    private TextView status;
    private TextView sendBtn, copyBtn, saveBtn, shareBtn, codeBtn;
    /** Куда сохранён последний файл — чтобы «Поделиться» слал именно его. */
    private java.io.File savedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        store = new ConfigStore(this);

        findViewById(R.id.jBack).setOnClickListener(v -> finish());
        TextView body = findViewById(R.id.jLog);
        String log = showJournal(body);

        TextView count = findViewById(R.id.jCount);
        if (count != null) {
            // An empty string split on "\n" still gives one element, so an empty log is counted as
            // 0 lines here. split also drops trailing empty strings, so "a\nb\n" counts as 2
            // lines.
            int lines = log.isEmpty() ? 0 : log.split("\n").length;
            count.setText(lines + " строк · " + log.length() + " знаков");
        }

        status = findViewById(R.id.jStatus);
        sendBtn = findViewById(R.id.jSupport);
        copyBtn = findViewById(R.id.jCopy);
        saveBtn = findViewById(R.id.jSave);
        shareBtn = findViewById(R.id.jShare);
        codeBtn = findViewById(R.id.jCode);
        sendBtn.setOnClickListener(v -> sendSupport());
        copyBtn.setOnClickListener(v -> copyToBuffer());
        saveBtn.setOnClickListener(v -> saveFile());
        shareBtn.setOnClickListener(v -> shareFile());
        codeBtn.setOnClickListener(v -> showCode());

        // Packets that are already queued by Support are reported on open, so the user knows
        // earlier sends are still waiting.
        int pending = Support.pending(this);
        if (pending > 0) {
            status.setText("в очереди " + pending + " пакет(ов) — уйдут сами, когда появится связь");
        }
    }

    /** Показывает журнал и возвращает его текст. */
    private String showJournal(TextView body) {
        String log = store.log();
        body.setText(log.trim().isEmpty() ? "пока пусто" : log);
        // к последним строкам — свежее внизу
        ScrollView scroll = findViewById(R.id.jScroll);
        // Scrolling is posted so that it runs after the new text has been laid out; an immediate
        // fullScroll would use the old content height.
        if (scroll != null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        return log;
    }

    private void sendSupport() {
        // Only sending disables the buttons; save, share and the code screen leave them enabled.
        setBusy(true);
        status.setTextColor(getResources().getColor(R.color.sv_text_ter));
        status.setText("отправляю журнал…");
        new Thread(() -> {
            SupportPacket p = prepare();
            Support.Result r = Support.send(this, p);
            runOnUiThread(() -> {
                // The thread can finish after the user has left the screen, so UI updates are
                // skipped once the activity is finishing.
                if (isFinishing()) return;
                setBusy(false);
                // перечитать журнал после отправки
                showJournal(findViewById(R.id.jLog));
                if (r.ok) {
                    String msg = "отправлено, № обращения " + r.ticket + " · код " + r.code;
                    status.setTextColor(getResources().getColor(R.color.sv_ok));
                    // When r.queued is set, the count of packets still waiting is added to the
                    // success text.
                    status.setText(msg + (r.queued
                            ? " · ещё " + r.pending + " в очереди" : ""));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    // This entry is appended after the journal was redrawn above, so it only
                    // appears the next time the journal is shown.
                    store.appendLog("журнал отправлен в поддержку, № обращения "
                            + r.ticket + ", код " + r.code);
                } else {
                    String msg = "отложено — уйдёт, когда появится связь · код "
                            + r.code + " · причина: " + r.error;
                    status.setTextColor(getResources().getColor(R.color.sv_red));
                    status.setText(msg);
                    Toast.makeText(this, "Отложено, код " + r.code,
                            Toast.LENGTH_LONG).show();
                    store.appendLog("журнал отложен (код " + r.code + "): " + r.error);
                }
            });
        }).start();
    }

    /** Один пакет на экран — экран показывает код и шлёт именно его. */
    private synchronized SupportPacket prepare() {
        // Later calls return the cached packet. If build throws, packet stays null, so the next
        // call tries to build it again.
        if (packet != null) return packet;
        try {
            packet = SupportPacket.build(this, null);
        } catch (Exception e) {
            packet = null;
        }
        return packet;
    }

    /** Сохраняет журнал файлом в «Загрузках» — чтобы передать другим путём. */
    private void saveFile() {
        status.setTextColor(getResources().getColor(R.color.sv_text_ter));
        status.setText("сохраняю файл…");
        new Thread(() -> {
            SupportPacket p = prepare();
            java.io.File f = writeFile(p);
            // Downloads is tried only when the private file was written; a null path covers both
            // failures.
            String path = f == null ? null : SupportFile.saveToDownloads(this, f);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (path == null) {
                    status.setTextColor(getResources().getColor(R.color.sv_red));
                    status.setText("не удалось сохранить файл — попробуй «Поделиться»");
                    return;
                }
                // The file is remembered so that "Share" sends this same file instead of writing a
                // new one.
                savedFile = f;
                status.setTextColor(getResources().getColor(R.color.sv_ok));
                // The code falls back to "-" when no packet could be built; the file then still
                // holds the journal.
                status.setText("сохранено: " + path + " · код " + (p == null ? "-" : p.code)
                        + " · размер " + (f == null ? 0 : f.length()) + " Б");
                Toast.makeText(this, "Файл сохранён: " + path, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private void shareFile() {
        new Thread(() -> {
            SupportPacket p = prepare();
            // A saved file is reused only while it still exists on disk; otherwise a fresh private
            // file is written from the packet.
            java.io.File f = savedFile != null && savedFile.isFile() ? savedFile : writeFile(p);
            // With no packet, an empty code is passed to the share intent.
            String code = p == null ? "" : p.code;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (f == null) {
                    status.setTextColor(getResources().getColor(R.color.sv_red));
                    status.setText("не удалось собрать файл журнала");
                    return;
                }
                savedFile = f;
                try {
                    // startActivity throws, for example with ActivityNotFoundException, when no
                    // app can take the share intent; the status line then suggests saving the file
                    // instead.
                    startActivity(SupportFile.share(this, f, code));
                } catch (Exception e) {
                    status.setTextColor(getResources().getColor(R.color.sv_red));
                    status.setText("некуда поделиться: " + e
                            + " · сохрани файл и пришли вручную");
                }
            });
        }).start();
    }

    /** Открывает экран с кодом и сводкой пакета. */
    private void showCode() {
        new Thread(() -> {
            SupportPacket p = prepare();
            if (p == null) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    status.setTextColor(getResources().getColor(R.color.sv_red));
                    status.setText("не удалось собрать сводку журнала");
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing()) return;
                Intent i = new Intent(this, SupportCodeActivity.class);
                i.putExtra("code", p.code);
                i.putExtra("summary", p.summary);
                startActivity(i);
            });
        }).start();
    }

    /** Пишет пакет с журналом в приватный файл. */
    private java.io.File writeFile(SupportPacket p) {
        // Without a packet, the file name uses the current time and an empty code, and the text
        // has an empty summary. The file still carries the full journal.
        long ts = p == null ? System.currentTimeMillis() : p.ts;
        String code = p == null ? "" : p.code;
        String text = SupportFile.text(this, code,
                p == null ? "" : p.summary, store.log());
        // The file name is derived from the same code and timestamp as the packet, so it matches
        // the code shown to the user.
        return SupportFile.writePrivate(this, SupportFile.fileName(code, ts), text);
    }

    private void copyToBuffer() {
        try {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Throwing here sends the missing-clipboard case into the same catch, which shows the
            // error in the status line.
            if (cb == null) throw new IllegalStateException("буфер недоступен");
            String text = store.log();
            // An all-whitespace journal is replaced with a placeholder, so the clipboard never
            // receives blank text.
            if (text.trim().isEmpty()) text = "журнал пуст";
            cb.setPrimaryClip(ClipData.newPlainText("журнал СВЯЗЬ", text));
            status.setTextColor(getResources().getColor(R.color.sv_ok));
            status.setText("скопировано в буфер · " + text.length()
                    + " знаков — вставь в сообщение поддержке");
            Toast.makeText(this, "Журнал скопирован", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            status.setTextColor(getResources().getColor(R.color.sv_red));
            status.setText("не удалось скопировать: " + e);
        }
    }

    /** На время отправки кнопки выключены — чтобы не отправить повторно. */
    private void setBusy(boolean busy) {
        // sendBtn is toggled directly; the other buttons are checked for null before they are
        // toggled.
        sendBtn.setEnabled(!busy);
        if (saveBtn != null) saveBtn.setEnabled(!busy);
        if (shareBtn != null) shareBtn.setEnabled(!busy);
        if (codeBtn != null) codeBtn.setEnabled(!busy);
    }
}
