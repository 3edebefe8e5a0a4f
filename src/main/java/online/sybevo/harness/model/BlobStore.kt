package online.sybevo.harness.model

/** Простое хранилище строк по имени (для [KeyVault]). */
interface BlobStore {
    fun put(name: String, value: String)
    fun get(name: String): String?
    fun remove(name: String)
}
