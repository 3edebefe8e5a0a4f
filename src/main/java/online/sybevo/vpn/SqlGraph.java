/*
 * Keeps the app's local knowledge graph and its journals in one SQLite file: nodes and edges,
 * claims, evidence, memory gaps, a mirror of board cards, a sync log and a key-value meta table.
 * Every public read or write goes through db(), which opens the writable database and re-runs the
 * CREATE TABLE IF NOT EXISTS set, so a missing table is rebuilt before the statement runs. Locally
 * written rows start with synced = 0. unsynced() hands out non-seed nodes oldest first,
 * markSynced() sets them to 1 once the caller has sent them, and pendingByKind() counts what is
 * still waiting. Board cards move through the states new, sent, failed and cancelled, and seed()
 * installs a fixed starter set of nodes and edges under stable ids.
 */
package online.sybevo.vpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Локальный граф на SQLite.
 *
 * Таблицы:
 *   nodes(id, kind, title, body, ts, origin, synced)
 *   edges(src, dst, rel, ts)
 *   claims(id, text, proof, verdict, ts, synced)   — журнал утверждений и проверок
 *   evidence(id, kind, text, value, ts, synced)    — журнал доказательств
 *   gaps(id, topic, detail, ts, synced)            — записанные провалы памяти
 *   board(id, title, detail, state, server_id, ts, tries, note) — зеркало доски
 *   sync_log(id, ts, kind, ref, action, note)
 *   meta(k, v)
 *
 * Поиск — простой скоринг по словам запроса. На запросе из одних знаков
 * вопроса возвращает пустоту.
 */
public final class SqlGraph extends SQLiteOpenHelper implements LocalGraph {

    private static final String TAG = "SVYAZ-GRAPH";
    public static final String DB = "graph.db";
    /**
     * onUpgrade and onDowngrade run only when this number differs from the version stored in the
     * file, so raising it is how a schema change reaches existing installs.
     */
    private static final int VERSION = 1;
    /**
     * Limit on a node body, measured in UTF-8 bytes rather than characters; above it putNode keeps
     * at most the first 4000 characters.
     */
    private static final int MAX_BODY = 8000;

