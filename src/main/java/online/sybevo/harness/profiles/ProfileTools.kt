package online.sybevo.harness.profiles

import online.sybevo.harness.tools.ToolRegistry
import online.sybevo.harness.tools.ToolSpec

object ProfileTools {

    /** Инструменты реестра, выданные профилю. */
    fun allowed(registry: ToolRegistry, profile: Profile?): List<ToolSpec> {
        // Takes only the profile's own tools list and never the built-in roster, so a null profile
        // gets nothing.
        val granted = ProfileRights.of(profile)
        // The result keeps the registry's order, not the granted set's.
        return registry.all().filter { it.id in granted }
    }

    /** Реестр только из инструментов, выданных профилю. */
    fun registryFor(registry: ToolRegistry, profile: Profile?): ToolRegistry =
        ToolRegistry(allowed(registry, profile))

    /** Выданные профилю инструменты по алфавиту, через « · ». */
    fun text(profile: Profile?): String =
        ProfileRights.of(profile).sorted().joinToString(" · ")
}
