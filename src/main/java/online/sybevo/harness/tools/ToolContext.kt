package online.sybevo.harness.tools

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Per-session context passed to tools. All callbacks have no-op defaults.
 */
class ToolContext(
    val appId: String,
    val appVersion: String,
    val work: File,
    // Allowed file roots; by default only the work directory.
    val roots: List<File> = listOf(work),
    val screen: () -> String = { "" },
    // Opens an app section by name; returns false if it could not be opened.
    val openSection: (String) -> Boolean = { false },
    val clipboard: (String) -> Unit = { },
    val share: (File) -> String? = { null },
    val noteAdd: (String) -> Boolean = { false },
    val setTask: (String, String) -> String? = { _, _ -> null },
    // By default there is no network: every request throws.
    val httpGet: (String) -> String = { throw IOException("сеть не подключена") },
    // Read-only snapshot of the app state; empty by default.
    val appState: () -> JSONObject = {
        JSONObject()
    },
    val device: DeviceAccess = NoDeviceAccess
)
