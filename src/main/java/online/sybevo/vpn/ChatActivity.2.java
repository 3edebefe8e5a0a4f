package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {

    /** Одно сообщение ленты чата. */
    private static final class Msg {
        boolean mine;
        String text;
        long ts;            // unix-секунды
        /** Вид записи: say — обычное сообщение (по умолчанию), trace — шаг в ленте. */
        String kind; String author; String by;
        /** Файл: имя, размер, вид, путь на телефоне и контрольная сумма. */
        String fileName; long fileSize; String fileType; String filePath; String sha;
        /** Состояние своего сообщения: 0 — обычное, 2 — не отправлено. */
        int state;
        /** Прогресс передачи, -1 — нет данных. */
        volatile int prog = -1;
        volatile boolean stop;
    }

    private ConfigStore configStore;
    /**
     * CopyOnWriteArrayList lets saveHistory and render iterate over a snapshot while other code
     * adds messages.
     */
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private LinearLayout root; private View header; private View navBar; private View shell; private int shellMaxHeight;
    private TextView stateView; private EditText input; private LinearLayout inputRow;
    /** Текст строки состояния закреплён (агент ждёт ответа). */
    private boolean stateSticky;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Профиль агента этого чата; у каждого профиля своя история. */
    private String profile = "lama";
    /** Область чата: входит в имена файлов истории и черновика. */
    private String chatScopeId = "";

    /** Ежесекундное обновление табло связи. */
    private final Runnable tunnelTick = new Runnable() {
        @Override public void run() {
            updateTunnelBar();
            // The tick re-posts itself every second. removeCallbacks(tunnelTick) is the only thing
            // that stops the chain.
            ui.postDelayed(this, 1000L);
        }
    };
    private final Runnable draftSave = () -> saveDraft();

    /** Показать в ленте смену состояния связи, отложенную до открытия чата. */
    private void showPendingTunnelMessage() {
        String pending = TunnelWatch.takePending(this);
        // takePending returns null when no change is waiting, and then nothing is shown.
        if (pending == null) return;
        Log.i("SVYAZ-TUNNEL", "показываю смену состояния, что ждала: «" + pending + "»");
        appendTunnelMessage(pending);
    }

    private void tickTunnelBar() {
        updateTunnelBar();
        // The bar is refreshed right away, and the first repeat comes one second later.
        ui.postDelayed(tunnelTick, 1000L);
    }

    /** Разобрать ответ агента: просьба действовать — ждём действия 5 минут;
     *  вопрос в конце — закрепить в шапке «агент ждёт вашего ответа». */
    private void noteAgentAnswer(Msg m) {
        String text = m != null && m.text != null ? m.text.trim() : "";
        if (text.isEmpty()) return;
        if (AgentCall.asksToDo(text)) {
            // The deadline is an absolute time in milliseconds: now plus 300000 ms.
            TunnelWatch.noteActionExpected(this,
                    System.currentTimeMillis() + 5 * 60 * 1000L);
            Log.i("SVYAZ-CHAT", "в ответе агента просьба действовать — жду действие 300 с, "
                    + "потом верну в чат");
        }
        char last = text.charAt(text.length() - 1);
        if (last == '?' || last == '\u061f') {
            stateSticky = true;
            stateView.setText("агент ждёт вашего ответа");
            Log.i("SVYAZ-CHAT", "агент задал вопрос — в шапке «ждёт вашего ответа»");
        }
    }

    /** Агент увёл из чата в другой раздел: ждём действия 5 минут. */
    private void noteAgentNav(String section) {
        TunnelWatch.noteActionExpected(this,
                System.currentTimeMillis() + 5 * 60 * 1000L);
        Log.i("SVYAZ-CHAT", "агент увёл из чата в раздел «"
                + (section == null ? "" : section) + "» — вернусь, когда "
                + "состояние установится");
    }

    /** Состояние связи строкой для вопроса агенту. */
    private String tunnelNote() {
        TunnelState.Snapshot snap = TunnelState.snapshot(this);
        Log.i("SVYAZ-TUNNEL", "состояние ушло в вопрос агенту: " + snap.asFields());
        if (configStore != null) {
            configStore.appendLog("чат: состояние связи в вопросе — "
                    + snap.asFields());
        }
        // The trailing newline separates the connection line from whatever is appended after it.
        return TunnelState.agentLine(snap) + "\n";
    }

    /** История чата на флеше: у каждого профиля свой файл, разговор одного
     *  агента не подмешивается к другому. */
    private File historyFile() {
        return historyFileFor(profile);
    }

    /** Файл истории для заданного профиля. */
    private File historyFileFor(String name) {
        // The file name depends on both the profile and chatScopeId, so each profile in each scope
        // has its own history.
        return new File(getFilesDir(), ChatCredentialStore.scopedFileName(
                AgentProfiles.historyBase(name), chatScopeId, ".json"));
    }

    /** Старая общая история достаётся профилю «lama» один раз,
     *  переименованием, поэтому повторный запуск уже видит готовый файл
     *  и не переносит заново. */
    private void migrateLegacyHistory() {
        File legacy = new File(getFilesDir(), ChatCredentialStore.scopedFileName("chat_history", chatScopeId, ".json"));
        File lama = historyFileFor("lama");
        // Migration runs only when the shared file exists and the lama file does not, so an
        // existing lama history is never overwritten.
        if (!legacy.isFile() || lama.isFile()) return;
        try {
            if (legacy.renameTo(lama)) {
                Log.i("SVYAZ-CHAT", "старая общая история переехала в профиль lama: "
                        + lama.getName());
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "старая история не переехала: " + e);
        }
    }

    private void loadHistory() {
        File f = historyFile();
        if (!f.isFile()) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator. This works because org.json escapes newlines
            // inside strings, so a file written by saveHistory holds no raw line breaks that
            // matter.
            for (String ln; (ln = br.readLine()) != null;) sb.append(ln);
            if (sb.length() == 0) return;
            JSONArray a = new JSONArray(sb.toString());
            // Only the last 300 entries are loaded, matching the cap in saveHistory; a 305-entry
            // file yields entries 5 to 304.
            int from = Math.max(0, a.length() - 300); // только последние 300
            for (int i = from; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String text = o.optString("text", "");
                String fname = o.optString("fname", "");
                // An entry with neither text nor a file name is dropped, the same rule saveHistory
                // uses when writing.
                if (text.isEmpty() && fname.isEmpty()) continue;
                Msg m = new Msg();
                // A missing ts falls back to the current time in unix seconds, not milliseconds.
                m.ts = o.optLong("ts", System.currentTimeMillis() / 1000);
                m.text = text;
                m.mine = "me".equals(o.optString("role", ""));
                m.kind = o.optString("kind", "say");
                m.author = o.optString("author", "");
                m.by = o.optString("by", "");
                // Only the flag is stored on disk, so any non-zero state comes back as 2.
                m.state = o.optBoolean("unsent", false) ? 2 : 0;
                if (!fname.isEmpty()) {
                    m.fileName = fname;
                    m.fileSize = o.optLong("fsize", 0);
                    m.fileType = o.optString("ftype", "");
                    m.filePath = o.optString("fpath", "");
                    m.sha = o.optString("sha", "");
                }
                msgs.add(m);
            }
            String tail = msgs.isEmpty() ? ""
                    : msgs.get(msgs.size() - 1).text;
            Log.i("SVYAZ-CHAT", "история загружена: " + msgs.size()
                    + ", последнее: «"
                    + (tail.length() > 40 ? tail.substring(0, 40) : tail) + "»");
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не прочитана: " + e);
        }
    }

    /** Черновик поля ввода — отдельным файлом. */
    private File draftFile() {
        return new File(getFilesDir(), ChatCredentialStore.scopedFileName("chat_draft", chatScopeId, ".txt"));
    }

    /** Сохранить черновик из поля ввода; пустое поле — стереть файл. */
    private void saveDraft() {
        try {
            String text = input == null ? "" : input.getText().toString();
            // A blank or whitespace-only field deletes the draft file instead of saving spaces.
            if (text.trim().isEmpty()) {
                draftFile().delete();
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(draftFile())) {
                fos.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "черновик не записан: " + e);
        }
    }

    /** Вернуть сохранённый черновик в поле ввода. */
    private void restoreDraft() {
        File f = draftFile();
        if (!f.isFile() || f.length() == 0) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // readLine strips line breaks, so each line gets '\n' back. The trim below also drops
            // leading and trailing whitespace of the whole draft.
            for (String ln; (ln = br.readLine()) != null;) {
                sb.append(ln).append('\n');
            }
            String text = sb.toString().trim();
            if (text.isEmpty()) return;
            input.setText(text);
            // The cursor is placed at the end of the restored text.
            input.setSelection(text.length());
            Log.i("SVYAZ-CHAT", "черновик восстановлен: " + text.length() + " симв.");
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "черновик не прочитан: " + e);
        }
    }

    /** Стереть черновик и снять отложенное сохранение, чтобы оно не записало
     *  файл заново. */
    private void dropDraft() {
        // Remove the pending save first. Otherwise a queued draftSave could write the file again
        // after it is deleted.
        ui.removeCallbacks(draftSave);
        draftFile().delete();
    }

    /** Записать ленту на флеш: не больше 300 последних, через временный файл. */
    private void saveHistory() {
        String payload;
        try {
            JSONArray a = new JSONArray();
            for (Msg m : msgs) {
                // неотправленные шаги ленты не сохраняем
                if ("trace".equals(m.kind) && m.state != 0) continue;
                boolean file = m.fileName != null && !m.fileName.isEmpty();
                if (!file && (m.text == null || m.text.isEmpty())) continue;
                JSONObject o = new JSONObject();
                o.put("role", m.mine ? "me" : "agent");
                o.put("text", m.text == null ? "" : m.text);
                // ts в unix-секундах
                o.put("ts", m.ts);
                o.put("kind", m.kind == null ? "say" : m.kind);
                o.put("author", m.author == null ? "" : m.author);
                if (m.by != null && !m.by.isEmpty()) o.put("by", m.by);
                if (m.state != 0) o.put("unsent", true);
                if (file) {
                    o.put("fname", m.fileName);
                    o.put("fsize", m.fileSize);
                    o.put("ftype", m.fileType == null ? "" : m.fileType);
                    o.put("fpath", m.filePath == null ? "" : m.filePath);
                    o.put("sha", m.sha == null ? "" : m.sha);
                }
                a.put(o);
            }
            // This repeats the 300 cap on the serialized array, since msgs itself may not have
            // been trimmed yet.
            if (a.length() > 300) {
                JSONArray cut = new JSONArray();
                for (int i = a.length() - 300; i < a.length(); i++) {
                    cut.put(a.get(i));
                }
                a = cut;
            }
            payload = a.toString();
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не собрана: " + e);
            return;
        }
        try {
            // The payload goes to a temporary file first, so a failed write leaves the previous
            // history file as it was.
            File tmp = new File(getFilesDir(), historyFile().getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(payload.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            // If the rename fails, the history file is overwritten directly and the temporary file
            // is removed.
            if (!tmp.renameTo(historyFile())) {
                // переименование не удалось — пишем файл истории напрямую
                try (FileOutputStream fos = new FileOutputStream(historyFile())) {
                    fos.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                tmp.delete();
            }
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "история не записана: " + e);
        }
    }

    /** Держим в ленте не больше 300 последних сообщений. */
    private void trimHistory() {
        // Example: with 305 messages, cut is 5 and the five oldest are removed. Each remove(0)
        // copies the whole CopyOnWriteArrayList.
        int cut = msgs.size() - 300;
        if (cut <= 0) return;
        for (int i = 0; i < cut && !msgs.isEmpty(); i++) msgs.remove(0);
        Log.i("SVYAZ-CHAT", "лента подрезана до " + msgs.size() + " сообщений");
    }

    /** Добавить в ленту шаг (trace), сохранить и перерисовать. */
    private void addTrace(String text) {
        if (text == null || text.trim().isEmpty()) return;
        Msg m = new Msg();
        m.ts = System.currentTimeMillis() / 1000;
        m.mine = false;
        m.kind = "trace";
        m.text = text.trim();
        msgs.add(m);
        Log.i("SVYAZ-CHAT", "шаг в ленте: «" + m.text + "»");
        saveHistory();
        render();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Очистить историю?")
                .setMessage("Все сообщения этого чата исчезнут с телефона. "
                        + "Вопросы агенту уже отправлены — их не вернуть.")
                .setPositiveButton("Очистить", (d, w) -> clearHistory())
                .setNegativeButton("Отмена", null).show();
    }

    private void clearHistory() {
        msgs.clear();
        // Saving right after the clear writes an empty array, so the cleared history stays cleared
        // on the next load.
        saveHistory();
        stateView.setText("история очищена");
        render();
    }

    /** Отступы под системные панели: шапка под статус-бар, поле ввода над
     *  нав-баром; при открытой клавиатуре полоса разделов прячется. */
    private void applyInsets() {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            v.setPadding(0, top, 0, 0);
            // Example: a 24dp status bar gives a 68dp header. Any inset of 36dp or more hits the
            // 56dp floor.
            setHeight(header, Math.max(dp(56), dp(92) - top));
            inputRow.setPadding(0, 0, 0, Math.max(0, bottom));
            return insets.consumeSystemWindowInsets();
        });
        root.requestApplyInsets();
        shell = findViewById(android.R.id.content);
        if (shell != null) shell.addOnLayoutChangeListener(
                (v, a, b, c, d, oa, ob, oc, od) -> {
                    if (navBar == null) return;
                    int h = d - b;
                    // The tallest height seen so far stands for the layout without the keyboard.
                    // It only grows, so later shrinking is measured against it.
                    if (h > shellMaxHeight) shellMaxHeight = h;
                    // высота меньше максимума больше чем на 120dp — открыта клавиатура
                    boolean kb = (shellMaxHeight - h) > dp(120);
                    // Visibility is changed in a post, not inside the layout callback.
                    v.post(() -> {
                        int vis = kb ? View.GONE : View.VISIBLE;
                        // Returning when nothing changed prevents a needless relayout, which would
                        // fire this listener again.
                        if (navBar.getVisibility() == vis) return;
                        Log.i("SVYAZ-CHAT", "t149 область " + h + " px, максимум "
                                + shellMaxHeight + " → клавиатура " + kb
                                + ", полоса разделов "
                                + (kb ? "убрана" : "на месте"));
                        navBar.setVisibility(vis);
                        View p = (View) navBar.getParent();
                        if (p != null) p.requestLayout();
                    });
                });
    }

    private void setHeight(View v, int h) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Layout params are set only when the height differs, to avoid triggering a relayout on
        // every insets pass.
        if (lp != null && lp.height != h) {
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    private int dp(int v) {
        // The result is truncated toward zero when cast to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
