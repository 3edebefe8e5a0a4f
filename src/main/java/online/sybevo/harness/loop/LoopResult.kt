package online.sybevo.harness.loop

/**
 * Итог одного запуска цикла.
 *
 * При нехватке шагов цикл сам просит у модели короткий итог; тогда [stopped] — true,
 * как и при недоступной модели. [error] — текст ошибки модели или пустая строка.
 */
data class LoopResult(
    val text: String,
    val steps: Int,
    val calls: Int,
    val stopped: Boolean,
    val error: String = "",
)
