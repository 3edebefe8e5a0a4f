package online.sybevo.harness.model

import online.sybevo.harness.tools.ToolSpec

/**
 * Тестовый «сценарный» мозг: отдаёт заготовленные реплики по очереди, складывая в
 * [requests] копию каждого полученного входа. Когда сценарий кончился, отвечает заглушкой.
 */
class ScriptedRuntime(
    private val script: List<Msg>
) : ModelRuntime {
    override val kind = Kind.LOCAL
    override val name = "сценарий"

    /** Снимки входа по запросам. */
    val requests = mutableListOf<List<Msg>>()

    private var index = 0

    override fun complete(
        msgs: List<Msg>,
        tools: List<ToolSpec>,
        onToken: (String) -> Unit
    ): Msg {
        // A copy, so later changes to the caller's list do not alter the recorded input.
        requests += ArrayList(msgs) // снимок «на входе»
        val reply = if (index < script.size) script[index]
            else Msg(Role.ASSISTANT, "сценарий закончился")
        // Grows past the end of the script, so every later call returns the stub reply.
        index++
        if (reply.content.isNotEmpty()) onToken(reply.content)
        return reply
    }
}
