package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import java.io.File
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.stage.Window

/** A dialog that asks for a SQL file and the database kind it is written for. */
abstract class SqlFileDialog(window: Window?, file: File?, dbId: String?) : BaseDialog(window) {
    val fileField = TextField(file?.path ?: "")
    val databaseBox = ComboBox<String>().apply { items.setAll(Dbms.names()); value = dbId ?: items.first() }

    /** The file row and the database row. */
    protected fun fileGrid(): GridPane = GridPane().apply {
        hgap = 10.0
        vgap = 10.0
        fileField.prefColumnCount = 30
        addRow(0, Label(rx.text("file.text")), fileField, rx.button("chooseFile"))
        addRow(1, Label(rx.text("database.text")), databaseBox)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    @ActionBinding
    fun chooseFile() {
        FileChooserHelper.chooseFile(dialogScene(), rx.text("chooseFile.text"), FileDialogMode.open, FileFilterType.SQL, FileFilterType.ALL)
            ?.let { fileField.text = it.path }
    }

    /** The chosen file, or null after showing that there is no such file. */
    protected fun chosenFile(): File? {
        val file = File(fileField.text.trim())
        if (file.isFile) return file
        showError(rx.text("noFile.text", file.path))
        return null
    }
}
