package online.sybevo.vpn;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальный профиль пользователя.
 *
 * <ul>
 *   <li>«О себе» — до 120 символов.</li>
 *   <li>Короткое имя для чатов.</li>
 *   <li>Приватность — «никто» / «поддержка».</li>
 *   <li>PIN из четырёх цифр, хранится только солёный хеш.</li>
 *   <li>Журнал изменений — последние действия с параметрами.</li>
 * </ul>
 *
 * Всё живёт в локальных настройках.
 */
public final class ProfileStore {

    /** Предел символов в поле «О себе». */
    public static final int ABOUT_MAX = 120;
    /** Предел символов короткого имени для чатов. */
    public static final int CHAT_NAME_MAX = 40;
    /**
     * journalAdd keeps only the newest JOURNAL_MAX entries, so the 21st entry pushes out the
     * oldest one.
     */
    public static final int JOURNAL_MAX = 20;

    /**
     * These two strings are the only values stored under K_PRIVACY. normalizePrivacy maps each of
     * them back to itself, so they round-trip unchanged.
     */
    public static final String PRIV_NONE = "никто";
    public static final String PRIV_SUPPORT = "поддержка";

    /** PIN: только цифры, ровно {@code PIN_LEN} штук. */
    public static final int PIN_LEN = 4;

    /**
     * These are the storage keys in ConfigStore. Renaming one makes values saved under the old key
     * unreadable.
     */
    public static final String K_ABOUT = "p_about";
    public static final String K_CHAT_NAME = "p_chat_name";
    public static final String K_PRIVACY = "p_privacy";
    public static final String K_PHOTO = "p_photo";
    public static final String K_PIN_SALT = "p_pin_salt";
    public static final String K_PIN_HASH = "p_pin_hash";
    public static final String K_JOURNAL = "p_journal";

    private final ConfigStore sp;

    public ProfileStore(Context ctx) {
        this(new ConfigStore(ctx));
    }

    public ProfileStore(ConfigStore store) {
        this.sp = store;
    }

    // ───────────────────────── О себе / чат / приватность ────────────────────

    /** «О себе» — до {@link #ABOUT_MAX} символов. */
    public String about() {
        return sp.getS(K_ABOUT, "");
    }

    public void setAbout(String text) {
        sp.putS(K_ABOUT, normalizeAbout(text));
    }

    /** Схлопывает пробелы и переводы строк и режет до {@link #ABOUT_MAX} символов. */
    public static String normalizeAbout(String text) {
        return cutWords(collapse(text), ABOUT_MAX);
    }

    /** Короткое имя в чате (не больше {@link #CHAT_NAME_MAX} символов). */
    public String chatName() {
        return sp.getS(K_CHAT_NAME, "");
    }

    public void setChatName(String name) {
        sp.putS(K_CHAT_NAME, normalizeChatName(name));
    }

    public static String normalizeChatName(String name) {
        return cutWords(collapse(name), CHAT_NAME_MAX);
    }

    /**
     * Имя автора для диалогов: короткое имя в чате, иначе имя аккаунта, иначе «Ты».
     */
    public static String authorName(String chatName, String accountName) {
        String chat = chatName == null ? "" : chatName.trim();
        if (!chat.isEmpty()) return chat;
        String name = accountName == null ? "" : accountName.trim();
        return name.isEmpty() ? "Ты" : name;
    }

    /** Как {@link #authorName(String, String)}, читая локальные поля. */
    public String authorName(String accountName) {
        return authorName(chatName(), accountName);
    }

    /** Видимость контакта — {@link #PRIV_NONE} (никто) или {@link #PRIV_SUPPORT} (поддержка). */
    public String privacy() {
        // The stored value is normalized on read too, so a missing or foreign value still comes
        // back as one of the two constants.
        return normalizePrivacy(sp.getS(K_PRIVACY, PRIV_NONE));
    }

    public void setPrivacy(String value) {
        sp.putS(K_PRIVACY, normalizePrivacy(value));
    }

    /** Мусор / пусто → {@link #PRIV_NONE}; «поддержка…» → {@link #PRIV_SUPPORT}. */
    public static String normalizePrivacy(String value) {
        // Locale.ROOT keeps lowercasing independent of the device locale. Matching is by prefix,
        // so "Поддержка" and "Support" both map to PRIV_SUPPORT.
        String v = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return (v.startsWith("подд") || v.startsWith("support")) ? PRIV_SUPPORT : PRIV_NONE;
    }

    /**
     * Путь к локальной фотографии профиля. {@code ""} значит «нет фото».
     */
    public String photoPath() {
        return sp.getS(K_PHOTO, "");
    }

    public void setPhotoPath(String path) {
        sp.putS(K_PHOTO, path == null ? "" : path.trim());
    }

    /** Есть ли сейчас фото профиля (путь задан и файл существует). */
    public boolean hasPhoto() {
        String p = photoPath();
        return !p.isEmpty() && new File(p).isFile();
    }

    // ───────────────────────── PIN / приватность ─────────────────────────────

    public boolean hasPasscode() {
        return !sp.getS(K_PIN_HASH, "").isEmpty();
    }

    /** Задаёт PIN (солит и хеширует). При неверном формате ничего не меняет. */
    public void setPasscode(String pin) {
        // An invalid PIN returns early and leaves any existing salt and hash in place.
        if (!validPin(pin)) return;
        // Every call draws a fresh salt, so setting the same PIN twice stores different hashes.
        String salt = newSalt();
        sp.putS(K_PIN_SALT, salt);
        sp.putS(K_PIN_HASH, hash(salt, pin));
    }

