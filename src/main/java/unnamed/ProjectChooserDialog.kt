package unnamed

import java.io.File
import java.util.Optional
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.stage.Window

/**
 * "Open SQL file": chooses a file, the database kind it is written for, and whether it opens
 * editable. With [tabsOnly] the file opens only in an editor tab of a new project window.
 */
class ProjectChooserDialog(window: Window?, private val tabsOnly: Boolean) : SqlFileDialog(window, null, null) {

    /** The choice: the database kind (also the project's name), the file and whether it is editable. */
    data class Choice(val name: String, val path: File, val mode: Boolean)

    val editableBox = CheckBox()

    override fun createContentPane(): Node {
        headerText = rx.text(if (tabsOnly) "headerTabs.text" else "header.text")
        editableBox.text = rx.text("editable.text")
        editableBox.isSelected = true
        return fileGrid().apply { add(editableBox, 1, 2) }
    }

    override fun apply(): DialogResult = if (chosenFile() == null) DialogResult.DO_NOT_CLOSE else DialogResult.CLOSE

    fun choice(): Choice = Choice(databaseBox.value, File(fileField.text.trim()), editableBox.isSelected)

    /** The choice, or empty when the dialog was cancelled. */
    override fun showDialog(): Optional<Choice> = super.showDialog().map { choice() }
}
