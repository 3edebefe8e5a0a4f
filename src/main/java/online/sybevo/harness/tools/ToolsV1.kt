/*
 * Builds the agent's tool set. Each ToolSpec pairs an id, a title, a description, a JSON argument
 * schema and a risk level with a handler that takes the parsed args and a ToolContext. Every
 * handler first checks its arguments against size limits, allow-lists or PathGuard roots, and only
 * then calls the context bridge. Expected failures come back as ToolResult.fail rather than as
 * exceptions. The only shared state is the constant lists, and they are read but never changed.
 */
package online.sybevo.harness.tools

import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Инструменты v1: файлы, сеть, буфер и прочие действия даёт мост ToolContext.
 */
object ToolsV1 {

    /**
     * The limit is 65536 bytes and is checked against file.length() before any read, so a
     * 70000-byte file is refused outright rather than returned cut short.
     */
    const val READ_LIMIT = 64 * 1024          // тяжёлый файл → отказ, не целиком
    /**
     * The limit is 2097152, and it is compared with the length of the response string, so it
     * counts characters, not bytes.
     */
    const val HTTP_LIMIT = 2 * 1024 * 1024    // ответ HTTP шире — отказ
    /**
     * A host passes if it equals an entry or ends with "." plus the entry, so any subdomain of a
     * listed domain passes but a longer name that merely shares the last letters does not.
     */
    val DOMAINS = listOf("maker-site.example", "partner-site.example", "yandex.ru", "wikipedia.org", "github.com")
    /**
     * Entries with a trailing space need an argument after them; entries without one match the
     * bare command (cmd == it.trim()) or anything that starts with it.
     */
    val CMD_PREFIXES = listOf("ls", "pwd", "cat ", "df", "du ", "echo ", "id", "date", "uname", "find .", "wc ")
    /**
     * These are plain substring checks on the whole trimmed command, run before the prefix check,
     * so a match anywhere, even inside quotes, rejects it; "echo a;b" fails on ";".
     */
    val CMD_FORBIDDEN = listOf("rm ", "rm -", ">", ">>", "dd ", "mkfs", "su ", "sudo", "chmod", "chown", "curl", "wget", "sh ", "exec ", "&",
        ";", "|", "`", "$(", "\${", "<", "\n", "\r")
    // Действия find, которые удаляют, запускают или пишут файлы: сверяются с началом слова.
    val FIND_FORBIDDEN = listOf("-delete", "-execdir", "-ok", "-fprint", "-fls")

    /**
     * Each call creates new ToolSpec instances in this fixed order.
     */
    fun build(): List<ToolSpec> = listOf(
        appState(), listDir(), readFile(), writeFile(),
        openSection(), httpGet(), shellApp(),
        clipboardSet(), shareFile(), noteAdd(), setTask(),
    )

    fun registry() = ToolRegistry(build())

    /**
     * Takes no arguments; the result is the string form of whatever ctx.appState() returns.
     */
    fun appState() = ToolSpec(
        id = "app_state",
        title = "Состояние приложения",
        description = "версия, экран, статусы и счётчики приложения. аргументов нет",
        schema = obj("type" to "object", "properties" to JSONObject()),
        risk = Risk.READ,
    ) { _, ctx -> ToolResult.ok(ctx.appState().toString()) }