    public SqlGraph(Context c) {
        // Passing the application context means the helper holds the app-wide context, not the
        // caller's.
        super(c.getApplicationContext(), DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // Runs only when the database file is first created. It also builds the two indexes, which
        // ensure() does not recreate.
        d.execSQL("CREATE TABLE nodes (id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL,"
                + " body TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL, origin TEXT NOT NULL DEFAULT 'agent',"
                + " synced INTEGER NOT NULL DEFAULT 0)");
        // The key (src, rel, dst) lets one pair of nodes carry several relations, but the same
        // triple is a single row. A repeated addEdge replaces it and refreshes ts.
        d.execSQL("CREATE TABLE edges (src TEXT NOT NULL, dst TEXT NOT NULL, rel TEXT NOT NULL, ts INTEGER NOT NULL,"
                + " PRIMARY KEY (src, rel, dst))");
        d.execSQL("CREATE TABLE claims (id TEXT PRIMARY KEY, text TEXT NOT NULL, proof TEXT NOT NULL DEFAULT '',"
                + " verdict TEXT NOT NULL, ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE evidence (id TEXT PRIMARY KEY, kind TEXT NOT NULL, text TEXT NOT NULL,"
                + " value TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE gaps (id TEXT PRIMARY KEY, topic TEXT NOT NULL, detail TEXT NOT NULL DEFAULT '',"
                + " ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE board (id TEXT PRIMARY KEY, title TEXT NOT NULL, detail TEXT NOT NULL DEFAULT '',"
                + " state TEXT NOT NULL, server_id TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL,"
                + " tries INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '')");
        // AUTOINCREMENT ids grow with each insert, so logTail orders by id to get the newest
        // entries even when two share the same millisecond ts.
        d.execSQL("CREATE TABLE sync_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " kind TEXT NOT NULL, ref TEXT NOT NULL, action TEXT NOT NULL, note TEXT NOT NULL DEFAULT '')");
        d.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
        d.execSQL("CREATE INDEX idx_nodes_ts ON nodes(ts)");
        d.execSQL("CREATE INDEX idx_board_state ON board(state)");
    }

    /**
     * The stored data is kept; only missing tables are added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase d, int o, int n) {
        // Только досоздаём недостающие таблицы, данные не трогаем.
        ensure(d);
    }

    @Override
    public void onDowngrade(SQLiteDatabase d, int o, int n) {
        // Overriding this keeps SQLiteOpenHelper from refusing to open a file written by a higher
        // version; the file is opened as is and any missing tables are added.
        ensure(d);
    }

    /** Таблицы на месте — вызывается везде, где берут базу. */
    private void ensure(SQLiteDatabase d) {
        // Each statement is a no-op when the table exists, so this is cheap to repeat on every
        // db() call; the column set must stay in step with onCreate.
        d.execSQL("CREATE TABLE IF NOT EXISTS nodes (id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL,"
                + " body TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL, origin TEXT NOT NULL DEFAULT 'agent',"
                + " synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS edges (src TEXT NOT NULL, dst TEXT NOT NULL, rel TEXT NOT NULL,"
                + " ts INTEGER NOT NULL, PRIMARY KEY (src, rel, dst))");
        d.execSQL("CREATE TABLE IF NOT EXISTS claims (id TEXT PRIMARY KEY, text TEXT NOT NULL, proof TEXT NOT NULL DEFAULT '',"
                + " verdict TEXT NOT NULL, ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS evidence (id TEXT PRIMARY KEY, kind TEXT NOT NULL, text TEXT NOT NULL,"
                + " value TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS gaps (id TEXT PRIMARY KEY, topic TEXT NOT NULL, detail TEXT NOT NULL DEFAULT '',"
                + " ts INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS board (id TEXT PRIMARY KEY, title TEXT NOT NULL, detail TEXT NOT NULL DEFAULT '',"
                + " state TEXT NOT NULL, server_id TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL,"
                + " tries INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '')");
        d.execSQL("CREATE TABLE IF NOT EXISTS sync_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " kind TEXT NOT NULL, ref TEXT NOT NULL, action TEXT NOT NULL, note TEXT NOT NULL DEFAULT '')");
        d.execSQL("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
    }

    /**
     * Single entry point for database access. Calling ensure() here means even a file whose tables
     * were dropped still works for the statement that follows.
     */
    public SQLiteDatabase db() {
        SQLiteDatabase d = getWritableDatabase();
        ensure(d);
        return d;
    }

    // ---------------- узлы ----------------

    @Override
    public String addNode(String kind, String title, String body) {
        // Fresh "n"-prefixed id with origin "agent"; the id is returned so callers can attach
        // edges to it.
        return putNode(newId("n"), kind, title, body, "agent");
    }

    @Override
    public String putNode(String id, String kind, String title, String body, String origin) {
        // Kind is trimmed and lowercased, and title is trimmed; a null or blank kind becomes
        // "fact" just below.
        String k = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        String t = title == null ? "" : title.trim();
        // A null or blank id gets a generated one, so putNode can also create new nodes.
        if (id == null || id.trim().isEmpty()) id = newId("n");
        if (k.isEmpty()) k = "fact";
        // Title is the only required field; a null or blank title throws before anything is
        // written.
        if (t.isEmpty()) throw new IllegalArgumentException("у узла нет заголовка");
        String b = body == null ? "" : body.trim();
        // Режем слишком длинное тело.
        if (b.getBytes(StandardCharsets.UTF_8).length > MAX_BODY) {
            // Example: a 5000-letter Cyrillic body is 10000 bytes, over 8000, so it becomes its
            // first 4000 characters plus an ellipsis; a 5000-letter Latin body is 5000 bytes and
            // stays whole.
            b = b.substring(0, Math.min(b.length(), 4000)) + "\u2026";
        }
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("kind", k);
        cv.put("title", t);
        cv.put("body", b);
        cv.put("ts", System.currentTimeMillis());
        cv.put("origin", origin == null ? "agent" : origin);
        cv.put("synced", 0);
        // CONFLICT_REPLACE swaps the whole row for an existing id, so ts moves to now, synced
        // drops back to 0 and origin is overwritten.
        db().insertWithOnConflict("nodes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    @Override
    public List<Node> search(String query, int limit) {
        List<Node> out = new ArrayList<>();
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return out;
        // A limit of zero or less means 10, and anything above 50 is capped at 50.
        int lim = limit <= 0 ? 10 : Math.min(limit, 50);

        // Words come from queryWords, so a query of only punctuation or only short words yields
        // none and the search ends empty.
        List<String> words = queryWords(q);
        if (words.isEmpty()) return out; // «????????» — пустая выдача, не поиск по пустоте

        // Кандидаты — через LIKE, скоринг на стороне Java: сколько слов запроса нашлось.
        StringBuilder where = new StringBuilder();
        // Each word adds two placeholders, one for title and one for body, so args always holds
        // twice as many entries as words.
        List<String> args = new ArrayList<>();
        for (String w : words) {
            if (where.length() > 0) where.append(" OR ");
            // ё is folded to е on the stored side too, as Claims.norm folds it in the query.
            where.append("replace(lower(title), 'ё', 'е') LIKE ? OR replace(lower(body), 'ё', 'е') LIKE ?");
            args.add("%" + w + "%");
            args.add("%" + w + "%");
        }
        Cursor c = null;
        List<Scored> found = new ArrayList<>();
        try {
            // Candidates are the 200 newest rows matching any word; older matches beyond that are
            // never scored, however many words they contain.
            c = db().rawQuery("SELECT id, kind, title, body, ts FROM nodes WHERE " + where
                    + " ORDER BY ts DESC LIMIT 200", args.toArray(new String[0]));
            while (c.moveToNext()) {
                String title = c.getString(2);
                String body = c.getString(3);
                // Title and body are joined and folded the same way as the query words, so the
                // Java-side match agrees with the LIKE filter on ё.
                String hay = (title + " " + body).toLowerCase(Locale.ROOT).replace('ё', 'е');
                int score = 0;
                // The score counts distinct query words present, not occurrences: for words [сеть,
                // доступ], a node containing both scores 2 and one with only "сеть" scores 1.
                for (String w : words) if (hay.contains(w)) score++;
                found.add(new Scored(new Node(c.getString(0), c.getString(1), title, body,
                        c.getLong(4)), score));
            }
        } finally {
            if (c != null) c.close();
        }
        // Higher score first; equal scores fall back to newer ts first. A node scoring 2 from last
        // year still outranks a node scoring 1 from today.
        Collections.sort(found, (a, b) -> a.score != b.score ? b.score - a.score : Long.compare(b.node.ts, a.node.ts));
        for (Scored s : found) {
            if (out.size() >= lim) break;
            out.add(s.node);
        }
        return out;
    }

    /**
     * Pairs a candidate node with its word-match count so the sort can rank it before the list is
     * trimmed to the limit.
     */
    private static final class Scored {
        final Node node;
        final int score;
        Scored(Node n, int s) {
            node = n;
            score = s;
        }
    }

    @Override
    public int count() {
        Cursor c = null;
        try {
            // count(*) always yields one row; the zero fallback covers only a cursor with no rows.
            c = db().rawQuery("SELECT count(*) FROM nodes", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public List<String[]> kinds() {
        List<String[]> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Each entry is {kind, count as text}, most frequent kind first.
            c = db().rawQuery("SELECT kind, count(*) FROM nodes GROUP BY kind ORDER BY count(*) DESC", null);
            while (c.moveToNext()) out.add(new String[] { c.getString(0), String.valueOf(c.getInt(1)) });
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    @Override
    public List<Node> recent(int limit) {
        List<Node> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Newest first, with the same limit rule as search: zero or less becomes 10 and the
            // cap is 50.
            c = db().rawQuery("SELECT id, kind, title, body, ts FROM nodes ORDER BY ts DESC LIMIT ?",
                    new String[] { String.valueOf(limit <= 0 ? 10 : Math.min(limit, 50)) });
            while (c.moveToNext()) {
                out.add(new Node(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4)));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    // ---------------- рёбра ----------------

    @Override
    public void addEdge(String src, String dst, String rel) {
        // Values are stored as given, without trimming, and no check is made that either node
        // exists.
        ContentValues cv = new ContentValues();
        cv.put("src", src);
        cv.put("dst", dst);
        cv.put("rel", rel);
        cv.put("ts", System.currentTimeMillis());
        db().insertWithOnConflict("edges", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<String[]> edges(String nodeId) {
        List<String[]> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Direction is dropped: both outgoing and incoming edges come back as {other node,
            // rel}. UNION also removes duplicates, so A→B and B→A with the same rel give one row.
            c = db().rawQuery("SELECT dst, rel FROM edges WHERE src = ? UNION"
                            + " SELECT src, rel FROM edges WHERE dst = ?",
                    new String[] { nodeId, nodeId });
            while (c.moveToNext()) out.add(new String[] { c.getString(0), c.getString(1) });
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    // ---------------- журналы ----------------

    @Override
    public String addClaim(String text, String proof, String verdict) {
        // Every call gets a new id, so recording the same claim twice stores two rows.
        String id = newId("c");
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("text", text == null ? "" : text.trim());
        cv.put("proof", proof == null ? "" : proof.trim());
        // A null verdict is stored as "unsupported"; a non-null verdict is stored untrimmed.
        cv.put("verdict", verdict == null ? "unsupported" : verdict);
        cv.put("ts", System.currentTimeMillis());
        cv.put("synced", 0);
        db().insert("claims", null, cv);
        return id;
    }

    @Override
    public List<Claim> claims(int limit) {
        List<Claim> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Newest claims first; zero or less gives 10, capped at 50.
            c = db().rawQuery("SELECT id, text, proof, verdict, ts FROM claims ORDER BY ts DESC LIMIT ?",
                    new String[] { String.valueOf(limit <= 0 ? 10 : Math.min(limit, 50)) });
            while (c.moveToNext()) {
                out.add(new Claim(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4)));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    @Override
    public String addEvidence(String kind, String text, String value) {
        String id = newId("e");
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        // A null kind defaults to "files"; other kinds are trimmed but not checked against any
        // list.
        cv.put("kind", kind == null ? "files" : kind.trim());
        cv.put("text", text == null ? "" : text.trim());
        cv.put("value", value == null ? "" : value.trim());
        cv.put("ts", System.currentTimeMillis());
        cv.put("synced", 0);
        // Plain insert: the generated id is unique per call, so no conflict handling is needed
        // here.
        db().insert("evidence", null, cv);
        return id;
    }

    @Override
    public List<Evidence> evidence(int limit) {
        List<Evidence> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Same newest-first order and 10/50 limit rule as the other journals.
            c = db().rawQuery("SELECT id, kind, text, value, ts FROM evidence ORDER BY ts DESC LIMIT ?",
                    new String[] { String.valueOf(limit <= 0 ? 10 : Math.min(limit, 50)) });
            while (c.moveToNext()) {
                out.add(new Evidence(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4)));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    @Override
    public String addGap(String topic, String detail) {
        // Gaps are only ever written and counted here; nothing in this class reads their text
        // back.
        String id = newId("g");
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("topic", topic == null ? "" : topic.trim());
        cv.put("detail", detail == null ? "" : detail.trim());
        cv.put("ts", System.currentTimeMillis());
        cv.put("synced", 0);
        db().insert("gaps", null, cv);
        return id;
    }

    @Override
    public int gaps() {
        Cursor c = null;
        try {
            c = db().rawQuery("SELECT count(*) FROM gaps", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    // ---------------- зеркало доски ----------------

    @Override
    public String boardAdd(String title, String detail) {
        // A new card starts in state "new" with an empty server_id and zero tries, so boardPending
        // counts it until it is sent or cancelled.
        String id = newId("b");
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("title", title == null ? "" : title.trim());
        cv.put("detail", detail == null ? "" : detail.trim());
        cv.put("state", "new");
        cv.put("server_id", "");
        cv.put("ts", System.currentTimeMillis());
        cv.put("tries", 0);
        cv.put("note", "");
        db().insert("board", null, cv);
        return id;
    }

    @Override
    public List<Card> board(int limit) {
        List<Card> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Newest cards first, with the 10/50 limit rule.
            c = db().rawQuery("SELECT id, title, detail, state, server_id, ts, tries, note FROM board"
                    + " ORDER BY ts DESC LIMIT ?", new String[] { String.valueOf(limit <= 0 ? 10 : Math.min(limit, 50)) });
            while (c.moveToNext()) {
                out.add(new Card(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getLong(5), c.getInt(6), c.getString(7)));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    @Override
    public int boardPending() {
        Cursor c = null;
        try {
            // Anything not yet sent or cancelled counts as pending, so both "new" and "failed"
            // cards are included.
            c = db().rawQuery("SELECT count(*) FROM board WHERE state NOT IN ('sent', 'cancelled')", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public void boardSent(String localId, String serverId) {
        ContentValues cv = new ContentValues();
        // Marking a card sent clears any failure note left by earlier attempts; tries keeps its
        // count.
        cv.put("state", "sent");
        cv.put("server_id", serverId == null ? "" : serverId);
        cv.put("note", "");
        db().update("board", cv, "id = ?", new String[] { localId });
    }

    @Override
    public void boardFailed(String localId, String note) {
        ContentValues cv = new ContentValues();
        cv.put("state", "failed");
        // Notes longer than 300 characters are cut to their first 300.
        cv.put("note", note == null ? "" : note.substring(0, Math.min(note.length(), 300)));
        // Each failure adds one to tries, then the state and note are set by a separate update on
        // the same id.
        db().execSQL("UPDATE board SET tries = tries + 1 WHERE id = ?", new Object[] { localId });
        db().update("board", cv, "id = ?", new String[] { localId });
    }

    @Override
    public boolean boardCancel(String localId) {
        // A null or blank id returns false without touching the database.
        if (localId == null || localId.trim().isEmpty()) return false;
        ContentValues cv = new ContentValues();
        cv.put("state", "cancelled");
        cv.put("note", "отменена агентом");
        // True only when a card with the trimmed id existed and was updated; a cancel on an
        // already cancelled card still returns true.
        return db().update("board", cv, "id = ?", new String[] { localId.trim() }) > 0;
    }

    // ---------------- журнал ----------------

    @Override
    public void log(String kind, String ref, String action, String note) {
        // Null parts are stored as empty strings to satisfy the NOT NULL columns.
        ContentValues cv = new ContentValues();
        cv.put("ts", System.currentTimeMillis());
        cv.put("kind", kind == null ? "" : kind);
        cv.put("ref", ref == null ? "" : ref);
        cv.put("action", action == null ? "" : action);
        cv.put("note", note == null ? "" : note);
        db().insert("sync_log", null, cv);
    }

    @Override
    public List<String> logTail(int limit) {
        List<String> out = new ArrayList<>();
        Cursor c = null;
        try {
            // A limit of zero or less returns 5 entries, and the cap here is 100 rather than 50.
            c = db().rawQuery("SELECT ts, kind, ref, action, note FROM sync_log ORDER BY id DESC LIMIT ?",
                    new String[] { String.valueOf(limit <= 0 ? 5 : Math.min(limit, 100)) });
            while (c.moveToNext()) {
                String note = c.getString(4);
                // Each line reads "time · kind · ref · action", with " · note" appended only when
                // the note is non-empty.
                out.add(stamp(c.getLong(0)) + " \u00b7 " + c.getString(1) + " \u00b7 " + c.getString(2)
                        + " \u00b7 " + c.getString(3) + (note == null || note.isEmpty() ? "" : " \u00b7 " + note));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    private static String stamp(long ts) {
        // Only the time of day is shown, in the device's default time zone; Locale.ROOT keeps the
        // digits ASCII.
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(ts));
    }

    // ---------------- стартовый набор ----------------

    /**
     * Стартовый набор узлов. Фиксированные id: повторный посев заменяет
     * узлы с теми же id, а не плодит копии.
     */
    static final String[][] SEED = new String[][] {
            { "seed-rule-proof", "fact", "«Сделал» только с доказательством", "Слово «сделал» без вывода команды, размера файла или счёта тестов не считается. Отчёт агента — гипотеза, пока не показан результат." },
            { "seed-rule-numbers", "fact", "Приёмка числами", "Приёмка задачи — числа: сколько, чем измерено, что не проверено. «Готово» без числа — не приёмка." },
            { "seed-rule-no-repeat", "fact", "no-repeat-mistakes: не повторять старые ошибки", "Сначала доступы, потом вопрос. Сетевой вывод — с двух точек и контрольного адреса. Нажал ≠ результат: мерить до конца. Релиз — партией, не по одной." },
            { "seed-rule-claim", "fact", "Утверждение проверяется записью, а не словами", "Прежде чем сказать «записал», «завёл», «проверил» — вызови check_claims: он смотрит граф, доску и доказательства на телефоне." },
            { "seed-rule-evidence", "fact", "Доказательство: сеть, доступ, файл, числа", "evidence_log пишет доказательство одним из четырёх видов: network (ответ адреса), access (что пускает), files (файл и размер), numbers (замер)." },
            { "seed-rule-gap", "fact", "Забыл, хотя есть — записать провал памяти", "Если знание должно было быть, а его нет — memory_gap: тема и что именно потерялось. Провал памяти — тоже знание." },
            { "seed-rule-journal", "fact", "Журнал в граф не пишется", "«Закрыл задачу», «сегодня сделал» — это журнал, не знание. В графе: как устроено, что решили, какая ловушка, где лежит." },
            { "seed-rule-types", "decision", "11 видов узлов графа", "project, decision, thought, task, file, server, pitfall, fact, tool, person, section. Других видов не заводить: note, doc, code, api и русские синонимы — запрещены." },
            { "seed-rule-secrets", "fact", "Секреты в чат не выводятся", "Ключи, токены и пароли не печатать и не отправлять. Можно сказать, где лежит и что подключено." },
            { "seed-rule-server", "fact", "Перед правкой боевого — копия", "На боевом сервере ничего не удалять и не перезаписывать без слова владельца; перед правкой — копия файла рядом." },
            { "seed-rule-owner", "fact", "Решает владелец", "Публикация версии, цена, названия и тексты в магазине, обещания пользователям — только по слову владельца. Упёрся в развилку — стоп и доклад." },
            { "seed-tool-graph-node", "tool", "graph_node — запись узла графа", "Пишет знание в локальный граф: вид, заголовок, тело. Отвечает числом узлов до и после." },
            { "seed-tool-graph-search", "tool", "graph_search — поиск по графу", "Ищет узлы по словам вопроса. Пусто — значит пусто: не выдумывать." },
            { "seed-tool-check-claims", "tool", "check_claims — проверка утверждений", "Ловит ложное «сделал»: если агент ссылается на то, чего нет в графе, на доске или в доказательствах — отвечает ошибкой и говорит, чего не хватает." },
            { "seed-tool-evidence", "tool", "evidence_log — журнал доказательств", "Записывает доказательство с видом: network / access / files / numbers. Без доказательства утверждение остаётся недоказанным." },
            { "seed-tool-board-add", "tool", "board_add — карточка доски", "Карточка создаётся локально сразу и уходит на сервер, когда появится сеть. Повторной отправки нет: у карточки один id." },
            { "seed-tool-board-status", "tool", "board_status — состояние доски", "Показывает локальные карточки, что уже ушло на сервер и сколько ждёт сети." },
            { "seed-tool-memory-gap", "tool", "memory_gap — провал памяти", "Запись «забыл, хотя есть»: тема и что именно потерялось." },
            { "seed-pitfall-signature", "pitfall", "Подпись debug и release не сходится", "Установка debug поверх release падает INSTALL_FAILED_UPDATE_INCOMPATIBLE, если подписи разные. Лечится сборкой -PsignDebugWithRelease: debug подписывается ключом выпуска. Переустановка стирает данные и регистрацию устройства." },
            { "seed-pitfall-fts", "pitfall", "Поиск по знакам вопроса ломается", "Полнотекстовый запрос с «?», «—», кавычками не находит ничего. Слова для поиска надо чистить: буквы и цифры, без пунктуации." },
            { "seed-pitfall-skills", "pitfall", "Служба скиллов отвечает 403", "Поиск скиллов отдаёт ответ только устройству владельца: чужой токен получает 403. Это не поломка, а граница доступа." },
            { "seed-pitfall-cache", "pitfall", "Кэш провайдера не срабатывает", "Кэш попадает, только если неизменяемая часть промпта стоит первой и не меняется от запроса к запросу: ядро правил и описания инструментов — в начале." },
            { "seed-fact-budget", "fact", "Бюджет промпта в приложении", "Быстрый режим — до 3 200 токенов (ядро и инструменты), полный — до 5 500 (плюс скиллы и узлы графа). Оглавление скиллов в промпт не попадает." },
            { "seed-fact-servers", "fact", "Наши адреса", "Москва 203.0.113.10 (приложения и API, /vpn/app/*), Фин-2 203.0.113.20, Польша 203.0.113.30. Приложение ходит на app.example." }
    };

    /** Связи между посеянными узлами. */
    static final String[][] SEED_EDGES = new String[][] {
            { "seed-rule-proof", "seed-rule-numbers", "связано_с" },
            { "seed-rule-proof", "seed-tool-evidence", "проверяется_через" },
            { "seed-rule-claim", "seed-tool-check-claims", "проверяется_через" },
            { "seed-rule-no-repeat", "seed-rule-proof", "связано_с" },
            { "seed-rule-gap", "seed-tool-memory-gap", "проверяется_через" },
            { "seed-tool-graph-node", "seed-tool-graph-search", "связано_с" },
            { "seed-tool-board-add", "seed-tool-board-status", "связано_с" },
            { "seed-pitfall-signature", "seed-fact-budget", "не_связано" },
    };

    /**
     * The starter set is installed once. Because its ids are fixed and putNode replaces on
     * conflict, a partial set is completed rather than duplicated.
     */
    public void seed() {
        // Считаем уже посеянное: если весь набор стоит — не трогаем.
        int present = 0;
        Cursor c = null;
        try {
            // Any node whose id starts with "seed-" is counted toward the set.
            c = db().rawQuery("SELECT count(*) FROM nodes WHERE id LIKE 'seed-%'", null);
            if (c.moveToFirst()) present = c.getInt(0);
        } finally {
            if (c != null) c.close();
        }
        // With all entries present nothing is written. With, say, 10 of 24 present, all 24 are put
        // again, which also refreshes ts on the existing ten.
        if (present >= SEED.length) {
            Log.i(TAG, "стартовый набор уже стоит: " + present + " узлов");
            return;
        }
        // Посев кладётся в одну транзакцию: ошибка посреди посева откатывает
        // всё целиком, и следующий запуск положит набор заново.
        SQLiteDatabase d = db();
        // putNode and addEdge reach the same open database through db(), so their writes join this
        // transaction.
        d.beginTransaction();
        try {
            for (String[] s : SEED) {
                putNode(s[0], s[1], s[2], s[3], "seed");
            }
            for (String[] e : SEED_EDGES) {
                addEdge(e[0], e[1], e[2]);
            }
            // Reached only if every node and edge was written. An exception skips it, and
            // endTransaction then rolls all of them back.
            d.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is logged and swallowed, so seed() returns normally and the caller is
            // not told the set is missing.
            Log.w(TAG, "стартовый набор не поставлен: " + e);
        } finally {
            d.endTransaction();
        }
        Log.i(TAG, "стартовый набор поставлен: " + SEED.length + " узлов");
    }

    // ---------------- помощники ----------------

    static String newId(String prefix) {
        // The id is prefix, dash, the current millisecond time in base 36, then random hex without
        // padding. A random value of 255 adds "ff" and 4096 adds "1000", so id lengths vary.
        return prefix + "-" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toHexString(RND.nextInt(0xFFFF));
    }

    /**
     * Shared by every newId call.
     */
    private static final Random RND = new Random();

    /** Содержательные слова запроса: длиннее двух букв, без знаков. */
    static List<String> queryWords(String q) {
        // A LinkedHashSet drops repeated words while keeping the order of their first appearance.
        Set<String> w = new LinkedHashSet<>();
        // The character class holds only lowercase Latin and Cyrillic letters, ё, digits and
        // hyphen, so any other character left after Claims.norm, uppercase included, acts as a
        // separator.
        for (String word : Claims.norm(q).split("[^a-zа-я\u04510-9-]+")) {
            // Words of one or two characters are dropped. A query of only question marks splits
            // into empty pieces, so the list comes back empty.
            if (word.length() >= 3) w.add(word);
        }
        return new ArrayList<>(w);
    }

    /** Сколько непереданного по видам. */
    public Map<String, Integer> pendingByKind() {
        Map<String, Integer> out = new LinkedHashMap<>();
        Cursor c = null;
        try {
            // Always four rows in the order node, claim, evidence, gap. Seed nodes are excluded,
            // matching what unsynced() would hand out.
            c = db().rawQuery("SELECT 'node' k, count(*) FROM nodes WHERE synced = 0 AND origin != 'seed'"
                    + " UNION ALL SELECT 'claim', count(*) FROM claims WHERE synced = 0"
                    + " UNION ALL SELECT 'evidence', count(*) FROM evidence WHERE synced = 0"
                    + " UNION ALL SELECT 'gap', count(*) FROM gaps WHERE synced = 0", null);
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    /** Псевдонимы count() и recent(). */
    public int nodeCount() {
        // Same result as count().
        return count();
    }

    public List<Node> list(int limit) {
        // Same result as recent(), including its 10/50 limit rule.
        return recent(limit);
    }

    // ---------------- синхронизация узлов ----------------

    @Override
    public List<Node> unsynced(int limit) {
        List<Node> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Oldest first, so nodes are handed out in the order they were written. A limit of
            // zero or less means 50, and larger limits are not capped here.
            c = db().rawQuery("SELECT id, kind, title, body, ts FROM nodes"
                            + " WHERE synced = 0 AND origin != 'seed' ORDER BY ts LIMIT ?",
                    new String[] { String.valueOf(limit <= 0 ? 50 : limit) });
            while (c.moveToNext()) {
                out.add(new Node(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4)));
            }
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    @Override
    public void markSynced(List<String> ids) {
        // A null or empty list writes nothing, which also avoids building an empty IN ().
        if (ids == null || ids.isEmpty()) return;
        StringBuilder in = new StringBuilder();
        for (String id : ids) {
            if (in.length() > 0) in.append(',');
            in.append('?');
        }
        // One placeholder per id, bound to the list's values. Ids with no matching row are
        // ignored, and other tables' synced flags are not touched.
        db().execSQL("UPDATE nodes SET synced = 1 WHERE id IN (" + in + ")", ids.toArray());
    }
}
