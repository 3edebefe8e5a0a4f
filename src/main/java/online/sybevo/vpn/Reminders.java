package online.sybevo.vpn;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Реестр напоминаний агента: «напомни в 18:00 про доставку».
 *
 * Хранилище отдаёт {@link Store}; в приложении это JSON-файл.
 *
 * Машина не знает про часы. {@link #tick(long)} принимает «сейчас» от
 * звонящего, {@link #add(String, long)} — момент срока абсолютным.
 * Сработавшее не удаляется, а помечается {@code firedAt}, и tick второй
 * раз по нему не проходит.
 *
 * Срабатывание вынесено интерфейсом {@link Notifier}. */
public final class Reminders {
    /** Период такта планировщика, мс. */
    static final long TICK_MS = 5000L;

    /** Где хранятся напоминания. */
    public interface Store {
        List<Item> load();
        void save(List<Item> items);
    }

    /** Куда будить юзера. */
    public interface Notifier { void fired(Item item); }

    /** Куда записать срабатывание (может быть null). */
    public interface Journal { void log(String reminderId, String detail); }

    /** Один экземпляр на процесс — один таймер. */
    private static volatile Reminders instance;

    /** Экземпляр с файлом reminders.json и уведомлением через
     *  {@link ReminderNotify}; создаётся один раз на процесс и сразу
     *  запускает таймер. null — только при ctx == null. */
    public static Reminders in(Context ctx) {
        if (ctx == null) return null;
        // The volatile field is read once into a local. The re-check under the lock stops two
        // racing callers from starting two timers.
        Reminders ready = instance;
        if (ready != null) return ready;
        synchronized (Reminders.class) {
            if (instance != null) return instance;
            Context app = ctx.getApplicationContext();
            Reminders created = new Reminders(
                    new FileStore(new java.io.File(app.getFilesDir(),
                            "reminders.json")),
                    item -> ReminderNotify.show(app, item.text),
                    (id, detail) -> {
                        // Each firing opens and closes its own SqlGraph.
                        try (SqlGraph g = new SqlGraph(app)) {
                            g.log("remind", id, "fired", detail);
                        } catch (Throwable ignored) {
                            // журнал не обязателен
                        }
                    });
            // The timer starts before the instance is published, so every returned instance is
            // already ticking.
            created.start();
            instance = created;
            return created;
        }
    }

    private final Store store;
    private final Notifier notifier;
    private final Journal journal;

    private Thread watch;
    private volatile boolean stopped;

    public Reminders(Store store, Notifier notifier) {
        this(store, notifier, null);
    }

    public Reminders(Store store, Notifier notifier, Journal journal) {
        this.store = store;
        this.notifier = notifier;
        this.journal = journal;
    }

    /** Положить напоминание со сроком {@code dueAt} (абсолютный момент,
     *  мс; см. {@link #dueAt}). Возвращает id. */
    public synchronized String add(String text, long dueAt) {
        long now = System.currentTimeMillis();
        // The id comes from the creation millisecond, moved forward past ids already stored.
        // For example, now = 36 000 gives "r-rs0".
        List<Item> items = load();
        long seq = now;
        String id = "r-" + Long.toString(seq, 36);
        while (taken(items, id)) id = "r-" + Long.toString(++seq, 36);
        items.add(new Item(id, text, dueAt, now, 0, false));
        store.save(items);
        return id;
    }

    /** Отменить ожидающее напоминание. Строка остаётся в истории с
     *  пометкой cancelled. false — отменять нечего: уже сработало или
     *  отменено, или нет такого id. */
    public synchronized boolean cancel(String id) {
        if (id == null || id.trim().isEmpty()) return false;
        List<Item> items = load();
        boolean hit = false;
        List<Item> out = new ArrayList<>();
        for (Item it : items) {
            // The incoming id is trimmed, but stored ids are compared as they are.
            if (it.id.equals(id.trim())) {
                if (it.pending()) {
                    out.add(new Item(it.id, it.text, it.due,
                            it.created, 0, true));  // cancelled
                    hit = true;
                    continue;
                }
                out.add(it);          // уже fired/cancelled — не трогаем
            } else {
                out.add(it);
            }
        }
        // The store is written only if a pending item was actually cancelled.
        if (hit) store.save(out);
        return hit;
    }

    /** Последние {@code limit} (по умолчанию 10, не больше 50): сначала
     *  новейшие. Сработавшие и отменённые тоже видны. */
    public List<Item> list(int limit) {
        List<Item> a = load();
        List<Item> out = new ArrayList<>();
        // limit <= 0 gives 10, and anything above 50 is clamped: 100 gives 50.
        int n = limit <= 0 ? 10 : Math.min(limit, 50);
        // The store keeps insertion order, so walking from the end gives newest first.
        for (int i = a.size() - 1; i >= 0 && out.size() < n; i--)
            out.add(a.get(i));
        return out;
    }

    /** Найти по id; null, если нет. */
    public Item find(String id) {
        if (id == null) return null;
        for (Item it : load()) if (it.id.equals(id.trim())) return it;
        return null;
    }

    /** Сколько ждёт срабатывания. */
    public int pendingCount() {
        int n = 0;
        for (Item it : load()) if (it.pending()) n++;
        return n;
    }

    /** Один такт: всем, кто созрел, — уведомление, запись в журнал и
     *  пометка {@code firedAt}. Возвращает, сколько сработало. */
    public synchronized int tick(long now) {
        List<Item> items = load();
        List<Item> out = new ArrayList<>();
        int fired = 0;
        for (Item it : items) {
            // due <= now: an overdue item, including one added with a past due time, fires on the
            // first tick. Several overdue items fire together.
            if (it.pending() && it.due <= now) {
                Item f = new Item(it.id, it.text, it.due,
                        it.created, now, false);
                out.add(f);
                fired++;
                try {
                    // A failed notification is not retried, because the item is already marked and
                    // counted.
                    if (notifier != null) notifier.fired(f);
                } catch (Throwable ignored) { /* уведомление выпало,
                     но строка уже помечена firedAt. */ }
                try {
                    if (journal != null) journal.log(f.id, "сработало: " + f.text);
                } catch (Throwable ignored) { }
            } else {
                out.add(it);
            }
        }
        // Nothing is written on idle ticks.
        if (fired > 0) store.save(out);
        return fired;
    }

    /** Поток-демон: крутит {@link #tick(long)} каждые {@link #TICK_MS}
     *  до {@link #stop()}. */
    public void start() {
        // A repeat call while running is ignored, and stop() clears watch so start works again.
        if (watch != null) return;
        stopped = false;
        watch = new Thread(() -> {
            while (!stopped) {
                try {
                    // The thread sleeps first, so the first tick comes TICK_MS after start.
                    Thread.sleep(TICK_MS);
                    tick(System.currentTimeMillis());
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    // сбой такта не останавливает таймер
                }
            }
        }, "svyaz-reminders");
        // As a daemon, the timer does not keep the process alive.
        watch.setDaemon(true);
        watch.start();
    }

    public void stop() {
        stopped = true;
        Thread t = watch;
        watch = null;
        if (t != null) t.interrupt();
    }

    /** Срок для add относительно {@code base}: либо «через N минут», либо
     *  «в HH:MM» (или «HH») по местному времени на ту же дату (если уже
     *  прошло — сдвиг на сутки вперёд). -1 при неверном вводе. */
    static long dueAt(String what, int relativeMinutes, long base) {
        // A positive relativeMinutes wins and what is ignored: 15 gives base + 900 000 ms.
        if (relativeMinutes > 0) return base + relativeMinutes * 60_000L;
        String w = what == null ? "" : what.trim();
        if (w.isEmpty()) return -1;
        int h, m;
        try {
            int colon = w.indexOf(':');
            if (colon < 0) {
                // A bare hour means minute 0, so "18" gives 18:00.
                h = Integer.parseInt(w);
                m = 0;
            } else {
                h = Integer.parseInt(w.substring(0, colon).trim());
                m = Integer.parseInt(w.substring(colon + 1).trim());
            }
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
        } catch (Exception e) {
            return -1;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(base);
        c.set(java.util.Calendar.HOUR_OF_DAY, h);
        c.set(java.util.Calendar.MINUTE, m);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        long at = c.getTimeInMillis();
        // An equal or earlier time moves 24 h ahead. With base at 19:00, "18:00" gives tomorrow's
        // 18:00.
        return at <= base ? at + 86_400_000L : at;
    }

    static String hhmm(long ms) {
        // Formatted in the default time zone. Locale.ROOT keeps ASCII digits.
        return new java.text.SimpleDateFormat("HH:mm",
                java.util.Locale.ROOT).format(new java.util.Date(ms));
    }

    private static boolean taken(List<Item> items, String id) {
        for (Item it : items) if (it.id.equals(id)) return true;
        return false;
    }

    private List<Item> load() {
        try {
            List<Item> a = store.load();
            return a == null ? new ArrayList<>() : a;
        } catch (Throwable t) {
            return new ArrayList<>();      // битый файл — не валим поток
        }
    }

    /** Одно напоминание. */
    public static final class Item {
        public final String id;
        public final String text;
        public final long due;
        public final long created;
        /** 0 — ещё не сработало, иначе момент срабатывания. */
        public final long firedAt;
        public final boolean cancelled;

        public Item(String id, String text, long due, long created,
                    long firedAt, boolean cancelled) {
            // Null id or text is stored as "", so equals and JSON never see null.
            this.id = id == null ? "" : id;
            this.text = text == null ? "" : text;
            this.due = due;
            this.created = created;
            this.firedAt = firedAt;
            this.cancelled = cancelled;
        }

        public boolean fired() { return firedAt > 0; }
        public boolean pending() { return firedAt == 0 && !cancelled; }

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("text", text);
                o.put("due", due);
                o.put("created", created);
                o.put("fired_at", firedAt);
                o.put("cancelled", cancelled);
            } catch (Exception ignored) { }
            return o;
        }

        static Item of(JSONObject o) {
            // Missing fields read as 0, "" or false. A row without fired_at loads as pending.
            return new Item(o.optString("id"), o.optString("text"),
                    o.optLong("due"), o.optLong("created"),
                    o.optLong("fired_at"), o.optBoolean("cancelled", false));
        }
    }

    /** Хранилище в JSON-файле; запись идёт через временный файл. */
    public static final class FileStore implements Store {
        private final java.io.File file;

        public FileStore(java.io.File f) { file = f; }

        @Override public List<Item> load() {
            List<Item> out = new ArrayList<>();
            if (file == null || !file.isFile()) return out;
            try (InputStream in = new java.io.FileInputStream(file)) {
                byte[] b = new byte[(int) file.length()];
                int n = in.read(b);
                // An empty file gives "", which JSONArray rejects, so load returns an empty list.
                String s = n <= 0
                        ? "" : new String(b, 0, n,
                                java.nio.charset.StandardCharsets.UTF_8);
                JSONArray a = new JSONArray(s);
                // Items parsed before a bad entry are kept.
                for (int i = 0; i < a.length(); i++) out.add(Item.of(a.getJSONObject(i)));
            } catch (Throwable ignored) {
                // битый файл — что успели прочитать
            }
            return out;
        }

        @Override public void save(List<Item> items) {
            if (file == null) return;
            try {
                JSONArray a = new JSONArray();
                for (Item it : items) a.put(it.json());
                java.io.File dir = file.getParentFile();
                if (dir != null && !dir.exists()) dir.mkdirs();
                // The new content is fully written to .tmp before it takes the file's place.
                java.io.File tmp = new java.io.File(file.getAbsolutePath() + ".tmp");
                try (java.io.OutputStream out =
                             new java.io.FileOutputStream(tmp)) {
                    out.write(a.toString().getBytes(
                            java.nio.charset.StandardCharsets.UTF_8));
                }
                if (file.exists()) file.delete();
                tmp.renameTo(file);
            } catch (Throwable ignored) {
                // не должно взорвать планировщик
            }
        }
    }
}
