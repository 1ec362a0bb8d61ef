package unnamed

import java.util.UUID

/**
 * The license settings, kept in the preferences. The service addresses point at the local stand-in
 * (stubs/license_service.py) unless changed.
 */
object AppSettings {
    /** One preference with its default. */
    class Setting(private val key: String, private val default: String) {
        fun get(): String = PreferenceStore.getInstance().get(key, default)
        fun set(value: String) = PreferenceStore.getInstance().set(key, value)
        fun clear() = PreferenceStore.getInstance().remove(key)
    }

    const val STUB_PORT = "8711"

    fun email() = Setting("license.email", "")

    /** Host and port of the floating license server. */
    fun flsHost() = Setting("license.fls.host", "127.0.0.1")

    fun flsPort() = Setting("license.fls.port", STUB_PORT)

    /** The registration method, a [LicenseSource] name. */
    fun registrationMethod() = Setting("license.method", LicenseSource.NONE.name)

    /** The address of the license and account service. */
    fun serviceUrl() = Setting("license.service.url", "http://127.0.0.1:$STUB_PORT/")

    /** The account the license was downloaded from; empty when none is registered. */
    fun account() = Setting("license.account", "")

    fun isRegisteredInAccount(): Boolean = account().get().isNotEmpty()

    /** This installation's id, made once. */
    fun installationId(): String {
        val id = Setting("license.installation", "")
        if (id.get().isEmpty()) id.set(UUID.randomUUID().toString())
        return id.get()
    }
}
