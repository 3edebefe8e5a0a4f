/*
 * Turns the bridge's profile-list JSON into Profile values and supplies display labels plus a
 * built-in fallback registry. Ids are normalised everywhere by trimming and lowercasing: parse
 * lowercases entry ids, idOf maps a blank id to DEFAULT_ID, and find normalises the wanted id the
 * same way, so lookups match parsed entries. parse and defaultOf do not throw on malformed JSON;
 * they fall back to an empty list or to DEFAULT_ID. The object holds no state, so its functions
 * can be called in any order.
 */
package online.sybevo.harness.profiles

import org.json.JSONArray
import org.json.JSONObject

object Profiles {

    const val DEFAULT_ID = "lama"

    /** Нормализованный id профиля; пусто — [DEFAULT_ID]. */
    fun idOf(value: String?): String {
        // Null and whitespace-only input both become empty, so " LAMA " gives "lama" and "   "
        // gives DEFAULT_ID.
        val id = (value ?: "").trim().lowercase()
        return if (id.isEmpty()) DEFAULT_ID else id
    }

    /** Подпись состояния профиля для показа; неизвестное состояние возвращается как есть. */
    fun stateText(state: String?, brain: String?): String {
        val s = (state ?: "").trim().lowercase()
        val b = (brain ?: "").trim().lowercase()
        // Unknown states come back trimmed and lowercased, so " Paused " becomes "paused".
        return when {
            s == "busy" -> "занят"
            s == "online" -> "на связи"
            // A missing or offline state depends on brain: state null with brain " Hermes " gives
            // "только телефон", while brain "local" gives "выключен".
            s.isEmpty() || s == "offline" -> if (b == "hermes") "только телефон" else "выключен"
            else -> s
        }
    }

    /** Кто ответил по значению brain: "hermes" — "pc", "llm"/"local" — "local", иначе как есть. */
    fun whoAnswered(brain: String?): String =
        when (val b = (brain ?: "").trim().lowercase()) {
            "hermes" -> "pc"
            "llm", "local" -> "local"
            else -> b
        }

    /**
     * Разбор ответа моста: { default, profiles: [...] }.
     * Ошибка разбора или нет списка — пустой список; записи без id пропускаются.
     */
    fun parse(body: String): List<Profile> {
        val out = ArrayList<Profile>()
        // Malformed JSON or a top-level array makes the constructor throw, and that yields an
        // empty list instead of an exception.
        val root = try {
            JSONObject(body)
        } catch (e: Exception) {
            return out
        }
        // A missing "profiles" key, or one that is not an array, also gives an empty list.
        val arr = root.optJSONArray("profiles") ?: return out
        for (i in 0 until arr.length()) {
            // Elements that are not objects are skipped, and the loop goes on with the next index.
            val o = arr.optJSONObject(i) ?: continue
            // Duplicate ids are not merged; both are kept, and find returns the first.
            val id = o.optString("id").trim().lowercase()
            if (id.isEmpty()) continue
            // Without a limits object, the step limit and time limit read as 0 and dangerous reads
            // as false.
            val limits = o.optJSONObject("limits") ?: JSONObject()
            // Missing string fields read as empty strings; available is true when the key is
            // absent, and also when its value cannot be read as a boolean.
            out.add(
                Profile(
                    id = id,
                    title = o.optString("title"),
                    brain = o.optString("brain"),
                    scope = o.optString("scope"),
                    state = o.optString("state"),
                    endpoint = o.optString("endpoint"),
                    available = if (o.has("available")) o.optBoolean("available", true) else true,
                    stepLimit = limits.optInt("steps", 0),
                    timeLimitSec = limits.optInt("seconds", 0),
                    dangerous = limits.optBoolean("dangerous", false),
                    tools = strings(o.optJSONArray("tools")),
                    skills = strings(o.optJSONArray("skills")),
                )
            )
        }
        return out
    }

    /** id профиля по умолчанию из ответа моста; пусто или ошибка разбора — [DEFAULT_ID]. */
    fun defaultOf(body: String): String = try {
        // A missing "default" reads as empty, and idOf turns that into DEFAULT_ID.
        idOf(JSONObject(body).optString("default"))
    } catch (e: Exception) {
        DEFAULT_ID
    }

    /** Профиль по id или null. */
    fun find(list: List<Profile>, id: String?): Profile? {
        // A null or blank id looks for DEFAULT_ID.
        val want = idOf(id)
        return list.find { it.id == want }
    }

    /**
     * An absent array gives an empty list; empty entries are dropped, so tools and skills never
     * contain "".
     */
    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i)
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    /** Встроенный реестр профилей — для показа, пока нет ответа моста. */
    fun defaultRegistry(): List<Profile> {
        val lama = Profile(
            id = DEFAULT_ID,
            title = "Лама — оркестратор",
            brain = "hermes",
            scope = "оркестрация флота: доска задач, очередь, приёмка, журнал; отвечает и в Telegram, и в чате приложения",
            stepLimit = 10,
            timeLimitSec = 900,
            dangerous = false,
            tools = listOf("app_state", "version", "materials", "queue", "signature", "set_task"),
            skills = listOf(
                "work-journal", "product-pitfalls", "scheduled-jobs-and-reminders",
                "agent-shared-memory", "kanban-orchestrator"
            ),
        )
        val platform = Profile(
            id = "platform",
            title = "Платформа — сборка и проверка",
            brain = "hermes",
            scope = "домен платформы, боевой сервер, кабинет и приложения платформы: правки по заданию, сборка, проверка делом",
            stepLimit = 12,
            timeLimitSec = 1200,
            dangerous = true,
            tools = listOf("app_state", "version", "materials", "queue", "signature"),
            skills = listOf(
                "live-server-change-safety", "server-safety-check", "deploy-state-verification",
                "feature-acceptance", "code-quality-gate"
            ),
        )
        val rustore = Profile(
            id = "rustore",
            title = "Rustore — код и тесты",
            brain = "hermes",
            scope = "код и тесты приложений: сборки, разбор падений, проверка на телефоне",
            stepLimit = 8,
            timeLimitSec = 600,
            dangerous = false,
            tools = listOf("app_state", "version", "materials"),
            skills = listOf(
                "android-apk-build", "android-phone-over-adb", "red-tests-as-contract", "product-pitfalls"
            ),
        )
        // Only this entry sets available to false explicitly.
        val local = Profile(
            id = "local",
            title = "Телефон — офлайн",
            brain = "local",
            scope = "ответ на самом телефоне, без сервера и компьютера; локальная модель в этой сборке не подключена",
            available = false,
            stepLimit = 1,
            timeLimitSec = 60,
            dangerous = false,
            tools = listOf("app_state", "version"),
        )
        // The order is fixed: the default profile comes first, then platform, rustore and local.
        return listOf(lama, platform, rustore, local)
    }
}
