package online.sybevo.harness.model

/** A downloadable model: a checksummed file fetched from [url]. */
data class ModelSpec(
    val id: String,           // stable local key
    val fileName: String,     // on-disk name
    val url: String,          // where to fetch it
    val bytes: Long,          // expected size
    val sha256: String,       // expected SHA-256 of the file
    val license: String = "",
    val title: String = "",   // human-readable label; falls back to fileName
) {
    /**
     * A blank title (empty or only whitespace) falls back, so title "  " shows fileName.
     */
    fun titleOrName(): String = title.ifBlank { fileName }
}
