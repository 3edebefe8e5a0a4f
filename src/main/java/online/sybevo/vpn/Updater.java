/*
 * Checks a version manifest on a worker thread and, when its versionCode is newer than this build,
 * downloads the file into the app cache, verifies it and hands it to the system installer. check
 * parses the manifest into an Info, and install takes that Info through a room check, the
 * install-permission check, download, then hash or size verification and a PackageInstaller
 * session. The staging APK and a small meta file in the cache directory persist between runs:
 * download resumes from them, partLine reports on them, clearPart deletes them and onStart removes
 * them once the installed version has caught up. Callbacks are invoked from the worker threads,
 * not from the caller's thread.
 */
package online.sybevo.vpn;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Самообновление приложения: проверка version.json, скачивание с докачкой
// по Range (до трёх попыток, с ожиданием сети), проверка sha256 или размера
// и установка через PackageInstaller.
public final class Updater {

    private static final int CONNECT_MS = 15000;     // таймаут подключения при скачивании
    private static final int READ_MS = 120000;       // таймаут чтения при скачивании
    private static final int DOWNLOAD_TRIES = 3;     // попыток скачать файл за одно нажатие
    private static final long NET_WAIT_MS = 60000L;  // сколько ждать появления сети

    /**
     * Invoked on the "update-check" thread, so a receiver that touches UI must switch threads
     * itself.
     */
    public interface CheckCallback {
        void onResult(Info info, String error); // info == null → ошибка; есть ли новая — info.hasUpdate
    }

    /**
     * Both methods are invoked on the "update-install" worker thread; onProgress receives short
     * user-facing status strings and onDone carries the final outcome.
     */
    public interface InstallCallback {
        void onProgress(String message);
        void onDone(boolean installed, String error);
    }

    public static final class Info {
        /**
         * Filled from the manifest's versionCode, 0 when absent; compared against
         * BuildConfig.VERSION_CODE to set hasUpdate.
         */
        public int versionCode;
        public String versionName = "";
        public String url = "";
        /**
         * Empty means no hash was supplied, and install then falls back to comparing the file
         * length with size.
         */
        public String sha256 = "";
        public String notes = "";
        /**
         * Expected byte length of the file; 0 means unknown, which disables the size checks in
         * install, download and partLine.
         */
        public long size;
        public boolean hasUpdate;      // на сервере версия новее этой сборки
        public int serverCode;         // versionCode, который назвал сервер
        public String ring = "";       // кольцо выпуска из version.json
        public Info prev;              // прошлая версия для отката (PrevVersion), если сервер её назвал
    }

    /**
     * Cache-relative names of the staging APK and its meta file; onStart and download build the
     * same names from identical string literals.
     */
    private static final String APK = "bp-vpn-update.apk";
    private static final String META = "bp-vpn-update.meta";

    private Updater() {}

    // На старте приложения, фоном: отчёт об обновлении и уборка скачанного
    // файла версии, которая уже стоит (или старше). Возвращается сразу.
    public static void onStart(final Context context) {
        // Uses the application context so the background thread does not hold on to the caller's
        // context.
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Thread(() -> {
            try {
                // The report runs first and its failure is swallowed so that cleanup below still
                // happens.
                UpdateReporter.sendIfNew(app, new ConfigStore(app));
            } catch (Throwable ignored) {}
            try {
                File apk = new File(app.getCacheDir(), "bp-vpn-update.apk");
                if (!apk.exists()) return;
                // Недокачанный файл не разбирается — его оставляем для докачки.
                PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                // Keeps the file only when it is strictly newer than the running build; for
                // example, with this build at code 40, an archive at 41 stays and one at 40 or 39
                // is deleted together with its meta.
                if (pi == null || pi.getLongVersionCode() > BuildConfig.VERSION_CODE) return;
                apk.delete();
                new File(app.getCacheDir(), "bp-vpn-update.meta").delete();
                new ConfigStore(app).appendLog("обновление: файл версии " + pi.versionName
                        + " уже не нужен — удалил");
            } catch (Throwable ignored) {}
        }, "update-start").start();
    }

