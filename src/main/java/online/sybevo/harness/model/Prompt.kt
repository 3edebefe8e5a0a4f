package online.sybevo.harness.model

import online.sybevo.harness.tools.ToolSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * ChatML prompt and tool templating, with tool calls rendered as `<tool_call>{...}</tool_call>`
 * tags. Rendering is pure and deterministic.
 */
object Prompt {

    const val imStart = "<|im_start|>"
    const val imEnd = "<|im_end|>"

    const val SYSTEM = "Ты — агент внутри приложения телефона «Харнесс». Отвечай по-русски, " +
        "коротко, одной строкой. Если для ответа нужен инструмент — вызови его. Если не знаешь " +
        "или не можешь — скажи прямо, чего не хватает."

    private const val TOOLS_RULES = "\n\n# Tools\n\nYou may call one or more functions to assist with the user query.\n\n" +
        "You are provided with function signatures within <tools></tools> XML tags:\n<tools>"

    private const val TOOLS_AFTER = "\n</tools>\n\nFor each function call, return a json object with function name and " +
        "arguments within <tool_call></tool_call> XML tags:\n<tool_call>\n" +
        "{\"name\": <function-name>, \"arguments\": <args-json-object>}\n</tool_call>"

    /** JSON schema of one tool, for the system tools block. */
    fun toolJson(t: ToolSpec): String = JSONObject()
        .put("type", "function")
        .put("function", JSONObject()
            .put("name", t.id)
            .put("description", t.description)
            .put("parameters", t.schema))
        .toString()

    /** Render one assistant message's tool calls as `<tool_call>` tags. */
    fun toolCallsJson(calls: List<ToolCall>): String = buildString {
        // Several calls render back to back, with no separator between one closing tag and the
        // next opening tag.
        calls.forEach { c ->
            append("<tool_call>\n")
                .append(JSONObject().put("name", c.name).put("arguments", c.args).toString())
                .append("\n</tool_call>")
        }
    }

    /** Build the full prompt for [msgs] given the [tools] menu. Ends at the assistant turn start
     *  so generation continues for that one assistant turn. */
    fun build(msgs: List<Msg>, tools: List<ToolSpec>): String = buildString {
        append(imStart).append("system\n").append(SYSTEM)
        // With an empty tool list the rules and <tools> block are left out, so the model never
        // sees the tool-call format.
        if (tools.isNotEmpty()) {
            append(TOOLS_RULES)
            tools.forEach { append('\n').append(toolJson(it)) }
            append(TOOLS_AFTER)
        }
        append(imEnd).append('\n')

        for (m in msgs) when (m.role) {
            Role.SYSTEM -> { /* skipped: the fixed system block above is used instead */ }
            Role.USER -> append(imStart).append("user\n").append(m.content).append(imEnd).append('\n')
            Role.ASSISTANT -> {
                append(imStart).append("assistant\n")
                // Tool calls replace content: any text the assistant produced alongside them is
                // not replayed.
                if (m.toolCalls.isNotEmpty()) append(toolCallsJson(m.toolCalls))
                else append(m.content)
                append(imEnd).append('\n')
            }
            // Tool results go back as a user turn; toolName and toolCallId are not rendered, so
            // results pair with calls only by order.
            Role.TOOL -> append(imStart).append("user\n")
                .append("<tool_response>\n").append(m.content).append("\n</tool_response>")
                .append(imEnd).append('\n')
        }
        // There is no imEnd here: the open assistant header is where the model's continuation
        // begins.
        append(imStart).append("assistant\n")
    }

    /** JSON array holding each tool's serialized schema string. */
    fun toolsBlock(tools: List<ToolSpec>): String =
        JSONArray(tools.map { toolJson(it) }).toString()
}
