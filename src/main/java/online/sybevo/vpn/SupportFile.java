package online.sybevo.vpn;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Журнал для поддержки: текст, файл, сохранение в Загрузки и отправка. */
public final class SupportFile {
    private SupportFile() { }

    public static final String MIME = "text/plain";
    public static final String DIR_NAME = "support";

    /**
     * Produces svyaz-zhurnal-<code>-<yyyyMMdd-HHmm>.txt in the default time zone, with Locale.US
     * keeping the digits ASCII. An empty normalized code becomes the word journal. The .txt ending
     * is required by the provider.
     */
    public static String fileName(String code, long millis) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date(millis));
        String safe = SupportCode.normalize(code);
        return "svyaz-zhurnal-" + (safe.isEmpty() ? "journal" : safe) + "-" + stamp + ".txt";
    }

    /**
     * Nulls for summary or journalText are written as empty strings, while the version line is
     * fixed text.
     */
    public static String text(Context ctx, String code, String summary, String journalText) {
        StringBuilder b = new StringBuilder();
        b.append("СВЯЗЬ — журнал для поддержки\n");
        b.append("код сводки: ").append(code).append('\n');
        b.append("версия: 1.306 (306)\n");
        b.append("устройство: ").append(VpnApp.deviceLine(ctx)).append('\n');
        b.append("сеть: ").append(NetInfo.networkKey(ctx)).append('\n');
        b.append("сводка: ").append(summary == null ? "" : summary).append('\n');
        b.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        b.append(journalText == null ? "" : journalText);
        // With an empty journal the header already ends in a newline, so nothing is added;
        // otherwise this ensures the file ends with a line break.
        if (!b.toString().endsWith("\n")) b.append('\n');
        return b.toString();
    }

    /** Пишет во внутреннее приватное хранилище и возвращает файл для
     *  SupportFileProvider. Null — если не вышло. */
    public static File writePrivate(Context ctx, String fileName, String text) {
        File dir = new File(ctx.getFilesDir(), DIR_NAME);
        // Returns null when the folder is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File f = new File(dir, fileName);
        // Opening without append truncates any earlier file that has the same name.
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.flush();
            // Forces the bytes to storage before the file is handed to other apps.
            os.getFD().sync();
            return f;
        } catch (Exception ex) {
            // Every write failure is folded into null, which callers must check.
            return null;
        }
    }

    /** Сохраняет копию файла в Загрузки. Возвращает путь или null. */
    public static String saveToDownloads(Context ctx, File source) {
        // A null source passes an empty name; the overload below then returns null at its isFile
        // check.
        return saveToDownloads(ctx, source, MIME, source == null ? "" : source.getName());
    }

    /** Источник принимается как файл; показанное имя и MIME задаются отдельно,
     *  пустые заменяются именем файла и text/plain. */
    public static String saveToDownloads(Context ctx, File source, String mime, String displayName) {
        try {
            if (source == null || !source.isFile()) return null;
            // A blank displayName falls back to the source file name, and a blank mime falls back
            // to text/plain.
            String name = displayName == null || displayName.trim().isEmpty()
                    ? source.getName() : displayName.trim();
            String type = mime == null || mime.trim().isEmpty() ? MIME : mime.trim();
            // On API 29 and later, writes through MediaStore into the shared Downloads collection
            // without a storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = ctx.getContentResolver();
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, type);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                // insert can return null when the provider refuses the row, and then nothing is
                // copied.
                if (u == null) return null;
                try (InputStream in = new FileInputStream(source);
                     OutputStream os = cr.openOutputStream(u)) {
                    if (os == null) return null;
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // Returns a human-readable label rather than a filesystem path, because MediaStore
                // exposes no path.
                return "Загрузки/" + name;
            }
            // Android 9 и младше: папка Загрузок приложения во внешнем хранилище
            File downloads = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when external storage is unavailable.
            if (downloads == null) return null;
            if (!downloads.isDirectory() && !downloads.mkdirs()) return null;
            // An existing file with the same name there is overwritten.
            File out = new File(downloads, name);
            try (InputStream in = new FileInputStream(source);
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception ex) {
            // Any I/O or provider error yields null, matching the missing-source case.
            return null;
        }
    }

    /** Системные «Поделиться»/«Открыть» через SupportFileProvider. */
    public static Intent share(Context ctx, File f, String code) {
        // The subject and body text are always set, so the share works even without an attachment;
        // a stream is attached only when the file exists.
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType(MIME);
        it.putExtra(Intent.EXTRA_SUBJECT, "Журнал «Связь», код " + code);
        it.putExtra(Intent.EXTRA_TEXT, "Журнал приложения «Связь». Код обращения: " + code);
        if (f != null && f.isFile()) {
            Uri uri = SupportFileProvider.uriFor(f);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData lets the read grant reach the app picked in the chooser,
            // not just the chooser itself.
            it.setClipData(ClipData.newRawUri("журнал", uri));
        }
        return Intent.createChooser(it, "Отправить журнал");
    }

    /**
     * Does not check f; a null file gives an empty path segment, which the provider rejects when
     * the viewer opens it.
     */
    public static Intent open(File f) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(SupportFileProvider.uriFor(f), MIME);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return it;
    }
}
