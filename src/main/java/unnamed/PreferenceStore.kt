package unnamed

import java.io.File
import java.util.Properties

/**
 * The program's preferences, kept in one properties file of the data folder and written on each change.
 */
class PreferenceStore private constructor(private val file: File) {

    private val properties = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    @Synchronized
    fun get(key: String, default: String): String = properties.getProperty(key, default)

    @Synchronized
    fun get(key: String): String? = properties.getProperty(key)

    @Synchronized
    fun set(key: String, value: String) {
        properties.setProperty(key, value)
        save()
    }

    @Synchronized
    fun remove(key: String) {
        if (properties.remove(key) != null) save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }

    companion object {
        private var instance: PreferenceStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): PreferenceStore {
            val file = DataFolder.file("settings.properties")
            return instance?.takeIf { it.file == file } ?: PreferenceStore(file).also { instance = it }
        }

        /** True for the first [times] asks under [key]; each ask is counted. */
        @JvmStatic
        fun shouldNotify(key: String, times: Int): Boolean {
            val store = getInstance()
            val count = store.get("notify.$key", "0").toIntOrNull() ?: 0
            if (count >= times) return false
            store.set("notify.$key", (count + 1).toString())
            return true
        }
    }
}

/** Named flags and values of the preferences. */
object FeatureFlags {
    @JvmStatic
    fun get(key: String): String? = PreferenceStore.getInstance().get(key)

    @JvmStatic
    fun set(key: String, value: String) = PreferenceStore.getInstance().set(key, value)
}
