package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import com.wisecoders.dbschema.schema.Project
import java.sql.DatabaseMetaData
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.control.ChoiceDialog

/**
 * "Connect to database" of the start window: chooses a saved connector or makes a new one, then
 * reads the schemas, tables and columns of its database into a new project shown in a project window.
 */
class ConnectionChooser private constructor() {

    private val rx = ActionRegistry(ConnectionChooser::class, this)

    /**
     * Uses [connector], or asks for one. A connector that cannot connect yet is edited first.
     * Returns the task that connects and opens the project, or null when cancelled. A failure
     * (a wrong password) shows the driver's message through [taskRunner]; once it is closed, edits
     * the connector and tries again on OK.
     */
    fun choose(scene: Scene, taskRunner: ActionRegistry, connector: Connector?): Task<Project>? {
        var chosen = connector ?: chooseConnector(scene) ?: return null
        if (chosen.needsEdit()) chosen = ConnectorEditDialog(scene, chosen).showDialog().orElse(null) ?: return null
        val task = ConnectTask(chosen)
        task.setOnSucceeded { Workspace.getFactory().open(task.value, scene.window)?.apply { useConnector(chosen); newDiagram() } }
        task.setOnFailed {
            taskRunner.showError(scene, task.exception).setOnHidden {
                ConnectorEditDialog(scene, chosen).showDialog().ifPresent { taskRunner.runTask(choose(scene, taskRunner, it)) }
            }
        }
        return task
    }

    /** The saved connectors and one "new connection" entry per database kind. */
    private fun chooseConnector(scene: Scene): Connector? {
        val connectors = ConnectorManager.allConnectors()
        val newOnes = Connector.dbIds()
        val items = connectors.map { rx.text("connectorItem.text", it.getName(), it.getDbId()) } +
                newOnes.map { rx.text("newConnection.text", it) }
        val dialog = ChoiceDialog(items.first(), items)
        scene.window?.let { dialog.initOwner(it) }
        rx.setTexts(dialog, "choose")
        dialog.contentText = rx.text("choose.content")
        val index = items.indexOf(dialog.showAndWait().orElse(null) ?: return null)
        return connectors.getOrNull(index)
            ?: ConnectorEditDialog(scene, newOnes[index - connectors.size]).initForNewConnector().showDialog().orElse(null)
    }

    /** Connects and reads the database into a new project named after it. */
    class ConnectTask(private val connector: Connector) : Task<Project>() {
        override fun call(): Project {
            updateMessage("Connecting to ${connector.getUrl()}")
            val project = Project(connector.getInstance().ifEmpty { connector.getName() }, connector.getDbId())
            connector.connect().use { connection ->
                connection.schema?.let { project.schema(it) }
                read(connection.metaData, project)
            }
            return project
        }

        private fun read(metaData: DatabaseMetaData, project: Project) {
            metaData.getTables(null, null, "%", arrayOf("TABLE")).use { rs ->
                while (rs.next()) {
                    project.schema(rs.getString("TABLE_SCHEM") ?: rs.getString("TABLE_CAT") ?: "").createTable(rs.getString("TABLE_NAME"))
                }
            }
            for (schema in project.getSchemas()) {
                metaData.getColumns(null, schema.name, "%", "%").use { rs ->
                    while (rs.next()) {
                        val table = schema.tables.firstOrNull { it.name == rs.getString("TABLE_NAME") } ?: continue
                        table.createColumn(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"))
                    }
                }
            }
        }
    }

    companion object {
        private val instance = ConnectionChooser()

        @JvmStatic
        fun getInstance() = instance
    }
}
