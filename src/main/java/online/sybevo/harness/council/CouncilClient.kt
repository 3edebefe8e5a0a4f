package online.sybevo.harness.council

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import online.sybevo.harness.model.ModelUnavailable

import org.json.JSONArray
import org.json.JSONObject

// Телефонный клиент совета: вопрос уходит на мост, телефон получает состояние
// совета и окончательный голос.
class CouncilClient(
    private val baseUrl: String,
    private val token: String
) {

    // POST /council: вопрос совету.
    fun start(
        appId: String,
        deviceId: String,
        text: String,
        host: String,
        advisers: List<String>
    ): Council {
        val body = JSONObject()
            .put("app", appId)
            .put("dev", deviceId)
            .put("text", text)
            .put("host", host)
            .put("advisers", JSONArray(advisers))
        val json = send("$baseUrl/council", body, "мост не принял вопрос совета")
        return CouncilJson.parse(json)
    }

    // GET /council/get?id=: состояние совета.
    fun get(id: String): Council =
        CouncilJson.parse(read(open("$baseUrl/council/get?id=$id"), "мост не отдал совет"))

    // POST /council/stop: остановить совет. Если тело не разобралось, возвращает null.
    fun stop(id: String): Council? {
        val body = JSONObject().put("id", id)
        val json = send("$baseUrl/council/stop", body, "мост не остановил совет")
        return try {
            // Если в ответе есть participants, это сам совет; иначе
            // досматриваем GET-ом по id.
            val obj = JSONObject(json)
            // Failures inside send still propagate. A body that is not JSON, or any exception from
            // the follow-up get (ModelUnavailable included), becomes null.
            if (obj.has("participants")) CouncilJson.parse(json) else get(id)
        } catch (_: Exception) {
            null
        }
    }

    // JSON-POST на мост с токеном. Возвращает тело ответа моста.
    private fun send(url: String, body: JSONObject, what: String): String {
        val conn = open(url)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            throw ModelUnavailable("$what: нет связи (${e.message ?: "таймаут"})")
        }
        return read(conn, what)
    }

    // Соединение с токеном: 20 с на соединение, минута на чтение.
    private fun open(url: String): HttpURLConnection {
        if (baseUrl.isBlank()) throw ModelUnavailable("адрес моста не задан в сборке")
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw ModelUnavailable("адрес моста неверный: ${e.message ?: "нет связи"}")
        }
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    // Читает ответ моста как строку. 401/403: устройство не принято мостом,
    // нужен новый код доступа. Прочие не-2xx показываем с началом тела.
    private fun read(conn: HttpURLConnection, what: String): String {
        val code: Int
        try {
            // The request is actually made here. Refused connections and connect or read timeouts
            // surface as ModelUnavailable, with "таймаут" when the exception has no message.
            code = conn.responseCode
        } catch (e: Exception) {
            throw ModelUnavailable("$what: нет связи (${e.message ?: "таймаут"})")
        }
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = StringBuilder()
        // errorStream can be null. The body then stays empty and the error text ends after the
        // HTTP code.
        if (stream != null) {
            // forEachLine drops line breaks, so a multi-line body comes back joined into one line.
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { r ->
                r.forEachLine { body.append(it) }
            }
        }
        conn.disconnect()

        // This is checked before the generic non-2xx branch, so 401 and 403 get the access-code
        // message instead of the raw body.
        if (code == 401 || code == 403) {
            throw ModelUnavailable(
                "мост не принял устройство (HTTP $code): нужен новый код доступа"
            )
        }
        if (code !in 200..299) {
            throw ModelUnavailable("$what: HTTP $code ${body.take(200)}")
        }
        return body.toString()
    }
}
