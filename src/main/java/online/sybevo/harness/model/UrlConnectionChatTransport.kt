/*
 * Holds only the two timeouts and no per-request state, so one instance can serve many calls.
 */
package online.sybevo.harness.model

import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

/**
 * Реализация [ChatTransport] на [HttpURLConnection]: шлёт тело POST-запросом, отдаёт ответ
 * построчно в onLine и возвращает HTTP-код. Соединение в любом случае закрывается через
 * disconnect.
 */
class UrlConnectionChatTransport(
    private val connectTimeoutMs: Int = 20_000,
    private val readTimeoutMs: Int = 90_000
) : ChatTransport {

    /**
     * Blocks until the whole reply is read; each line reaches onLine in order, without its line
     * terminator, on the calling thread.
     */
    override fun post(
        url: String,
        apiKey: String,
        body: String,
        onLine: (String) -> Unit
    ): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "text/event-stream")
            // A blank key sends no Authorization header at all.
            if (apiKey.isNotBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
            }

            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Connection failures and timeouts surface here as exceptions to the caller, after
            // finally has disconnected.
            val code = conn.responseCode
            // Non-2xx bodies also go to onLine; a null errorStream simply yields no lines.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    onLine(line)
                    line = reader.readLine()
                }
            }
            return code
        } finally {
            conn.disconnect()
        }
    }
}
