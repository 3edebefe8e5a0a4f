package online.sybevo.harness.tools

import org.json.JSONArray

/**
 * Реестр доступных модели инструментов. Пустые id и title отклоняются;
 * повторная регистрация того же id заменяет прежний инструмент.
 */
class ToolRegistry(specs: List<ToolSpec> = emptyList()) {

    /**
     * LinkedHashMap keeps registration order, and re-registering an existing id keeps its original
     * position while replacing the spec.
     */
    private val map = LinkedHashMap<String, ToolSpec>()

    init {
        specs.forEach { register(it) }
    }

    fun register(spec: ToolSpec) {
        // Throws IllegalArgumentException, so one bad spec in the constructor list aborts the
        // whole registry.
        require(spec.id.isNotBlank()) { "у инструмента должен быть id" }
        require(spec.title.isNotBlank()) { "у инструмента ${spec.id} нет названия для экрана разрешений" }
        map[spec.id] = spec
    }

    fun get(id: String): ToolSpec? = map[id]

    fun all(): List<ToolSpec> = map.values.toList()

    fun ids(): List<String> = map.keys.toList()

    fun size(): Int = map.size

    /** JSON-схемы для отдачи модели. */
    fun schemas(): JSONArray = JSONArray().also { arr -> all().forEach { arr.put(it.toJson()) } }
}
