package online.sybevo.harness.tools

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONObject

data class ToolResult(
    val ok: Boolean,
    val result: String = "",
    val error: String = "",
    val ms: Long = 0,
) {
    /**
     * Only one of result or error is written, chosen by ok. For example, fail("timeout", 40) gives
     * {ok:false, error:"timeout", ms:40}.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("ok", ok)
        .put(if (ok) "result" else "error", if (ok) result else error)
        .put("ms", ms)

    /**
     * Текст для возврата в диалог: при ошибке — с явным префиксом «ошибка»,
     * чтобы ошибку нельзя было принять за ответ пользователя.
     */
    fun asDialogueText(): String = if (ok) result else "ошибка: $error"

    companion object {
        @JvmStatic
        @JvmOverloads
        fun ok(text: String, ms: Long = 0): ToolResult = ToolResult(true, result = text, ms = ms)

        @JvmStatic
        @JvmOverloads
        fun fail(text: String, ms: Long = 0): ToolResult = ToolResult(false, error = text, ms = ms)
    }
}
