package online.sybevo.harness.perm

import java.util.Collections

/** Потокобезопасный журнал. Хранит только скользящее окно [cap]. */
class DecisionJournal(private val cap: Int = 300) {
    private val items = Collections.synchronizedList(mutableListOf<JournalEntry>())

    fun add(entry: JournalEntry) {
        items += entry
        // The oldest entries are dropped first. With cap 300, the 301st add removes entry 0.
        while (items.size > cap) items.removeAt(0)
    }

    /** Записать решение с редактированием секретов в аргументах. */
    fun record(tool: String, args: String, decision: String, by: String) =
        add(JournalEntry(System.currentTimeMillis(), tool, redact(args), decision, by))

    /**
     * Iterating a synchronized list needs its lock, so the snapshot is copied inside it.
     */
    fun all(): List<JournalEntry> = synchronized(items) { ArrayList(items) }
    fun lines(n: Int = 30): List<String> = all().takeLast(n).map(JournalEntry::line)
    fun text(n: Int = 30): String = lines(n).joinToString("\n")

    /** Экранирует значения полей с ключами-кандидатами на секрет. */
    fun redact(raw: String): String {
        var s = raw
        val keys = listOf(
            "token", "secret", "password", "passwd", "key", "api_key", "apikey",
            "authorization", "code",
        )
        // The quoted patterns run first. The unquoted one can't start at a quote, so key="***" is
        // left as is. For example, password=abc, x becomes password=***, x.
        for (k in keys) {
            // "key": "value" (JSON-стиль)
            s = Regex("(\"$k\"\\s*:\\s*)\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                .replace(s) { "${it.groupValues[1]}\"***\"" }
            // key="value" в кавычках
            s = Regex("\\b($k)(\\s*=\\s*)\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                .replace(s) { "${it.groupValues[1]}${it.groupValues[2]}\"***\"" }
            // key=value без кавычек: значение до пробела, запятой, точки с запятой, кавычки или '}'
            s = Regex("\\b($k)(\\s*=\\s*)([^\\s,;\"}]+)", RegexOption.IGNORE_CASE)
                .replace(s) { "${it.groupValues[1]}${it.groupValues[2]}***" }
        }
        // Bearer tokens are masked whatever key they sit under.
        return Regex("(Bearer\\s+)[A-Za-z0-9._\\-]+").replace(s) { "${it.groupValues[1]}***" }
    }
}