    /**
     * The result goes to the callback: a parsed Info with a null error on success, or a null Info
     * with the exception message on any failure, including a non-200 reply or invalid JSON.
     */
    public static void check(final Context context, final CheckCallback callback) {
        new Thread(() -> {
            try {
                Info info = fetch(context);
                callback.onResult(info, null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        }, "update-check").start();
    }

    /**
     * Reads the manifest over HTTP with 8 s timeouts, fills an Info from it, then overrides url,
     * sha256 and size with a per-ABI entry when one matches this device.
     */
    private static Info fetch(Context context) throws Exception {
        // Если имя хоста не разрешается — идём по прямому адресу, но с
        // заголовком Host и проверкой сертификата под это имя.
        String address = "https://updates.example/vpn/app/version.json";
        // The direct-address substitution applies only when the hostname fails to resolve and the
        // address contains the named host; in that case the Host header and certificate check
        // below keep the original name.
        boolean fallback = !Dns.hostResolves() && address.contains("//relay.example/");
        if (fallback) {
            address = address.replace("//relay.example/", "//203.0.113.10/");
        }
        URL url = new URL(address);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("User-Agent", "BPVPN/" + BuildConfig.VERSION_NAME);
        if (fallback) {
            con.setRequestProperty("Host", "relay.example");
            if (con instanceof HttpsURLConnection) {
                TlsCheck.apply((HttpsURLConnection) con, "relay.example");
            }
        }
        try {
            if (con.getResponseCode() != 200) {
                throw new Exception("сервер ответил " + con.getResponseCode());
            }
            StringBuilder sb = new StringBuilder();
            // Reads the whole body into memory before decoding it as UTF-8, so multi-byte
            // characters split across 4096-byte reads are decoded correctly.
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                }
                sb.append(new String(bo.toByteArray(), "UTF-8"));
            }
            JSONObject j = new JSONObject(sb.toString());
            Info info = new Info();
            // Missing fields fall back to 0 or an empty string instead of throwing, so a sparse
            // manifest still yields an Info.
            info.versionCode = j.optInt("versionCode", 0);
            info.versionName = j.optString("versionName", "");
            info.url = j.optString("url", "");
            info.sha256 = j.optString("sha256", "");
            info.notes = j.optString("notes", "");
            info.size = j.optLong("size", 0);
            info.ring = j.optString("ring", "");
            info.serverCode = info.versionCode;
            // A rollback entry is kept only when it names a non-empty url; it carries no notes or
            // ring.
            JSONObject p = j.optJSONObject("prev");
            if (p != null && !p.optString("url", "").isEmpty()) {
                info.prev = new Info();
                info.prev.versionCode = p.optInt("versionCode", 0);
                info.prev.versionName = p.optString("versionName", "");
                info.prev.url = p.optString("url", "");
                info.prev.sha256 = p.optString("sha256", "");
                info.prev.size = p.optLong("size", 0);
            }

            // Если в version.json есть отдельный файл для архитектуры
            // телефона — берём его адрес, sha256 и размер.
            String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                    ? Build.SUPPORTED_ABIS[0] : "";
            // Only the primary ABI is considered: "arm64-v8a" selects key arm64, "armeabi-v7a"
            // selects armv7, and anything else (for example x86_64) keeps the top-level url.
            String key = abi.startsWith("arm64") ? "arm64"
                    : abi.startsWith("armeabi") ? "armv7" : null;
            if (key != null) {
                JSONObject urls = j.optJSONObject("urls");
                if (urls != null) {
                    JSONObject mine = urls.optJSONObject(key);
                    if (mine != null) {
                        String ownUrl = mine.optString("url", "");
                        // An ABI entry without a url is ignored entirely, so the top-level url,
                        // hash and size remain paired.
                        if (!ownUrl.isEmpty()) {
                            info.url = mine.optString("url", info.url);
                            // The hash and size are replaced as well, even with empty or 0, so a
                            // top-level hash is never checked against the ABI-specific file.
                            info.sha256 = mine.optString("sha256", "");
                            long ownSize = mine.optLong("size", 0);
                            info.size = ownSize;
                        }
                    }
                }
            }

            // Strictly greater: an equal versionCode is reported as no update.
            info.hasUpdate = info.versionCode > BuildConfig.VERSION_CODE;
            if (!info.hasUpdate) return info;
            // A missing url fails only when an update is actually offered; with no update, an
            // empty url is returned silently.
            if (info.url.isEmpty()) throw new Exception("в version.json нет url");
            return info;
        } finally {
            con.disconnect();
        }
    }

