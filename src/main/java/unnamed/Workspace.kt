package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Browse
import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.Diagram
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Script
import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import java.io.File
import javafx.scene.Scene
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.Menu
import javafx.scene.control.MenuBar
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.stage.Stage
import javafx.stage.Window

/**
 * The project window: a menu, a tab pane (welcome, license, diagrams, editors) and the AI side
 * panel. The one class behind [ProjectScene], [DesignerScene] and [DialogContext].
 */
class Workspace(private val project: Project, owner: Window?) : Scene(BorderPane(), 1100.0, 750.0), DialogContext {

    private val rx = ActionRegistry(Workspace::class, this)
    private var connector: Connector? = null
    private val tabPane = TabPane()
    private val welcome = WelcomePane(this)
    private var licenseTab: Tab? = null
    private val attachments = AttachmentTarget(this)

    /** What an editor tab shows: a unit of a diagram or a file, and the text it was opened with. */
    private class EditorTab(val unit: TreeUnit?, val file: File?, val editor: EditorControl, val editable: Boolean, var savedText: String)

    private val editors = LinkedHashMap<Tab, EditorTab>()
    private val diagramTabs = LinkedHashMap<Tab, Diagram>()

    init {
        val file = Menu(rx.text("fileMenu.text"), null, *rx.menuItems("save", "saveAs", "separator", "closeProject").toTypedArray())
        val queries = Menu(rx.text("queriesMenu.text"), null, ReopenMenus.createMenu(this, Query::class.java, true))
        val scripts = Menu(rx.text("scriptsMenu.text"), null, ReopenMenus.createMenu(this, Script::class.java, true))
        val browses = Menu(rx.text("browsesMenu.text"), null, ReopenMenus.createMenu(this, Browse::class.java, true))
        val tools = Menu(rx.text("toolsMenu.text"), null, *rx.menuItems("newDiagram", "connections", "attachments").toTypedArray())
        val window = Menu(rx.text("windowMenu.text"), null, *rx.menuItems("startPanel", "hideStartWindow").toTypedArray())
        tabPane.tabs.add(Tab(rx.text("welcomeTab.text"), welcome).apply { isClosable = false; graphic = welcome.createNodeForLicense() })
        tabPane.tabs.addListener(javafx.collections.ListChangeListener { change ->
            while (change.next()) change.removed.forEach { tab -> editors.remove(tab)?.let { keepText(it) }; diagramTabs.remove(tab) }
        })
        (root as BorderPane).apply {
            top = MenuBar(file, queries, scripts, browses, tools, window)
            center = tabPane
            right = attachments
        }
        project.addRefreshListener { refresh() }
        refreshTabs()
    }

    override fun getWorkspace(): Workspace = this

    fun project(): Project = project

    fun bundle(): ActionRegistry = rx

    fun isBusy(): Boolean = rx.isBusy()

    /** True when the project and the open editors hold no unsaved change. */
    fun isModified(): Boolean = project.isModified || editors.values.any { it.editable && it.editor.text() != it.savedText }

    /** Closing may go on when nothing is unsaved, or when the user agrees to lose the changes. */
    fun canClose(): Boolean = !isModified() || rx.confirm(this, "confirmClose")

    fun refresh() {
        (window as? Stage)?.title = rx.text("windowTitle.text", project.name, project.file?.path ?: rx.text("unsaved.text"))
        welcome.refreshReopenList()
        @Suppress("UNCHECKED_CAST")
        diagramTabs.forEach { (tab, diagram) -> (tab.content as ListView<TreeUnit>).items.setAll(diagram.children()) }
        rx.refresh()
    }

    /** Shows the license tab while the license state is trial, community or community-evaluable. */
    fun refreshTabs() {
        licenseTab?.let { tabPane.tabs.remove(it) }
        licenseTab = null
        val state = LicenseStore.getInstance().state
        if (state is TrialState || state is CommunityState || state is CommunityEvaluableState) {
            val pane = EditionsPane(state)
            licenseTab = Tab(pane.title, pane).apply { isClosable = false }
            tabPane.tabs.add(1, licenseTab)
        }
    }

    /** Refreshes the tabs and the license button, and shows the renewal notice the license calls for. */
    fun refreshRenewalTab() {
        refreshTabs()
        LicensedSceneBase.getMainScene()?.startScreen?.refreshActions()
        LicenseStore.getInstance().renewalNotice()?.let { LicenseNoticeDialog(window, this, it).apply { prepare() }.show() }
    }

    /** Adds a diagram holding all tables of the project and opens it. */
    @ActionBinding
    fun newDiagram() {
        val diagram = Diagram(rx.text("diagramName.text", project.diagrams.size + 1))
        diagram.tables.addAll(project.tables())
        project.diagrams.add(diagram)
        project.isModified = true
        openDiagram(diagram)
        welcome.refreshReopenList()
    }

