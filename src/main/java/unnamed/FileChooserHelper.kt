package unnamed

import java.io.File
import javafx.scene.Node
import javafx.scene.Scene
import javafx.stage.FileChooser
import javafx.stage.Window

/** Whether a file chooser opens an existing file or names one to save. */
enum class FileDialogMode { open, save }

/** The file kinds a chooser filters by, with their extensions. */
enum class FileFilterType(val description: String, vararg val extensions: String) {
    PROJECT("Design Project (*.dbs)", "*.dbs"),
    PROJECT_BACKUP("Design Project Backup (*.bak)", "*.bak"),
    ALL("All Files", "*.*"),
    TXT("Text Files (*.txt)", "*.txt"),
    MD("Markdown Files (*.md)", "*.md"),
    SQL("SQL Files (*.sql)", "*.sql"),
    GROOVY("Groovy Files (*.groovy)", "*.groovy"),
    JSON("JSON Files (*.json)", "*.json"),
    XML("XML Files (*.xml)", "*.xml");

    fun filter() = FileChooser.ExtensionFilter(description, *extensions)
}

/** Shows the system's file chooser, remembering the last folder used. */
object FileChooserHelper {
    private var lastFolder: File? = null

    /** Stands in for the system chooser when set (tests): gets the title and mode, gives the file. */
    var answer: ((String, FileDialogMode) -> File?)? = null

    @JvmStatic
    fun getInstance(): FileChooserHelper = this

    /** [owner] is a Scene, a Window or a Node; null when the chooser is cancelled. */
    fun chooseFile(owner: Any?, title: String, mode: FileDialogMode, types: Array<FileFilterType>, initialFileName: String? = null): File? {
        answer?.let { return it(title, mode) }
        val window = when (owner) {
            is Window -> owner
            is Scene -> owner.window
            is Node -> owner.scene?.window
            else -> null
        }
        val chooser = FileChooser()
        chooser.title = title
        chooser.extensionFilters.addAll(types.map { it.filter() })
        lastFolder?.takeIf { it.isDirectory }?.let { chooser.initialDirectory = it }
        initialFileName?.let { chooser.initialFileName = it }
        val file = if (mode == FileDialogMode.open) chooser.showOpenDialog(window) else chooser.showSaveDialog(window)
        file?.let { lastFolder = it.parentFile }
        return file
    }

    fun chooseFile(owner: Any?, title: String, mode: FileDialogMode, vararg types: FileFilterType): File? =
        chooseFile(owner, title, mode, arrayOf(*types))
}

typealias DesignFileChooser = FileChooserHelper
typealias FileType = FileDialogMode
typealias DesignFileType = FileFilterType

/** Runs code on the JavaFX application thread. */
object UiRunner {
    @JvmStatic
    fun runLater(block: () -> Unit) = javafx.application.Platform.runLater(block)
}
