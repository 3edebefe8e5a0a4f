package online.sybevo.harness.model

/**
 * Тонкий JNI-мост к llama.cpp.
 * Без `.so` — `available == false`, и приложение работает без локальной модели. Когда
 * нативная библиотека есть (libharnessllm.so), методы ниже связываются с её JNI-символами.
 *
 * Все вызовы синхронны — вызывай не с UI-потока.
 */
object LlamaNative {

  /** True, когда libharnessllm.so реально загрузилась — иначе движок недоступен. */
  val available: Boolean by lazy {
    try {
      System.loadLibrary("harnessllm")
      true
    } catch (e: Throwable) {
      loadError = e.message ?: "libharnessllm.so не найдена"
      false
    }
  }

  private var loadError = ""

  fun loadErrorText(): String = loadError

  external fun loadModel(path: String, nCtx: Int, threads: Int): Long
  external fun generate(handle: Long, prompt: String, maxTokens: Int): String
  /** Сводка последней генерации: load_ms, prefill_ms, first_ms, gen_ms, tokens, threads, n_ctx. */
  external fun lastStats(handle: Long): String
  /** Генерация с потоковой выдачей: [cb] вызывается с каждым новым фрагментом. */
  external fun generateStream(handle: Long, prompt: String, maxTokens: Int, cb: TokenCallback): String?
  external fun freeModel(handle: Long)
  external fun backendInfo(): String
  /** Последняя ошибка модуля. */
  external fun error(): String
}
