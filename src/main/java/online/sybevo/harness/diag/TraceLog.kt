/*
 * Keeps recent TraceEntry records in a synchronized list and drops the oldest once the size passes
 * cap. Readers take a copy through entries() and compute counts, sums, text and JSON from that
 * copy, not from the live list.
 */
package online.sybevo.harness.diag

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * Лог шагов, который держит в памяти последние [cap] записей.
 * Потокобезопасен.
 */
class TraceLog(private val cap: Int = 200) {
    private val items = Collections.synchronizedList(mutableListOf<TraceEntry>())

    fun record(step: Int, tool: String, ok: Boolean, ms: Long, note: String = "") {
        items.add(TraceEntry(step, tool, ok, ms, note))
        // Trims from the front, so with cap 200 the 201st record removes the first one.
        while (items.size > cap) items.removeAt(0)
    }

    /**
     * Copying under the list's own lock keeps iteration from running into a concurrent record or
     * clear.
     */
    fun entries(): List<TraceEntry> = synchronized(items) { items.toList() }

    fun size(): Int = items.size

    fun okCount(): Int = entries().count { it.ok }

    fun totalMs(): Long = entries().sumOf { it.ms }

    /** Одна запись строкой. */
    fun line(e: TraceEntry): String =
        "#%d %s %s %d мс %s".format(
            e.step, e.tool, if (e.ok) "" else "fail", e.ms, e.note
        ).replace("  ", " ").trim()

    /** Последние [n] строк единым текстом. */
    fun text(n: Int = 50): String = entries().takeLast(n).joinToString("\n") { line(it) }

    /** Записи как json-массив. */
    fun toJson(): JSONArray {
        val arr = JSONArray()
        entries().forEach { e ->
            arr.put(
                JSONObject()
                    .put("step", e.step)
                    .put("tool", e.tool)
                    .put("ok", e.ok)
                    .put("ms", e.ms)
                    .put("note", e.note)
                    .put("ts", e.ts)
            )
        }
        return arr
    }

    fun clear() = items.clear()
}
