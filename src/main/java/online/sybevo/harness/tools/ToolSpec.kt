package online.sybevo.harness.tools

import org.json.JSONObject

/**
 * Описание инструмента (схема), которое получает модель + исполнитель.
 *
 * [stepLabel] даёт человеческое имя шага, чтобы экран не молчал.
 * Например: `{ a -> "открываю чек-листы · маркируем строку ${a.optInt("row_id")}" }`.
 *
 * [timeoutMs] — лимит времени вызова в миллисекундах; модели уходит как `timeout_ms`.
 */
data class ToolSpec(
    val id: String,
    val title: String,
    val description: String,
    val schema: JSONObject,
    val risk: Risk,
    val timeoutMs: Long = 15_000,
    val idempotent: Boolean = true,
    /** Человеческое имя шага для UI. */
    val stepLabel: ((JSONObject) -> String)? = null,
    val execute: (args: JSONObject, ctx: ToolContext) -> ToolResult,
) {

    /**
     * Calls execute directly without applying timeoutMs here. Exceptions from execute reach the
     * caller.
     */
    fun run(args: JSONObject, ctx: ToolContext): ToolResult = execute(args, ctx)

    /**
     * The model sees id as name and risk as the lowercase enum name. idempotent and stepLabel are
     * not sent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", id)
        .put("title", title)
        .put("description", description)
        .put("risk", risk.name.lowercase())
        .put("timeout_ms", timeoutMs)
        .put("parameters", schema)
}
