package online.sybevo.harness.model

import java.net.HttpURLConnection
import java.net.URL

import online.sybevo.harness.tools.ToolSpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Компьютер как исполнитель ([Kind.REMOTE]). Телефон шлёт вопрос на мост и опрашивает его,
 * пока ответ не будет готов; текст приходит целиком.
 *
 * @param token Bearer-токен для запросов к мосту.
 * @param profile профиль, который передаётся мосту вместе с вопросом.
 */
class RemoteRuntime(
    private val baseUrl: String,
    private val appId: String,
    private val deviceId: String,
    private val token: String,
    private val profile: String = "lama",
    private val pollMs: Long = 800L,
    private val waitMs: Long = 180_000
) : ModelRuntime {

    override val kind = Kind.REMOTE
    override val name = "компьютер"

    /** Следы прошлого запроса (`trace`) из ответа моста. */
    var lastTrace: List<String> = emptyList()
        private set

    override fun complete(
        msgs: List<Msg>,
        tools: List<ToolSpec>,
        onToken: (String) -> Unit
    ): Msg {
        // Удалённый исполнитель принимает вопрос, а не транскрипт: берём последнюю реплику
        // пользователя.
        val question = msgs.lastOrNull { it.role == Role.USER }?.content.orEmpty()
        if (question.isBlank()) {
            throw ModelUnavailable("нечего отправлять: пустой вопрос")
        }

        val id = try {
            val body = JSONObject()
                .put("app", appId)
                .put("dev", deviceId)
                .put("text", question)
                .put("agent", "platform")
                .put("profile", profile)
                .put("tools", namesArray(tools))
            JSONObject(post("$baseUrl/send", body)).getString("id")
        } catch (e: ModelUnavailable) {
            throw e
        } catch (e: Exception) {
            throw ModelUnavailable("мост не принял вопрос: ${e.message ?: "нет ответа"}")
        }

        // The deadline starts after the send succeeds. Each poll can also block up to the 90 s
        // read timeout, so the real wait can run past waitMs.
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            // The first check happens pollMs after sending. With the defaults that gives at most
            // about 180000 / 800 = 225 polls.
            Thread.sleep(pollMs)
            val got = try {
                JSONObject(get("$baseUrl/get?id=$id"))
            } catch (e: Exception) {
                // Every poll failure is retried until the deadline, except the 401/403 rejection
                // from read, which is passed on at once.
                if (e is ModelUnavailable && e.message?.startsWith("мост не принял устройство") == true) throw e
                continue // сбой при опросе: повторяем до дедлайна
            }
            when (got.optString("status")) {
                "done" -> {
                    val text = got.optString("text")
                    // Ответ готов целиком — отдаём его одним куском.
                    if (text.isNotBlank()) onToken(text)
                    // Set only on "done". On error or timeout, the previous trace is kept.
                    lastTrace = strings(got.optJSONArray("trace"))
                    return Msg(Role.ASSISTANT, text)
                }
                "error" -> {
                    throw ModelUnavailable("мост вернул ошибку: ${got.optString("error")}")
                }
                // любой другой статус: ждём дальше
            }
        }
        // Integer division: the default 180000 ms is shown as "180 s".
        throw ModelUnavailable(
            "ответа нет за ${waitMs / 1000} с — компьютер занят или выключен"
        )
    }

    /** Идентификаторы инструментов для моста. */
    private fun namesArray(tools: List<ToolSpec>): JSONArray =
        JSONArray().apply { for (t in tools) put(t.id) }

    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }
    }

    private fun post(url: String, body: JSONObject): String {
        val conn = open(url).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return read(conn, "мост не принял вопрос")
    }

    private fun get(url: String): String =
        read(open(url).apply { requestMethod = "GET" }, "мост не отдал ответ")

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 90_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }

    private fun read(conn: HttpURLConnection, what: String): String {
        val code = try {
            conn.responseCode
        } catch (e: Exception) {
            // Нет связи — отказ через исключение модели, а не крэш процесса.
            throw ModelUnavailable("$what: нет связи (${e.message ?: "таймаут"})")
        }
        // errorStream can be null. Then the text is empty and only the code goes into the message.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // Строки склеиваются без разделителей.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            generateSequence { reader.readLine() }.joinToString("")
        }.orEmpty()
        // Checked after reading the body. Auth rejections get their own message without the `what`
        // prefix.
        if (code == 401 || code == 403) {
            throw ModelUnavailable("мост не принял устройство (HTTP $code): нужен новый код доступа")
        }
        if (code !in 200..299) {
            // The body is cut to 200 characters so a large error page does not flood the message.
            throw ModelUnavailable("$what: HTTP $code ${text.take(200)}")
        }
        return text
    }
}
