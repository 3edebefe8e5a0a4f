package online.sybevo.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Отдаёт журнал поддержки как content://-ссылку, ТОЛЬКО для чтения и только
 * для файлов из внутренней папки журнала.
 *
 * Имя файла — без / и \ и без «..», только .txt, а канонический путь обязан
 * остаться внутри папки журнала.
 */
public class SupportFileProvider extends ContentProvider {

    public static final String AUTHORITY = "online.sybevo.vpn.support";

    /** Ссылка на конкретный файл журнала, по имени файла. */
    public static Uri uriFor(File f) {
        // Only the bare file name goes into the URI. The provider resolves it back inside the
        // support folder, so nothing outside that folder can be addressed.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(f == null ? "" : f.getName()).build();
    }

    /** Считывает имя файла и убеждается, что оно из журнала «Связь» и лежит
     *  строго в его папке. Иначе выбрасывает FileNotFoundException. */
    static File resolveIn(File filesDir, String name) throws java.io.FileNotFoundException {
        if (filesDir == null || name == null || name.isEmpty()) {
            throw new java.io.FileNotFoundException("нет файла");
        }
        // Separators and ".." are rejected before any path is built, so the name cannot climb out
        // of the folder.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
            throw new java.io.FileNotFoundException("плохое имя файла");
        }
        if (!name.endsWith(".txt")) {
            throw new java.io.FileNotFoundException("не журнал");
        }
        File dir = new File(filesDir, SupportFile.DIR_NAME);
        File file = new File(dir, name);
        try {
            // The trailing separator stops a sibling folder whose name merely starts with the same
            // prefix from passing the check.
            String dirCanon = dir.getCanonicalPath() + java.io.File.separator;
            String fileCanon = file.getCanonicalPath();
            if (!fileCanon.startsWith(dirCanon)) {
                throw new java.io.FileNotFoundException("выход за каталог");
            }
            // The canonical path resolves symlinks, so a link in the folder pointing elsewhere
            // fails the prefix check.
            File canon = new File(fileCanon);
            if (!canon.isFile()) throw new java.io.FileNotFoundException(fileCanon);
            return canon;
        } catch (java.io.IOException ex) {
            throw new java.io.FileNotFoundException("путь не разобран: " + ex.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws java.io.FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null) throw new java.io.FileNotFoundException("нет контекста");
        // The requested mode is ignored. The descriptor is always opened read-only.
        File canon = resolveIn(ctx.getFilesDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(canon, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return SupportFile.MIME; }

    /**
     * Query, insert, delete and update do nothing. File data is served only through openFile.
     */
    @Override public Cursor query(Uri uri, String[] a, String b, String[] c, String d) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String a, String[] b) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String a, String[] b) { return 0; }
}
