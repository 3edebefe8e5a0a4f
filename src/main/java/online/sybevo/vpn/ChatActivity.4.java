package online.sybevo.vpn;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class ChatActivity extends Activity {

    /** Сообщение ленты. state: 1 — отправлено, 2 — не дошло. */
    private static final class Msg {
        boolean mine;
        String text;             // текст сообщения
        long ts;
        String author;
        String kind;
        String by;
        int state;               // состояние доставки
        String fileName;         // имя вложения
        long fileSize;           // размер вложения, байты
        String fileType;         // MIME вложения
        String fileId;           // id вложения на сервере
        String filePath;         // путь к локальной копии
        String sha;
        /** Прогресс загрузки вложения: -1 — не идёт, 0..100 — процент. */
        volatile int prog = -1;
        /** Запрошена остановка отправки. */
        volatile boolean stop;
    }

    /**
     * Returns lowercase hex, 64 characters, or "" if the file cannot be read.
     */
    private static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            Log.w("SVYAZ-CHAT", "sha256 не посчитан: " + e);
            return "";
        }
    }

    /** Уже загруженный id такого же файла, иначе пусто: повтор не нужен. */
    private String fileIdBySha(String sha) {
        if (sha == null || sha.isEmpty()) return "";
        for (Msg m : msgs)
            if (m.fileId != null && !m.fileId.isEmpty() && sha.equals(m.sha))
                return m.fileId;
        return "";
    }

    /** Сообщения ленты. */
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private volatile long cursor;
    private String deviceId;
    private ConfigStore configStore;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView stateView;
    private EditText input;
    /** Прилипание ленты к низу*/
    private boolean stickBottom = true;
    /** Профиль чата. */
    private String profile = "lama";
    /** Область приватного чата: входит в имена его файлов. */
    private String chatScopeId = "";
    /** Кружок прогресса каждого сообщения. */
    private final Map<Msg, ProgressRing> rings = new HashMap<>();

    /** Отправка вложения: копирует выбранный файл в каталог outbox приложения,
     *  заливает его на сервер, если файла с тем же sha256 там ещё нет, и передаёт мосту. */
    private void sendAttachment(Uri uri) {
        // The caption is read before the worker starts. The field is cleared only once the message
        // is added.
        final String text = input.getText().toString().trim();
        stateView.setText("готовлю файл…");
        new Thread(() -> {
            String name = "файл", type;
            long size = 0;
            String mime = getContentResolver().getType(uri);
            // A missing or empty MIME type falls back to a generic binary type.
            type = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int s = c.getColumnIndex(OpenableColumns.SIZE);
                    if (n >= 0 && !c.isNull(n)) name = c.getString(n);
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s);
                }
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "имя файла не прочитано: " + e);
            }
            File file;          // копия в каталоге приложения — всё дальнейшее работает с ней
            // The directory name includes chatScopeId, so each private chat keeps its own outbox.
            File dir = new File(getFilesDir(), ChatCredentialStore.scopedFileName("outbox", chatScopeId, ""));
            dir.mkdirs();
            file = new File(dir, safeFileName(name));
            // имя занято — добавить к нему метку времени
            if (file.exists()) file = new File(dir, (System.currentTimeMillis() % 100000) + "-" + safeFileName(name));
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream cp = new FileOutputStream(file)) {
                if (in == null) throw new Exception("поток пуст");
                byte[] buf = new byte[65536]; int rd;
                while ((rd = in.read(buf)) > 0) cp.write(buf, 0, rd);
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "файл не скопирован: " + e);
                final String why = e.toString();
                ui.post(() -> { stateView.setText("файл не прочитан"); Toast.makeText(this,
                        "Файл не прочитан: " + why, Toast.LENGTH_LONG).show(); });
                return;
            }
            // Size falls back to the copied file when the provider reports none or 0.
            if (size <= 0) size = file.length();
            String sha = sha256(file);
            Log.i("SVYAZ-CHAT", "вложение «" + file.getName() + "» " + file.length() + " б, sha256=" + sha);
            Msg m = new Msg();
            m.ts = System.currentTimeMillis() / 1000;
            m.mine = true; m.kind = "say"; m.text = text; m.state = 1;
            m.fileName = file.getName(); m.fileSize = size; m.fileType = type;
            m.filePath = file.getAbsolutePath();
            m.sha = sha;
            m.prog = 0;
            // миниатюру готовлю заранее
            if (isImage(m) && Thumbs.image(this, file) != null) {
                Log.i("SVYAZ-CHAT", "миниатюра фото готова: " + file.getName());
            } else if (isVideo(m)) {
                Log.i("SVYAZ-CHAT", "миниатюра видео готова: " + file.getName()
                        + (Thumbs.videoFrame(this, file) == null ? " (кадр не снят)" : ""));
            }
            // Shared state is changed only on the main looper. The worker thread reads msgs in
            // fileIdBySha while the main thread adds to it, which the copy-on-write list allows.
            ui.post(() -> { stickBottom = true; input.setText(""); dropDraft(); msgs.add(m); saveHistory(); render();
                stateView.setText("отправляю файл…"); });
            // тот же файл уже есть на сервере — старый id, повтор не нужен
            String id = fileIdBySha(sha);
            if (!id.isEmpty()) {
                Log.i("SVYAZ-CHAT", "вложение уже на сервере: " + id + " — заливка не нужна (sha256 совпал)");
            } else {
            id = hermesUpload(m, file, m.fileName, type);
            }
            String fid = id;
            ui.post(() -> {
                // -1 marks that no upload is running. The ring is set to a full circle whatever
                // the outcome.
                m.prog = -1;
                ProgressRing ring = rings.get(m);
                if (ring != null) ring.setValue(100);
                // Cancellation is checked before the id, so an upload stopped by the user reports
                // "cancelled" rather than "failed", even though it returned null.
                if (m.stop) {
                    m.state = 2; stateView.setText("отправка отменена"); render();
                    Toast.makeText(this, "Отправка отменена", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (fid != null && !fid.isEmpty()) {
                    m.fileId = fid;
                    Log.i("SVYAZ-CHAT", "вложение " + fid + " «" + m.fileName + "» " + m.fileSize
                            + " б → профиль " + profile);
                    render();
                    askBridge(m.text == null ? "" : m.text, m);
                } else {
                    m.state = 2; stateView.setText("файл не ушёл"); saveHistory(); render();
                    Toast.makeText(this, "Файл не ушёл — нажми на сообщение, чтобы повторить", Toast.LENGTH_LONG).show();
                }
            });
        }, "chat-attach").start();
    }

    /** Заливает вложение на сервер, перебирая адреса по порядку; возвращает id файла или null. */
    private String hermesUpload(Msg msg, File file, String name, String mime) {
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        for (int a : SupportNet.uploadOrder()) {
            // A stopped message skips the remaining addresses without logging a failure.
            if (msg != null && msg.stop) return null;
            HttpURLConnection c = null;
            try {
                c = SupportNet.open(this,
                        SupportNet.uploadBaseUrl(a)
                        + "/vpn/app/hermes" + "/upload?name=" + URLEncoder.encode(name, "UTF-8")
                        + "&dev=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8"));
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(15000);
                c.setReadTimeout(180000);
                // поточная заливка без буферизации всего файла в памяти
                c.setFixedLengthStreamingMode(file.length());
                c.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
                c.setRequestProperty("User-Agent", "SVYAZ/1.281");
                if (authorization != null) c.setRequestProperty("Authorization", authorization);
                if (a == 0) {
                    c.setRequestProperty("Host", "upload.example");
                    if (c instanceof HttpsURLConnection) TlsCheck.applyExact((HttpsURLConnection) c, "upload.example");
                } else if (a == 1 && c instanceof HttpsURLConnection) {
                    TlsCheck.apply((HttpsURLConnection) c, "upload.example");
                }
                long total = file.length();
                long sent = 0;
                try (OutputStream os = c.getOutputStream()) {
                    try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                        byte[] buf = new byte[32768]; int n;
                        while ((n = in.read(buf)) > 0) {
                            // Stop is checked before every chunk and before every address.
                            // Returning null here still runs the finally block, which disconnects.
                            if (msg != null && msg.stop) {
                                // пользователь остановил отправку
                                return null;
                            }
                            os.write(buf, 0, n);
                            sent += n;
                            // Progress is a whole percent: 49152 of 98304 bytes sent gives 50. An
                            // empty file skips this step, which also avoids dividing by zero.
                            if (total > 0) setProgress(msg, (int) (sent * 100 / total));
                        }
                    }
                }
                int code = c.getResponseCode();
                // A 404 moves on to the next address. Any other non-200 status throws and is only
                // logged, so the loop also moves on after it.
                if (code == 404) {
                    // этого пути по этому адресу нет — пробуем следующий
                    SupportNet.logNoPath(this, configStore, "чат: вложение");
                    continue;
                }
                // This check comes before the 200 check and ends the whole loop, so it must return
                // true for 200, or no upload could succeed. A status it refuses drops the
                // credential instead of trying the next address.
                if (!ChatCredentialStore.mayFallbackAfterStatus(code)) { rejectChatCredential(); return null; }
                if (code != 200) throw new Exception("ответ " + code);
                JSONObject resp = new JSONObject(read(c.getInputStream()));
                // сервер принял файл целиком — кружку полный круг
                if (msg != null) setProgress(msg, 100);
                // запомнить адрес, принявший файл
                SupportNet.rememberUpload(a);
                SupportNet.logUpload(this, configStore, a);
                // A reply without "id" gives an empty string, which the caller treats as a failed
                // upload.
                return resp.optString("id", "");
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "вложение не отправлено (" + SupportNet.uploadAddressName(a) + "): " + e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // ни один адрес не принял файл
        SupportNet.forgetUpload();
        if (configStore != null)
            configStore.appendLog("чат: вложение не ушло — ни прямым именем, ни резервом");
        return null;
    }

}