    public void clearPasscode() {
        sp.putS(K_PIN_SALT, "");
        sp.putS(K_PIN_HASH, "");
    }

    public boolean checkPasscode(String pin) {
        String salt = sp.getS(K_PIN_SALT, "");
        String stored = sp.getS(K_PIN_HASH, "");
        // Without a stored salt and hash nothing matches, so an unset or cleared passcode never
        // checks true.
        if (salt.isEmpty() || stored.isEmpty() || !validPin(pin)) return false;
        // If hash fails it returns "", which is shorter than the stored 64-char hash, so the check
        // fails.
        return constantTimeEquals(stored, hash(salt, pin));
    }

    /** Корректный PIN — ровно {@link #PIN_LEN} цифр. */
    public static boolean validPin(String pin) {
        if (pin == null || pin.length() != PIN_LEN) return false;
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Случайная соль из 8 байт (hex). */
    static String newSalt() {
        // 8 random bytes become 16 hex characters.
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    /** SHA-256 от {@code salt:pin} (hex, нижний регистр). Пусто — при неудаче. */
    public static String hash(String salt, String pin) {
        try {
            // The input is "salt:pin", for example "<16 hex chars>:1234". SHA-256 gives 32 bytes,
            // which become 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(((salt == null ? "" : salt) + ":" + (pin == null ? "" : pin))
                            .getBytes(StandardCharsets.UTF_8));
            return hex(digest);
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a signed byte into 0..255, so -1 becomes "ff". A single digit is
            // zero-padded, so 10 becomes "0a".
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 1) sb.append('0');
            sb.append(s);
        }
        return sb.toString();
    }

    /** Сравнение хешей за постоянное время, чтобы не тек тайминг. */
    private static boolean constantTimeEquals(String a, String b) {
        // Only the lengths can end the loop early. Otherwise it always walks the whole string,
        // whatever the position of the first differing character.
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    // ───────────────────────── Журнал изменений ──────────────────────────────

    /** Пишет запись «действие с параметрами» с текущим временем. */
    public void log(String what) {
        long at = System.currentTimeMillis();
        String json = journalAdd(sp.getS(K_JOURNAL, "[]"), at, what);
        sp.putS(K_JOURNAL, json);
    }

    /** Записи журнала от новых к старым, как готовые строки с меткой времени. */
    public List<String> journal() {
        return journalLines(sp.getS(K_JOURNAL, "[]"));
    }

    /** Чистое: добавляет {@code {at, what}} в JSON {@code prev}, держа последние {@link #JOURNAL_MAX}. */
    public static String journalAdd(String prev, long at, String what) {
        JSONArray arr = new JSONArray();
        try {
            // A value that is null, does not start with "[", or fails to parse gives a fresh empty
            // array, and the old contents are dropped.
            if (prev != null && prev.trim().startsWith("[")) arr = new JSONArray(prev);
        } catch (Exception e) {
            arr = new JSONArray();
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("at", at);
            entry.put("what", what == null ? "" : what.trim());
            // New entries go at the end, so the stored array is ordered oldest first.
            arr.put(entry);
        } catch (Exception ignored) {
            // оставляем журнал как есть
        }
        JSONArray kept = new JSONArray();
        // With 21 entries the copy starts at index 1, so only the oldest entry is dropped.
        for (int i = Math.max(0, arr.length() - JOURNAL_MAX); i < arr.length(); i++) {
            kept.put(arr.opt(i));
        }
        return kept.toString();
    }

    /** Чистое: разворачивает сохранённый JSON журнала в строки с датой, новые первыми. */
    public static List<String> journalLines(String json) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            SimpleDateFormat fmt = new SimpleDateFormat("d MMMM, HH:mm", new Locale("ru", "RU"));
            // Walking from the end lists the newest entries first.
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // An entry with no "at", or with 0, is shown without the date prefix.
                long at = o.optLong("at", 0L);
                String what = o.optString("what", "");
                // Entries with blank text are skipped rather than shown as a bare date.
                if (what.trim().isEmpty()) continue;
                out.add((at > 0 ? fmt.format(new Date(at)) + " · " : "") + what.trim());
            }
        } catch (Exception ignored) {
            // пустой журнал
        }
        return out;
    }

    // ───────────────────────── Чистое ────────────────────────────────────────

    /** Заменяет переводы строк и табуляции пробелами, схлопывает серии пробелов и режет края. */
    static String collapse(String s) {
        if (s == null) return "";
        return s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
                .replaceAll(" {2,}", " ").trim();
    }

    /**
     * Режет {@code s} до {@code maxWords} символов. Если строка длиннее, бьёт по последнему
     * пробелу не дальше чем в 15 символах от среза, иначе режет посимвольно. Идемпотентно.
     */
    static String cutWords(String s, int maxWords) {
        if (s == null) return "";
        if (s.length() <= maxWords) return s;
        String cut = s.substring(0, maxWords);
        int lastSpace = cut.lastIndexOf(' ');
        // A word boundary is used only if it lies in the last 15 characters of the cut. With a
        // limit of 120 that means index 105 or later, and with 40 it means 25 or later. Otherwise
        // the text is cut mid-word.
        if (lastSpace >= maxWords - 15 && lastSpace > 0) {
            cut = cut.substring(0, lastSpace);
        }
        // The trimmed result is never longer than maxWords, so a second call returns it unchanged.
        return cut.trim();
    }
}
