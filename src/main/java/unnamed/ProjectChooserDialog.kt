package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import java.io.File
import java.util.Optional
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.stage.Window

/**
 * "Open SQL file": chooses a file, the database kind it is written for, and whether it opens
 * editable. With [tabsOnly] the file opens only in an editor tab of a new project window.
 */
class ProjectChooserDialog(window: Window?, private val tabsOnly: Boolean) : BaseDialog(window) {

    /** The choice: the database kind (also the project's name), the file and whether it is editable. */
    data class Choice(val name: String, val path: File, val mode: Boolean)

    val fileField = TextField()
    val databaseBox = ComboBox<String>().apply { items.setAll(Dbms.names()); value = items.first() }
    val editableBox = CheckBox()

    override fun createContentPane(): Node {
        headerText = rx.text(if (tabsOnly) "headerTabs.text" else "header.text")
        editableBox.text = rx.text("editable.text")
        editableBox.isSelected = true
        return GridPane().apply {
            hgap = 10.0
            vgap = 10.0
            fileField.prefColumnCount = 30
            addRow(0, Label(rx.text("file.text")), fileField, rx.button("chooseFile"))
            addRow(1, Label(rx.text("database.text")), databaseBox)
            add(editableBox, 1, 2)
        }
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

    override fun apply(): DialogResult {
        if (!File(fileField.text.trim()).isFile) {
            showError(rx.text("noFile.text", fileField.text))
            return DialogResult.DO_NOT_CLOSE
        }
        return DialogResult.CLOSE
    }

    fun choice(): Choice = Choice(databaseBox.value, File(fileField.text.trim()), editableBox.isSelected)

    /** The choice, or empty when the dialog was cancelled. */
    override fun showDialog(): Optional<Choice> = super.showDialog().map { choice() }
}
