package online.sybevo.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Очередь пакетов журнала на телефоне: один файл {@code files/support_queue/<pid>.json}
 * на пакет. Пакет лежит, пока сервер не подтвердил приём ({@link Support#flushQueue}),
 * но не дольше {@link #MAX_AGE_MS}: старше — уже не нужен поддержке и стирается.
 */
public final class SupportQueue {

    /** Сколько пакет ждёт отправки. */
    static final long MAX_AGE_MS = 7L * 24 * 3600 * 1000;

    private static final String DIR = "support_queue";

    /** Пакет в очереди: его pid, файл и время постановки. */
    public static final class Entry {
        public final String pid;
        final File file;
        final long ts;

        Entry(String pid, File file, long ts) {
            this.pid = pid;
            this.file = file;
            this.ts = ts;
        }
    }

    private final File dir;

    private SupportQueue(File dir) {
        this.dir = dir;
    }

    public static SupportQueue of(Context ctx) {
        return new SupportQueue(new File(ctx.getApplicationContext().getFilesDir(), DIR));
    }

    /** Сохранить пакет. Возвращает файл или null, если сохранить не вышло. */
    public synchronized Object put(String pid, String json) {
        if (!safe(pid) || json == null) return null;
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File f = new File(dir, pid + ".json");
        File tmp = new File(dir, pid + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return null;
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            return null;
        }
        return f;
    }

    /** Живые пакеты, старые первыми; просроченные стираются по дороге. */
    public synchronized List<Entry> list(long now) {
        List<Entry> out = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return out;
        for (File f : files) {
            String pid = f.getName().substring(0, f.getName().length() - 5);
            long ts = f.lastModified();
            if (now - ts > MAX_AGE_MS) {
                f.delete();
                continue;
            }
            out.add(new Entry(pid, f, ts));
        }
        out.sort((a, b) -> a.ts != b.ts ? Long.compare(a.ts, b.ts) : a.pid.compareTo(b.pid));
        return out;
    }

    public int size(long now) {
        return list(now).size();
    }

    /** Тело пакета; "" — если файла нет или он не читается. */
    public String read(Entry e) {
        try {
            return new String(Files.readAllBytes(e.file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception ex) {
            return "";
        }
    }

    public synchronized void drop(String pid) {
        if (safe(pid)) new File(dir, pid + ".json").delete();
    }

    /** pid становится именем файла: только латиница, цифры, '-' и '_'. */
    private static boolean safe(String pid) {
        if (pid == null || pid.isEmpty() || pid.length() > 64) return false;
        for (char c : pid.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '-' && c != '_') return false;
        }
        return true;
    }
}
