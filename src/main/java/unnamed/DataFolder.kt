package unnamed

import java.io.File

/**
 * The folder of the program's files: the system property "designer.home" names it (tests point it
 * at a temporary folder), else ".database-designer" in the user's home.
 */
object DataFolder {
    const val PROPERTY = "designer.home"

    fun home(): File {
        val folder = File(System.getProperty(PROPERTY) ?: File(System.getProperty("user.home"), ".database-designer").path)
        folder.mkdirs()
        return folder
    }

    fun file(name: String): File = File(home(), name)
}
