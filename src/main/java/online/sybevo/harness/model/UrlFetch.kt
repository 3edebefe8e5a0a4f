/*
 * Opens an HTTP download, resuming from a byte offset through a Range header, and returns the body
 * stream with its actual start position and its total size, or -1 if the size is unknown.
 */
package online.sybevo.harness.model

import java.net.HttpURLConnection
import java.net.URL

/** Реализация на HttpURLConnection: следует redirect и докачивает с [offset] через Range. */
class UrlFetch(
    private val connectTimeoutMs: Int = 20_000,
    private val readTimeoutMs: Int = 60_000,
) : ModelFetch {

    override fun open(url: String, offset: Long): Fetched {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "HarnessCore/1.0")
        // An offset of zero or less sends no Range header, so the full body is requested.
        if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")

        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect()
            throw ModelDownloadError("сервер ответил $code на $url")
        }

        val isRange = code == HttpURLConnection.HTTP_PARTIAL
        // A 200 reply means the server ignored Range and sent everything, so the stream starts at
        // 0 rather than at offset.
        val startAt = if (isRange) offset else 0L
        val totalSize = if (isRange) {
            // Content-Range: bytes 100-9999/10000 — общий размер после '/'
            (conn.getHeaderField("Content-Range") ?: "").substringAfter('/', "0").trim().toLongOrNull() ?: -1L
        } else {
            // A Content-Length of zero or a missing one becomes -1, meaning the size is unknown.
            conn.contentLengthLong.takeIf { it > 0 } ?: -1L
        }

        return Fetched(conn.inputStream, startAt, totalSize)
    }
}
