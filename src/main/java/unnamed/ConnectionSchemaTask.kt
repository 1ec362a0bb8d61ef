/*
 * Works as a JavaFX Task in two phases: call reads the database's schema names off the FX thread
 * through a new connection, then succeeded, on the FX thread, builds one row per project schema
 * with a choice among those names and waits for OK or Cancel.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.GridPane

/**
 * Schema mapping: reads the schema names of the connector's database, then lets each schema of
 * the project be mapped to one of them. The mapping is saved with the connector.
 */
class ConnectionSchemaTask(
    private val workspace: Workspace,
    private val owner: Node,
    private val dialog: ConnectorEditDialog,
    private val connector: Connector,
) : Task<List<String>>() {

    /**
     * The connection closes when reading ends, even on failure; a failure fails the task, so
     * succeeded never runs.
     */
    override fun call(): List<String> = connector.connect().use { connection ->
        connection.metaData.schemas.use { rs ->
            generateSequence { if (rs.next()) rs.getString("TABLE_SCHEM") else null }.toList()
        }
    }

    override fun succeeded() {
        val rx = dialog.rx
        val names = value
        val grid = GridPane().withSpacing().withPadding()
        val choices = workspace.project().getSchemas().mapIndexed { row, schema ->
            val choice = ComboBox<String>().apply {
                items.setAll(names)
                // Presets the saved target, else the schema's own name when the database has it,
                // else nothing: schema APP with no entry and names [APP, PROD] starts on APP.
                value = connector.schemaMapping[schema.name] ?: schema.name.takeIf { it in items }
            }
            grid.place(Label(schema.name), "0,$row,r,c").place(choice, "1,$row,f,c")
            schema.name to choice
        }
        val mapping = Dialog<ButtonType>().apply {
            this@ConnectionSchemaTask.owner.scene?.window?.let { initOwner(it) }
            title = rx.text("schemaMapping.title")
            headerText = rx.text("schemaMapping.header")
            dialogPane.content = grid
            dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL)
        }
        // Cancel or closing the window leaves the saved mapping as it was.
        if (mapping.showAndWait().orElse(null) == ButtonType.OK) {
            // Clearing first drops old entries for schemas now mapped to themselves or left empty.
            connector.schemaMapping.clear()
            // Only real renames are stored: APP set to PROD saves APP to PROD, while APP left on
            // APP or empty saves nothing.
            choices.forEach { (schema, choice) -> choice.value?.takeIf { it != schema }?.let { connector.schemaMapping[schema] = it } }
            ConnectorManager.commitChanges()
        }
    }
}
