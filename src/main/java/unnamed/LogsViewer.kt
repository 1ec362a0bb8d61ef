package unnamed

import java.io.File
import javafx.scene.Node
import javafx.scene.Scene
import javafx.stage.Modality

/** Shows the program's log file (written by log4j into the data folder) beside the window. */
class LogsViewer(scene: Scene) : BaseDialog(scene.window, Modality.NONE) {

    val textArea = rx.textArea("log").apply { isEditable = false; prefColumnCount = 100; prefRowCount = 30 }.applyStyle()

    init {
        prepare()
        reload()
        show()
    }

    override fun createContentPane(): Node = textArea

    override fun createButtons() {
        addActionButton("reload")
        addCloseButton()
    }

    /** Reads the log file again and scrolls to its end. */
    @ActionBinding
    fun reload() {
        val file = logFile()
        textArea.text = if (file.length() > 0) file.readText() else rx.text("noLog.text", file.path)
        textArea.positionCaret(textArea.length)
    }

    override fun apply(): DialogResult = DialogResult.CLOSE

    companion object {
        fun logFile(): File = DataFolder.file("designer.log")
    }
}