    // Скачать, проверить и открыть установщик.
    public static void install(final Context context, final Info info,
                               final InstallCallback callback) {
        // All work below runs on one background thread; the store is the log and ready-marker sink
        // for that run.
        final ConfigStore[] store = { new ConfigStore(context) };
        new Thread(() -> {
            try {
                // Background priority keeps the long download and hashing from competing with the
                // UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Перед скачиванием проверяем память и место; при нехватке
                // говорим пользователю, что сделать.
                String blocker = notEnoughRoom(context, info.size);
                // The room check runs before anything is written, and before the permission
                // prompt, so the user is not sent to settings only to fail on space.
                if (blocker != null) {
                    store[0].appendLog("обновление: отказ — " + blocker);
                    callback.onDone(false, blocker);
                    return;
                }
                // Without the install-sources permission the settings screen is opened and the run
                // ends; the user has to start install again after granting it.
                if (!context.getPackageManager().canRequestPackageInstalls()) {
                    openUnknownSourcesSettings(context);
                    callback.onDone(false, "разреши установку из этого приложения и нажми «Обновиться» ещё раз");
                    return;
                }
                store[0].appendLog("обновление " + info.versionName + " (" + info.versionCode
                        + "): файл " + nameOf(info.url) + ", размер " + formatMegabytes(info.size) + " МБ");

                callback.onProgress("качаю обновление…");
                // Either returns the complete staging file or throws, which lands in the catch
                // below with a resume hint as the message.
                File apk = download(context, info, callback, store[0]);

                callback.onProgress("проверяю файл…");
                // The hash check takes precedence; the size check runs only when the manifest gave
                // no hash.
                if (!info.sha256.isEmpty()) {
                    String hash = sha256(apk);
                    // Case-insensitive because sha256 produces lowercase hex while the manifest
                    // may use uppercase; only the first 12 characters of each hash go to the log.
                    if (!hash.equalsIgnoreCase(info.sha256)) {
                        apk.delete();
                        store[0].appendLog("обновление: sha256 не совпал — ожидался "
                                + info.sha256.substring(0, 12) + "…, вышел "
                                + hash.substring(0, 12) + "…, файл удалил");
                        callback.onDone(false, "контрольная сумма не совпала — файл не тот");
                        return;
                    }
                    store[0].appendLog("обновление: sha256 совпал ("
                            + hash.substring(0, 12) + "…), размер " + formatMegabytes(apk.length()) + " МБ");
                } else if (info.size > 0 && apk.length() != info.size) {
                    // Без sha256 сверяем хотя бы размер.
                    apk.delete();
                    // The staging file was already deleted above, so the next attempt downloads
                    // from zero.
                    callback.onDone(false, "файл обновления не того размера");
                    return;
                } else {
                    // This branch also covers size 0, when nothing at all was verified beyond
                    // download's own checks.
                    store[0].appendLog("обновление: контрольной суммы в version.json нет — сверил только размер ("
                            + formatMegabytes(apk.length()) + " МБ)");
                }

                // Recording the ready version lets partLine treat a file without a known size as
                // complete.
                store[0].setUpdReady(info.versionCode, info.versionName);
                callback.onProgress("открываю установщик…");
                // Returns once the session is committed; the actual install result arrives later
                // through InstallReceiver, so onDone(true) means handed to the installer, not
                // installed.
                installWithPackageInstaller(context, apk);
                callback.onDone(true, null);
            } catch (Exception e) {
                // Any exception from download, hashing or the installer session ends here, and the
                // staging file is left in place for a later resume.
                store[0].appendLog("обновление: не вышло — " + e.getMessage());
                callback.onDone(false, e.getMessage());
            }
        }, "update-install").start();
    }

