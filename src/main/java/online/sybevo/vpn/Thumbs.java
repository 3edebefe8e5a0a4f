/*
 * Builds small preview bitmaps for photos, video files and PDFs, with the long side capped near
 * 640 px. Each of image, videoFrame and pdfPage looks in a shared in-memory LruCache first, then
 * in a JPEG under the app's files/thumbs directory, and only then renders from the source file. A
 * fresh result is saved to disk through save, which may prune the directory, and is then stored in
 * memory. videoFrame also fills the static durations map, which videoMs reads before it opens a
 * file itself.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Миниатюры вложений: фото (с поворотом по EXIF), кадр видео, первая страница
 * PDF. Кэш в памяти и на диске, JPEG на 640 пикс по длинной стороне.
 */
public final class Thumbs {
    /**
     * Target long side in pixels for every thumbnail.
     */
    public static final int LONG_SIDE = 640;
    private static final int JPEG_Q = 82;
    /**
     * 200 MiB, which is 209,715,200 bytes; prune trims the directory to below three quarters of
     * this, 157,286,400 bytes.
     */
    private static final long CACHE_LIMIT = 200L * 1024 * 1024;

    /**
     * Created lazily by mem(), then shared by all three thumbnail kinds.
     */
    private static LruCache<String, Bitmap> mem;
    /**
     * Absolute path to duration in ms; entries are only added, never removed, and only positive
     * values are stored.
     */
    private static final Map<String, Long> durations = new HashMap<>();

    private Thumbs() {}

