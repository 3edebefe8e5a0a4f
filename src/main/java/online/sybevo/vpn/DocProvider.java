/*
 * Lets other apps read files from the current chat session's outbox directory through content
 * URIs, always read-only. uriFor builds the URI path from the scope directory name, when the
 * parent qualifies, followed by the file name. openFile and getType work out the current scope and
 * pass the URI's segments to resolveIn. resolveIn accepts only that session's directory and a safe
 * file name, and the canonical path must stay inside the directory and name an existing file.
 */
package online.sybevo.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Отдаёт другим приложениям файлы из исходящей папки активной беседы. Путь разбираем
 * строго: в нём обязаны быть каталог текущей беседы и одно безопасное имя файла, а итоговый
 * канонический путь должен остаться внутри этого каталога.
 */
public class DocProvider extends ContentProvider {

    public static final String AUTHORITY = "online.sybevo.vpn.files";
    /** Каталог беседы: префикс + 64 hex-символа ключа. */
    private static final String SCOPED_PREFIX = "outbox.";
    /**
     * isScopedDirName accepts only lowercase hex digits after the prefix, so an uppercase key is
     * not treated as a scope directory.
     */
    private static final int SCOPE_KEY_HEX_LENGTH = 64;
    
    /** URI для файла: каталог беседы (если есть) + имя файла. */
    public static Uri uriFor(java.io.File f) {
        android.net.Uri.Builder uri = new android.net.Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY);
        for (String segment : pathSegmentsFor(f)) {
            uri.appendPath(segment);
        }
        return uri.build();
    }

    /** Родительский каталог идёт в путь, только если это каталог беседы. */
    static List<String> pathSegmentsFor(java.io.File f) {
        List<String> segments = new ArrayList<>();
        // A null file gives a URI with no path, which resolveIn rejects.
        if (f == null) return segments;
        java.io.File parent = f.getParentFile();
        // If the parent is not a scope directory, the URI holds only the file name. resolveIn
        // needs exactly two segments, so such a URI cannot be opened.
        String scopeDir = parent == null ? "" : parent.getName();
        if (isScopedDirName(scopeDir)) {
            segments.add(scopeDir);
        }
        segments.add(f.getName());
        return segments;
    }

    static boolean isScopedDirName(String n) {
        if (n == null || !n.startsWith(SCOPED_PREFIX)) return false;
        String hex = n.substring(SCOPED_PREFIX.length());
        if (hex.length() != SCOPE_KEY_HEX_LENGTH) return false;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }

    /** Чистая проверка пути. segments = [каталог беседы, имя файла]. */
    static java.io.File resolveIn(java.io.File outboxRoot, List<String> segments,
                                  String sessionScopeId) throws FileNotFoundException {
        if (outboxRoot == null) throw new FileNotFoundException("нет беседы");
        if (sessionScopeId == null || sessionScopeId.trim().isEmpty()) {
            throw new FileNotFoundException("нет беседы");
        }
        if (segments == null || segments.size() != 2) {
            throw new FileNotFoundException("путь вложения не от этой беседы");
        }
        String scopeDir = segments.get(0);
        String name = segments.get(1);
        // Каталог должен совпасть с каталогом текущей беседы.
        if (!(SCOPED_PREFIX + ChatCredentialStore.scopeKey(sessionScopeId)).equals(scopeDir)) {
            throw new FileNotFoundException("чужой раздел вложений");
        }
        if (!isSafeFileName(name)) throw new FileNotFoundException("плохое имя вложения");

        java.io.File scopeRoot = new java.io.File(outboxRoot, scopeDir);
        java.io.File f = new java.io.File(scopeRoot, name);
        try {
            // The trailing separator stops a sibling directory whose name begins with this
            // directory's name from passing the prefix test. Canonical paths also resolve symbolic
            // links and '.' or '..' parts.
            String scopeCanon = scopeRoot.getCanonicalPath() + java.io.File.separator;
            String canon = f.getCanonicalPath();
            if (!canon.startsWith(scopeCanon)) {
                throw new FileNotFoundException("выход за каталог беседы");
            }
            java.io.File result = new java.io.File(canon);
            // Rejects directories, missing files and a canonical name that differs from the
            // requested one, as when a link points to a file with another name.
            if (!result.isFile() || !name.equals(result.getName())) {
                throw new FileNotFoundException(canon);
            }
            return result;
        } catch (IOException e) {
            // I/O errors are rethrown as FileNotFoundException because openFile may only throw
            // that type.
            throw new FileNotFoundException("путь не разобран: " + e.getMessage());
        }
    }

    private static boolean isSafeFileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) return false;
        // Any ".." substring is refused, so even "a..b" fails; the loop refuses control characters
        // below 0x20.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) return false;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) < 0x20) return false;
        }
        return true;
    }

    private java.io.File resolve(Uri uri) throws FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null) throw new FileNotFoundException("нет контекста");
        ChatCredentialStore st = new ChatCredentialStore(ctx.getApplicationContext());
        String scope = st.scopeId();
        // Без входа чат работает по устройству, и его исходящая папка — под областью "dev:"+id.
        if (scope.isEmpty()) scope = "dev:" + Checkin.deviceId(ctx);
        // Lookup starts under the app's internal files directory; getPathSegments hands resolveIn
        // the decoded segments that appendPath encoded in uriFor.
        return resolveIn(ctx.getFilesDir(), uri.getPathSegments(), scope);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and files always open read-only.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Suffixes are matched case-insensitively. Any resolution failure, such as a foreign
            // or missing file, falls back to application/octet-stream.
            String n = resolve(uri).getName().toLowerCase(java.util.Locale.ROOT);
            if (n.endsWith(".pdf"))  return "application/pdf";
            if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
            if (n.endsWith(".png"))  return "image/png";
            if (n.endsWith(".mp4"))  return "video/mp4";
            if (n.endsWith(".txt"))  return "text/plain";
            if (n.endsWith(".zip"))  return "application/zip";
            if (n.endsWith(".doc") || n.endsWith(".docx")) return "application/msword";
            if (n.endsWith(".xls") || n.endsWith(".xlsx")) return "application/vnd.ms-excel";
        } catch (Exception ignored) {}
        return "application/octet-stream";
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Only file access is offered: query and insert return null, and delete and update report zero
     * rows.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
