package online.sybevo.harness.council

/** Один ход участника совета. */
data class CouncilTurn(
    val adviser: String,
    val round: Int,
    val state: String,
    val thesis: String = "",
    val reason: String = "",
    val tokens: Int = 0,
    val tools: Int = 0,
    val toolCalls: Int = 0,
    val started: Double = 0.0,
    val finished: Double = 0.0,
)
