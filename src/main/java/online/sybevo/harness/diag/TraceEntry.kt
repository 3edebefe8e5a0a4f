package online.sybevo.harness.diag

/** Одна запись трейса: шаг, инструмент, итог и время. */
data class TraceEntry(
    val step: Int,
    val tool: String,
    val ok: Boolean,
    val ms: Long,
    val note: String = "",
    val ts: Long = System.currentTimeMillis()
)