    fun listDir() = ToolSpec(
        id = "list_dir",
        title = "Список файлов",
        description = "содержимое разрешённого каталога: имена, размер, признак папки",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("path", JSONObject().put("type", "string")
                .put("description", "каталог; пусто — рабочий")),
            "required" to JSONArray(),
        ),
        risk = Risk.READ,
    ) { args, ctx ->
        val pathArg = args.optString("path").ifBlank { ctx.work.absolutePath }
        // A blank path falls back to the working directory; resolve returns null for anything
        // outside ctx.roots.
        val dir = PathGuard.resolve(ctx.roots, pathArg)
            ?: return@ToolSpec ToolResult.fail("путь вне разрешённых каталогов: $pathArg (можно: ${PathGuard.rootsText(ctx.roots)})")
        if (!dir.isDirectory) return@ToolSpec ToolResult.fail("это не каталог: ${dir.name}")
        // Directories come first because false sorts before true, then names follow without regard
        // to case; if listFiles returns null, the list is empty.
        val items = dir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        val arr = JSONArray()
        // Only the first 200 entries are sent, but "count" carries the full size, so count 350
        // with 200 items tells the caller the list was cut.
        items.take(200).forEach { f ->
            arr.put(JSONObject().put("name", f.name).put("dir", f.isDirectory).put("size", if (f.isFile) f.length() else 0L))
        }
        ToolResult.ok(JSONObject().put("path", dir.absolutePath).put("count", items.size).put("items", arr).toString())
    }

    fun readFile() = ToolSpec(
        id = "read_file",
        title = "Прочитать файл",
        description = "текст файла до 64 КБ, только из разрешённых каталогов",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("path", JSONObject().put("type", "string")),
            "required" to JSONArray().put("path"),
        ),
        risk = Risk.READ,
    ) { args, ctx ->
        val pathArg = args.optString("path")
        // Reading resolves against every root in ctx.roots, while write_file below allows only
        // ctx.work.
        val file = PathGuard.resolve(ctx.roots, pathArg)
            ?: return@ToolSpec ToolResult.fail("файл вне разрешённых каталогов: $pathArg")
        if (!file.isFile) return@ToolSpec ToolResult.fail("файла нет: ${file.name}")
        if (file.length() > READ_LIMIT)
            return@ToolSpec ToolResult.fail("файл больше 64 КБ (${file.length()} Б) — читать целиком нельзя")
        try { ToolResult.ok(file.readText()) }
        catch (e: Exception) { ToolResult.fail("не удалось прочитать: ${e.message ?: "ошибка чтения"}") }
    }

    fun writeFile() = ToolSpec(
        id = "write_file",
        title = "Записать файл",
        description = "запись в рабочий каталог приложения; прежняя версия сохраняется рядом как .bak",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject()
                .put("path", JSONObject().put("type", "string"))
                .put("text", JSONObject().put("type", "string")),
            "required" to JSONArray().put("path").put("text"),
        ),
        risk = Risk.WRITE, idempotent = false,
    ) { args, ctx ->
        val pathArg = args.optString("path")
        val text = args.optString("text")
        // Only ctx.work is passed to resolve, so files in the other readable roots cannot be
        // written.
        val file = PathGuard.resolve(listOf(ctx.work), pathArg)
            ?: return@ToolSpec ToolResult.fail("писать можно только в рабочий каталог ${ctx.work.absolutePath}")
        var backup = ""
        // A backup is made only when the file already exists. If the copy fails, the write is
        // abandoned, so the old content is never replaced without a copy. notes.txt goes to
        // notes.txt.bak, and an older .bak is overwritten, so only one previous version is kept.
        if (file.isFile) {
            val bak = File(file.parentFile, "${file.name}.bak")
            try { file.copyTo(bak, overwrite = true); backup = bak.name }
            catch (e: Exception) { return@ToolSpec ToolResult.fail("не удалось сделать копию прежнего файла: ${e.message}") }
        }
        try {
            // Missing parent folders are created inside the resolved path; the mkdirs result is
            // ignored, and a failure surfaces from writeText.
            file.parentFile?.mkdirs()
            file.writeText(text, Charsets.UTF_8)
            // "bytes" is the length on disk after a UTF-8 write, so Cyrillic text gives more bytes
            // than characters.
            ToolResult.ok(JSONObject().put("path", file.absolutePath).put("bytes", file.length())
                .put("backup", backup).toString())
        } catch (e: Exception) {
            ToolResult.fail("не удалось записать: ${e.message}")
        }
    }

    fun openSection() = ToolSpec(
        id = "open_section",
        title = "Открыть раздел",
        description = "переход в раздел приложения: main, chat, tools, settings",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("section", JSONObject().put("type", "string")),
            "required" to JSONArray().put("section"),
        ),
        risk = Risk.WRITE,
    ) { args, ctx ->
        val section = args.optString("section").lowercase()
        // The section is lowercased first, so "Chat" becomes "chat"; ctx alone decides whether the
        // section exists.
        if (ctx.openSection(section)) ToolResult.ok("открыт раздел $section")
        else ToolResult.fail("раздела «$section» в приложении нет")
    }

    fun httpGet() = ToolSpec(
        id = "http_get",
        title = "Запрос в интернет",
        description = "GET с белым списком доменов, ответ до 2 МБ",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("url", JSONObject().put("type", "string")),
            "required" to JSONArray().put("url"),
        ),
        risk = Risk.READ, timeoutMs = 30_000,
    ) { args, ctx ->
        val url = args.optString("url")
        // Non-http(s) schemes and unparsable strings both yield null and are reported as "not an
        // address".
        val host = host(url)
            ?: return@ToolSpec ToolResult.fail("это не адрес: $url")
        if (DOMAINS.none { host == it || host.endsWith(".$it") })
            return@ToolSpec ToolResult.fail("домен $host не в белом списке (можно: ${DOMAINS.joinToString(", ")})")
        try {
            val body = ctx.httpGet(url)
            // The body has already been fetched in full by this point; the size check only decides
            // whether it is returned.
            if (body.length > HTTP_LIMIT)
                return@ToolSpec ToolResult.fail("ответ больше 2 МБ (${body.length} Б)")
            ToolResult.ok(body.take(HTTP_LIMIT))
        } catch (e: Exception) {
            ToolResult.fail("запрос не прошёл: ${e.message ?: "нет сети"}")
        }
    }

    fun shellApp() = ToolSpec(
        id = "shell_app",
        title = "Команда в приложении",
        description = "безопасная команда в приватном каталоге приложения из белого списка",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("cmd", JSONObject().put("type", "string")),
            "required" to JSONArray().put("cmd"),
        ),
        risk = Risk.DANGEROUS, timeoutMs = 10_000, idempotent = false,
    ) { args, ctx ->
        val cmd = args.optString("cmd").trim()
        if (cmd.isEmpty()) return@ToolSpec ToolResult.fail("пустая команда")
        // The checks run in this order: forbidden substrings, then the prefix allow-list, then
        // find actions, then argument paths.
        if (CMD_FORBIDDEN.any { cmd.contains(it) })
            return@ToolSpec ToolResult.fail("команда содержит запрещённое «${CMD_FORBIDDEN.first { cmd.contains(it) }}»")
        val allowed = CMD_PREFIXES.any { cmd == it.trim() || cmd.startsWith(it) }
        if (!allowed)
            return@ToolSpec ToolResult.fail("команда вне белого списка (можно: ${CMD_PREFIXES.joinToString(", ")})")
        // words strips quotes and backslashes, so -de'lete' is seen as -delete. Matching is done
        // on the start of each word, so -fprintf, -fprint0 and -okdir are also caught.
        if (cmd.startsWith("find")) FIND_FORBIDDEN.firstOrNull { f -> words(cmd).any { it.startsWith(f) } }
            ?.let { return@ToolSpec ToolResult.fail("команда содержит запрещённое «$it»") }
        // echo файлов не читает: его слова — текст, а не пути.
        if (!cmd.startsWith("echo ") && !argsInside(cmd, ctx.roots, ctx.work))
            // Relative arguments are resolved against ctx.work, the same directory the process
            // runs in below.
            return@ToolSpec ToolResult.fail("путь вне разрешённых каталогов (можно: ${PathGuard.rootsText(ctx.roots)})")
        try {
            // The command runs under sh -c with ctx.work as its working directory, and stderr is
            // merged into stdout.
            val proc = ProcessBuilder("/system/bin/sh", "-c", cmd)
                .directory(ctx.work)
                .redirectErrorStream(true)
                .start()
            // Closing stdin gives EOF at once to any command that reads input, instead of leaving
            // it waiting.
            proc.outputStream.close()
            // вывод читается до ожидания, иначе полный канал блокирует процесс
            val out = proc.inputStream.bufferedReader().readText().take(16 * 1024)
            // The exit code is ignored; the captured text is returned whether the command
            // succeeded or not.
            proc.waitFor()
            ToolResult.ok(out.ifBlank { "(пусто)" })
        } catch (e: Exception) {
            ToolResult.fail("команда не выполнилась: ${e.message}")
        }
    }

    fun clipboardSet() = ToolSpec(
        id = "clipboard_set",
        title = "Текст в буфер",
        description = "положить текст в буфер обмена; до 8 КБ",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("text", JSONObject().put("type", "string")),
            "required" to JSONArray().put("text"),
        ),
        risk = Risk.WRITE,
    ) { args, ctx ->
        val text = args.optString("text")
        // The limit counts characters (8192), not bytes.
        if (text.length > 8 * 1024)
            return@ToolSpec ToolResult.fail("текст больше 8 КБ")
        ctx.clipboard(text)
        ToolResult.ok("скопировано, ${text.length} символов")
    }

    fun shareFile() = ToolSpec(
        id = "share_file",
        title = "Отдать файл",
        description = "поделиться файлом из разрешённых каталогов через системное меню",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("path", JSONObject().put("type", "string")),
            "required" to JSONArray().put("path"),
        ),
        risk = Risk.WRITE,
    ) { args, ctx ->
        val pathArg = args.optString("path")
        val file = PathGuard.resolve(ctx.roots, pathArg)
            ?: return@ToolSpec ToolResult.fail("файл вне разрешённых каталогов")
        if (!file.isFile) return@ToolSpec ToolResult.fail("файла нет: ${file.name}")
        // A null from share is read as meaning nothing can receive the file.
        val result = ctx.share(file)
            ?: return@ToolSpec ToolResult.fail("отдать файл не получилось: нет получателя")
        ToolResult.ok(result)
    }

    fun noteAdd() = ToolSpec(
        id = "note_add",
        title = "Заметка",
        description = "записать заметку или напоминание в локальную память",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject().put("text", JSONObject().put("type", "string")),
            "required" to JSONArray().put("text"),
        ),
        risk = Risk.WRITE,
    ) { args, ctx ->
        val text = args.optString("text").trim()
        if (text.isEmpty()) return@ToolSpec ToolResult.fail("пустая заметка")
        if (ctx.noteAdd(text)) ToolResult.ok("заметка записана")
        else ToolResult.fail("память недоступна")
    }

    fun setTask() = ToolSpec(
        id = "set_task",
        title = "Задача на доску",
        description = "поставить задачу агенту через мост: заголовок и подробности",
        schema = obj(
            "type" to "object",
            "properties" to JSONObject()
                .put("title", JSONObject().put("type", "string"))
                .put("detail", JSONObject().put("type", "string")),
            "required" to JSONArray().put("title"),
        ),
        risk = Risk.WRITE, idempotent = false,
    ) { args, ctx ->
        val title = args.optString("title").trim()
        if (title.isEmpty()) return@ToolSpec ToolResult.fail("у задачи нет заголовка")
        // "detail" is optional, and optString yields an empty string when it is missing; a null id
        // from the bridge becomes a failure.
        val id = ctx.setTask(title, args.optString("detail"))
            ?: return@ToolSpec ToolResult.fail("мост не принял задачу: нет связи")
        ToolResult.ok("задача поставлена: $id")
    }

    /**
     * Drops the command name, then removes quote and backslash characters from each token. "cat 'a
     * b'" splits into "'a" and "b'", which become "a" and "b", each checked as a path.
     */
    private fun words(cmd: String): List<String> =
        cmd.split(Regex("\\s+")).drop(1)
            .map { it.replace("'", "").replace("\"", "").replace("\\", "") }

    // У find пути только до первого выражения; дальше шаблоны и режимы (-perm /222).
    private fun argsInside(cmd: String, roots: List<File>, work: File): Boolean =
        words(cmd).let { w -> if (cmd.startsWith("find")) w.takeWhile { !it.startsWith("-") && it != "(" && it != "!" } else w }
            .filter { it.isNotEmpty() && !it.startsWith("-") }
            .all { !it.startsWith("~") && PathGuard.resolve(roots, if (it.startsWith("/")) it else File(work, it).absolutePath) != null }

    /**
     * Any parse error gives null, and so does a URI with no host, such as "http:foo".
     */
    private fun host(url: String): String? = try {
        val u = URI(url)
        if (u.scheme != "http" && u.scheme != "https") null else u.host?.lowercase()
    } catch (e: Exception) { null }

    /**
     * Pairs are put in the order given, so a repeated key keeps its last value.
     */
    private fun obj(vararg pairs: Pair<String, Any>): JSONObject {
        val o = JSONObject()
        pairs.forEach { (k, v) -> o.put(k, v) }
        return o
    }
}
