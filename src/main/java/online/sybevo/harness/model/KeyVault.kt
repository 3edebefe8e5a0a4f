/*
 * Persists one API key under a single name: its UTF-8 bytes are sealed by the SecretBox and stored
 * as lowercase hex. load reverses these steps and returns null if any of them fails. has only
 * checks that a non-blank string is stored and does not try to decrypt it.
 */
package online.sybevo.harness.model

/**
 * Хранилище BYOK-ключей: ключ шифруется [box], кладётся в [store] под именем [name].
 */
class KeyVault(private val store: BlobStore, private val box: SecretBox = AndroidSecretBox, private val name: String = "brain.key") {
  fun save(apiKey: String) {
    val key = apiKey.trim()
    // Input that is blank after trimming deletes the entry instead of sealing empty bytes.
    if (key.isEmpty()) { store.remove(name); return }
    store.put(name, toHex(box.seal(key.toByteArray(Charsets.UTF_8))))
  }

  fun load(): String? {
    val hex = store.get(name) ?: return null
    val blob = fromHex(hex) ?: return null
    return try {
      // Both a null result from open and blank plaintext count as no key.
      String(box.open(blob) ?: return null, Charsets.UTF_8).ifBlank { null }
    } catch (_: Exception) {
      null // ключ не расшифровался — считаем, что ключа нет
    }
  }

  fun has(): Boolean = !store.get(name).isNullOrBlank()
  fun clear() { store.remove(name) }

  companion object {
    private const val HEX = "0123456789abcdef"
    fun toHex(bytes: ByteArray): String = buildString(bytes.size * 2) {
      // The high nibble comes first, so byte 0xAF (-81) becomes "af".
      for (b in bytes) { val v = b.toInt() and 0xFF; append(HEX[v ushr 4]).append(HEX[v and 0xF]) }
    }

    /**
     * Accepts only the lowercase hex that toHex writes. An odd length or any other character,
     * uppercase included, gives null; "0aff" decodes to 0x0A, 0xFF.
     */
    fun fromHex(text: String): ByteArray? {
      if (text.length % 2 != 0) return null
      val out = ByteArray(text.length / 2)
      for (i in out.indices) {
        val hi = HEX.indexOf(text[i * 2]); val lo = HEX.indexOf(text[i * 2 + 1])
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
      }
      return out
    }
  }
}
