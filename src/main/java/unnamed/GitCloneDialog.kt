/*
 * Takes a URL and a target folder, then runs `git clone` as a background Task that the clone
 * action returns. Progress and git's combined output are shown in the read-only result area. The
 * cloning field backs flagIdle, the flag the clone action is bound to. It is set just before the
 * task is handed out and cleared in finish on success or failure. After that, rx.refresh is called
 * so the flag is read again.
 */
package unnamed

import java.io.File
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.DirectoryChooser
import javafx.stage.Window

/** Clones a git repository into a folder with the machine's `git` and shows git's answer. */
class GitCloneDialog(window: Window?) : BaseDialog(window) {

    val urlField = rx.textField("url")
    /**
     * The target folder defaults to the user's home folder.
     */
    val folderField = rx.textField("folder").apply { text = System.getProperty("user.home") }
    val resultArea = rx.textArea("result").apply { isEditable = false; prefRowCount = 8 }.applyStyle()
    private var cloning = false

    init {
        rx.flag("flagIdle") { !cloning }
    }

    override fun createContentPane(): Node {
        GridPane.setVgrow(resultArea, Priority.ALWAYS)
        return GridPane().configure().columns(PREFERRED, FILL, PREFERRED).withPadding(12.0)
            .place(rx.label("urlLabel"), "0,0,l,c").place(urlField, "1,0,2,0,f,c")
            .place(rx.label("folderLabel"), "0,1,l,c").place(folderField, "1,1,f,c").place(rx.button("chooseFolder"), "2,1,l,c")
            .place(resultArea, "0,2,2,2,f,f")
    }

    override fun createButtons() {
        addActionButton("cloneRepository", ButtonBar.ButtonData.OK_DONE)
        addCloseButton()
    }

    @ActionBinding
    fun chooseFolder() {
        // The chooser starts in the typed folder only if that folder exists. If the chooser is
        // cancelled, showDialog gives null and the field keeps its text.
        DirectoryChooser().apply { initialDirectory = File(folderField.text).takeIf { it.isDirectory } }
            .showDialog(dialogScene().window)?.let { folderField.text = it.path }
    }

    /** Starts the clone in the background; an empty URL is refused. */
    @ActionBinding(flag = "flagIdle")
    fun cloneRepository(): Task<String>? {
        // The URL is trimmed. An empty one only puts a message in the result area and returns no
        // task.
        val url = urlField.text.trim()
        if (url.isEmpty()) {
            resultArea.text = rx.text("emptyUrl.text")
            return null
        }
        val folder = File(folderField.text.trim())
        val task = object : Task<String>() {
            override fun call(): String {
                // mkdirs creates the target folder and any missing parents before git runs there.
                // `git clone` given only a URL makes the repository's own subfolder inside it.
                folder.mkdirs()
                // Merging stderr into stdout lets a single read collect all of git's messages.
                // That read runs to the end of the stream before waitFor takes the exit code.
                val process = ProcessBuilder("git", "clone", url).directory(folder).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                val code = process.waitFor()
                // Exit code 0 chooses cloned.text, any other code failed.text. Both get the folder
                // and the code, and git's output follows on a new line.
                return rx.text(if (code == 0) "cloned.text" else "failed.text", folder.path, code) + "\n" + output
            }
        }
        fun finish(text: String) {
            cloning = false
            resultArea.text = text
            rx.refresh()
        }
        task.setOnSucceeded { finish(task.value) }
        // When the task throws instead, for example because `git` cannot be started, failed.text
        // gets the exception's message in place of an exit code.
        task.setOnFailed { finish(rx.text("failed.text", folder.path, task.exception.message)) }
        cloning = true
        resultArea.text = rx.text("cloning.text", url)
        return task
    }

    override fun apply(): DialogResult = DialogResult.CLOSE
}
