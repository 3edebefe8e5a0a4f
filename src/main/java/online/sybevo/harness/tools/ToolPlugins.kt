/*
 * Builds a tool registry from the base specs plus the specs each plugin yields for one context, or
 * just concatenates plugin specs in list order.
 */
package online.sybevo.harness.tools

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/** Сборка реестра: базовые примитивы + примитивы от всех плагинов в стабильном порядке. */
object ToolPlugins {

    @JvmStatic
    @JvmOverloads
    fun registry(
        base: List<ToolSpec>,
        plugins: List<ToolPlugin> = emptyList(),
        ctx: ToolContext,
    ): ToolRegistry {
        val reg = ToolRegistry(base)
        // Plugins register after the base specs, so a plugin spec whose id is already present
        // replaces the earlier spec, and a blank id or title throws.
        plugins.forEach { p -> p.specs(ctx).forEach { reg.register(it) } }
        return reg
    }

    @JvmStatic
    fun specs(plugins: List<ToolPlugin>, ctx: ToolContext): List<ToolSpec> =
        plugins.flatMap { it.specs(ctx) }
}
