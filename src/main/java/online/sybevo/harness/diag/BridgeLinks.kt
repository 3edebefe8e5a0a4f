package online.sybevo.harness.diag

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * Ссылка на bridge вида {@code https://host/путь/код.key}.
 * Чистая логика без Android.
 *
 * Путь необязателен: без него ссылка ведёт в корень хоста, {@code https://host/код.key}.
 */
object BridgeLinks {

    const val KEY_SUFFIX = ".key"

    /** Пустой путь = корень хоста: ссылка {@code https://host/код.key}. */
    const val KEY_PATH = ""

    /** Имя файла состояния. */
    const val STATE_FILE = "state.json"

    /**
     * Нормализует код установки: верхний регистр, только [A-Z0-9-], 4..32 символа.
     * Пустая строка — код не прошёл проверку.
     */
    @JvmStatic
    fun normalizeCode(code: String?): String {
        val s = code?.trim()?.uppercase() ?: return ""
        if (s.length !in 4..32) return ""
        for (i in s.indices) {
            val c = s[i]
            val ok = c in 'A'..'Z' || c in '0'..'9' || c == '-'
            if (!ok) return ""
        }
        return s
    }

    /**
     * Принимает имя хоста, в том числе с протоколом ({@code https://example.com}),
     * и оставляет ровно хост в нижнем регистре. Строка с путём, пробелом или без точки
     * не принимается. Пустая строка — на вход ничего пригодного не пришло.
     */
    @JvmStatic
    fun hostOnly(host: String?): String {
        val h = host?.trim()?.lowercase() ?: return ""
        val stripped = h
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd()
        if (stripped.isEmpty()) return ""
        if ('/' in stripped || ' ' in stripped) return ""
        if ('.' !in stripped) return ""
        return stripped
    }

    /**
     * Нормальная ссылка bridge: {@code https://host/путь/код.key}. Без пути — корень
     * этого хоста: {@code https://host/код.key}. Пустая строка — некорректен
     * хост или код.
     */
    @JvmStatic
    fun keyUrl(host: String?, code: String?): String = keyUrl(host, KEY_PATH, code)

    @JvmStatic
    fun keyUrl(host: String?, path: String?, code: String?): String {
        val h = hostOnly(host)
        if (h.isEmpty()) return ""
        val c = normalizeCode(code)
        if (c.isEmpty()) return ""
        val p = if (path.isNullOrBlank()) "/" else "/" + path.trim() + "/"
        return "https://$h$p$c$KEY_SUFFIX"
    }
}
