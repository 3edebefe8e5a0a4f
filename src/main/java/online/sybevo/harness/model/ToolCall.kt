package online.sybevo.harness.model

import org.json.JSONObject

/**
 * Запрос модели вызвать инструмент: имя, аргументы [args] и [id] вызова.
 */
data class ToolCall(
    val name: String,
    val args: JSONObject,
    val id: String = ""
) {
    /** JSON аргументов текстом. */
    fun argsText(): String = args.toString()
}
