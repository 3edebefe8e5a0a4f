/*
 * Holds one permission decision and renders it as a log line: HH:mm:ss local time, tool and
 * decision padded to 12 and 10 columns, then who decided and the arguments.
 */
package online.sybevo.harness.perm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Запись журнала решений. */
data class JournalEntry(val ts: Long, val tool: String, val args: String, val decision: String, val by: String) {
    fun line(): String {
        val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))
        return "%s %-12s %-10s %s %s".format(t, tool, decision, by, args)
    }
}
