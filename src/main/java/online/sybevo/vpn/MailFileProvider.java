package online.sybevo.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Отдаёт файлы почты другим приложениям через content://.
 *
 * Доступ ТОЛЬКО к своей папке «pochta», по имени файла «как лежит».
 * Других файлов приложения через этот ход не достать.
 *
 * Адрес файла: content://online.sybevo.vpn.mail/имя.pdf
 */
public class MailFileProvider extends ContentProvider {

    public static final String AUTHORITY = "online.sybevo.vpn.mail";

    /** Родная папка файлов почты (создаётся при необходимости). */
    public static File dir(Context c) {
        // Each call makes sure the folder exists. It is the same path that resolveIn checks names
        // against.
        File d = new File(c.getFilesDir(), "pochta");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Адрес файла для других приложений (по его имени). */
    public static Uri uriFor(File f) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(f == null ? "" : f.getName())
                .build();
    }

    /**
     * Отдаёт файл из папки почты внутри filesDir или отказывает.
     *
     * Отказ — везде FileNotFoundException:
     *  • корня нет или имя пустое                         → отказ;
     *  • в имени разделители или ..                       → отказ;
     *  • канонический путь вышел за папку почты           → отказ;
     *  • путь не разрешился                               → отказ;
     *  • файла нет / не файл                              → отказ.
     */
    static File resolveIn(File filesDir, String rawName) throws FileNotFoundException {
        if (filesDir == null || rawName == null || rawName.isEmpty()) {
            throw new FileNotFoundException("нет файла");
        }
        // Имя с разделителями или .. — попытка выйти из папки.
        if (rawName.indexOf('/') >= 0 || rawName.indexOf('\\') >= 0
                || rawName.contains("..")) {
            throw new FileNotFoundException("имя файла с разделителями");
        }
        File root = new File(filesDir, "pochta");
        File target = new File(root, rawName);
        try {
            // The trailing separator keeps a sibling from passing the prefix test. For example,
            // ".../files/pochta2/x" does not start with ".../files/pochta/". The canonical form
            // also resolves symlinks.
            String rootCanon = root.getCanonicalPath() + File.separator;
            if (!target.getCanonicalPath().startsWith(rootCanon)) {
                throw new FileNotFoundException("путь вне каталога");
            }
        } catch (IOException e) {
            throw new FileNotFoundException("путь не разрешился");
        }
        // Directories and missing names are refused the same way.
        if (!target.isFile()) throw new FileNotFoundException("файла нет: " + rawName);
        return target;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null) throw new FileNotFoundException("нет контекста");
        // Ждём РОВНО один сегмент пути — имя файла.
        List<String> segs = uri == null ? null : uri.getPathSegments();
        // getPathSegments returns decoded segments. An encoded slash therefore lands inside the
        // name, and resolveIn rejects it.
        if (segs == null || segs.size() != 1) {
            throw new FileNotFoundException("путь не тот");
        }
        File target = resolveIn(ctx.getFilesDir(), segs.get(0));   // отказ внутри
        // Always read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segs = uri == null ? null : uri.getPathSegments();
        if (segs != null && segs.size() == 1)
            return MailBox.mime(segs.get(0));
        // Used when the address does not hold exactly one name.
        return "application/octet-stream";
    }

    // только чтение — больше ничего
    @Override public boolean onCreate() { return true; }
    /**
     * Reading files is the only operation. Query, insert, delete and update do nothing.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
