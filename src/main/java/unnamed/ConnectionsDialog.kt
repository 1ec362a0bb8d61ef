/*
 * Lists the connectors of the workspace's database in a table with an editable visibility check
 * box and name, URL and status columns. Buttons below the table add, edit, clone, disconnect,
 * delete, import and export connectors through the action methods. Those buttons are enabled by
 * the flags flagSelected and flagHasConnections, which are re-evaluated whenever refreshButtons is
 * called after a selection or list change. On opening, the row selected is the workspace's current
 * connector, or else the name remembered in FeatureFlags, or else the first row. OK runs apply,
 * which stores the chosen connector as the result, and the result converter hands it back only for
 * the OK_DONE button.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import com.wisecoders.dbschema.schema.store.ConnectorLoader
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import javafx.beans.property.ReadOnlyStringWrapper
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.CheckBoxTableCell
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * offline only changes the header text; the table and actions are the same either way.
 */
class ConnectionsDialog(context: DialogContext, offline: Boolean): BaseDialog(context) {

    private val table = TableView<Connector>()

    /**
     * Fixed at construction; every action reads the project and its database id through this
     * workspace.
     */
    private val workspace: ProjectScene = context.getWorkspace()

    init {
        this.initHeader(offline)
        this.initTable()
    }

    override fun createButtons() {
        this.addOkButton()
        this.addCancelButton()
        this.addActionButton("help", ButtonBar.ButtonData.HELP)
    }

    /**
     * A connector that needs editing becomes the result only if its edit dialog returns one; if
     * that dialog is cancelled, the result keeps its earlier value. The name is remembered either
     * way, and the dialog always closes.
     */
    override fun apply(): DialogResult {
        val connector = this.table.getSelectionModel().getSelectedItem()
        if (connector != null) {
            if (connector.needsEdit()) {
                val connectorOptional = ConnectorEditDialog(workspace, connector).showDialog()
                connectorOptional.ifPresent{c-> this.result = c}
            } else {
                this.result = connector
            }
            // Remember the last chosen connector for this database
            FeatureFlags.set(workspace.project().getDbId() + "-NonOperativeConnector", connector.getName())
        }
        this.close()
        return DialogResult.CLOSE
    }

    private fun isRowSelected(): Boolean {
        // The selected index is -1 when no row is selected.
        return this.table.getSelectionModel().getSelectedIndex() > -1
    }

    private fun hasConnections(): Boolean {
        // Counts database ids across all connectors, not just this project's, so export can be
        // enabled while this table is empty.
        return !(ConnectorManager.dbIds().isEmpty())
    }

    override fun createContentPane(): Node {
        val buttons = LayoutHelper.withPadding(LayoutHelper.withSpacing(HBox()))
        // The button keys match the names of the @Action methods in this class.
        buttons.getChildren().addAll(this.rx.buttons("editConnection", "addConnection", "cloneConnection", "disconnect", "deleteConnection", "importConnections", "exportConnections"))
        val borderPane = BorderPane()
        borderPane.setCenter(this.table)
        borderPane.setBottom(buttons)
        return borderPane
    }

    private fun initHeader(offline: Boolean) {
        if (offline) {
            this.setHeaderText(this.rx.text("offlineHeader.text"))
        }
    }

