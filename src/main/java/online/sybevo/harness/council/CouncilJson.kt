/*
 * Converts a council reply between JSON and the Council model in both directions. parse reads one
 * top-level object and builds participant and turn lists from their arrays. Any missing field
 * falls back to an empty string, zero or false. state goes the other way: it flattens a Council
 * snapshot into a compact state object stamped with the given mode and a timestamp. For a null
 * council, state emits a placeholder with the same token keys.
 */
package online.sybevo.harness.council

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Парсинг ответа совета → [Council]. */
object CouncilJson {

    fun parse(text: String): Council {
        val j = try {
            JSONObject(text)
        } catch (e: Exception) {
            // Any parse failure, including text whose top level is not an object, becomes an
            // IllegalArgumentException; the inner message is used when present.
            throw IllegalArgumentException("ответ совета не разобран: ${e.message ?: "не JSON"}")
        }

        val participants = ArrayList<CouncilParticipant>()
        // A missing or non-array "participants" becomes an empty array, so the result always
        // carries a list, possibly empty.
        val pa = j.optJSONArray("participants") ?: JSONArray()
        for (i in 0 until pa.length()) {
            // Non-object entries are skipped silently, so the list can be shorter than the array.
            // For example, [1, {"id":"a"}] yields one participant.
            val item = pa.optJSONObject(i) ?: continue
            // A blank title falls back to the id, so {"id":"a1","title":""} gives title "a1".
            participants.add(
                CouncilParticipant(
                    id = item.optString("id"),
                    title = item.optString("title").ifBlank { item.optString("id") },
                    scope = item.optString("scope"),
                    state = item.optString("state"),
                    thesis = item.optString("thesis"),
                    reason = item.optString("reason"),
                    tokens = item.optInt("tokens"),
                    rounds = item.optInt("rounds"),
                    note = item.optString("note"),
                ),
            )
        }

        val turns = ArrayList<CouncilTurn>()
        // Turns follow the same rules as participants: a missing array gives an empty list, and
        // non-object entries are dropped.
        val ta = j.optJSONArray("turns") ?: JSONArray()
        for (i in 0 until ta.length()) {
            val item = ta.optJSONObject(i) ?: continue
            // The JSON key "tool_calls" maps to toolCalls. Missing started or finished values
            // become 0.0.
            turns.add(
                CouncilTurn(
                    adviser = item.optString("adviser"),
                    round = item.optInt("round"),
                    state = item.optString("state"),
                    thesis = item.optString("thesis"),
                    reason = item.optString("reason"),
                    tokens = item.optInt("tokens"),
                    tools = item.optInt("tools"),
                    toolCalls = item.optInt("tool_calls"),
                    started = item.optDouble("started", 0.0),
                    finished = item.optDouble("finished", 0.0),
                ),
            )
        }

        // Absent "tokens" or "host" objects are replaced by empty ones, so their counts read as 0
        // and their strings as "".
        val tk = j.optJSONObject("tokens") ?: JSONObject()
        val host = j.optJSONObject("host") ?: JSONObject()

        return Council(
            id = j.optString("id"),
            question = j.optString("question"),
            status = j.optString("status"),
            stage = j.optString("stage"),
            prelude = j.optString("prelude"),
            hostId = host.optString("id"),
            hostTitle = host.optString("title").ifBlank { host.optString("id") },
            hostState = host.optString("state"),
            participants = participants,
            turns = turns,
            rounds = j.optInt("rounds"),
            disagreements = j.optString("disagreements"),
            verdict = j.optString("verdict"),
            tokensAdvisers = tk.optInt("advisers"),
            tokensHost = tk.optInt("host"),
            tokensTotal = tk.optInt("total"),
            tokensSource = tk.optString("source"),
            stop = j.optBoolean("stop"),
            error = j.optString("error"),
        )
    }

    /** Снимок совета → JSON состояния. */
    @Throws(JSONException::class)
    fun state(council: Council?, mode: String, now: Long = System.currentTimeMillis() / 1000): JSONObject {
        // The mode is written before the branch, so both the placeholder and the full snapshot
        // carry it, along with ts.
        val out = JSONObject().put("mode", mode)
        // With no council, only id, status, participants, tokens and ts are added beside mode. The
        // token object keeps its four keys, all zero or empty.
        if (council == null) {
            return out
                .put("id", "").put("status", "")
                .put("participants", JSONArray())
                .put("tokens", JSONObject().put("advisers", 0).put("host", 0).put("total", 0).put("source", ""))
                .put("ts", now)
        }
        val pa = JSONArray()
        // Each participant is reduced to id, title, raw state, the state label, tokens and the
        // concluded flag; scope, thesis, reason, rounds and note are left out.
        for (p in council.participants) {
            pa.put(
                JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("state", p.state)
                    .put("text", p.stateText())
                    .put("tokens", p.tokens)
                    .put("concluded", p.concluded()),
            )
        }
        // Turns appear only as their count, and the host only as its id. The default now is Unix
        // time in whole seconds.
        return out
            .put("id", council.id)
            .put("question", council.question)
            .put("status", council.status)
            .put("stage", council.stage)
            .put("prelude", council.prelude)
            .put("host", council.hostId)
            .put("participants", pa)
            .put("turns", council.turns.size)
            .put("ordered", council.ordered())
            .put("no_tools", council.noTools())
            .put("rounds", council.rounds)
            .put("disagreements", council.disagreements)
            .put("verdict", council.verdict)
            .put("stop", council.stop)
            .put("error", council.error)
            .put("tokens", JSONObject()
                .put("advisers", council.tokensAdvisers)
                .put("host", council.tokensHost)
                .put("total", council.tokensTotal)
                .put("source", council.tokensSource))
            .put("ts", now)
    }
}
