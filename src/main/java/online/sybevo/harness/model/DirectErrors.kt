package online.sybevo.harness.model

import org.json.JSONObject

/**
 * Человеческие тексты ошибок прямого OpenAI-совместимого провайдера — вместо голой цифры кода.
 */
object DirectErrors {

    /** Нет связи с провайдером — с подсказкой про VPN. */
    fun fromNetwork(e: Exception): String {
        val d = oneLine(e.message ?: e.javaClass.simpleName)
        return "нет связи с провайдером" + (if (d.isEmpty()) "" else " ($d)") +
            " — возможно, из РФ он недоступен напрямую: включи наш VPN"
    }

    /** Ответ с кодом [status]; подробность берётся из error.message в [body], если есть. */
    fun text(status: Int, body: String = ""): String {
        val head = when (status) {
            401, 403 -> "ключ не принят · HTTP $status"
            402 -> "на счёте у провайдера не хватает средств · HTTP 402"
            404 -> "провайдер не нашёл адрес или модель · HTTP 404"
            429 -> "провайдер ограничил частоту запросов, попробуй позже · HTTP 429"
            in 500..599 -> "провайдер сейчас не справляется · HTTP $status"
            else -> "провайдер ответил ошибкой · HTTP $status"
        }
        val d = oneLine(detail(body))
        return if (d.isEmpty()) head else "$head · $d"
    }

    /** Хвост для сообщения: `""` или `": <одна строка, до 200 символов>"`. */
    fun tail(s: String): String {
        val t = oneLine(s)
        return if (t.isEmpty()) "" else ": $t"
    }

    private fun detail(body: String): String {
        if (body.isBlank()) return ""
        return try {
            val j = JSONObject(body)
            val err = j.optJSONObject("error")
            err?.optString("message")?.ifBlank { err.optString("type") }
                ?: j.optString("error").ifBlank { j.optString("message") }
        } catch (e: Exception) {
            body
        }
    }

    private fun oneLine(s: String): String = s.replace(Regex("\\s+"), " ").trim().take(200)
}
