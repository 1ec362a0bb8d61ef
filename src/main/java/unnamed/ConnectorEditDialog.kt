package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import java.util.Optional
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.PasswordField
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.layout.GridPane

/**
 * Creates or edits a connector: name, host, port, database, user and password, and on the
 * options tab ([ConnectionOptionsPane]) read-only and environment. OK saves it in [ConnectorManager].
 */
class ConnectorEditDialog(private val owner: Scene?, private val connector: Connector) : BaseDialog(owner?.window) {

    /** A new connector of [dbId], to be filled by [initForNewConnector]. */
    constructor(owner: Scene?, dbId: String) : this(owner, Connector("", dbId, Connector.driverClassOf(dbId), "",
        Connector.STANDARD_TEMPLATE, "", Connector.defaultPort(dbId), "", ""))

    private var isNew = false
    internal val nameField = rx.textField("name")
    internal val hostField = rx.textField("host")
    internal val portField = rx.textField("port")
    internal val databaseField = rx.textField("database")
    internal val userField = rx.textField("user")
    internal val passwordField = PasswordField().apply { id = "password" }
    internal val paramsField = rx.textField("params")
    internal val options by lazy { ConnectionOptionsPane(this) }

    /** Gives the new connector a free name and the local host; OK adds it to the manager. */
    fun initForNewConnector(): ConnectorEditDialog {
        isNew = true
        connector.setName(ConnectorManager.uniqueName(connector.getDbId(), connector.getDbId()))
        connector.setHost("localhost")
        return this
    }

    fun connector(): Connector = connector

    /** The scene that opened the dialog: a project window, or the start window. */
    fun ownerScene(): Scene? = owner

    override fun createContentPane(): Node {
        nameField.text = connector.getName()
        hostField.text = connector.getHost()
        portField.text = connector.getPort().toString()
        databaseField.text = connector.getInstance()
        userField.text = connector.getUserName()
        passwordField.text = connector.getPassword() ?: ""
        paramsField.text = connector.getUrlParam(UrlParam.Params) ?: ""
        options.loadFromConnector()
        val grid = GridPane().withSpacing().withPadding().columns(PREFERRED, FILL)
        listOf(nameField, hostField, portField, databaseField, userField, passwordField, paramsField).forEachIndexed { row, field ->
            grid.place(rx.label(field.id + "Label"), "0,$row,r,c").place(field, "1,$row,f,c")
        }
        val tabs = TabPane(Tab(rx.text("connectionTab.text"), grid), Tab(rx.text("optionsTab.text"), options.withPadding()))
        tabs.tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
        setInitFocusedNode(if (isNew) hostField else passwordField)
        return tabs
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** Checks the name and port, writes the fields into the connector and saves the connectors. */
    override fun apply(): DialogResult {
        val name = nameField.text.trim()
        val port = portField.text.trim().toIntOrNull()
        val other = ConnectorManager.findConnector(connector.getDbId(), name)
        val error = when {
            name.isEmpty() -> "nameMissing"
            other != null && other !== connector -> "nameTaken"
            port == null -> "portInvalid"
            else -> null
        }
        if (error != null) {
            showError(error)
            return DialogResult.DO_NOT_CLOSE
        }
        connector.setName(name)
        connector.setHost(hostField.text.trim())
        connector.setPort(port!!)
        connector.setInstance(databaseField.text.trim())
        connector.setUserName(userField.text.trim())
        connector.setPassword(passwordField.text)
        connector.setUrlParam(UrlParam.Params, paramsField.text.trim())
        options.saveToConnector()
        if (isNew) {
            ConnectorManager.add(connector)
            isNew = false
        }
        ConnectorManager.commitChanges()
        return DialogResult.CLOSE
    }

    /** The connector when the dialog closed with OK. */
    override fun showDialog(): Optional<Connector> = super.showDialog().map { connector }
}
