/*
 * Serves files from the app's cache directory as read-only content URIs. uriFor puts only the file
 * name after the authority. openFile resolves the last path segment against the cache directory,
 * canonicalizes it, and opens it only if it sits directly in that directory and exists. Query,
 * insert, delete and update return null or 0, and getType reports the APK MIME type for any
 * address.
 */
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

/**
 * Отдаёт APK-файлы из папки кэша приложения по короткому имени,
 * только для чтения.
 */
public class ApkProvider extends ContentProvider {

    /** Должен совпадать с authorities в AndroidManifest. */
    public static final String AUTHORITY = "online.sybevo.vpn.updates";

    /** Адрес файла в этом провайдере. */
    public static Uri uriFor(File snapshot) {
        // Only the name is kept, so a file in a subdirectory of the cache produces a URI that
        // openFile will refuse.
        return new Uri.Builder()
            .scheme("content")
            .authority(AUTHORITY)
            .appendPath(snapshot.getName())
            .build();
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; openFile fetches the context on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null) throw new FileNotFoundException("нет контекста");
        // Файл ищется по последнему сегменту адреса и только прямо в папке кэша.
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException(uri.toString());
        File dir = ctx.getCacheDir();
        File f = new File(dir, name);
        boolean inside;
        try {
            // Canonical paths collapse ".." and links, so a name that resolves to any other
            // directory, including a cache subfolder, gives a different parent and fails the
            // check.
            File parent = f.getCanonicalFile().getParentFile();
            inside = parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            // If resolution fails, the file is treated as outside the cache and refused.
            inside = false;
        }
        if (!inside) throw new FileNotFoundException(name);
        if (!f.exists()) throw new FileNotFoundException(f.getAbsolutePath());
        // Opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
