/*
 * Covers connector export and import, the connector edit and connections dialogs, and live
 * connections to PostgreSQL. Each test creates connectors under a dbId unique to its test
 * instance. cleanUp marks all of them for deletion and commits, so tests don't see each other's
 * connectors. UI work runs on the FX thread through FxTest.run. Where a call blocks inside a shown
 * dialog, FxTest.later queues the button presses to run once it is up. The PostgreSQL tests are
 * skipped through assumeTrue when nothing answers on the configured host and port within one
 * second.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ConnectorManager
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.store.ConnectorLoader
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutionException
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.PasswordField
import javafx.scene.control.RadioButton
import javafx.scene.control.TableView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionsTest {
    /**
     * The nanoTime suffix gives each instance its own dbId, so connectorsOf sees only this test's
     * connectors.
     */
    private val dbId = "T" + System.nanoTime()

    private fun connector(name: String, user: String = "u") =
        ConnectorManager.createConnector(name, dbId, "", "", "Standard", "h", 1, "db", user, false).apply { setPassword("pw") }

    @AfterEach
    fun cleanUp() {
        ConnectorManager.connectorsOf(dbId).forEach { it.markForDeletion() }
        ConnectorManager.commitChanges()
    }

    @Test
    fun exportedConnectorsImportAgainWithCounts() {
        val a = connector("a").apply { setEnvironment(Environment.Production); setUrlParam(UrlParam.Params, "?x=1") }
        val b = connector("b")
        connector("c")
        val file = File.createTempFile("connectors", ".xml")
        // Passwords are exported too, which is why the re-imported connector gets "pw" back.
        XmlConnectorWriter(file.writer()).use { ConnectorXmlExporter.export(it, listOf(dbId), true) }
        // Before the import, a is removed, b's user is changed and c is left as exported. The
        // expected counts are: a and b imported (2); b renamed, because the stored b now differs
        // (1); c skipped as unchanged (1).
        a.markForDeletion()
        ConnectorManager.commitChanges()
        b.setUserName("other")
        val loader = ConnectorLoader()
        file.inputStream().use { loader.parse(it) }
        assertEquals(listOf(2, 1, 1), listOf(loader.imported, loader.renamed, loader.skipped))
        val again = ConnectorManager.findConnector(dbId, "a")!!
        // Password, environment and URL parameter all survive the round trip through the file.
        assertEquals(listOf("pw", Environment.Production, "?x=1"), listOf(again.getPassword(), again.getEnvironment(), again.getUrlParam(UrlParam.Params)))
        // The imported copy keeps the exported user "u"; the existing b keeps "other".
        assertEquals("u", ConnectorManager.findConnector(dbId, "b 2")!!.getUserName())
    }

    @Test
    fun optionsPaneRoundTrip() = FxTest.run {
        val c = connector("o").apply { setEnvironment(Environment.Development) }
        val pane = ConnectionOptionsPane(ConnectorEditDialog(null, c))
        pane.loadFromConnector()
        assertTrue((pane.lookup("#HighlightDevelopmentRadio") as RadioButton).isSelected)
        // saveToConnector returns false when nothing changed, and true once the radio and check
        // box are edited.
        assertTrue(!pane.saveToConnector())
        (pane.lookup("#HighlightTestRadio") as RadioButton).isSelected = true
        (pane.lookup("#readOnlyCheck") as javafx.scene.control.CheckBox).isSelected = true
        assertTrue(pane.saveToConnector())
        assertEquals(Environment.Test to true, c.getEnvironment() to c.isReadOnly())
    }

    @Test
    fun editDialogAddsNewConnectorAndRefusesTakenName() = FxTest.run {
        connector("taken")
        val dialog = ConnectorEditDialog(null, dbId).initForNewConnector()
        dialog.prepare()
        dialog.nameField.text = "taken"
        // A name already taken under this dbId keeps the dialog open.
        assertEquals(DialogResult.DO_NOT_CLOSE, dialog.apply())
        dialog.nameField.text = "fresh"
        dialog.passwordField.text = "secret"
        assertEquals(DialogResult.CLOSE, dialog.apply())
        assertEquals("secret", ConnectorManager.findConnector(dbId, "fresh")!!.getPassword())
        // Applying also writes the connector store file, which then holds the new name as an XML
        // attribute.
        assertTrue(ConnectorStore.file().readText().contains("name=\"fresh\""))
    }

    @Test
    fun editDialogFocusesPasswordOnceShown() {
        val dialog = FxTest.run { ConnectorEditDialog(null, connector("f")) }
        FxTest.later { dialog.showDialog() }
        // The password field gains focus only after the dialog is showing, so the test polls up to
        // 50 times, 100 ms apart.
        assertTrue((1..50).any { Thread.sleep(100); FxTest.run { dialog.passwordField.isFocused } })
        FxTest.run { dialog.close() }
    }

    @Test
    fun connectionsDialogChoosesAndDeletes() = FxTest.run {
        connector("first")
        val second = connector("second")
        val dialog = ConnectionsDialog(Workspace(Project("p", dbId), null), false)
        dialog.prepare()
        val table = (dialog.dialogPane.content as BorderPane).center as TableView<*>
        assertEquals(2, table.items.size)
        // deleteConnection acts on the table's current selection, expected here to be the first
        // row.
        dialog.deleteConnection()
        assertNull(ConnectorManager.findConnector(dbId, "first"))
        table.selectionModel.select(0)
        assertEquals(DialogResult.CLOSE, dialog.apply())
        assertEquals(second, dialog.result)
        // Choosing a connector is expected to record its name under a key built from the dbId.
        assertEquals("second", FeatureFlags.get("$dbId-NonOperativeConnector"))
    }

    @Test
    fun connectionsDialogOkGivesProjectTheChosenConnector() = FxTest.run {
        connector("first")
        val second = connector("second")
        val ws = Workspace(Project("p", dbId), null)
        // ws.connections() blocks in its dialog, so these clicks are queued to run once the dialog
        // is shown; selecting row 1 picks "second".
        FxTest.later {
            val pane = lastDialog()
            ((pane.content as BorderPane).center as TableView<*>).selectionModel.select(1)
            (pane.lookupButton(ButtonType.OK) as Button).fire()
        }
        ws.connections()
        assertEquals(second, ws.currentConnector())
    }

    @Test
    fun schemaMappingOpensOverEditorAndIsApplied() {
        val pg = postgres()
        val (ws, editor) = FxTest.run {
            val ws = Workspace.getFactory().open(Project("m", "PostgreSQL").apply { schema("app") }, null)!!
            ws to ConnectorEditDialog(ws, pg).apply { prepare(); show(); options.editSchemaMapping() }
        }
        // Polls up to ten seconds for a window other than the editor's, which is the mapping
        // dialog that editSchemaMapping opens.
        val mapping = (1..100).firstNotNullOf { Thread.sleep(100); FxTest.run { Window.getWindows().last().takeIf { it != editor.dialogScene().window } } }
        FxTest.run {
            // The mapping dialog must be owned by the editor window.
            assertEquals(editor.dialogScene().window, (mapping as Stage).owner)
            @Suppress("UNCHECKED_CAST") (mapping.scene.lookup(".combo-box") as ComboBox<String>).value = "public"
            ((mapping.scene.root as DialogPane).lookupButton(ButtonType.OK) as Button).fire()
            editor.close()
            ws.window.hide()
        }
        // OK stores the project schema "app" mapped to the server schema "public" on the
        // connector.
        assertEquals(mapOf("app" to "public"), FxTest.run { pg.schemaMapping.toMap() })
    }

    @Test
    fun wrongPasswordLeadsToEditorThenConnectsIntoProject() {
        val pg = postgres()
        // Makes sure a known table exists for the later schema load to check.
        pg.connect().use { it.createStatement().execute("create table if not exists conn_test_items (id integer primary key, title varchar(40))") }
        val password = pg.getPassword()
        // The wrong password makes the first connection attempt fail.
        pg.setPassword("wrong")
        val failing = FxTest.run { ConnectionChooser.getInstance().choose(Scene(Pane()), ActionRegistry(ConnectionsTest::class, this), pg)!! }
        // Runs the task on this thread; get then rethrows the connect failure wrapped in
        // ExecutionException.
        failing.run()
        val error = assertThrows<ExecutionException> { failing.get() }.cause!!.message!!
        assertTrue(error.contains("password authentication failed"), error)
        // Dismisses the alert whose text is that error; the connector editor is then the last
        // dialog.
        FxTest.later { (lastDialog().takeIf { it.contentText == error }!!.lookupButton(ButtonType.OK) as Button).fire() }
        FxTest.run {
            val editor = lastDialog()
            (editor.lookup("#password") as PasswordField).text = password
            (editor.lookupButton(ButtonType.OK) as Button).fire()
        }
        // Polls up to ten seconds for a Workspace scene whose connector is pg, which shows the
        // second attempt connected.
        val ws = (1..100).firstNotNullOf { Thread.sleep(100); FxTest.run { Window.getWindows().map { it.scene }.filterIsInstance<Workspace>().firstOrNull { it.currentConnector() === pg } } }
        val table = ws.project().schema("public").tables.first { it.name == "conn_test_items" }
        // Column types come back as PostgreSQL's own names, int4 for integer, without the varchar
        // length.
        assertEquals(listOf("id int4", "title varchar"), table.columns.map { it.name + " " + it.type })
        FxTest.run { ws.window.hide() }
        // Releases the connections pg still holds once the window is gone.
        pg.closeAllEnvoysAndSsh()
    }

    /**
     * The most recently opened window's root, taken as a dialog pane.
     */
    private fun lastDialog() = Window.getWindows().last().scene.root as DialogPane

    private fun postgres(): Connector {
        val host = setting("pg.host", "PG_HOST", "127.0.0.1")
        val port = setting("pg.port", "PG_PORT", "5432").toInt()
        // A one-second socket probe decides whether the PostgreSQL tests run at all.
        assumeTrue(runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 1000) } }.isSuccess, "no PostgreSQL server")
        return Connector("pg", "PostgreSQL", Connector.driverClassOf("PostgreSQL"), "", "Standard", host, port,
            setting("pg.database", "PG_DATABASE", "designer"), setting("pg.user", "PG_USER", "designer")).apply { setPassword(setting("pg.password", "PG_PASSWORD", "designer")) }
    }

    /**
     * A system property wins over the environment variable, which wins over the default.
     */
    private fun setting(property: String, env: String, default: String) = System.getProperty(property) ?: System.getenv(env) ?: default
}