    // Хватит ли свободной оперативной памяти системы и места в кэше.
    // null — всё в порядке, иначе текст для пользователя.
    private static String notEnoughRoom(Context context, long fileSize) {
        // Any failure while querying memory or space is ignored, and the method then reports that
        // there is enough room.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Available system RAM, not storage; below 400 MB the user is asked to close apps.
                long freeMb = mi.availMem / (1024 * 1024);
                if (freeMb < 400) {
                    return "мало свободной памяти (" + freeMb + " МБ)"
                            + " — закрой лишние приложения и нажми «Обновиться» ещё раз";
                }
            }

            // Needs twice the file size plus 30 MB; a 20 MB file needs 30 + 40 = 70 MB free, and
            // an unknown size (0) is treated as 1 byte, so only the 30 MB margin is required.
            File dir = context.getCacheDir();
            // Вдвое больше файла плюс 30 МБ запаса.
            long needFree = 30 * (1024L * 1024L)
                    + Math.max(fileSize, 1) * 2;
            if (dir.getUsableSpace() < needFree) {
                long needMb = needFree / (1024 * 1024);
                return "мало места на телефоне — освободи хотя бы " + needMb + " МБ";
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Скачивание через HttpURLConnection в кэш приложения: докачка через
    // Range, до трёх попыток, ожидание сети до минуты без траты попыток.
    private static File download(Context context, Info info, InstallCallback cb,
                                  ConfigStore store) throws Exception {
        // Flow: reconcile the staging file with the meta file, then up to DOWNLOAD_TRIES attempts
        // that append via Range when possible, then throw or return the file; the file is kept on
        // failure so the next run resumes.
        File staging = new File(context.getCacheDir(), "bp-vpn-update.apk");

        // В meta записан sha256 версии, которую качали в staging. Если там
        // другая версия — недокачанный кусок удаляем, иначе докачка склеит
        // чужое содержимое.
        String wantHash = info.sha256 == null ? "" : info.sha256;
        // Without a known hash the staging file is kept as is, whatever version produced it.
        if (staging.exists() && !wantHash.isEmpty()) {
            // Only the first meta line, the hash, is compared; a missing or unreadable meta file
            // reads as empty and therefore counts as a mismatch.
            String have = readText(new File(context.getCacheDir(), "bp-vpn-update.meta")).split("\n", 2)[0].trim();
            if (!wantHash.equalsIgnoreCase(have)) {
                long kept = staging.length();
                staging.delete();
                if (kept > 0) {
                    tell(store, "обновление: недокачанный файл другой версии ("
                            + formatMegabytes(kept) + " МБ) — удалил");
                }
            }
        }
        // Meta is rewritten only for a fresh download, so a resumed file keeps the meta written
        // when it was started.
        if (!staging.exists()) {
            // Вслед за sha256 — размер, код и название: по ним partLine говорит о недокачанном.
            writeText(new File(context.getCacheDir(), "bp-vpn-update.meta"), wantHash + "\n" + info.size
                    + "\n" + info.versionCode + "\n" + info.versionName);
        }

        // totalWritten counts bytes across all attempts in this run, for the average speed; a
        // resumed file's earlier bytes are not included.
        Exception lastError = null;
        long totalStarted = SystemClock.elapsedRealtime();
        long totalWritten = 0;
        boolean done = false;
        int tries = 0;
        boolean netWarned = false;

        // The label lets an interrupted sleep during the network wait leave the whole retry loop,
        // not only the inner wait.
        attempts:
        while (tries < DOWNLOAD_TRIES && !done) {
            // Network waits do not consume a try: after the network returns, continue re-enters
            // the loop with the same count.
            if (!hasNetwork(context)) {
                // Сети нет — ждём её, попытку не засчитываем.
                if (!netWarned) {
                    tell(store, "обновление: сети нет — жду до 60 с, попытки не трачу");
                    netWarned = true;
                }
                // Polls once per second for up to NET_WAIT_MS; if no network appears, the loop
                // ends with that error and no attempt is counted.
                long waitFrom = SystemClock.elapsedRealtime();
                while (!hasNetwork(context)
                        && SystemClock.elapsedRealtime() - waitFrom < NET_WAIT_MS) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { break attempts; }
                }
                if (!hasNetwork(context)) {
                    lastError = new Exception("сети нет " + (NET_WAIT_MS / 1000) + " с");
                    break;
                }
                tell(store, "обновление: сеть вернулась через "
                        + ((SystemClock.elapsedRealtime() - waitFrom) / 1000)
                        + " с — продолжаю с " + formatMegabytes(staging.exists() ? staging.length() : 0) + " МБ");
                continue;
            }

            // The try is counted before the early completeness check, so a file already on disk is
            // reported as taking one attempt.
            tries++;
            long have = staging.exists() ? staging.length() : 0;

            // Файл уже нужного размера — качать нечего.
            if (have > 0 && info.size > 0 && have == info.size) {
                // Completion is recognised here only when the manifest gave a size; with size 0 an
                // existing file is requested again with a Range from its end.
                tell(store, "обновление: файл уже скачан целиком (" + formatMegabytes(have)
                        + " МБ) — докачивать нечего");
                done = true;
                break;
            }

            // Each attempt opens a fresh connection, closed in finally whether it succeeded or
            // not.
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(info.url).openConnection();
                con.setConnectTimeout(CONNECT_MS);
                con.setReadTimeout(READ_MS);
                con.setRequestProperty("User-Agent", "BPVPN/" + BuildConfig.VERSION_NAME);
                // Без сжатия, чтобы Range считался по байтам самого файла.
                con.setRequestProperty("Accept-Encoding", "identity");
                // With bytes already on disk, a header such as "bytes=5242880-" requests
                // everything from the 5 MB offset to the end.
                if (have > 0) {
                    con.setRequestProperty("Range", "bytes=" + have + "-");
                    tell(store, "обновление: попытка " + tries + "/" + DOWNLOAD_TRIES
                            + " — докачка с " + formatMegabytes(have) + " МБ, жду до "
                            + (READ_MS / 1000) + " с");
                } else {
                    tell(store, "обновление: попытка " + tries + "/" + DOWNLOAD_TRIES
                            + " — качаю с начала");
                }
                // The response code decides how the body is written: 206 appends, 200 rewrites
                // from zero, 416 discards the file and any other code fails the attempt.
                int code = con.getResponseCode();
                boolean ranged;
                // 206 Partial Content: the server honoured the Range and the body continues the
                // file.
                if (code == 206) {
                    ranged = true;
                } else if (code == 200) {
                    // Сервер не поддержал докачку — качаем файл заново.
                    ranged = false;
                    if (have > 0) {
                        tell(store, "обновление: сервер не умеет докачку (200) — качаю заново");
                        if (!staging.delete()) {
                            throw new Exception("не смог освободить файл обновления");
                        }
                        have = 0;
                    }
                } else if (code == 416) {
                    // Диапазон не сошёлся с файлом на сервере — следующая попытка с нуля.
                    staging.delete();
                    // The thrown exception takes the normal retry path, and the next attempt
                    // starts from zero because the file is gone.
                    throw new Exception("докачка не сходится (416) — начну с нуля");
                } else {
                    throw new Exception("сервер ответил " + code);
                }

                // A full 200 body is written from offset 0, so progress and totals count from the
                // start of the file.
                long writeFrom = ranged ? have : 0;
                // The total only drives progress display; when it is unknown (0), progress shows
                // megabytes without a percentage.
                long total = totalOf(con, writeFrom, info.size);
                // Отметка прогресса примерно на каждый процент, но не чаще,
                // чем раз в 256 КБ; без известного размера — раз в 512 КБ.
                long step = total > 0 ? total / 100 : (512 * 1024);
                // For example, a 50 MB total gives a step of about 0.5 MB, while a 10 MB total
                // gives about 100 KB, which is raised to the 256 KB floor.
                step = Math.max(256 * 1024, step);

                // The append flag matches ranged, so a 206 body extends the file and a 200 body
                // truncates and overwrites it.
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(staging, ranged)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    long position = writeFrom;
                    long lastShown = -1;
                    // A read timeout or socket error inside this loop leaves the bytes already
                    // written on disk, which the next attempt resumes from.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        position += n;
                        totalWritten += n;
                        // lastShown starts at -1, so progress is reported once the first step
                        // worth of data has been written.
                        if (position - lastShown >= step) {
                            cb.onProgress(progress(position, total, ranged));
                            lastShown = position;
                        }
                    }
                    out.flush();
                    // Forces the data to storage so the length used for the next Range matches
                    // what is actually on disk; a sync failure is not fatal.
                    try { out.getFD().sync(); } catch (Exception ignored) {}
                }

