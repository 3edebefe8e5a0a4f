/*
 * Turns a raw model reply into a list of tool calls through progressively looser stages. parse
 * strips code fences, tries strict JSON on the whole text and then on embedded brace blocks,
 * retries on a repaired copy, and finally falls back to regex extraction. Every strict path
 * funnels JSON into fromObject and single, which accept several call shapes. A stage counts as
 * successful only if it yields at least one call.
 */
package online.sybevo.harness.loop

import online.sybevo.harness.model.ToolCall
import org.json.JSONArray
import org.json.JSONObject

/** Robust, ordered parsing of a model turn into tool calls. */
object ToolCallParser {

    sealed class Result {
        data class Ok(val calls: List<ToolCall>) : Result()
        /**
         * attempts records how many stages ran before giving up: 1 for a blank reply, 3 after all
         * stages fail.
         */
        data class Err(val reason: String, val attempts: Int) : Result()
    }

    fun parse(raw: String): Result {
        val cleaned = clean(raw)
        if (cleaned.isBlank()) return Result.Err("модель вернула пустой ответ", 1)

        // An empty list is treated like a failure, so the parser moves on to the repair stage.
        attempt(cleaned)?.takeIf { it.isNotEmpty() }?.let { return Result.Ok(it) }
        val repaired = repair(cleaned)
        // The strict retry runs only when repair actually changed the text; otherwise it would
        // repeat the same work.
        if (repaired != cleaned) attempt(repaired)?.takeIf { it.isNotEmpty() }?.let { return Result.Ok(it) }
        // Lenient extraction runs on the repaired text even when that text equals the cleaned
        // text.
        lenient(repaired).takeIf { it.isNotEmpty() }?.let { return Result.Ok(it) }
        return Result.Err("не удалось разобрать вызов инструмента: в ответе нет читаемого JSON", 3)
    }

    /** Strips a surrounding code fence (with an optional json tag) and any stray backtick fences. */
    private fun clean(raw: String): String {
        var s = raw.trim()
        if (s.startsWith("```")) {
            s = s.removePrefix("```")
            // The four-character language tag right after the opening fence is dropped.
            if (s.startsWith("json") || s.startsWith("JSON")) s = s.substring(4)
            s = s.removeSuffix("```")
        }
        return s.replace("```", "").trim()
    }

    /** Fixes smart quotes, single-quoted keys, trailing commas and raw newlines inside strings. */
    private fun repair(s: String): String = s
        .replace('“', '"').replace('”', '"').replace('‘', '\'').replace('’', '\'')
        .replace(Regex("'([A-Za-z_][A-Za-z0-9_]*)'\\s*:")) { "\"${it.groupValues[1]}\":" }
        .replace(Regex(",\\s*([}\\]])")) { it.groupValues[1] }
        .replace(Regex("\"([^\"\\\\]*)\n([^\"\\\\]*)\"")) { "\"${it.groupValues[1]}\\n${it.groupValues[2]}\"" }

    private fun attempt(s: String): List<ToolCall>? {
        // A whole-text parse that succeeds but yields an empty list is returned as is; parse then
        // rejects it.
        parseAny(s)?.let { return it }
        for (block in blocks(s)) {
            // Only blocks mentioning tool_calls, "name" or "tool" are tried, which skips unrelated
            // JSON objects.
            if (!block.contains("tool_calls") && !block.contains("\"name\"") && !block.contains("\"tool\"")) continue
            parseAny(block)?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun parseAny(s: String): List<ToolCall>? {
        val t = s.trim()
        return when {
            t.startsWith("{") -> runCatching { JSONObject(t) }.getOrNull()?.let { fromObject(it) }
            t.startsWith("[") -> {
                val arr = runCatching { JSONArray(t) }.getOrNull() ?: return null
                val out = mutableListOf<ToolCall>()
                // Array elements that are not objects are skipped, and calls from all elements are
                // flattened into one list.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.addAll(fromObject(it)) }
                out
            }
            else -> null
        }
    }

    /** Normalizes a tool_calls array, a wrapped tool_call/call object or a flat call object to a list. */
    private fun fromObject(o: JSONObject): List<ToolCall> {
        // A tool_calls array takes precedence over a wrapped tool_call or call object, which in
        // turn takes precedence over treating o itself as a flat call.
        o.optJSONArray("tool_calls")?.let { arr ->
            return (0 until arr.length()).mapNotNull { single(arr.optJSONObject(it)) }
        }
        (o.optJSONObject("tool_call") ?: o.optJSONObject("call"))?.let { single(it)?.let { c -> return listOf(c) } }
        return listOfNotNull(single(o))
    }

    private fun single(o: JSONObject?): ToolCall? {
        if (o == null) return null
        val fn = o.optJSONObject("function")
        // The name comes from name, then tool, then function.name, so
        // {"tool":"x","function":{"name":"y"}} yields x.
        val name = o.optString("name").ifBlank { o.optString("tool").ifBlank { fn?.optString("name") ?: "" } }
        if (name.isBlank()) return null
        val argsAny: Any? = when {
            o.has("arguments") -> o.opt("arguments")
            o.has("args") -> o.opt("args")
            o.has("parameters") -> o.opt("parameters")
            fn != null && fn.has("arguments") -> fn.opt("arguments")
            else -> null
        }
        // String arguments are parsed as JSON; a blank or invalid string, or any other type,
        // becomes an empty object.
        val args: JSONObject = when (argsAny) {
            is JSONObject -> argsAny
            is String -> if (argsAny.isBlank()) JSONObject() else runCatching { JSONObject(argsAny) }.getOrDefault(JSONObject())
            else -> JSONObject()
        }
        return ToolCall(name, args)
    }

    /** Scan for top-level balanced {...} blocks, string/escape-aware. */
    fun blocks(s: String): List<String> {
        val out = mutableListOf<String>(); var i = 0
        while (i < s.length) {
            if (s[i] == '{') {
                // Quote tracking makes braces inside string values ignored. For example, {"a":"}"}
                // forms one block.
                var depth = 0; var inStr = false; var esc = false; var end = -1; var j = i
                while (j < s.length) {
                    val c = s[j]
                    if (inStr) { if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false }
                    else when (c) { '"' -> inStr = true; '{' -> depth++; '}' -> { depth--; if (depth == 0) { end = j; break } } }
                    j++
                }
                // If a brace is never closed, scanning stops entirely, so later blocks are not
                // returned.
                if (end != -1) { out.add(s.substring(i, end + 1)); i = end + 1 } else break
            } else i++
        }
        return out
    }

    private fun lenient(s: String): List<ToolCall> {
        val out = mutableListOf<ToolCall>()
        // Quotes around the key are optional and either ':' or '=' is accepted, so
        // name="read_file" matches.
        val nameRe = Regex("\"?(?:name|tool)\"?\\s*[:=]\\s*\"([a-z_][a-z0-9_]*)\"", RegexOption.IGNORE_CASE)
        for (m in nameRe.findAll(s)) {
            val name = m.groupValues[1]
            var args = JSONObject()
            val rest = s.substring(m.range.last + 1)
            // a.range.last points at the opening brace, so blocks starts there and returns the
            // balanced arguments object.
            Regex("\"?arguments\"?\\s*[:=]\\s*\\{").find(rest)?.let { a ->
                blocks(rest.substring(a.range.last)).firstOrNull()
                    ?.let { args = runCatching { JSONObject(it) }.getOrDefault(JSONObject()) }
            }
            out.add(ToolCall(name, args))
        }
        return out
    }
}
