package online.sybevo.harness.model

import java.io.Closeable
import java.io.InputStream

/**
 * Открытая загрузка: поток данных, смещение, с которого он начался, и полный размер файла
 * (-1, если сервер его не сообщил).
 */
class Fetched(val stream: InputStream, val startOffset: Long, val totalBytes: Long) : Closeable {
    override fun close() = stream.close()
}