    private fun initTable() {
        this.rx.onFlag("flagSelected") { isRowSelected() }
        this.rx.onFlag("flagHasConnections") { hasConnections() }
        // Only connectors of the current project's database id are shown.
        val connectors = ConnectorManager.connectorsOf(this.workspace.project().getDbId())
        this.table.getItems().addAll(connectors)
        this.table.setEditable(true)
        val visibleColumn = TableColumn<Connector, Boolean>("Visible")
        visibleColumn.setEditable(true)
        // The factory builds a new property for each cell request, seeded from the connector; its
        // listener writes changes back to the connector.
        visibleColumn.setCellValueFactory { param -> this.visibleValue(param) }
        visibleColumn.setOnEditCommit { event -> this.onVisibleEdit(event) }
        visibleColumn.setCellFactory(CheckBoxTableCell.forTableColumn(visibleColumn))
        val nameColumn = TableColumn<Connector, String>("Name")
        nameColumn.setCellValueFactory { param -> this.nameValue(param) }
        val urlColumn = TableColumn<Connector, String>("URL")
        urlColumn.setCellValueFactory { param -> this.urlValue(param) }
        val statusColumn = TableColumn<Connector, String>("Status")
        statusColumn.setCellValueFactory { param -> this.statusValue(param) }
        this.table.getColumns().addAll(visibleColumn, nameColumn, urlColumn, statusColumn)
        this.table.getSelectionModel().selectedItemProperty().addListener { observable, oldValue, newValue ->  onSelectionChanged(observable, oldValue, newValue)}
        BaseDialog.setPreferredSize(this.table, 650.0, 350.0)
        this.table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN)
        // Width shares per column, in the order Visible, Name, URL and Status; URL gets 0.6 of the
        // width.
        val layout = doubleArrayOf(0.1, 0.2, 0.6, 0.2)
        CssStyler.setColumnWidths(this.table, layout)
        this.table.setOnMouseClicked(TableMouseHandler(this))
        // The selection falls back in order: the active connector, then the remembered name under
        // the key "<dbId>-NonOperativeConnector", then the first row, then no selection.
        var connectorToSelect = workspace.currentConnector()
        if(connectorToSelect==null) {
            FeatureFlags.get("${workspace.project().getDbId()}-NonOperativeConnector")?.let {
                connectorToSelect = ConnectorManager.findConnector(workspace.project().getDbId(), it)
            }
        }
        if (connectorToSelect!=null) {
            this.table.getSelectionModel().select(connectorToSelect)
        } else if (!(this.table.getItems().isEmpty())) {
            this.table.getSelectionModel().select(0)
        }
        this.rx.refreshButtons()
        this.setInitFocusedNode(this.table)
        // The OK_DONE button yields the stored result; Cancel, the window close button or a null
        // button type yields null.
        this.setResultConverter { buttonType ->
            if (buttonType != null && buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) this.result else null
        }
    }

    @Action
    fun addConnection() {
        // On success the new connector is added, selected and made the workspace's active
        // connector; on cancel the first row is selected again, if there is one.
        val connectorOptional = ConnectorEditDialog(workspace, workspace.project().getDbId()).initForNewConnector().showDialog()
        connectorOptional.ifPresentOrElse(
            { c ->
                table.items.add(c)
                // Refreshed before selecting so flagHasConnections sees the new entry.
                rx.refreshButtons()
                table.selectionModel.select(c)
                workspace.useConnector(c)
            },
            { if (!(table.items.isEmpty())) { table.selectionModel.select(0) } }
        )
    }

    @Action("flagSelected")
    fun deleteConnection() {
        val connector = this.table.getSelectionModel().getSelectedItem()
        if (connector != null) {
            // The deletion is committed and the project refreshed before the row is removed;
            // refreshButtons then disables the selection-based actions if the table is left with
            // no selected row.
            connector.markForDeletion()
            ConnectorManager.commitChanges()
            workspace.project().refresh()
            this.table.getItems().remove(connector)
            this.rx.refreshButtons()
        }
    }

    @Action("flagSelected")
    fun editConnection() {
        val connector = this.table.getSelectionModel().getSelectedItem()
        if (connector != null) {
            ConnectorEditDialog(workspace, connector).showDialog().ifPresent { edited -> workspace.useConnector(edited) }
        }
        // Runs even when nothing is selected; name, URL and status cells hold snapshot wrappers,
        // so only a refresh shows edited values.
        table.refresh()

    }

    @Action("flagSelected")
    fun cloneConnection() {
        val connector = this.table.getSelectionModel().getSelectedItem()
        if (connector != null) {
            // The copy gets a unique name within the same database id and takes the driver, host,
            // port, instance, user and read-only settings of the source.
            val newConnector = ConnectorManager.createConnector(ConnectorManager.uniqueName(connector.getDbId(), connector.getName()), connector.getDbId(), connector.getDriverJarClassName(), connector.getDriverJarFileName(), connector.getUrlTemplateName(), connector.getHost(), connector.getPort(), connector.getInstance(), connector.getUserName(), connector.isReadOnly())
            // URL parameters and the SSH configuration are copied separately because the factory
            // call does not take them.
            for (p in UrlParam.all) {
                newConnector.setUrlParam(p, connector.getUrlParam(p))
            }
            newConnector.setSshConfiguration(connector.getSshConfiguration())
            // The copy is added to the table before its edit dialog opens, and that dialog's
            // result is ignored, so the row stays even if editing is cancelled.
            table.items.add(newConnector)
            ConnectorEditDialog(workspace, newConnector).showDialog()
        }
        table.refresh()
    }

    @Action("flagSelected")
    fun disconnect() {
        val connector = this.table.getSelectionModel().getSelectedItem()
        if (connector != null) {
            // Connections are closed first and the connector refreshed, so the status column shows
            // the new state after table.refresh.
            connector.closeAllEnvoysAndSsh()
            connector.refresh()
            table.refresh()
        }
    }

    @Action("flagHasConnections")
    fun exportConnections() {
        val currentDbId = this.workspace.project().getDbId()
        val allDbIds = ConnectorManager.dbIds()

        // The prompt appears only when other databases have connectors; for example, with ids {A,
        // B} and current A the user chooses, while with only {A} everything is exported without
        // asking. Cancel returns without exporting.
        val dbIds: Collection<String> = if (allDbIds.any { id -> id != currentDbId }) {
            val exportAll = ButtonType("Export All Connections", ButtonBar.ButtonData.OK_DONE)
            val exportCurrent = ButtonType("Only ${currentDbId}", ButtonBar.ButtonData.OTHER)
            val cancel = ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
            val response = AlertBuilder(Alert.AlertType.CONFIRMATION)
                .owner(CssStyler.sceneOf(this))
                .title(this.rx.text("dialog.title.text"))
                .content("There are connections for other databases besides ${currentDbId}. What do you want to export?")
                .buttonTypes(arrayOf(exportAll, exportCurrent, cancel))
                .showAndGetButtonData()
            when (response) {
                ButtonBar.ButtonData.OK_DONE -> allDbIds
                ButtonBar.ButtonData.OTHER -> listOf(currentDbId)
                else -> return
            }
        } else {
            allDbIds
        }

        val owner = CssStyler.sceneOf(this)
        // Cancelling the file chooser ends the export.
        val file = DesignFileChooser.chooseFile(owner, "Export Connections", FileType.save, arrayOf(DesignFileType.XML), initialFileName = "dbschema-connections.xml") ?: return
        try {
            XmlConnectorWriter(OutputStreamWriter(FileOutputStream(file), StandardCharsets.UTF_8)).use { writer ->
                ConnectorXmlExporter.export(writer, dbIds, true)
            }
            // The reported count is summed from ConnectorManager for each exported database id,
            // not taken from the writer.
            val totalConnections = dbIds.sumOf { dbId -> ConnectorManager.connectorsOf(dbId).size }
            // Success and failure are both reported to the user, and either way the dialog stays
            // open.
            this.rx.showInfo(CssStyler.sceneOf(this), "Exported "+totalConnections+" connection(s) to:\n"+file.getAbsolutePath())
        } catch (ex: Exception) {
            this.rx.showError(CssStyler.sceneOf(this), ex)
        }
    }

    @Action
    fun importConnections() {
        val owner = CssStyler.sceneOf(this)
        // A parse failure shows the error and returns before anything is saved or the table
        // changes.
        val file = DesignFileChooser.chooseFile(owner, "Import Connections", FileType.open, arrayOf(DesignFileType.XML)) ?: return
        val loader = ConnectorLoader()
        try {
            FileInputStream(file).use { input ->
                loader.parse(input)
            }
        } catch (ex: Exception) {
            this.rx.showError(CssStyler.sceneOf(this), ex)
            return
        }
        // Saved after every successful parse; commitChanges and the project refresh run only when
        // at least one connector was imported.
        ConnectorStore.save(ConnectorManager.allConnectors())
        if (loader.imported > 0) {
            ConnectorManager.commitChanges()
            workspace.project().refresh()
        }
        // Replaces all rows, so imported connectors for other databases do not appear here.
        this.table.items.setAll(ConnectorManager.connectorsOf(workspace.project().getDbId()))
        this.rx.refreshButtons()

        // For example, 3 imported, 1 renamed and 0 skipped gives "Imported 3 connection(s), 1
        // renamed to avoid name clashes."
        val sb = StringBuilder()
        sb.append("Imported ${loader.imported} connection(s)")
        if (loader.renamed > 0) sb.append(", ${loader.renamed} renamed to avoid name clashes")
        if (loader.skipped > 0) sb.append(", ${loader.skipped} skipped (already present)")
        sb.append(".")
        this.rx.showInfo(CssStyler.sceneOf(this), sb.toString())
    }

    @Action
    fun help() {
        BrowserLauncher.openPage(dialogScene(), "connections.html")
    }

    /**
     * Visibility reaches the connector both through this property's listener and through
     * onVisibleEdit; both set the same value.
     */
    private fun visibleValue(eventData: TableColumn.CellDataFeatures<Connector, Boolean>): ObservableValue<Boolean> {
        val connector = eventData.getValue()
        val value = SimpleBooleanProperty(connector.isVisibleInMenu())
        value.addListener { observable, oldValue, newValue -> onVisibleChanged(connector, observable, oldValue, newValue) }
        return value
    }

    private fun onVisibleChanged(connector: Connector, observableValue: ObservableValue<*>, wasVisible: Boolean, visible: Boolean) {
        connector.setVisibleInMenu(visible)
    }

    private fun onVisibleEdit(evt: TableColumn.CellEditEvent<Connector, Boolean>) {
        val connector = evt.getRowValue()
        val visible = evt.getNewValue()
        connector.setVisibleInMenu(visible)
    }

    private fun nameValue(eventData: TableColumn.CellDataFeatures<Connector, String>): ObservableValue<String> {
        val connector = eventData.getValue()
        return ReadOnlyStringWrapper(connector.getName())
    }

    private fun urlValue(eventData: TableColumn.CellDataFeatures<Connector, String>): ObservableValue<String> {
        val connector = eventData.getValue()
        return ReadOnlyStringWrapper(connector.getUrl())
    }

    private fun statusValue(eventData: TableColumn.CellDataFeatures<Connector, String>): ObservableValue<String> {
        val connector = eventData.getValue()
        // Shown as the status followed by the statistics in parentheses.
        return ReadOnlyStringWrapper(connector.getStatusString() + " (" + connector.getStatistics() + ")")
    }

    /**
     * Only the button flags depend on the selection.
     */
    private fun onSelectionChanged(observable: ObservableValue<*>?, oldValue: Connector?, connector: Connector?) {
        this.rx.refreshButtons()
    }

}
