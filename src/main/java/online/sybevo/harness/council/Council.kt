package online.sybevo.harness.council

// Совет на телефоне: вопрос уходит на мост, хозяин сводит ответы советников.

data class Council(
    val id: String,
    val question: String = "",
    // Совет ещё идёт, пока статус "queued" или "running".
    val status: String = "",
    val stage: String = "",
    val prelude: String = "",
    val hostId: String = "",
    val hostTitle: String = "",
    val hostState: String = "",
    val participants: List<CouncilParticipant> = emptyList(),
    val turns: List<CouncilTurn> = emptyList(),
    val rounds: Int = 0,
    val disagreements: String = "",
    val verdict: String = "",
    // Расход токенов совета: советники, хозяин и всего.
    val tokensAdvisers: Int = 0,
    val tokensHost: Int = 0,
    val tokensTotal: Int = 0,
    val tokensSource: String = "",
    val stop: Boolean = false,
    val error: String = ""
) {
    /**
     * The check works by exclusion. Any status other than "queued" or "running" counts as
     * finished, including the empty default and any unknown value, so a council with no status is
     * treated as done.
     */
    fun finished() = status != "queued" && status != "running"
    // Кто всё же ответил.
    fun answered() = participants.filter { it.concluded() }
    // Кто не ответил.
    fun notAnswered() = participants.filter { it.state == "не ответил" }
    // Конвейер удался, если каждая следующая реплика началась после предыдущей.
    fun ordered() = turns.zipWithNext().all { (a, b) -> b.started >= a.finished - 0.001 }
    // В каждой реплике нулевой счётчик инструментов.
    fun noTools() = turns.all { it.tools == 0 && it.toolCalls == 0 }
}
