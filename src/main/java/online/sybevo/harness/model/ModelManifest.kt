package online.sybevo.harness.model

import org.json.JSONObject

/**
 * Манифест локальных моделей со встроенным GRAFT-fallback, чтобы загрузчик работал без сети.
 */
object ModelManifest {

  /** GRAFT-1B-Agentic Q6_K, ~926 MB. */
  val GRAFT = ModelSpec(
    id = "graft-1b-agentic-q6_k",
    fileName = "GRAFT-1B-agentic-Q6_K.gguf",
    url = "",
    bytes = 971_445_088L,
    sha256 = "",
    license = "Apache-2.0",
    title = "GRAFT-1B-Agentic Q6_K",
  )

  /** Встроенный список: ровно одна модель. */
  fun fallback(): List<ModelSpec> = listOf(GRAFT)

  /** Разбирает удалённый manifest в спеки. Записи без имени файла пропускаются. */
  fun parse(json: String): List<ModelSpec> {
    val models = JSONObject(json).optJSONArray("models") ?: return emptyList()
    return buildList {
      for (i in 0 until models.length()) {
        val o = models.optJSONObject(i) ?: continue
        val file = o.optString("file")
        if (file.isBlank()) continue
        add(ModelSpec(
          id = o.optString("id", file.removeSuffix(".gguf")),
          fileName = file,
          url = o.optString("url", ""),
          bytes = o.optLong("bytes", 0L),
          sha256 = o.optString("sha256", ""),
          license = o.optString("license", ""),
          title = o.optString("title", ""),
        ))
      }
    }
  }
}
