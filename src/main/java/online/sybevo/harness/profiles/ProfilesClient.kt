/*
 * Fetches the bridge's profile list with an authenticated GET and returns either the raw body or
 * the list parsed by Profiles.parse. Every failure is raised as ModelUnavailable with a reason: a
 * blank base address, a bad URL, a 401 or 403 response, any other non-2xx status, or an I/O error.
 * Once the connection object exists, it is disconnected on every path.
 */
package online.sybevo.harness.profiles

import java.net.HttpURLConnection
import java.net.URL

import online.sybevo.harness.model.ModelUnavailable

/**
 * Клиент списка профилей моста. Только чтение: `GET /profiles` — ничего
 * не пишет и не запускает.
 */
class ProfilesClient(private val baseUrl: String) {

    /**
     * `GET /profiles` с Bearer-токеном — сырое тело ответа моста.
     * Ошибки — [ModelUnavailable] с причиной.
     */
    fun fetchBody(token: String): String {
        // Checked before any URL is built, so no network work happens without an address.
        if (baseUrl.isBlank()) throw ModelUnavailable("адрес моста не задан в сборке")
        val url = "$baseUrl/profiles"
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            // Covers malformed URLs and schemes whose connection is not an HttpURLConnection,
            // since the failed cast is caught too.
            throw ModelUnavailable("адрес моста неверный: ${e.message ?: "нет связи"}")
        }
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        return try {
            val code = conn.responseCode
            // On error statuses the body comes from errorStream, which may be null; the safe calls
            // skip reading in that case.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = StringBuilder()
            // forEachLine drops line breaks, which does not matter for JSON.
            stream?.bufferedReader()?.use { it.forEachLine { line -> body.append(line) } }
            // Authorization failures get their own message before the generic status check runs.
            if (code == 401 || code == 403) {
                throw ModelUnavailable("мост не принял устройство (HTTP $code): нужен новый код доступа")
            }
            if (code !in 200..299) {
                throw ModelUnavailable("список профилей: HTTP $code")
            }
            body.toString()
        } catch (e: ModelUnavailable) {
            throw e
        } catch (e: Exception) {
            throw ModelUnavailable("список профилей не получен: ${e.message ?: "нет связи"}")
        } finally {
            conn.disconnect()
        }
    }

    /** `GET /profiles` с Bearer-токеном, разобранный в список; ошибки — как у [fetchBody]. */
    fun fetch(token: String): List<Profile> = Profiles.parse(fetchBody(token))
}