    /** Selects the diagram's tab, opening one that lists its units if there is none. */
    fun openDiagram(diagram: Diagram) {
        diagramTabs.entries.firstOrNull { it.value === diagram }?.let { tabPane.selectionModel.select(it.key); return }
        val list = ListView<TreeUnit>()
        list.items.setAll(diagram.children())
        list.setCellFactory {
            object : ListCell<TreeUnit>() {
                override fun updateItem(item: TreeUnit?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else item.name
                    graphic = if (empty || item == null) null else item.icon.graphic()
                }
            }
        }
        list.addEventHandler(MouseEvent.MOUSE_CLICKED) { e ->
            val unit = list.selectionModel.selectedItem
            if (e.clickCount == 2 && unit != null) UnitOpener.open(this, unit)
        }
        val tab = Tab(diagram.name, list)
        diagramTabs[tab] = diagram
        tabPane.tabs.add(tab)
        tabPane.selectionModel.select(tab)
    }

    /** Opens a query, script or browse in an editor tab; other units have no text to edit. */
    fun openUnit(unit: TreeUnit) {
        val text = when (unit) {
            is Query -> unit.text
            is Script -> unit.text
            is Browse -> unit.text
            else -> return
        }
        editors.entries.firstOrNull { it.value.unit === unit }?.let { tabPane.selectionModel.select(it.key); return }
        addEditor(unit.name, EditorTab(unit, null, EditorControl(text, true), true, text))
    }

    /** Opens a file's text in an editor tab; an editable one is written back on save. */
    fun openDesign(file: File, editable: Boolean) {
        val text = file.readText()
        addEditor(file.name, EditorTab(null, file, EditorControl(text, editable), editable, text))
    }

    /** Puts an edited unit's text back into the unit; the project then has an unsaved change. */
    private fun keepText(entry: EditorTab) {
        val text = entry.editor.text()
        if (!entry.editable || text == entry.savedText) return
        when (val unit = entry.unit) {
            is Query -> unit.text = text
            is Script -> unit.text = text
            is Browse -> unit.text = text
            else -> return
        }
        project.isModified = true
    }

    private fun addEditor(title: String, entry: EditorTab) {
        val tab = Tab(title, entry.editor)
        editors[tab] = entry
        tabPane.tabs.add(tab)
        tabPane.selectionModel.select(tab)
    }

    fun attachmentTarget(): AttachmentTarget? = attachments

    fun currentConnector(): Connector? = connector

    fun useConnector(connector: Connector) {
        this.connector = connector
    }

    /** Writes the project to [file] with the texts of its open editors, and the edited files. */
    fun saveTo(file: File) {
        for (entry in editors.values.filter { it.editable }) {
            if (entry.unit == null) entry.file?.writeText(entry.editor.text()) else keepText(entry)
            entry.savedText = entry.editor.text()
        }
        ProjectXml.write(project, file)
        project.file = file
        project.isModified = false
        refresh()
    }

    @ActionBinding
    fun save() {
        project.file?.let { saveTo(it) } ?: saveAs()
    }

    @ActionBinding
    fun saveAs() {
        FileChooserHelper.chooseFile(this, rx.text("saveAs.text"), FileDialogMode.save, arrayOf(FileFilterType.PROJECT), "${project.name}.dbs")
            ?.let { saveTo(it) }
    }

    @ActionBinding
    fun closeProject() {
        if (canClose()) window.hide()
    }

    @ActionBinding
    fun connections() {
        (ConnectionsDialog(this, false).showDialog().orElse(null) as Connector?)?.let { useConnector(it) }
    }

    @ActionBinding
    fun attachments() {
        AttachmentListDialog(attachmentTarget()!!).showDialog()
    }

    @ActionBinding
    fun startPanel() {
        ContentDialog(this).showDialog()
    }

    /** Hides a showing start window and raises this one (the toggle does nothing else while a project window is open). */
    @ActionBinding
    fun hideStartWindow() {
        AppLifecycle.toggleMainWindow(false)
    }

    /** Opens project windows. */
    object Factory {
        /**
         * Shows [project] in a new window placed beside [owner], with the notice its license calls for;
         * closing it asks before unsaved changes are lost, and the last one to close shows the start window again.
         */
        fun open(project: Project, owner: Window?): Workspace? {
            val workspace = Workspace(project, owner)
            val stage = Stage()
            stage.scene = workspace
            owner?.let { stage.x = it.x + 40; stage.y = it.y + 40 }
            stage.setOnCloseRequest { if (!workspace.canClose()) it.consume() }
            stage.setOnHidden { if (AppLifecycle.findOpenScene() !is Workspace) AppLifecycle.toggleMainWindow(false) }
            workspace.refresh()
            stage.show()
            workspace.refreshRenewalTab()
            return workspace
        }
    }

    companion object {
        @JvmStatic
        fun getFactory(): Factory = Factory
    }
}

typealias ProjectScene = Workspace
typealias DesignerScene = Workspace
