/*
 * Builds a JSON snapshot of chat state by normalising the requested profile id, serialising every
 * listed profile into an array and taking the brain of the matching one, then adding the timestamp
 * and an optional council object.
 */
package online.sybevo.harness.profiles

import org.json.JSONArray
import org.json.JSONObject

object ChatStateJson {

    /** Собрать полное состояние: текущий профиль и весь реестр по очереди. */
    fun of(
        profile: String?,
        profiles: List<Profile>,
        ts: Long = 0,
        council: JSONObject? = null,
    ): JSONObject {
        val current = Profiles.idOf(profile)
        val arr = JSONArray()
        // Stays empty when no listed profile has the current id; if ids repeat, the last match
        // wins.
        var brain = ""
        for (p in profiles) {
            arr.put(JSONObject()
                .put("id", p.id).put("title", p.name())
                .put("state", p.state).put("text", p.stateText())
                .put("brain", p.brain))
            if (p.id == current) brain = p.brain
        }
        val state = JSONObject()
            .put("profile", current)
            .put("brain", brain)
            .put("profiles", arr)
            .put("profiles_ts", ts)
        if (council != null) state.put("council", council)
        return state
    }
}
