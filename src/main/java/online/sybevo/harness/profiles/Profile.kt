package online.sybevo.harness.profiles

import org.json.JSONArray
import org.json.JSONObject

// Профиль: задача, разрешённые инструменты, состояние и лимиты.
data class Profile(
    val id: String,
    val title: String = "",       // человеческое имя, которое видит пользователь
    val brain: String = "",
    val scope: String = "",
    val state: String = "",
    val endpoint: String = "",
    val available: Boolean = true,
    // Ограничения исполнения. 0 = без явного потолка.
    val stepLimit: Int = 0,
    val timeLimitSec: Int = 0,
    val dangerous: Boolean = false,
    /** Id инструментов, выданных профилю. Пусто = ничего. */
    val tools: List<String> = emptyList(),
    val skills: List<String> = emptyList(),
) {
    /** Имя на экране. Нет title — показываем id. */
    fun name(): String = title.trim().ifEmpty { id }

    /** У профиля собственный endpoint. */
    fun ownAgent(): Boolean = endpoint.isNotBlank()

    fun stateText(): String = Profiles.stateText(state, brain)

    /** Кто по факту отвечает — строка, которую видит пользователь под именем. */
    fun whoAnswers(): String = Profiles.whoAnswered(brain)

    /** «предел: 24 шагов · 240 с» — пусто, если предела нет. */
    fun limitsText(): String {
        // Shown when either limit is positive, with the other printed as is, e.g. steps 24,
        // seconds 0 gives «предел: 24 шагов · 0 с». The dangerous flag never shows without a
        // limit.
        if (stepLimit <= 0 && timeLimitSec <= 0) return ""
        return "предел: $stepLimit шагов · $timeLimitSec с" + if (dangerous) " · трогает боевое" else ""
    }

    /**
     * The title field is written as name(), so a blank title serialises as the id.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", name()).put("brain", brain)
        .put("scope", scope).put("state", state).put("text", stateText())
        .put("endpoint", endpoint).put("available", available)
        .put("tools", JSONArray(tools))
        .put("skills", JSONArray(skills))
        .put("limits", JSONObject().put("steps", stepLimit).put("seconds", timeLimitSec).put("dangerous", dangerous))
}
