/*
 * Covers project windows from creation to closing. The checks are the new-model dialog, importing
 * a SQL script, a save and reopen round trip, the start window's behaviour as project windows
 * close or an exit is refused, the prompt on unsaved changes, the welcome pane, the new-diagram
 * menu, the reopen menus and the content dialog. The helpers walk the whole node tree, find
 * Workspace scenes among open windows, and answer modal dialogs. They answer a dialog by queueing
 * a button press with FxTest.later, which fires once the code under test blocks in that dialog.
 */
package unnamed

import com.wisecoders.dbschema.schema.Diagram
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Script
import java.io.File
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.DialogPane
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.ScrollPane
import javafx.scene.control.TabPane
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectsTest {
    /**
     * Saved projects go to this folder, which is created if it is absent.
     */
    private val dir = File("target/test-home/projects").apply { mkdirs() }

    /**
     * A ScrollPane's content is added on top of its children, and an empty list comes back for
     * null; this can list a node twice, so some callers apply distinct() before single().
     */
    private fun nodes(n: Node?): List<Node> = if (n == null) emptyList() else listOf(n) + (n as? ScrollPane)?.content.let { nodes(it) } +
        ((n as? Parent)?.childrenUnmodifiable?.flatMap { nodes(it) } ?: emptyList())
    private fun workspaces() = Window.getWindows().mapNotNull { it.scene as? Workspace }
    private fun tabs(ws: Workspace) = nodes(ws.root).filterIsInstance<TabPane>().first().tabs.map { it.text }
    /**
     * One schema, one table with one column, and one diagram that holds that table and a query
     * named recent.
     */
    private fun sample() = Project("Shop", "PostgreSQL").apply {
        schema("public").createTable("orders").createColumn("id", "int")
        diagrams.add(Diagram("Main").apply { tables.addAll(tables()); queries.add(Query("recent", "select 1")) })
    }

    /**
     * When the queued block runs, the given button is pressed on every dialog pane found in any
     * window.
     */
    private fun answerDialog(button: ButtonType) = FxTest.later {
        Window.getWindows().flatMap { w -> w.scene?.let { nodes(it.root) } ?: emptyList() }.filterIsInstance<DialogPane>().forEach { (it.lookupButton(button) as Button).fire() }
    }

    @AfterEach
    fun closeWindows() = FxTest.run { Window.getWindows().toList().forEach { it.hide() } }

    @Test
    fun newModelDialogRefusesEmptyNameAndOpensProject() = FxTest.run {
        // An empty name keeps the dialog open, while a name plus a database closes it and opens
        // exactly one workspace with those values.
        val dialog = NewModelDialog(Scene(Pane())).apply { prepare() }
        assertEquals(DialogResult.DO_NOT_CLOSE, dialog.apply())
        dialog.nameField.text = "Shop"
        dialog.databaseBox.value = "MySql"
        assertEquals(DialogResult.CLOSE, dialog.apply())
        val project = workspaces().single().project()
        assertEquals("Shop" to "MySql", project.name to project.getDbId())
    }

    @Test
    fun importTakesTablesAndColumnsOfScript() {
        val project = Project("p", "PostgreSQL")
        // The INSERT is skipped, an unqualified table lands in the default schema, s.b creates
        // schema s, and the PRIMARY KEY clause adds no column.
        val script = "CREATE TABLE a (id int, name varchar(20));\nCREATE TABLE s.b (x int, PRIMARY KEY (x));\nINSERT INTO a VALUES (1, 'x');"
        val tables = ModelImportDialog.importScript(project, script)
        assertEquals(listOf("a", "b"), tables.map { it.name })
        assertEquals(listOf("id int", "name varchar(20)"), tables[0].columns.map { "${it.name} ${it.type}" })
        assertEquals(listOf("x"), tables[1].columns.map { it.name })
        assertEquals(listOf("default", "s"), project.getSchemas().map { it.name })
    }

    @Test
    fun savedProjectOpensTheSame() {
        val first = File(dir, "shop.dbs")
        val task = FxTest.run {
            // The sample is saved from an open workspace and read back by running the open task on
            // the FX thread.
            Workspace.getFactory().open(sample(), null)!!.saveTo(first)
            ProjectOpenTask(Scene(Pane()), first).apply { run() }
        }
        FxTest.run {
            // Writing the loaded project again must give the same text, and the reopened project
            // opens a second workspace with the same name.
            val again = File(dir, "again.dbs").also { ProjectXml.write(task.get(), it) }
            assertEquals(first.readText(), again.readText())
            assertEquals("select 1", task.get().diagrams[0].queries[0].text)
            assertEquals(listOf("Shop", "Shop"), workspaces().map { it.project().name })
        }
    }

    @Test
    fun closingOneProjectWindowKeepsTheStartWindowAndTheLastShowsIt() = FxTest.run {
        // Opening a project does not show the start stage, and hiding one project window keeps it
        // shown; hiding the last project window shows the start stage again.
        val stage = Stage()
        stage.scene = MainScene(stage)
        val workspace = Workspace.getFactory().open(Project("p"), null)!!
        assertFalse(stage.isShowing)
        val second = Workspace.getFactory().open(Project("q"), null)!!
        stage.show()
        workspace.window.hide()
        assertTrue(stage.isShowing)
        stage.hide()
        second.window.hide()
        assertTrue(stage.isShowing)
        // The shared main scene is cleared so that later tests do not see this stage.
        LicensedSceneBase.setMainScene(null)
    }

    @Test
    fun exitRefusedByAProjectWindowKeepsTheStartWindow() = FxTest.run {
        val stage = Stage()
        stage.scene = MainScene(stage)
        stage.show()
        val ws = Workspace.getFactory().open(sample(), null)!!
        // The new diagram makes an unsaved change; the queued Cancel answers the prompt that exit
        // raises, so both windows stay and the main scene is unchanged.
        ws.newDiagram()
        answerDialog(ButtonType.CANCEL)
        AppLifecycle.exitApplication()
        assertTrue(stage.isShowing && ws.window.isShowing)
        assertEquals(stage.scene, LicensedSceneBase.getMainScene())
        LicensedSceneBase.setMainScene(null)
    }

    @Test
    fun canCloseAsksOnUnsavedChanges() = FxTest.run {
        val ws = Workspace.getFactory().open(sample(), null)!!
        assertTrue(ws.canClose())
        ws.newDiagram()
        // Each answer is queued before canClose opens its prompt: Cancel keeps the window and OK
        // lets it close.
        for ((button, expected) in listOf(ButtonType.CANCEL to false, ButtonType.OK to true)) {
            answerDialog(button)
            assertEquals(expected, ws.canClose())
        }
    }

    @Test
    fun welcomeListsDiagramsOrEmptyNote() = FxTest.run {
        val ws = Workspace.getFactory().open(Project("Empty"), null)!!
        val pane = WelcomePane(ws).apply { refreshReopenList() }
        // Without diagrams the pane shows a note; after adding one and refreshing, its link opens
        // it as the last tab.
        assertTrue(nodes(pane).filterIsInstance<Label>().any { it.text == "This project has no diagrams yet." })
        ws.project().diagrams.add(Diagram("Main"))
        pane.refreshReopenList()
        nodes(pane).filterIsInstance<Hyperlink>().single { it.text == "Main" }.fire()
        assertEquals("Main", tabs(ws).last())
    }

    @Test
    fun newDiagramButtonOffersAMenuWhoseItemAddsOneDiagram() = FxTest.run {
        val ws = Workspace.getFactory().open(Project("p"), null)!!
        // Applying CSS builds the control skins, so the button is in the node tree when it is
        // searched.
        ws.root.applyCss()
        // The button only opens a context menu; the diagram is added by the menu's item.
        nodes(ws.root).filterIsInstance<Button>().distinct().single { it.text == "New Diagram" }.fire()
        assertTrue(ws.project().diagrams.isEmpty())
        Window.getWindows().filterIsInstance<ContextMenu>().single().items.single { it.text == "New Diagram" }.fire()
        assertEquals(1, ws.project().diagrams.size)
    }

    @Test
    fun reopenMenusListUnitsOrNothing() = FxTest.run {
        val ws = Workspace.getFactory().open(sample(), null)!!
        val queries = ReopenMenus.createMenu(ws, Query::class.java, true)
        val scripts = ReopenMenus.createMenu(ws, Script::class.java, true)
        // The ON_SHOWING handler is what fills each menu, so it is called by hand here.
        listOf(queries, scripts).forEach { it.onShowing.handle(Event(Menu.ON_SHOWING)) }
        // A query is listed as diagram / query, a kind with nothing shows one disabled
        // placeholder, and firing the entry opens it as the last tab.
        assertEquals(listOf("Main / recent"), queries.items.map { it.text })
        assertTrue(scripts.items.single().let { it.text == "Nothing to Reopen" && it.isDisable })
        queries.items[0].fire()
        assertEquals("recent", tabs(ws).last())
    }

    @Test
    fun contentDialogShowsStartPanel() = FxTest.run {
        val ws = Workspace.getFactory().open(Project("p"), null)!!
        // The dialog's content after prepare() is a StartPanel.
        assertTrue(ContentDialog(ws).apply { prepare() }.dialogPane.content is StartPanel)
    }
}
