package online.sybevo.harness.profiles

// Права профилей: какие инструменты выданы какому профилю.
object ProfileRights {

    /** Встроенные права по id профиля — для профилей, которых нет в реестре. */
    private val ROSTER: Map<String, Set<String>> = mapOf(
        "local" to setOf("app_state", "version"),
        "rustore" to setOf("app_state", "version", "materials"),
        "platform" to setOf("app_state", "version", "materials", "queue", "signature"),
        "lama" to setOf("app_state", "version", "materials", "queue", "signature", "set_task"),
    )

    /** Инструменты профиля; нет профиля — пусто. */
    fun of(profile: Profile?): Set<String> = profile?.tools?.toSet() ?: emptySet()

    /** Права из реестра, а если профиля там нет — встроенные. */
    fun of(profileId: String?, registry: List<Profile>): Set<String> =
        Profiles.find(registry, profileId)?.tools?.toSet() ?: granted(profileId)

    /** Встроенный набор по id — для профиля, которого в реестре нет. */
    fun granted(profile: String?): Set<String> =
        ROSTER[Profiles.idOf(profile)] ?: emptySet()

    /** Разрешён ли инструмент; без явного набора берётся встроенный. Пустое имя — нет. */
    fun can(profile: String?, tool: String?, granted: Set<String>? = null): Boolean {
        // Checked before a set is chosen, so a blank name is refused even if some set contained
        // it.
        if (tool == null || tool.isBlank()) return false
        // An explicit set, even an empty one, replaces the built-in roster and the profile id is
        // then ignored. Only null falls back to the roster.
        return (granted ?: this.granted(profile)).contains(tool)
    }

    /** Сообщение человеческое — его читают в чате. */
    fun deny(profile: String?, tool: String?): String =
        "отказ: профилю «${Profiles.idOf(profile)}» не выдано право на инструмент «${tool.orEmpty()}» — оно у другого профиля, не у этого"
}
