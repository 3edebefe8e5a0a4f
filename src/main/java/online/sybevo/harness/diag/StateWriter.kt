/*
 * Builds a JSON status snapshot from the app identity given at construction, the per-call screen
 * data, named counters and a TraceLog, and saves it to disk. write calls build, pretty-prints the
 * result with a two-space indent, writes it to a sibling .tmp file, and then moves that file over
 * the target, copying instead when delete or rename fails. Nothing is kept between calls except
 * the constructor fields.
 */
package online.sybevo.harness.diag

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import online.sybevo.harness.model.Kind

import org.json.JSONArray
import org.json.JSONObject

/**
 * Пишет снимок состояния в json-файл. Файл пишется через tmp → rename,
 * чтобы читатель не поймал полусобранный json.
 */
class StateWriter(
    private val appId: String,
    private val versionCode: Int,
    private val versionName: String,
    private val deviceId: String = ""
) {
    /** Собирает снимок состояния. [counters] — произвольные именованные счётчики. */
    fun build(
        screen: String,
        state: String,
        error: String,
        features: List<String>,
        model: String,
        kind: Kind,
        trace: TraceLog,
        counters: Map<String, Int> = emptyMap(),
        brain: JSONObject = JSONObject(),
        chat: JSONObject = JSONObject()
    ): JSONObject {
        val o = JSONObject()
        o.put("app", appId)
        o.put("vc", versionCode)
        o.put("vn", versionName)
        o.put("dev", deviceId)
        // ts is epoch milliseconds, while iso reads the clock again and formats it in the default
        // time zone without an offset, so the two fields can differ slightly.
        o.put("ts", System.currentTimeMillis())
        o.put("iso", isoNow())
        o.put("screen", screen)
        o.put("state", state)
        o.put("err", error)
        o.put("model", model)
        // Every Kind other than LOCAL is written as remote.
        o.put("kind", if (kind == Kind.LOCAL) "local" else "remote")
        // Если карточка мозга не передана — короткая сводка о способе подключения.
        o.put(
            "brain",
            if (brain.length() > 0) brain
            else JSONObject().put("kind", if (kind == Kind.LOCAL) "local" else "bridge")
        )
        // An empty chat object is replaced by a default with a blank profile and brain and an
        // empty profiles array, so readers still find these keys.
        o.put(
            "chat",
            if (chat.length() > 0) chat
            else JSONObject().put("profile", "").put("brain", "").put("profiles", JSONArray())
        )
        o.put("features", JSONArray(features))
        val c = JSONObject()
        counters.forEach { (k, v) -> c.put(k, v) }
        o.put("counters", c)
        // steps counts only the retained entries, which TraceLog caps; it is not the highest step
        // number.
        o.put("steps", trace.size())
        o.put("tools_ok", trace.okCount())
        o.put("tools_ms", trace.totalMs())
        // Последние 40 строк трейса, не длиннее 8192 символов.
        o.put("trace", trace.text(40).take(8192))
        return o
    }

    /** Записывает снимок в [file] и возвращает этот файл. */
    fun write(
        file: File,
        screen: String,
        state: String,
        error: String = "",
        features: List<String> = emptyList(),
        model: String = "",
        kind: Kind = Kind.REMOTE,
        trace: TraceLog = TraceLog(),
        counters: Map<String, Int> = emptyMap(),
        brain: JSONObject = JSONObject(),
        chat: JSONObject = JSONObject()
    ): File {
        val out = build(screen, state, error, features, model, kind, trace, counters, brain, chat)
        val text = out.toString(2)
        // A bare name such as File("state.json") has no parent, so it is rejected before anything
        // is written.
        val dir = file.parentFile ?: throw IllegalArgumentException("у файла состояния нет каталога")
        dir.mkdirs()
        // The temp file sits in the same directory, for example state.json.tmp beside state.json.
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // Если удалить старый файл или переименовать tmp не вышло — копируем вручную.
        if (file.exists() && !file.delete()) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        } else if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        return file
    }

    private fun isoNow(): String {
        // A new formatter is made on each call, so no instance is shared; Locale.US keeps the
        // digits ASCII.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        return f.format(Date())
    }
}
