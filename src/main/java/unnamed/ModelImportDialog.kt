package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Table
import java.io.File
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane

/** What an import takes from its source: the model's tables and columns. */
enum class ModelMetaType { ModelMeta }

/**
 * "Import from file": reads a SQL script, splits it into statements and takes the tables and
 * columns of its CREATE TABLE statements into [project], or into a new project shown in its window
 * when [project] is null. [file] preselects the script.
 */
class ModelImportDialog(
    private val scene: Scene,
    private val project: Project?,
    file: File?,
    private val metaType: ModelMetaType,
) : BaseDialog(scene.window) {
    val fileField = TextField(file?.path ?: "")
    val databaseBox = ComboBox<String>().apply { items.setAll(Dbms.names()); value = project?.getDbId() ?: items.first() }

    override fun createContentPane(): Node = GridPane().apply {
        hgap = 10.0
        vgap = 10.0
        val browse = rx.button("chooseFile")
        addRow(0, Label(rx.text("file.text")), fileField, browse)
        addRow(1, Label(rx.text("database.text")), databaseBox)
        fileField.prefColumnCount = 30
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
        val file = File(fileField.text.trim())
        if (!file.isFile) {
            showError(rx.text("noFile.text", file.path))
            return DialogResult.DO_NOT_CLOSE
        }
        val target = project ?: Project(file.nameWithoutExtension, databaseBox.value)
        importScript(target, file.readText())
        if (project == null) {
            target.isModified = true
            Workspace.getFactory().open(target, scene.window)?.newDiagram()
        } else {
            target.refresh()
        }
        return DialogResult.CLOSE
    }

    companion object {
        private val CONSTRAINTS = setOf("PRIMARY", "FOREIGN", "CONSTRAINT", "UNIQUE", "CHECK", "KEY", "INDEX")

        /** Adds the tables of the script's CREATE TABLE statements to [project]; gives the tables added. */
        fun importScript(project: Project, script: String): List<Table> =
            PatternSplitter.splitPattern(";", script).mapNotNull { readCreateTable(project, it) }

        private fun unquote(text: String) = text.trim('"', '`', '[', ']')

        private fun readCreateTable(project: Project, statement: String): Table? {
            val ddl = DdlGroup(statement, project.getDbId())
            val head = ddl.firstOrNull() ?: return null
            // The words before the column list name the table; a statement may go on after it.
            val words = head.takeWhile { it !is DdlGroup }.filterIsInstance<DdlToken>().filter { it.getText() != "." }.map { unquote(it.getText()) }
            if (words.size < 3 || !words[0].equals("CREATE", true) || !words[1].equals("TABLE", true)) return null
            val columns = head.filterIsInstance<DdlGroup>().firstOrNull() ?: return null
            val names = words.drop(2).dropWhile { it.uppercase() in setOf("IF", "NOT", "EXISTS") }
            val table = project.schema(if (names.size > 1) names[0] else "default").createTable(names.last())
            for (segment in columns) {
                val name = (segment.firstOrNull() as? DdlToken)?.getText() ?: continue
                if (name.uppercase() in CONSTRAINTS) continue
                val type = segment.getOrNull(1)?.toString()?.trim() ?: ""
                val size = segment.getOrNull(2) as? DdlGroup
                table.createColumn(unquote(name), type + (size?.toString()?.trim() ?: ""))
            }
            return table
        }
    }
}
