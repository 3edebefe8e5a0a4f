package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Карточка агента: как его зовут и какое фото стоит в его пузыре.
 *
 * <p>Имя — обычная строка в SharedPreferences;
 * фото — один JPEG в личной папке приложения, 256×256, с обрезкой по центру.
 */
public final class AgentCardStore {

    private static final String PREFS = "agent_card";
    private static final String KEY_NAME = "name";
    private static final String AVATAR_FILE_NAME = "agent_avatar.jpg";

    private AgentCardStore() {}

    /** Имя из настроек; до первого ввода — «Агент». */
    public static String name(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String v = p.getString(KEY_NAME, "");
        // Whitespace-only names count as unset and give the default.
        String clean = v == null ? "" : v.trim();
        return clean.isEmpty() ? "Агент" : clean;
    }

    public static void setName(Context c, String name) {
        // Null and blank are both stored as "", which name() then reads as unset.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_NAME, name == null ? "" : name.trim()).apply();
    }

    /** Куда кладётся фото. */
    public static File avatarFile(Context c) {
        return new File(c.getFilesDir(), AVATAR_FILE_NAME);
    }

    /** Фото для пузыря; {@code null} если его ещё не выбирали. */
    public static Bitmap avatar(Context c) {
        File f = avatarFile(c);
        if (!f.isFile()) return null;
        try {
            // Catching Throwable also covers errors such as OutOfMemoryError. An undecodable file
            // makes decodeFile return null instead.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable ignored) {
            return null;                  // битый файл — молча «без фото»
        }
    }

    /**
     * Принять фото: обрезать до квадрата по центру, ужать до 256 px
     * и сохранить JPEG поверх прежнего.
     *
     * @return {@code true} если фото легло на место
     */
    public static boolean copyAvatar(Context c, Uri src) {
        // Every return before the output file is opened leaves the previous photo in place.
        if (src == null) return false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = c.getContentResolver().openInputStream(src);
            if (in == null) return false;
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) return false;
            int side = Math.min(b.getWidth(), b.getHeight());
            // Centre crop: 400×300 gives side 300, x offset 50 and y offset 0.
            Bitmap cropped = Bitmap.createBitmap(b, (b.getWidth() - side) / 2,
                    (b.getHeight() - side) / 2, side, side);
            // Smaller pictures are scaled up, so the saved file is always 256×256.
            Bitmap small = Bitmap.createScaledBitmap(cropped, 256, 256, true);
            out = new FileOutputStream(avatarFile(c));
            small.compress(Bitmap.CompressFormat.JPEG, 88, out);
            out.flush();
            return true;
        } catch (Throwable t) {
            // Любая причина — фото просто не сохранится, а приложение живо.
            Log.w("SVYAZ-CHAT", "фото агента не сохранено: " + t);
            return false;
        } finally {
            // Each stream is closed in its own try, so a failing close on one still closes the
            // other.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