    private static LruCache<String, Bitmap> mem() {
        if (mem == null) {
            // The capacity of 16 MiB is counted in bitmap bytes because sizeOf returns
            // getByteCount, so a 640x480 RGB_565 bitmap (2 bytes per pixel) uses 614,400 of it.
            mem = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
                @Override protected int sizeOf(String k, Bitmap v) { return v == null ? 0 : v.getByteCount(); }
            };
        }
        return mem;
    }

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "thumbs");
        // Called on every lookup so the directory exists before save writes into it; the result is
        // not checked.
        d.mkdirs();
        return d;
    }

    private static String key(String kind, File f) {
        // Name, size and mtime in whole seconds make the key change when the file is replaced,
        // e.g. "i:a.jpg:12345:1000"; stale disk entries stay until prune removes them.
        return kind + ":" + f.getName() + ":" + f.length() + ":" + (f.lastModified() / 1000);
    }

    private static File cacheFile(Context ctx, String key) {
        try {
            // The file name is the first 24 hex chars (96 bits) of the SHA-1 of the key; if
            // hashing fails, the key's hashCode is used with a "t" prefix.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b));
            return new File(dir(ctx), sb.substring(0, 24) + ".jpg");
        } catch (Exception e) {
            return new File(dir(ctx), "t" + Math.abs(key.hashCode()) + ".jpg");
        }
    }

    /** Миниатюра картинки со сжатием; null — файл не картинка или битый. */
    public static Bitmap image(Context ctx, File file) {
        if (ctx == null || file == null || !file.isFile()) return null;
        String k = key("i", file);
        Bitmap m = mem().get(k);
        if (m != null) return m;
        File th = cacheFile(ctx, k);
        Bitmap out = null;
        // A disk hit is decoded again at LONG_SIDE, so a corrupt cached JPEG falls through to
        // decoding the original.
        if (th.isFile()) out = decode(th, LONG_SIDE);
        if (out == null) {
            out = decode(file, LONG_SIDE);
            if (out != null) {
                int rot = exifRotation(file);
                // The rotation is applied only on a fresh decode, because the saved JPEG already
                // holds rotated pixels.
                if (rot != 0) out = rotate(out, rot);
                save(out, th);
            }
        }
        if (out != null) mem().put(k, out);
        return out;
    }

    /** То же, что videoMs. */
    public static long mediaMs(File f) {
        return videoMs(f);
    }

    /** Кадр видео на 1-й секунде (или первый, если его нет). */
    public static Bitmap videoFrame(Context ctx, File file) {
        if (ctx == null || file == null || !file.isFile()) return null;
        String k = key("v", file);
        Bitmap m = mem().get(k);
        if (m != null) return m;
        File th = cacheFile(ctx, k);
        Bitmap out = null;
        if (th.isFile()) out = decode(th, LONG_SIDE);
        if (out == null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getAbsolutePath());
                // кадр на 1-й секунде, иначе самый первый
                out = mmr.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (out == null) out = mmr.getFrameAtTime(0);
                // заодно запоминаем длительность
                try {
                    String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The inner try keeps a bad duration string from discarding a frame that was
                    // already taken.
                    long ms = dur != null && !dur.isEmpty() ? Long.parseLong(dur) : 0;
                    if (ms > 0) durations.put(file.getAbsolutePath(), ms);
                } catch (Exception ignore) {}
            } catch (Exception e) {
                Log.w("SVYAZ-CHAT", "кадр видео не снят: " + e);
            } finally { try { mmr.release(); } catch (Exception ignore) {} }
            // The retriever returns the frame at full video size, so it is scaled before being
            // saved and cached.
            if (out != null) { out = scale(out, LONG_SIDE); save(out, th); }
        }
        if (out != null) mem().put(k, out);
        return out;
    }

    /** Длительность видео в мс; <=0 если неизвестна. */
    public static long videoMs(File file) {
        // Returns -1 for a missing file or a failed read, and 0 if the metadata says 0; a
        // non-positive result is not cached, so the file is opened again on the next call.
        if (file == null || !file.isFile()) return -1;
        Long c = durations.get(file.getAbsolutePath());
        if (c != null) return c;
        long ms = -1;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            ms = dur != null && !dur.isEmpty() ? Long.parseLong(dur) : -1;
            if (ms > 0) durations.put(file.getAbsolutePath(), ms);
        } catch (Exception ignore) {
        } finally { try { mmr.release(); } catch (Exception ignore) {} }
        return ms;
    }

    /** Первая страница PDF миниатюрой (стандартный PdfRenderer). */
    public static Bitmap pdfPage(Context ctx, File file) {
        if (ctx == null || file == null || !file.isFile()) return null;
        String k = key("p", file);
        Bitmap m = mem().get(k);
        if (m != null) return m;
        File th = cacheFile(ctx, k);
        Bitmap out = null;
        if (th.isFile()) out = decode(th, LONG_SIDE);
        if (out == null) {
            android.os.ParcelFileDescriptor pfd = null;
            android.graphics.pdf.PdfRenderer pr = null;
            try {
                pfd = android.os.ParcelFileDescriptor.open(file,
                        android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                pr = new android.graphics.pdf.PdfRenderer(pfd);
                if (pr.getPageCount() > 0) {
                    android.graphics.pdf.PdfRenderer.Page pg = pr.openPage(0);
                    try {
                        int w = pg.getWidth(), h = pg.getHeight();
                        if (w > 0 && h > 0) {
                            // Scales the page so its long side is exactly LONG_SIDE; a 612x792
                            // page gives s ≈ 0.808, so the bitmap is 495x640.
                            float s = LONG_SIDE / (float) Math.max(w, h);
                            Bitmap bmp = Bitmap.createBitmap(
                                    Math.max(1, Math.round(w * s)),
                                    Math.max(1, Math.round(h * s)), Bitmap.Config.ARGB_8888);
                            // страница рисуется на прозрачном фоне — заливаем белым
                            android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
                            cv.drawColor(Color.WHITE);
                            // out is set before render, so if render throws, the white bitmap is
                            // still saved and returned.
                            out = bmp;
                            pg.render(bmp, null, null,
                                    android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    } finally { pg.close(); }
                }
            } catch (Throwable e) {
                Log.w("SVYAZ-CHAT", "страница pdf не отрисована: " + e);
            } finally {
                // The renderer is closed before the descriptor it reads from.
                try { if (pr != null) pr.close(); } catch (Exception ignore) {}
                try { if (pfd != null) pfd.close(); } catch (Exception ignore) {}
            }
            if (out != null) save(out, th);
        }
        if (out != null) mem().put(k, out);
        return out;
    }

    /** Длительность в виде "m:ss"; пустая строка, если неизвестна. */
    public static String duration(long ms) {
        // Minutes are not split into hours: 125,000 ms gives "2:05" and 3,725,000 ms gives
        // "62:05".
        if (ms <= 0) return "";
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Декод с downsample для дешёвых, но быстрых превью. */
    public static Bitmap decode(File f, int target) {
        if (f == null || !f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size is known before any
            // pixels are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            int longSide = Math.max(o.outWidth, o.outHeight);
            while (longSide / (sample * 2) >= target) sample *= 2;
            BitmapFactory.Options dec = new BitmapFactory.Options();
            dec.inSampleSize = sample;
            // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which a JPEG thumbnail
            // does not keep anyway.
            dec.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), dec);
            if (b == null) return null;
            // Only results over twice the target are scaled, so the 1000x750 decode above is
            // returned at that size.
            return Math.max(b.getWidth(), b.getHeight()) > target * 2 ? scale(b, target) : b;
        } catch (Throwable e) {
            Log.w("SVYAZ-CHAT", "картинка не прочитана: " + e);
            return null;
        }
    }

    /**
     * Shrinks to the target long side while keeping the aspect ratio, e.g. 1000x750 becomes
     * 640x480. When a new bitmap is made, the input is recycled, so callers must not use b
     * afterwards.
     */
    public static Bitmap scale(Bitmap b, int target) {
        if (b == null) return null;
        int w = b.getWidth(), h = b.getHeight();
        int longSide = Math.max(w, h);
        if (longSide <= target) return b;
        float s = target / (float) longSide;
        Bitmap out = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)),
                Math.max(1, Math.round(h * s)), true);
        if (out != b) b.recycle();
        return out;
    }

    /**
     * As with scale, the input bitmap is recycled once a rotated copy exists.
     */
    private static Bitmap rotate(Bitmap b, int deg) {
        Matrix m = new Matrix();
        m.postRotate(deg);
        Bitmap out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (out != b) b.recycle();
        return out;
    }

    /**
     * Only the three plain rotations map to degrees; mirrored orientations, a missing tag and read
     * errors all give 0.
     */
    private static int exifRotation(File f) {
        try {
            ExifInterface ex = new ExifInterface(f.getAbsolutePath());
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Throwable ignore) {}
        return 0;
    }

    private static void save(Bitmap b, File f) {
        // Writing to a .tmp file and renaming it means a half-written JPEG never sits at the name
        // that image() decodes.
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            b.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, os);
            os.flush();
        } catch (Exception e) { tmp.delete(); return; }
        if (!tmp.renameTo(f)) tmp.delete();
        // Runs after each write that got past compress, even if the rename failed.
        prune(f.getParentFile());
    }

    /** Грубый LRU по времени изменения, когда кэш разросся. */
    private static void prune(File d) {
        if (d == null) return;
        File[] kids = d.listFiles();
        if (kids == null || kids.length < 40) return;
        long total = 0;
        for (File k : kids) total += k.length();
        if (total < CACHE_LIMIT) return;
        Arrays.sort(kids, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File k : kids) {
            if (total < CACHE_LIMIT * 3 / 4) break;
            long len = k.length();
            if (k.delete()) total -= len;
        }
    }

    /** Копия потока в файл; возвращает размер. */
    public static long copy(InputStream in, File dst) throws Exception {
        try (FileOutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            long n = 0;
            int r;
            while ((r = in.read(buf)) > 0) { os.write(buf, 0, r); n += r; }
            return n;
        }
    }

    /**
     * A null, missing or non-regular file counts as size 0.
     */
    public static long size(File f) { return f != null && f.isFile() ? f.length() : 0; }
    public static InputStream open(File f) throws Exception { return new FileInputStream(f); }
}
