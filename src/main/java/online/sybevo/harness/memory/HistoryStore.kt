/*
 * Stores chat messages in SQLite, tagging each row with a composite key built from app, dev and
 * profile so every combination keeps its own history. key() trims and checks app and dev before
 * joining them with the profile id. Every method that takes app, dev and profile derives its row
 * filter through key(). Blank or colon-containing app or dev therefore throws
 * IllegalArgumentException before any query runs. append adds one row per message, and history
 * reads the newest ones back in chronological order.
 */
package online.sybevo.harness.memory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import online.sybevo.harness.model.Msg
import online.sybevo.harness.model.Role
import online.sybevo.harness.profiles.Profiles

/**
 * История чата, привязанная к паре app:dev:profile.
 *
 * Смена приложения — смена памяти. То же приложение с другим
 * профилем получает собственный контекст, поэтому ключ истории включает и профиль.
 */
class HistoryStore(context: Context, name: String = "harness.db") :
    SQLiteOpenHelper(context, name, null, VERSION) {

    companion object {
        const val VERSION = 2

        /**
         * Example: app " shop ", dev "d1" gives "shop:d1:" followed by Profiles.idOf(profile).
         * Banning colons keeps the first two parts of the key unambiguous.
         */
        fun key(app: String, dev: String, profile: String?): String {
            val a = app.trim()
            val d = dev.trim()
            require(a.isNotEmpty() && d.isNotEmpty()) { "нужны app и dev: история хранится на пару app:dev:profile" }
            require(!a.contains(':') && !d.contains(':')) { "app и dev не должны содержать «:»: ключ истории app:dev:profile" }
            return "$a:$d:${Profiles.idOf(profile)}"
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE msgs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                chat_key TEXT NOT NULL,
                app TEXT NOT NULL,
                dev TEXT NOT NULL,
                profile TEXT NOT NULL,
                role TEXT NOT NULL,
                text TEXT,
                tool TEXT,
                ts INTEGER NOT NULL
            )"""
        )
        // This index serves every chat_key filter, including history's ordering by id within one
        // key.
        db.execSQL("CREATE INDEX idx_msgs_chat_key ON msgs(chat_key, id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 rows gain profile and chat_key; SQLite needs a default for an added NOT NULL
        // column. Old rows then get their key rebuilt from the stored app, dev and profile, and
        // the index is created to match onCreate.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN profile TEXT NOT NULL DEFAULT 'lama'")
            db.execSQL("ALTER TABLE msgs ADD COLUMN chat_key TEXT NOT NULL DEFAULT ''")
            db.execSQL("UPDATE msgs SET chat_key = app || ':' || dev || ':' || profile WHERE chat_key = ''")
            db.execSQL("CREATE INDEX idx_msgs_chat_key ON msgs(chat_key, id)")
        }
    }

    fun append(app: String, dev: String, profile: String?, msg: Msg) {
        val chatKey = key(app, dev, profile)
        val profileId = Profiles.idOf(profile)
        writableDatabase.insert("msgs", null, ContentValues().apply {
            // app and dev are stored trimmed so they match the parts inside chat_key.
            put("chat_key", chatKey); put("app", app.trim())
            put("dev", dev.trim()); put("profile", profileId)
            // The enum name is stored here and parsed back by the string match in history.
            put("role", msg.role.name); put("text", msg.content)
            put("tool", msg.toolName); put("ts", System.currentTimeMillis())
        })
    }

    fun history(app: String, dev: String, profile: String?, limit: Int = 100): List<Msg> {
        val rows = mutableListOf<Msg>()
        // Takes the newest limit rows by id and then reverses them. With 150 rows and limit 100,
        // rows 51–150 come back oldest first.
        readableDatabase.rawQuery(
            "SELECT role, text, tool FROM msgs WHERE chat_key = ? ORDER BY id DESC LIMIT ?",
            arrayOf(key(app, dev, profile), "$limit")
        ).use { c ->
            while (c.moveToNext()) {
                // Any unrecognised role string falls back to SYSTEM, and null text or tool become
                // empty strings.
                val role = when (c.getString(0)) {
                    "USER" -> Role.USER; "ASSISTANT" -> Role.ASSISTANT; "TOOL" -> Role.TOOL; else -> Role.SYSTEM
                }
                rows.add(Msg(role, c.getString(1) ?: "", toolName = c.getString(2) ?: ""))
            }
        }
        return rows.reversed()
    }

    fun count(app: String, dev: String, profile: String?): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM msgs WHERE chat_key = ?", arrayOf(key(app, dev, profile))
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun clear(app: String, dev: String, profile: String?) {
        writableDatabase.delete("msgs", "chat_key = ?", arrayOf(key(app, dev, profile)))
    }

    /**
     * Lists keys across all app, dev and profile combinations in text order, without validation.
     */
    fun keys(): List<String> {
        val out = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT DISTINCT chat_key FROM msgs ORDER BY chat_key", null)
            .use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }
}
