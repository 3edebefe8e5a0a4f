/*
 * Sends a chat history and tool list to an OpenAI-compatible chat/completions endpoint through a
 * swappable transport, and turns the reply into one assistant message. complete checks the
 * settings, builds a streaming request body, and routes each received line either to the delta
 * parser or to a buffer kept for a plain JSON body. Text and tool-call fragments build up in a
 * StringBuilder and an index-keyed map that takeChunk and takeWhole share. These are assembled
 * after the post returns, and a non-2xx status or an empty result becomes ModelUnavailable.
 * checkKey uses the same builder and transport for a one-token, non-streaming request and returns
 * a verdict string instead of throwing.
 */
package online.sybevo.harness.model

import online.sybevo.harness.tools.ToolSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Прямой провайдер модели: голый OpenAI-совместимый chat/completions с нативным
 * tool-calling и стримингом, за одним ключом.
 *
 * Провайдер задаётся адресом baseUrl; для всех совместимых провайдеров — одна
 * форма запроса. Сеть уходит через [ChatTransport] — сменный шов: по умолчанию
 * обычный UrlConnection. Парсинг стрима собирает content и tool_calls из дельт.
 *
 * Ошибки превращаются в разборчивые «неудачи» — [ModelUnavailable] —
 * с пояснением, что не так, вместо голой цифры кода.
 *
 * Стриминг — для настоящего диалога; короткую проверку можно дёргать через
 * [checkKey] без стриминга.
 */
