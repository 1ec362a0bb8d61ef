package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Table
import java.io.File
import javafx.scene.Node
import javafx.scene.Scene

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
) : SqlFileDialog(scene.window, file, project?.getDbId()) {

    override fun createContentPane(): Node = fileGrid()

    override fun apply(): DialogResult {
        val file = chosenFile() ?: return DialogResult.DO_NOT_CLOSE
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