                // A final progress line is emitted regardless of step, so the user sees the end
                // state.
                cb.onProgress(progress(staging.length(), total, ranged));

                long onDisk = staging.length();
                // A short file is kept rather than deleted, so the next attempt sends a Range from
                // where it stopped.
                if (info.size > 0 && onDisk != info.size) {
                    throw new Exception("недокачано: " + formatMegabytes(onDisk) + " из "
                            + formatMegabytes(info.size) + " МБ");
                }
                // Меньше мегабайта — это не APK, а скорее страница ошибки.
                if (onDisk < 1_048_576) {
                    // Applies even when no size is known, so a small error page saved as the file
                    // fails the attempt.
                    throw new Exception("файл обновления слишком мал (" + onDisk + " Б)");
                }
                done = true;
            } catch (Exception e) {
                // The exception is remembered so the final message can explain the last failure.
                lastError = e;
                long nowOnDisk = staging.exists() ? staging.length() : 0;
                tell(store, "обновление: попытка " + tries + "/" + DOWNLOAD_TRIES
                        + " оборвалась — " + shortOf(e) + " · на диске " + formatMegabytes(nowOnDisk)
                        + (info.size > 0 ? " из " + formatMegabytes(info.size) : "")
                        + " МБ · " + speed(totalWritten, SystemClock.elapsedRealtime() - totalStarted) + " МБ/с");
                // Пауза перед следующей попыткой.
                if (tries < DOWNLOAD_TRIES) {
                    // Waits 3 s after the first failure and 6 s after the second; after the last
                    // try there is no wait.
                    int wait = tries == 1 ? 3000 : 6000;
                    try { Thread.sleep(wait); } catch (InterruptedException ignored) { break; }
                }
            } finally {
                // Disconnect releases the socket even when the stream was not fully read.
                if (con != null) con.disconnect();
            }
        }

        long totalElapsed = SystemClock.elapsedRealtime() - totalStarted;
        // If the loop was left by an interrupt before any error, lastError is null and the message
        // is generic.
        if (!done) {
            String why = lastError != null ? shortOf(lastError) : "неизвестная ошибка";
            tell(store, "обновление: не скачалось за " + tries + " попытки — "
                    + why + " · на диске " + formatMegabytes(staging.exists() ? staging.length() : 0)
                    + " МБ, в следующий раз продолжу с этого места");
            // The staging file is intentionally left on disk so the next install call resumes from
            // it.
            throw new Exception(why + " — нажми «Обновиться» ещё раз, скачивание продолжится с "
                    + formatMegabytes(staging.exists() ? staging.length() : 0) + " МБ");
        }
        tell(store, "обновление: скачано " + formatMegabytes(staging.length()) + " МБ за "
                + (totalElapsed / 1000) + " с, средняя скорость " + speed(totalWritten, totalElapsed)
                + " МБ/с, попыток " + tries);
        // Returns the staging file itself; install hashes and installs it in place.
        return staging;
    }

    // Есть ли сеть с интернетом не через VPN (Wi-Fi, сотовая или Ethernet).
    // Если проверить не удалось — считаем, что сеть есть.
    private static boolean hasNetwork(Context context) {
        // The NOT_VPN requirement excludes tunnel networks, so only a physical Wi-Fi, cellular or
        // Ethernet link counts.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An unavailable service or an exception counts as having network, so downloads are
            // attempted instead of waiting.
            if (cm == null) return true;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null) continue;
                boolean notVpn = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                boolean inet = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                boolean transport = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                if (notVpn && inet && transport) return true;
            }
            // No qualifying network, including when the list is empty.
            return false;
        } catch (Exception e) { return true; }
    }

    // Строка прогресса для пользователя.
    private static String progress(long shown, long total, boolean resumed) {
        // The verb depends on whether this attempt was resumed with a Range (206) or is a full
        // body.
        String verb = resumed ? "докачиваю" : "качаю";
        if (total <= 0) {
            return verb + ": скачано " + formatMegabytes(shown) + " МБ";
        }
        // Capped at 100 % in case the bytes shown exceed the expected total; for example, 30 MB of
        // 60 MB gives 50 %.
        long pct = Math.min(100, shown * 100 / total);
        return verb + ": " + pct + " % · скачано " + formatMegabytes(shown) + " из "
                + formatMegabytes(total) + " МБ";
    }

    // Полный размер файла: из version.json, иначе из Content-Range,
    // иначе смещение плюс Content-Length; 0 — неизвестен.
    private static long totalOf(HttpURLConnection con, long from, long knownSize) {
        // The manifest size wins when positive, so headers are consulted only when it is 0.
        if (knownSize > 0) return knownSize;
        // Content-Range: bytes начало-конец/всего
        String cr = con.getHeaderField("Content-Range");
        if (cr != null) {
            // For "bytes 1000-4999/5000" the text after the slash parses to 5000; an unknown total
            // such as "*" fails parsing and is skipped.
            int slash = cr.indexOf('/');
            if (slash > 0) {
                try {
                    long total = Long.parseLong(cr.substring(slash + 1).trim());
                    if (total > 0) return total;
                } catch (Exception ignored) {}
            }
        }
        // Falls back to offset plus body length: resuming at 1000 with Content-Length 4000 gives
        // 5000; a missing length (-1) yields 0.
        long len = con.getContentLength();
        return len > 0 ? from + len : 0;
    }

    // Короткое описание ошибки для журнала.
    private static String shortOf(Exception e) {
        // Classification is by simple class name: SocketTimeoutException contains "Timeout" and is
        // caught by the first check before the broader "Socket" check.
        String cls = e.getClass().getSimpleName();
        if (cls.contains("Timeout")) return "нет данных " + (e.getMessage() == null ? "" : e.getMessage());
        if (cls.contains("UnknownHost")) return "не нашёл адрес сервера";
        if (cls.contains("Socket")) return "связь оборвалась";
        String m = e.getMessage();
        // Other exceptions use their message, or the class name when the message is null or empty.
        if (m != null && !m.isEmpty()) return m;
        return cls;
    }

    /** Удалить скачанный (или недокачанный) файл обновления; сколько байт освободили. */
    public static long clearPart(Context context) {
        // The size is measured before deleting, so the return value is what was freed, 0 if
        // nothing existed.
        File apk = new File(context.getCacheDir(), APK);
        long freed = apk.exists() ? apk.length() : 0;
        apk.delete();
        new File(context.getCacheDir(), META).delete();
        return freed;
    }

    /** Сколько байт файла обновления лежит на диске. */
    public static long haveBytes(Context context) {
        File apk = new File(context.getCacheDir(), APK);
        return apk.exists() ? apk.length() : 0;
    }

    /** Строка о недокачанном файле; пусто — его нет или он скачан целиком. */
    public static String partLine(Context context) {
        // No staging file means there is nothing to report.
        long have = haveBytes(context);
        if (have <= 0) return "";
        // Meta lines are hash, size, version code and name; a missing meta reads as empty,
        // indexing it throws, and size and code stay 0.
        String[] meta = readText(new File(context.getCacheDir(), META)).split("\n");
        long size = 0;
        int code = 0;
        // Both numbers are parsed in one try, so a bad size line also leaves code at 0.
        try { size = Long.parseLong(meta[1].trim()); code = Integer.parseInt(meta[2].trim()); }
        catch (Exception ignored) {}
        // The name is optional; a meta file with fewer than four lines produces a message without
        // it.
        String name = meta.length > 3 ? meta[3].trim() : "";
        // Целиком: по размеру из version.json, а без размера — если этот код уже отмечен скачанным.
        if (size > 0 ? have >= size : code > 0 && new ConfigStore(context).updReadyVc() == code) return "";
        // Reached when size is known and more bytes are still missing, or when size is unknown and
        // this code is not marked ready; for example, 30 MB on disk of 60 MB shows 50 %.
        return "обновление" + (name.isEmpty() ? "" : " " + name) + " скачано не до конца"
                + (size > 0 ? " (" + (have * 100 / size) + " %)" : "") + " — докачается с этого места";
    }

    /** Мегабайты с запятой: 1572864 → «1,5». */
    public static String mbRu(long bytes) {
        // Russian decimal comma: 1572864 bytes format as "1.5", then become "1,5".
        return formatMegabytes(bytes).replace('.', ',');
    }

    /** Подпись кольца выпуска для строки статуса: пусто или « (кольцо beta)». */
    public static String ringLabel(String ring) {
        // Null or blank yields an empty label; surrounding spaces are trimmed, so " beta " gives "
        // (кольцо beta)".
        return ring == null || ring.trim().isEmpty() ? "" : " (кольцо " + ring.trim() + ")";
    }

    // Байты в мегабайты с одной цифрой после точки; скорость — с двумя.
    private static String formatMegabytes(long bytes) {
        // Locale.US fixes the decimal point regardless of device locale, which mbRu relies on when
        // swapping it for a comma.
        return String.format(Locale.US, "%.1f", bytes / 1_048_576.0);
    }
    private static String speed(long bytes, long millis) {
        // A zero or negative duration is raised to 1 ms to avoid division by zero; for example, 10
        // MB in 4000 ms gives "2.50".
        if (millis <= 0) millis = 1;
        double mb = bytes / 1_048_576.0;
        double sec = millis / 1000.0;
        return String.format(Locale.US, "%.2f", mb / sec);
    }

    // Имя файла из адреса, без параметров запроса.
    private static String nameOf(String url) {
        if (url == null) return "?";
        int q = url.indexOf('?');
        if (q > 0) url = url.substring(0, q);
        int slash = url.lastIndexOf('/');
        // A url ending in a slash is returned whole, without the query, since nothing follows the
        // last slash.
        if (slash >= 0 && slash + 1 < url.length()) url = url.substring(slash + 1);
        return url;
    }

    // Запись в журнал; ошибки журнала не мешают обновлению.
    private static void tell(ConfigStore store, String message) {
        // A null store silently skips logging.
        if (store == null) return;
        try { store.appendLog(message); } catch (Exception ignored) {}
    }

    // Чтение и запись маленьких служебных файлов; ошибки глотаем.
    private static String readText(File f) {
        // Any missing file or read error yields an empty string, which callers treat as no data.
        try {
            if (!f.exists()) return "";
            // Reads at most 4096 bytes with a single read call, enough for the four-line meta
            // file.
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            try (FileInputStream in = new FileInputStream(f)) {
                int n = in.read(buf);
                return n <= 0 ? "" : new String(buf, 0, n, "UTF-8");
            }
        } catch (Exception e) { return ""; }
    }
    private static void writeText(File f, String text) {
        // Overwrites the file; a write failure is ignored, which later reads as a missing or
        // mismatched meta.
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception ignored) {}
    }

    // SHA-256 файла строкой в hex, как поле sha256 в version.json.
    private static String sha256(File file) throws Exception {
        // Streams the file in 64 KB blocks, so a large APK is hashed without loading it into
        // memory.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase two-digit hex per byte, giving 64 characters for SHA-256.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // Установка через PackageInstaller.
    private static void installWithPackageInstaller(Context context, File apk) throws Exception {
        // Creates a full-install session, streams the APK into it and commits it; the system may
        // then ask the user to confirm.
        PackageInstaller installer =
                context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package name.
        params.setAppPackageName(context.getPackageName());
        // The session id is also used as the request code below, so each session gets its own
        // PendingIntent.
        int sessionId = installer.createSession(params);

        // Результат установки придёт в InstallReceiver.
        PendingIntent pending = PendingIntent.getBroadcast(
                context, sessionId,
                new Intent(context, InstallReceiver.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // The session is closed in finally even when writing or commit fails; the exception then
        // propagates to install.
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("bp-vpn", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync makes sure the written bytes are persisted in the session before commit.
                session.fsync(out);
            }
            // commit возвращает управление сразу, результат придёт по pending.
            session.commit(pending.getIntentSender());
        } finally {
            // Closing here does not cancel an already committed session.
            session.close();
        }
    }

    /**
     * Opens this app's entry in the "install unknown apps" settings screen as a new task, since
     * the context may not be an activity.
     */
    private static void openUnknownSourcesSettings(Context context) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
            // экрана настроек нет — пользователь всё равно получит сообщение
        }
    }
}