class RemoteDirectRuntime(
    private val baseUrl: String,
    private val model: String,
    private val apiKey: String,
    private val transport: ChatTransport = UrlConnectionChatTransport(),
    /** Потолок длины ответа; 0 — не ставить, отдать на откуп провайдеру. */
    private val maxTokens: Int = 0,
) : ModelRuntime {

    override val kind = Kind.DIRECT
    override val name = "прямая модель"

    /** Полный адрес chat/completions — baseUrl + /chat/completions, если его там ещё нет. */
    fun endpointUrl(): String {
        val b = baseUrl.trim().trimEnd('/')
        return if (b.endsWith("/chat/completions")) b else "$b/chat/completions"
    }

    /**
     * Blocks until the transport finishes; onToken gets each non-empty text piece as it arrives,
     * and the same text also goes into the returned message.
     */
    @Throws(ModelUnavailable::class)
    override fun complete(
        msgs: List<Msg>,
        tools: List<ToolSpec>,
        onToken: (String) -> Unit,
    ): Msg {
        checkSettings()
        val body = buildRequest(msgs, tools, stream = true)
        val content = StringBuilder()
        // Tool-call fragments keyed by the provider's index; they are sorted by that key before
        // the calls are assembled.
        val tcs = linkedMapOf<Int, ToolAcc>()
        val whole = StringBuilder()
        // Set once any data: line appears, which separates an SSE stream from a plain JSON body.
        var sse = false

        val status = try {
            transport.post(endpointUrl(), apiKey, body.toString()) { line ->
                val s = line.trim()
                // Blank lines separate SSE events, and lines starting with a colon are SSE
                // comments such as keep-alives, so both are skipped.
                if (s.isEmpty() || s.startsWith(":")) return@post
                if (s.startsWith("data:")) {
                    sse = true
                    val payload = s.removePrefix("data:").trim()
                    // "[DONE]" marks the end of the stream and is not JSON, so it is not parsed.
                    if (payload.isNotEmpty() && payload != "[DONE]") {
                        takeChunk(payload, content, tcs, onToken)
                    }
                } else {
                    // Non-data lines are joined without newlines; this holds an error body or a
                    // reply that was not streamed.
                    whole.append(s)
                }
            }
        } catch (e: ModelUnavailable) {
            // An error object found inside the stream already arrives as ModelUnavailable, so it
            // is rethrown as is instead of being rewrapped as a network failure.
            throw e
        } catch (e: Exception) {
            throw ModelUnavailable(DirectErrors.fromNetwork(e))
        }

        // The status is checked only after the whole body has been read, so whole already holds
        // the error text for DirectErrors.text; tokens from the stream may already have reached
        // onToken by then.
        if (status !in 200..299) {
            throw ModelUnavailable(DirectErrors.text(status, whole.toString()))
        }
        // Covers a provider that ignores stream=true and answers with a single JSON object.
        if (!sse && whole.isNotEmpty()) {
            takeWhole(whole.toString(), content, tcs, onToken)
        }

        val calls = tcs.entries.sortedBy { it.key }
            .map { it.value.toToolCall(it.key) }
        // A reply made only of tool calls is accepted; whitespace-only text with no calls is
        // treated as empty.
        if (content.isBlank() && calls.isEmpty()) {
            throw ModelUnavailable("провайдер вернул пустой ответ")
        }
        return Msg(Role.ASSISTANT, content.toString(), calls)
    }

    /**
     * Проверка ключа и адреса: одиночный запрос без инструментов и без
     * стриминга (max_tokens = 1), шлёт крохотное сообщение и возвращает
     * разборчивый вердикт.
     */
    fun checkKey(): String {
        if (baseUrl.isBlank()) return "адрес провайдера не задан"
        if (model.isBlank()) return "имя модели не задано"
        if (apiKey.isBlank()) return "ключ не задан"
        // The override of 1 keeps the check cheap, and the empty line handler discards the body.
        val body = buildRequest(listOf(Msg(Role.USER, "ping")), emptyList(), stream = false, maxTokensOverride = 1)
        val status = try {
            transport.post(endpointUrl(), apiKey, body.toString()) {}
        } catch (e: Exception) {
            // Any exception from the transport becomes a returned verdict instead of being thrown.
            return DirectErrors.fromNetwork(e)
        }
        return if (status in 200..299) "ключ принят" else DirectErrors.text(status)
    }

    // ——— тело запроса ———

    fun buildRequest(
        msgs: List<Msg>,
        tools: List<ToolSpec>,
        stream: Boolean,
        maxTokensOverride: Int = 0,
    ): JSONObject {
        val root = JSONObject()
        root.put("model", model)

        val arr = JSONArray()
        // The built-in system prompt is added only when the history has no system message of its
        // own.
        if (msgs.none { it.role == Role.SYSTEM }) {
            arr.put(messageJson(Msg(Role.SYSTEM, SYSTEM_DIRECT)))
        }
        for (m in msgs) arr.put(messageJson(m))
        root.put("messages", arr)

        if (stream) root.put("stream", true)

        if (tools.isNotEmpty()) {
            val tarr = JSONArray()
            for (t in tools) {
                tarr.put(JSONObject()
                    .put("type", "function")
                    .put("function", JSONObject()
                        .put("name", t.id)
                        .put("description", t.description)
                        .put("parameters", t.schema)))
            }
            root.put("tools", tarr)
            root.put("tool_choice", "auto")
        }

        // A positive override wins: checkKey passes 1, so max_tokens is 1 even if maxTokens is
        // 4096. When both are 0 the field is omitted.
        val cap = if (maxTokensOverride > 0) maxTokensOverride else maxTokens
        if (cap > 0) root.put("max_tokens", cap)
        return root
    }

    private fun messageJson(m: Msg): JSONObject = when (m.role) {
        Role.TOOL -> JSONObject()
            .put("role", "tool")
            .put("tool_call_id", m.toolCallId)
            .put("content", m.content)
        Role.ASSISTANT -> {
            val o = JSONObject().put("role", "assistant").put("content", m.content)
            if (m.toolCalls.isNotEmpty()) {
                val tcs = JSONArray()
                m.toolCalls.forEachIndexed { i, tc ->
                    val id = tc.id.ifBlank { "call_$i" }
                    tcs.put(JSONObject()
                        .put("id", id)
                        .put("type", "function")
                        .put("function", JSONObject()
                            .put("name", tc.name)
                            .put("arguments", tc.args.toString())))
                }
                o.put("tool_calls", tcs)
            }
            o
        }
        Role.SYSTEM -> JSONObject().put("role", "system").put("content", m.content)
        Role.USER -> JSONObject().put("role", "user").put("content", m.content)
    }

    // ——— проверка заданной настройки ———

    @Throws(ModelUnavailable::class)
    private fun checkSettings() {
        if (baseUrl.isBlank())
            throw ModelUnavailable("адрес провайдера не задан: заполни в настройках")
        if (model.isBlank())
            throw ModelUnavailable("имя модели не задано: заполни в настройках")
        if (apiKey.isBlank())
            throw ModelUnavailable("ключ модели не задан: вставь ключ в настройках")
    }

    // ——— разбор стрима ———

    private class ToolAcc {
        /**
         * Stays empty until a fragment carrying an id arrives.
         */
        var id: String = ""
        val name = StringBuilder()
        val args = StringBuilder()
        fun toToolCall(index: Int): ToolCall {
            val raw = args.toString()
            val parsed = try {
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: Exception) {
                // Arguments that cannot be parsed are kept under "_raw", cut to 500 characters, so
                // the reply does not fail.
                JSONObject().put("_raw", raw.take(500))
            }
            return ToolCall(name.toString(), parsed, if (id.isBlank()) "call_$index" else id)
        }
    }

    private fun takeChunk(
        payload: String,
        content: StringBuilder,
        tcs: MutableMap<Int, ToolAcc>,
        onToken: (String) -> Unit,
    ) {
        // A chunk that cannot be parsed is dropped without error.
        val j = try { JSONObject(payload) } catch (e: Exception) { return }
        // An error object in the stream stops it; complete rethrows this unchanged.
        j.optJSONObject("error")?.let { throw ModelUnavailable(errorText(it)) }
        val choices = j.optJSONArray("choices") ?: return
        val choice = choices.optJSONObject(0) ?: return
        val delta = choice.optJSONObject("delta") ?: return

        // The isNull check is needed because org.json's optString would turn a JSON null into the
        // text "null".
        val c = if (delta.isNull("content")) "" else delta.optString("content")
        if (c.isNotEmpty()) {
            content.append(c)
            onToken(c)
        }
        val tca = delta.optJSONArray("tool_calls") ?: return
        for (i in 0 until tca.length()) {
            val part = tca.optJSONObject(i) ?: continue
            // Fragments of one call share an index across chunks and are appended in order. For
            // example, arguments "{\"q\":" followed by "\"x\"}" join into {"q":"x"}. Without an
            // index, the position in the array is used.
            val idx = part.optInt("index", i)
            val acc = tcs.getOrPut(idx) { ToolAcc() }
            val id = part.optString("id")
            // The id usually comes only in the first fragment, so later empty ids do not overwrite
            // it.
            if (id.isNotEmpty()) acc.id = id
            val fn = part.optJSONObject("function") ?: continue
            acc.name.append(fn.optString("name"))
            acc.args.append(fn.optString("arguments"))
        }
    }

    @Throws(ModelUnavailable::class)
    private fun takeWhole(
        whole: String,
        content: StringBuilder,
        tcs: MutableMap<Int, ToolAcc>,
        onToken: (String) -> Unit,
    ) {
        val j = try { JSONObject(whole) } catch (e: Exception) {
            throw ModelUnavailable("провайдер вернул не JSON: ${DirectErrors.tail(whole)}")
        }
        j.optJSONObject("error")?.let { throw ModelUnavailable(errorText(it)) }
        val choices = j.optJSONArray("choices") ?: return
        val msg = choices.optJSONObject(0)?.optJSONObject("message") ?: return
        val c = if (msg.isNull("content")) "" else msg.optString("content")
        if (c.isNotEmpty()) { content.append(c); onToken(c) }
        val tca = msg.optJSONArray("tool_calls") ?: return
        for (i in 0 until tca.length()) {
            val part = tca.optJSONObject(i) ?: continue
            // In a whole reply each call arrives complete, so its array position is the key and
            // its id is assigned directly.
            val acc = tcs.getOrPut(i) { ToolAcc() }
            acc.id = part.optString("id")
            val fn = part.optJSONObject("function") ?: continue
            acc.name.append(fn.optString("name"))
            acc.args.append(fn.optString("arguments"))
        }
    }

    private fun errorText(err: JSONObject): String {
        // The message is preferred and the error type is the fallback; tail formats whichever is
        // chosen.
        val msgTxt = err.optString("message").ifBlank { err.optString("type") }
        return "провайдер вернул ошибку${DirectErrors.tail(msgTxt)}"
    }

    companion object {
        /** Системная затравка: лаконичный агент в приложении, про язык и инструменты. */
        const val SYSTEM_DIRECT =
            "Ты — агент внутри приложения телефона. Отвечай по-русски, коротко и по делу. " +
            "Инструменты вызывай, когда без них не обойтись. Не знаешь или не можешь — " +
            "скажи прямо, чего не хватает."
    }
}
