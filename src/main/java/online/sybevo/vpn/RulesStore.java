package online.sybevo.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ядро правил. Оно держится отдельным файлом (заводской образец в assets + рабочая
 * копия в файлах приложения), поэтому его можно обновлять с сервера.
 *
 * {@link #refresh refresh} не чаще раза в сутки проверяет version.json и тянет свежий
 * rules_core.md. Новый текст встаёт в копию, только если сошлись номер, размер, хеш и
 * разделы. Иначе старое ядро стоит дальше.
 */
public final class RulesStore {

    public static final String BASE = "https://rules.example/vpn/rules";

    /** Путь к ядру внутри assets — заводской образец, из него создаётся копия. */
    public static final String ASSET = "rules/rules_core.md";

    /** Папка и имя рабочей копии в файлах приложения — её и перезаписывает обновление. */
    public static final String DIR = "rules";
    public static final String FILE = "rules_core.md";

    /** Проверять не чаще раза в сутки. */
    private static final long EVERY_MS = 24L * 60L * 60L * 1000L;

    private RulesStore() {}

    /**
     * Текущее ядро: рабочая копия, а если её нет или она пустая — берём заводской образец
     * из assets и сразу кладём копию. Пустая строка — если нет ни того ни другого.
     */
    public static String core(Context ctx) {
        File file = file(ctx);
        String text = readFile(file);
        // A working copy with only whitespace counts as missing and is replaced from assets.
        if (!text.trim().isEmpty()) return text;
        text = readAsset(ctx);
        if (!text.trim().isEmpty()) {
            writeQuiet(file, text);
            return text;
        }
        return "";
    }

    /** Где лежит рабочая копия ядра. */
    public static File file(Context ctx) {
        File dir = new File(ctx.getFilesDir(), DIR);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILE);
    }

    /** Номер версии ядра из строки {@code rules_version: N} или 0. */
    public static int versionOf(String core) {
        if (core == null) return 0;
        // Only the first rules_version line counts. Digits too large for an int give 0 through
        // parseInt.
        Matcher m = Pattern.compile("rules_version:\\s*(\\d+)").matcher(core);
        return m.find() ? parseInt(m.group(1)) : 0;
    }

    /** Версия текущего ядра на телефоне. */
    public static int localVersion(Context ctx) {
        return versionOf(core(ctx));
    }

    /**
     * Проверить, нет ли на сервере нового ядра, и если есть — заменить. Короткий итог.
     * Не ходит в сеть, если адрес пуст или с прошлой проверки не прошли сутки.
     */
    public static String refresh(Context ctx) {
        if (BASE.isEmpty()) return "обновление ядра выключено";
        long last = AgentConfig.prefs(ctx).getLong("rules.checked", 0L);
        long now = System.currentTimeMillis();
        // EVERY_MS is 86,400,000 ms. A check 90 minutes ago reports "90 мин". If the clock goes
        // backward, the difference stays below a day, so no check runs until the clock passes the
        // saved time plus one day.
        if (now - last < EVERY_MS) {
            return "проверка была " + ((now - last) / 60000L) + " мин назад";
        }
        // The check time is saved before the download, so a failed or rejected update still waits
        // a full day before the next attempt.
        AgentConfig.prefs(ctx).edit().putLong("rules.checked", now).apply();
        String res = fetch(BASE, file(ctx).getParentFile(), localVersion(ctx));
        return res.startsWith("ok") ? res : "ядро не заменено: " + res;
    }

    /**
     * Забрать ядро с сервера: метаданные из {baseUrl}/version.json, тело из
     * {baseUrl}/{FILE}. Короткий итог.
     */
    public static String fetch(String baseUrl, File dir, int current) {
        try {
            String metaJson = http(baseUrl + "/version.json");
            if (metaJson == null || metaJson.trim().isEmpty())
                return "метаданные ядра не получены";
            JSONObject j = new JSONObject(metaJson);
            int remote = j.optInt("version", 0);
            // Only a strictly higher remote version downloads the body. A missing "version" reads
            // as 0 and counts as up to date.
            if (remote <= current) return "актуально: v" + current + " (на сервере v" + remote + ")";

            String body = http(baseUrl + "/" + FILE);
            if (body == null || body.trim().isEmpty()) return "тело ядра не получено";
            return apply(dir, metaJson, body);
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name is shown instead.
            return "ошибка сети: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /** Записать {DIR}/{FILE} по проверенным метаданным. Короткий итог. */
    public static String apply(File dir, String metaJson, String body) {
        if (dir == null) return "нет каталога";
        if (!dir.exists() && !dir.mkdirs()) return "нет каталога";
        File finalFile = new File(dir, FILE);
        File newFile = new File(dir, FILE + ".new");
        try {
            JSONObject j = new JSONObject(metaJson);
            int version = j.optInt("version", 0);
            int bytes = j.optInt("bytes", 0);
            String sha = j.optString("sha256", "");
            JSONArray required = j.optJSONArray("sections");

            if (body == null || body.trim().isEmpty()) return "тело пустое";
            if (version <= 0) return "в метаданных нет version";
            // A body without a rules_version line reads as 0. Since version must be above 0, that
            // body is refused.
            if (versionOf(body) != version)
                return "номер в теле (" + versionOf(body) + ") не равен version (" + version + ")";
            // The bytes and sha256 checks are optional: bytes of 0 or absent, or an empty sha256,
            // skips that check. The hash compare ignores case.
            if (bytes > 0 && PromptBudget.bytes(body) != bytes)
                return "размер " + PromptBudget.bytes(body) + " не равен bytes " + bytes;
            if (!sha.isEmpty() && !sha.equalsIgnoreCase(PromptBudget.sha256(body))) return "sha256 тела не совпал";
            if (required != null) {
                for (int i = 0; i < required.length(); i++) {
                    String s = required.optString(i, "");
                    // A section counts as present if "## name" appears anywhere in the body, even
                    // as the start of a longer heading.
                    if (!s.isEmpty() && !body.contains("## " + s))
                        return "нет раздела «" + s + "»";
                }
            }
            // The body goes to FILE + ".new" first and is read back. The working copy is touched
            // only after the read-back equals the body exactly.
            write(newFile, body); // сначала во временный файл
            // проверка, что временный файл записался целиком
            if (!readFile(newFile).equals(body)) {
                newFile.delete();
                return "временный файл записался не полностью";
            }
            // Between delete and rename there is no working copy. If that holds, core() restores
            // the asset sample on its next call.
            if (finalFile.exists()) finalFile.delete();
            if (!newFile.renameTo(finalFile)) {
                newFile.delete();
                return "не удалось подменить рабочее ядро";
            }
            return "ok v" + version;
        } catch (Exception e) {
            newFile.delete();
            return "ошибка разбора: " + e;
        }
    }

    // ---- ввод-вывод ----

    static String readFile(File f) {
        if (f == null || !f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) { return read(in); }
        catch (Exception e) { return ""; }
    }

    static String readAsset(Context ctx) {
        try (InputStream in = ctx.getAssets().open(ASSET)) { return read(in); }
        catch (Exception e) { return ""; }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeQuiet(File f, String text) {
        try { write(f, text); } catch (Exception ignore) {}
    }

    private static String http(String url) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // A non-2xx status returns null, which fetch reports as not received rather than as a
            // network error.
            if (code < 200 || code >= 300) return null;
            try (InputStream in = c.getInputStream()) { return read(in); }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** Короткая строка диагностики: версия, размер, где лежит, откуда обновляется. */
    public static String diag(Context ctx) {
        String c = core(ctx);
        return "версия: " + versionOf(c) + "\nбайт: " + PromptBudget.bytes(c)
                + "\nфайл: " + file(ctx).getAbsolutePath()
                + "\nс сервера: " + BASE;
    }
}
