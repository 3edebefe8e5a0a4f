/*
 * Holds the metrics of one local generation, parsed from a space-separated key=value summary.
 * parse keeps only pairs whose value reads as a Long and maps the known keys into fields; missing
 * times stay -1 and missing counts stay 0. tokensPerSecond and text are derived from these fields,
 * and parse never sets appFirstTokenMs.
 */
package online.sybevo.harness.model

import java.util.Locale

/**
 * Метрики локальной генерации из сводки llama.cpp: загрузка модели, prefill, первый токен,
 * скорость генерации, потоки и контекст.
 */
data class GenStats(
  val loadMs: Long = -1,
  val prefillMs: Long = -1,
  val firstTokenMs: Long = -1,
  val genMs: Long = -1,
  val tokens: Int = 0,
  val threads: Int = 0,
  val nCtx: Int = 0,
  /** Время до первого фрагмента в коллбэке — ощутимая пользователем задержка. */
  val appFirstTokenMs: Long = -1,
) {
  /**
   * For example, tokens=128 and genMs=4000 give 128*1000.0/4000 = 32.0; a zero or missing value
   * gives 0.0, so text leaves out the speed.
   */
  val tokensPerSecond: Double
    get() = if (genMs > 0 && tokens > 0) tokens * 1000.0 / genMs else 0.0

  fun text(): String = buildString {
    append("токенов $tokens")
    if (firstTokenMs >= 0) append(", первый токен ${firstTokenMs}")
    // Locale.US keeps the dot as the decimal separator, as in "32.0", whatever the device locale
    // is.
    if (tokensPerSecond > 0) append(", ${"%.1f".format(Locale.US, tokensPerSecond)} ток/с")
    if (threads > 0) append(", потоков $threads")
    if (nCtx > 0) append(", n_ctx $nCtx")
  }

  companion object {
    fun parse(raw: String): GenStats {
      val map = raw.split(' ').mapNotNull { kv ->
        val p = kv.split('=', limit = 2)
        // Pieces without '=' and pieces with non-numeric values are dropped. If a key repeats,
        // toMap keeps the last value.
        if (p.size == 2) p[0].trim() to (p[1].trim().toLongOrNull() ?: return@mapNotNull null) else null
      }.toMap()
      // Counts are narrowed with toInt, which wraps any value beyond the Int range.
      return GenStats(
        loadMs = map["load_ms"] ?: -1,
        prefillMs = map["prefill_ms"] ?: -1,
        firstTokenMs = map["first_ms"] ?: -1,
        genMs = map["gen_ms"] ?: -1,
        tokens = (map["tokens"] ?: 0).toInt(),
        threads = (map["threads"] ?: 0).toInt(),
        nCtx = (map["n_ctx"] ?: 0).toInt(),
      )
    }
  }
}
