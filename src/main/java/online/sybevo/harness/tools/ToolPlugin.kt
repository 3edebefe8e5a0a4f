package online.sybevo.harness.tools

/**
 * Плагин приложения: даёт набор примитивов ([ToolSpec]) под конкретный контекст.
 */
interface ToolPlugin {

    val id: String

    /**
     * Returned specs may override base tools with the same id.
     */
    fun specs(ctx: ToolContext): List<ToolSpec>
}
