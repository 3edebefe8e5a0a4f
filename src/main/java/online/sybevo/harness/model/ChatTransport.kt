package online.sybevo.harness.model

/**
 * Сетевой шов для [RemoteDirectRuntime]: POST [body] на [url] с ключом [apiKey],
 * ответ построчно в [onLine], результат — HTTP-код.
 */
interface ChatTransport {
    fun post(url: String, apiKey: String, body: String, onLine: (String) -> Unit): Int
}
