/*
 * Keeps a small knowledge graph in one SQLite database. Nodes hold kind, title, body and a
 * timestamp, edges hold free-form src, dst and rel strings, and an FTS4 table mirrors each node's
 * title and body for text search. addNode writes the node row and its FTS row in one transaction.
 * The other methods each run a single independent statement and can be called in any order. The
 * FTS table has no id column, so search hits reach nodes only through equal title and body text.
 */
package online.sybevo.harness.memory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Граф знаний с полнотекстовым поиском (SQLite FTS4): лексический FTS-поиск
 * по узлам (+ простые связи/рёбра) поверх сырого SQLite.
 */
class GraphStore(context: Context, name: String = "harness-graph.db") :
    SQLiteOpenHelper(context, name, null, VERSION) {

    companion object { const val VERSION = 1 }

    override fun onCreate(db: SQLiteDatabase) {
        // Edges carry no constraint tying src or dst to existing node ids, so around() can return
        // ids that get() does not resolve.
        db.execSQL("CREATE TABLE nodes (id TEXT PRIMARY KEY, kind TEXT, title TEXT, body TEXT, ts INTEGER)")
        db.execSQL("CREATE TABLE edges (src TEXT, dst TEXT, rel TEXT, ts INTEGER)")
        // The unicode61 tokenizer splits on Unicode word boundaries and folds case, so non-ASCII
        // titles match regardless of letter case.
        db.execSQL("CREATE VIRTUAL TABLE nodes_fts USING fts4(title, body, tokenize=unicode61)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Добавить узел; возвращает его id. Текст сразу индексируется в FTS. */
    fun addNode(kind: String, title: String, body: String): String {
        // The id is made before the transaction and replaced inside the loop whenever that primary
        // key already exists.
        var id = newId()
        val db = writableDatabase
        // The transaction makes the nodes row and its FTS row appear together or not at all.
        db.beginTransaction()
        try {
            while (true) {
                try {
                    db.insertOrThrow("nodes", null, ContentValues().apply {
                        put("id", id); put("kind", kind); put("title", title); put("body", body)
                        put("ts", System.currentTimeMillis())
                    })
                    break
                } catch (e: android.database.sqlite.SQLiteConstraintException) {
                    // insertOrThrow raises a constraint error on a duplicate id, so fresh ids are
                    // tried until one insert succeeds.
                    id = newId()
                }
            }
            // The FTS row stores only title and body; find() links it back to nodes by matching
            // both title and body.
            db.insert("nodes_fts", null, ContentValues().apply {
                put("title", title); put("body", body)
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return id
    }

    /**
     * Example: at 1000 ms with random 42 the id is "n" + "3e8" + "42" = "n3e842"; ids made in the
     * same millisecond share a prefix and differ only in the 0–99 suffix.
     */
    private fun newId() = "n" + java.lang.Long.toHexString(System.currentTimeMillis()) + (0..99).random()

    /** Связь между узлами. */
    fun addEdge(src: String, dst: String, rel: String) {
        // There is no existence or duplicate check, so adding the same triple twice stores two
        // rows.
        writableDatabase.insert("edges", null, ContentValues().apply {
            put("src", src); put("dst", dst); put("rel", rel); put("ts", System.currentTimeMillis())
        })
    }

    /** Полнотекстовый поиск по памяти. */
    fun find(query: String, limit: Int = 10): List<JSONObject> {
        // Double quotes are stripped so user text cannot open an FTS phrase. A blank or all-quote
        // query returns an empty list without touching the database.
        val q = query.trim().replace("\"", "")
        if (q.isEmpty()) return emptyList()
        // Префиксный поиск: '*' в конце запроса; токены через пробел (= AND).
        // Передаём как параметр — без интерполяции в SQL.
        val out = mutableListOf<JSONObject>()
        // Example: "red ap" becomes MATCH 'red ap*', which needs the token red plus any token
        // starting with ap; only the last token gets the prefix. DISTINCT collapses repeated rows
        // from the text join before LIMIT counts them.
        readableDatabase.rawQuery(
            "SELECT DISTINCT n.id, n.kind, n.title FROM nodes_fts f JOIN nodes n ON n.title = f.title AND n.body = f.body " +
                "WHERE nodes_fts MATCH ? LIMIT ?", arrayOf("$q*", "$limit")
        ).use { c ->
            while (c.moveToNext()) out.add(JSONObject().put("id", c.getString(0)).put("kind", c.getString(1)).put("title", c.getString(2)))
        }
        return out
    }

    /** Узлы, связанные с данным (по обоим направлениям). */
    fun around(nodeId: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // UNION drops duplicate (node, rel) pairs and loses direction. Edges A→B and B→A with the
        // same rel give one entry for A, and a self-edge appears once.
        readableDatabase.rawQuery(
            "SELECT dst, rel FROM edges WHERE src = ? UNION SELECT src, rel FROM edges WHERE dst = ?",
            arrayOf(nodeId, nodeId)
        ).use { c -> while (c.moveToNext()) out.add(JSONObject().put("node", c.getString(0)).put("rel", c.getString(1))) }
        return out
    }

    /** Узел целиком (или null). */
    fun get(nodeId: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT id, kind, title, body, ts FROM nodes WHERE id = ? LIMIT 1", arrayOf(nodeId)
    ).use { c -> if (!c.moveToNext()) null else JSONObject().put("id", c.getString(0)).put("kind", c.getString(1)).put("title", c.getString(2)).put("body", c.getString(3)).put("ts", c.getLong(4)) }

    /** Последние узлы по времени. */
    fun recent(limit: Int = 20): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // Newest first by creation time in milliseconds; nodes with equal ts come back in no
        // defined order.
        readableDatabase.rawQuery("SELECT id, kind, title, ts FROM nodes ORDER BY ts DESC LIMIT ?", arrayOf("$limit")).use { c ->
            while (c.moveToNext()) out.add(JSONObject().put("id", c.getString(0)).put("kind", c.getString(1)).put("title", c.getString(2)).put("ts", c.getLong(3)))
        }
        return out
    }

    /**
     * Returns 0 if the cursor yields no row.
     */
    fun count(): Int = readableDatabase.rawQuery("SELECT count(*) FROM nodes", null)
        .use { c -> if (c.moveToNext()) c.getInt(0) else 0 }

    /** Сколько узлов по каждому виду (kind). */
    fun kinds(): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        // A null kind is reported as an empty string, and groups come largest first.
        readableDatabase.rawQuery("SELECT kind, count(*) FROM nodes GROUP BY kind ORDER BY count(*) DESC", null)
            .use { c -> while (c.moveToNext()) out.add((c.getString(0) ?: "") to c.getInt(1)) }
        return out
    }

    /** Заголовки узлов по набору id — одним запросом. */
    fun titles(ids: List<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        // One placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as parameters.
        val ph = ids.joinToString(",") { "?" }
        val out = HashMap<String, String>()
        // Ids with no node are absent from the map, repeated ids give one entry, and a null title
        // maps to an empty string.
        readableDatabase.rawQuery("SELECT id, title FROM nodes WHERE id IN ($ph)", ids.toTypedArray())
            .use { c -> while (c.moveToNext()) out[c.getString(0)] = c.getString(1) ?: "" }
        return out
    }
}
