package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Project
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane

/** "Start from scratch": a project name and a database kind give a new project in its own window. */
class NewModelDialog(private val scene: Scene) : BaseDialog(scene.window) {
    val nameField = TextField()
    val databaseBox = ComboBox<String>().apply { items.setAll(Dbms.names()); value = items.first() }

    override fun createContentPane(): Node {
        setInitFocusedNode(nameField)
        return GridPane().apply {
            hgap = 10.0
            vgap = 10.0
            addRow(0, Label(rx.text("name.text")), nameField)
            addRow(1, Label(rx.text("database.text")), databaseBox)
        }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** An empty name is refused; otherwise the project opens in a new project window. */
    override fun apply(): DialogResult {
        val name = nameField.text.trim()
        if (name.isEmpty()) {
            showError("emptyName")
            return DialogResult.DO_NOT_CLOSE
        }
        Workspace.getFactory().open(Project(name, databaseBox.value), scene.window)
        return DialogResult.CLOSE
    }
}
