package online.sybevo.harness.model

import java.io.File
import online.sybevo.harness.loop.ToolCallParser
import online.sybevo.harness.tools.ToolSpec

/**
 * Модель на устройстве поверх [LlamaNative]: GGUF-модель загружается один раз и держится в памяти.
 *
 * Весь разговор собирается в один промпт (см. [Prompt]), ответ идёт потоком: каждый фрагмент
 * сразу уходит в [onToken], так что ответ в чате растёт по мере генерации.
 */
class LocalRuntime(
  private val modelPath: File,
  private val nCtx: Int = 4096, // контекст за один вызов
  private val threads: Int = 6, // потоков llama.cpp
  private val maxTokens: Int = 512,
) : ModelRuntime {

  override val kind = Kind.LOCAL
  override val name = ""

  /** true, когда модель на диске и движок в сборке. Без пинга, без сети. */
  fun ready(): Boolean = modelPath.isFile && LlamaNative.available

  fun modelFile(): File = modelPath

  /** Потоки и контекст — для сводки статуса. */
  fun threadsUsed(): Int = threads
  fun ctxUsed(): Int = nCtx

  /** Метрики последнего вызова. */
  @Volatile
  var lastStats: GenStats = GenStats(threads = threads, nCtx = nCtx)
    private set

  @Volatile
  private var handle = 0L

  override fun complete(msgs: List<Msg>, tools: List<ToolSpec>, onToken: (String) -> Unit): Msg {
    if (!modelPath.isFile) throw ModelUnavailable("локальная модель не установлена: нет файла ${modelPath.name}")
    if (!LlamaNative.available) throw ModelUnavailable("локальная модель есть, но нативная библиотека llama.cpp не собрана в этой сборке (${LlamaNative.loadErrorText()})")
    val h = ensureLoaded()
    val prompt = Prompt.build(msgs, tools)
    val start = System.nanoTime()
    var appFirst = -1L
    val streamCb = TokenCallback { piece -> // фрагмент от натива
      if (appFirst < 0) appFirst = (System.nanoTime() - start) / 1_000_000
      if (piece.isNotEmpty()) onToken(piece)
    }
    val reply = LlamaNative.generateStream(h, prompt, maxTokens, streamCb).orEmpty()
    if (reply.isBlank() && LlamaNative.error().isNotBlank()) {
      throw ModelUnavailable("локальная модель не ответила: ${LlamaNative.error()}")
    }
    lastStats = GenStats.parse(LlamaNative.lastStats(h)).copy(appFirstTokenMs = appFirst)
    // Вызовы инструментов модель пишет тегами <tool_call>{...}</tool_call> (см. [Prompt]).
    val calls = Regex("<tool_call>(.*?)</tool_call>", RegexOption.DOT_MATCHES_ALL).findAll(reply)
      .flatMap { (ToolCallParser.parse(it.groupValues[1]) as? ToolCallParser.Result.Ok)?.calls.orEmpty() }.toList()
    return Msg(Role.ASSISTANT, reply, calls)
  }

  private fun ensureLoaded(): Long {
    if (handle != 0L) return handle
    synchronized(this) {
      if (handle == 0L) {
        val h = LlamaNative.loadModel(modelPath.absolutePath, nCtx, threads)
        if (h == 0L) throw ModelUnavailable("модель не загрузилась: ${LlamaNative.error()}")
        handle = h
      }
      return handle
    }
  }

  /**
   * Выгружает модель из памяти; следующий вызов загрузит её заново.
   */
  fun release() {
    synchronized(this) {
      if (handle != 0L) {
        LlamaNative.freeModel(handle)
        handle = 0L
      }
    }
  }
}
