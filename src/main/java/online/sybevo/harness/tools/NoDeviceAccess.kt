/*
 * Implements DeviceAccess as a backend that does nothing: every action returns the constant OFF
 * message unchanged, and supports reports no capability.
 */
package online.sybevo.harness.tools

/**
 * No-op device backend: supports nothing, every call returns the "service is disabled" message.
 */
object NoDeviceAccess : DeviceAccess {
    const val OFF =
        "служба доступности выключена — включи в настройках приложения («Доступ к экрану»)"
    override fun state() = OFF
    override fun observe(limit: Int) = OFF
    override fun tapText(text: String) = OFF
    override fun tapId(id: String) = OFF
    override fun typeText(text: String, into: String) = OFF
    override fun back() = OFF
    override fun scroll(down: Boolean) = OFF
    override fun openApp(pkg: String) = OFF
    override fun openUrl(url: String) = OFF
    /**
     * Returns false for every DeviceCap value, so no capability is ever reported as available.
     */
    override fun supports(cap: DeviceCap) = false
}
