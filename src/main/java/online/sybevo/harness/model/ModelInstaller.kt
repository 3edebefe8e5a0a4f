package online.sybevo.harness.model

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Установщик модели: скачать по `spec.url`, проверить sha256 и размер,
 * поставить на место.
 *
 *  - файл пишется в [modelsDir]/[ModelSpec.fileName]; загрузка идёт в
 *    [ModelSpec.fileName].part, чтобы после обрыва докачивать, а не
 *    начинать с нуля;
 *  - после полной загрузки файл хэшируется потоком, не целиком в RAM;
 *  - неверный хэш или не GGUF = файл удаляется; неполный файл остаётся
 *    .part до следующего запуска; ошибки говорят по-русски;
 *  - готовый файл = [ModelSpec.fileName] нужных байт и нужного sha256.
 *
 * @param fetch способ скачать (по умолчанию [UrlFetch])
 */
class ModelInstaller(
    private val modelsDir: File,
    private val fetch: ModelFetch = UrlFetch(),
) {
    /** Прогресс для текстового статуса в настройках. */
    data class Progress(
        val state: String,      // "скачиваю" | "проверяю" | "готово" | "прервано" | "ошибка"
        val done: Long,
        val total: Long,
        val note: String = "",
    ) {
        /**
         * For example, done = 512 MiB and total = 2048 MiB gives 25. coerceIn caps at 100 if done
         * exceeds total, and an unknown total of 0 gives 0.
         */
        val percent: Int
            get() = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0

        fun text(): String = when (state) {
            "скачиваю" -> "скачиваю $percent% (${mb(done)} из ${mb(total)})"
            "проверяю" -> "проверяю sha256: ${mb(done)}"
            "готово" -> note.ifBlank { "готово" }
            "прервано" -> "прервано: $note; докачаем с ${mb(done)}"
            else -> "ошибка: $note"
        }

        fun json(): JSONObject = JSONObject()
            .put("state", state).put("done", done).put("total", total)
            .put("percent", percent).put("text", text())

        companion object {
            /** Байты в «XX МБ»: МБ = 2²⁰ байт. */
            fun mb(b: Long): String = String.format(Locale.US, "%.0f МБ", b.toDouble() / 1_048_576.0)
        }
    }

    fun target(spec: ModelSpec): File = File(modelsDir, spec.fileName)

    fun partial(spec: ModelSpec): File = File(modelsDir, spec.fileName + ".part")

    /** Установлено: файл на месте, нужная длина. */
    fun isInstalled(spec: ModelSpec): Boolean {
        val f = target(spec)
        // Only the length is compared, with no hash. install re-hashes before trusting an existing
        // file.
        return f.isFile && f.length() == spec.bytes
    }

    /**
     * Скачать, проверить, поставить. Бросает [ModelDownloadError] по-русски
     * при любой проблеме (сеть, размер, sha256, формат); недокачанный файл
     * остаётся .part для докачки. Блокирует поток вызова: зови из фона.
     *
     * @param onProgress зовётся в начале, примерно каждые 2 МиБ и на проверке
     */
    fun install(spec: ModelSpec, onProgress: (Progress) -> Unit = {}): File {
        if (spec.url.isBlank())
            throw ModelDownloadError(
                "адрес модели не задан: укажи url в models.json " +
                    "(решение владельца: где держим файл)"
            )
        if (spec.bytes <= 0)
            throw ModelDownloadError("в манифесте модели не указан размер")
        // The manifest hash must be 64 characters long, matching the hex form of a 32-byte SHA-256
        // digest.
        if (spec.sha256.length != 64)
            throw ModelDownloadError(
                "в манифесте модели нет sha256 (нужно 64 hex-символа)"
            )
        modelsDir.mkdirs()
        if (!modelsDir.isDirectory)
            throw ModelDownloadError("каталог моделей не создан: $modelsDir")

        val dest = target(spec)
        val part = partial(spec)
        if (dest.isFile) {
            // A file with the right size and hash returns without touching the network.
            if (dest.length() == spec.bytes && sha256(dest).equals(spec.sha256, ignoreCase = true)) {
                onProgress(Progress("готово", dest.length(), spec.bytes,
                    "уже установлена: ${spec.fileName}"))
                return dest
            }
            dest.delete() // файл на месте цели не совпал: ставим заново
        }

        var offset = if (part.isFile) part.length() else 0L
        // An offset equal to spec.bytes is kept, and the fetch below is skipped so the file goes
        // straight to verification.
        if (offset > spec.bytes) {
            // .part длиннее целевой модели: чужой/битый, докачка не сойдётся
            part.delete()
            offset = 0
        }
        if (offset > 0)
            onProgress(Progress("скачиваю", offset, spec.bytes,
                "докачиваю с ${Progress.mb(offset)}"))

        if (offset < spec.bytes) {
            val f: Fetched = try {
                fetch.open(spec.url, offset)
            } catch (e: ModelDownloadError) {
                throw e
            } catch (e: Exception) {
                throw ModelDownloadError(
                    "сеть не дала файл: ${e.message ?: e.javaClass.simpleName}"
                )
            }
            // A totalBytes of zero or less means the server did not report a size, so this check is
            // skipped and only the length check after download applies.
            if (f.totalBytes > 0 && f.totalBytes != spec.bytes) {
                f.close()
                throw ModelDownloadError(
                    "сервер отдаёт ${f.totalBytes} Б, в манифесте ${spec.bytes} Б " +
                        "— это другая версия модели"
                )
            }
            // Поток начался с нуля, а не с offset: качаем целиком заново.
            if (f.startOffset == 0L && offset > 0) {
                part.delete()
                offset = 0
            }

            var written = offset
            try {
                // Mode "rw" keeps existing bytes, and seek(offset) appends after what the .part
                // already holds. If the server restarted from zero, the .part was deleted above, so
                // writing starts in an empty file.
                RandomAccessFile(part, "rw").use { out ->
                    out.seek(offset)
                    val buf = ByteArray(BUF)
                    var lastTick = 0L
                    onProgress(Progress("скачиваю", written, spec.bytes))
                    f.stream.use { inp ->
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            written += n
                            // прогресс не чаще чем раз в 2 МиБ
                            if (written - lastTick >= 2L * 1024 * 1024) {
                                onProgress(Progress("скачиваю", written, spec.bytes))
                                lastTick = written
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Полуфайл остаётся .part: следующий запуск докачает.
                throw ModelDownloadError(
                    "закачка прервана на ${Progress.mb(written)}: " +
                        "${e.message ?: e.javaClass.simpleName}"
                )
            }
        }

        // A stream that ends early finishes without an exception, so a short file is caught only
        // here. The .part is kept so the next run can resume from its length.
        if (part.length() != spec.bytes)
            throw ModelDownloadError(
                "скачано ${part.length()} Б из ${spec.bytes} Б — файл неполный, " +
                    "докачаем при следующем запуске"
            )

        onProgress(Progress("проверяю", part.length(), spec.bytes))
        val got = sha256(part)
        if (!got.equals(spec.sha256, ignoreCase = true)) {
            part.delete() // неверный хэш = файл никуда не встаёт, с нуля
            throw ModelDownloadError(
                "sha256 не совпал: получено $got, в манифесте ${spec.sha256}; " +
                    "файл удалён"
            )
        }
        // The header is checked only after the hash matches, so a deleted file here had the right
        // hash but not the GGUF magic.
        if (!looksLikeGguf(part)) {
            part.delete()
            throw ModelDownloadError("файл не похож на GGUF (нет заголовка GGUF); файл удалён")
        }
        // The old target is removed first because File.renameTo is platform-dependent and may
        // refuse to overwrite. If the rename still fails, the copy-then-delete fallback below is
        // used.
        if (dest.exists()) dest.delete()
        if (!part.renameTo(dest)) {
            // rename не удался: копия + удаление
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
        // This also covers the copy fallback, confirming the final file has the manifest size.
        if (!dest.isFile || dest.length() != spec.bytes)
            throw ModelDownloadError("файл не встал на место после проверки: ${dest.absolutePath}")

        onProgress(Progress("готово", dest.length(), spec.bytes,
            "модель установлена: ${spec.fileName}"))
        return dest
    }

    /** Убрать модель и недокачку. */
    fun remove(spec: ModelSpec): Boolean {
        val a = target(spec).delete()
        val b = partial(spec).delete()
        // Returns true if at least one of the two files was deleted.
        return a || b
    }

    /**
     * Поставить модель из локального файла. Та же валидация, что в [install]:
     * размер, sha256, GGUF, подмена через .part.
     *
     * @param source файл модели на диске (проверяется по размеру и sha256)
     */
    fun installFromFile(spec: ModelSpec, source: File, onProgress: (Progress) -> Unit = {}): File {
        if (!source.isFile)
            throw ModelDownloadError("файл модели не найден: ${source.absolutePath}")
        if (spec.bytes <= 0)
            throw ModelDownloadError("в манифесте модели не указан размер")
        if (spec.sha256.length != 64)
            throw ModelDownloadError("в манифесте модели нет sha256")
        modelsDir.mkdirs()
        val dest = target(spec)
        val part = partial(spec)
        if (dest.isFile && dest.length() == spec.bytes &&
            sha256(dest).equals(spec.sha256, ignoreCase = true)
        ) {
            onProgress(Progress("готово", dest.length(), spec.bytes,
                "уже установлена: ${spec.fileName}"))
            return dest
        }
        onProgress(Progress("проверяю", 0, spec.bytes,
            "копирую из ${source.absolutePath}"))
        var copied = 0L
        try {
            source.inputStream().use { inp ->
                RandomAccessFile(part, "rw").use { out ->
                    out.setLength(0)
                    val buf = ByteArray(BUF)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        copied += n
                        // прогресс примерно раз в 8 МиБ
                        if (copied % (8L * 1024 * 1024) < BUF)
                            onProgress(Progress("скачиваю", copied, spec.bytes))
                    }
                }
            }
        } catch (e: Exception) {
            throw ModelDownloadError(
                "копия прервана на ${Progress.mb(copied)}: " +
                    (e.message ?: e.javaClass.simpleName)
            )
        }
        if (part.length() != spec.bytes)
            throw ModelDownloadError(
                "в источнике ${part.length()} Б, в манифесте ${spec.bytes} Б — это не та модель"
            )
        onProgress(Progress("проверяю", part.length(), spec.bytes))
        val got = sha256(part)
        if (!got.equals(spec.sha256, ignoreCase = true)) {
            part.delete()
            throw ModelDownloadError(
                "sha256 не совпал: получено $got, в манифесте ${spec.sha256}; файл удалён"
            )
        }
        if (!looksLikeGguf(part)) {
            part.delete()
            throw ModelDownloadError("файл не похож на GGUF; файл удалён")
        }
        if (dest.exists()) dest.delete()
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true); part.delete()
        }
        onProgress(Progress("готово", dest.length(), spec.bytes,
            "модель установлена: ${spec.fileName}"))
        return dest
    }

    /** sha256 файла потоком (модели большие, целиком в память нельзя). */
    fun sha256(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inp ->
            val buf = ByteArray(BUF)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                sha.update(buf, 0, n)
            }
        }
        val hex = StringBuilder(64)
        // Masking stops sign extension. For example, byte -1 becomes 255, giving "ff" rather than
        // "ffffffff".
        for (b in sha.digest()) hex.append(String.format(Locale.US, "%02x", b.toInt() and 0xFF))
        return hex.toString()
    }

    private fun looksLikeGguf(file: File): Boolean {
        return try {
            val head = ByteArray(4)
            // A file shorter than 4 bytes leaves trailing zeros in head, so it reads as not GGUF
            // instead of throwing.
            file.inputStream().use { it.read(head) }
            String(head, Charsets.US_ASCII) == "GGUF"
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * A 1 MiB buffer is shared by download, copy and hashing, so memory stays flat regardless
         * of model size.
         */
        private const val BUF = 1024 * 1024          // 1 МиБ буфер копирования
    }
}
