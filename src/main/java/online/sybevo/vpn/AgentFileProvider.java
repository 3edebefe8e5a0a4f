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
 * Отдаёт файл из рабочей папки агента другим приложениям — «открыть в…».
 *
 * <p>Файл откроется, только если он точно из рабочей папки: имя без
 * разделителей, канонический путь лежит внутри неё. Отдаётся только на чтение.
 */
public class AgentFileProvider extends ContentProvider {

    public static final String AUTHORITY = "online.sybevo.vpn.agent";

    /** Папка, из которой отдаём. */
    public static File dir(Context c) {
        return new File(c.getFilesDir(), "work");
    }

    /** content-URI файла из рабочей папки. */
    public static Uri uriFor(File file) {
        // Only the file name is kept, so only files directly inside the work folder can be
        // addressed.
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(file == null ? "" : file.getName())
                .build();
    }

    /**
     * Достаёт файл по имени из папки {@code work} внутри {@code filesRoot}.
     *
     * @throws FileNotFoundException любая попытка выйти из папки и отсутствие файла
     */
    static File resolveIn(File filesRoot, String name) throws FileNotFoundException {
        if (filesRoot == null || name == null || name.isEmpty()) {
            throw new FileNotFoundException("нет файла");
        }
        // Слеши и двойные точки в имени — признак обхода папки; режем сразу,
        // до похода на диск.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
            throw new FileNotFoundException("имя файла с разделителями");
        }
        final File root = new File(filesRoot, "work");
        final File target = new File(root, name);
        try {
            // The trailing separator stops a sibling such as "work2" from passing: ".../work2/x"
            // starts with ".../work" but not with ".../work/".
            final String rootPath = root.getCanonicalPath() + File.separator;
            // Canonical paths resolve symbolic links, so a link inside work that points elsewhere
            // is refused.
            if (!target.getCanonicalPath().startsWith(rootPath)) {
                throw new FileNotFoundException("путь вне каталога");
            }
        } catch (IOException e) {
            throw new FileNotFoundException("путь не разрешился");
        }
        // Directories are refused as well as missing files.
        if (!target.isFile()) throw new FileNotFoundException("файла нет: " + name);
        return target;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null) throw new FileNotFoundException("нет контекста");
        List<String> segs = uri == null ? null : uri.getPathSegments();
        // Exactly one segment is accepted; nested paths are refused before the disk is touched.
        if (segs == null || segs.size() != 1) throw new FileNotFoundException("путь не тот");
        File file = resolveIn(ctx.getFilesDir(), segs.get(0));
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        List<String> segs = uri == null ? null : uri.getPathSegments();
        // The type comes from the name alone; the file is not looked up.
        String name = (segs == null || segs.isEmpty()) ? "" : segs.get(segs.size() - 1);
        return FileKinds.mimeOf(FileKinds.byExtension(name));
    }

    /* Запросы и изменения не поддерживаются — только отдача файлов. */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
