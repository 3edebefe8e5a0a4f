package online.sybevo.harness.council

/** Участник совета. */
data class CouncilParticipant(
    val id: String,
    val title: String,
    val scope: String = "",
    val state: String = "",
    val thesis: String = "",
    val reason: String = "",
    val tokens: Int = 0,
    val rounds: Int = 0,
    val note: String = "",
) {
    /** Подпись состояния участника; пустое состояние — «ждёт». */
    fun stateText(): String = when (state) {
        "ответил" -> "ответил"
        "не ответил" -> "не ответил"
        "ждёт" -> "ждёт"
        "думает" -> "думает"
        else -> state.ifBlank { "ждёт" }
    }

    /** Участник ответил и дал тезис. */
    fun concluded(): Boolean = state == "ответил" && thesis.isNotBlank()
}
