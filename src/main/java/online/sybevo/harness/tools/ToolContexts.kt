package online.sybevo.harness.tools

import java.io.File
import java.io.IOException
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Готовые ToolContext для типовых сценариев — чтобы не собирать поля вручную.
 */
object ToolContexts {

    /**
     * Контекст для типового app-агента: UI-reflex + заметки + задачи + устройство.
     * [noteAdd]/[setTask] по умолчанию ничего не делают: заметка не добавляется (`false`),
     * задача не ставится (`null`); без [clipboard], [share] и [httpGet] буфер, «отдать файл»
     * и сеть не работают.
     */
    @JvmStatic
    @JvmOverloads
    fun forApp(
        appId: String,
        appVersion: String,
        work: File,
        roots: List<File>,
        device: DeviceAccess,
        screen: () -> String,
        openSection: (String) -> Boolean,
        appState: () -> JSONObject = { JSONObject() },
        noteAdd: (String) -> Boolean = { false },
        setTask: (String, String) -> String? = { _, _ -> null },
        clipboard: (String) -> Unit = { },
        share: (File) -> String? = { null },
        httpGet: (String) -> String = { throw IOException("сеть не подключена") },
    ): ToolContext = ToolContext(
        appId = appId, appVersion = appVersion, work = work, roots = roots,
        screen = { screen() },
        openSection = { section -> openSection(section) },
        appState = { appState() },
        noteAdd = noteAdd, setTask = setTask,
        clipboard = clipboard, share = share, httpGet = httpGet,
        device = device,
    )

    /** Контекст "только файлы + устройство" — без UI/заметок. */
    @JvmStatic
    fun minimal(appId: String, appVersion: String, work: File, device: DeviceAccess): ToolContext =
        ToolContext(
            appId = appId, appVersion = appVersion, work = work, roots = listOf(work),
            device = device,
        )
}
