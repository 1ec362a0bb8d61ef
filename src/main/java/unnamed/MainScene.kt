/*
 * Builds the main window: a border pane whose top row holds a menu bar and the license button, and
 * whose center is the start panel. The menus take their items from the start screen's actions, so
 * the start screen must exist before the init block runs. Closing the window goes through the
 * application's exit path.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Menu
import javafx.scene.control.MenuBar
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.stage.Stage

/**
 * The main window: the start panel, a menu bar with the start window's other actions and the
 * license button.
 */
class MainScene(private val stage: Stage) : Scene(BorderPane(), 1000.0, 700.0) {

    private val rx = ActionRegistry(MainScene::class, this)
    val licenseButton = ActionButton()
    val startScreen = StartScreen(this, rx, null, licenseButton, true)

    init {
        val start = startScreen.getActions()
        // Each menu's title is the text under its key plus ".text"; its items are the start
        // screen's actions of the given names, "separator" included.
        fun menu(key: String, vararg actions: String) = Menu(rx.text("$key.text"), null, *start.menuItems(*actions).toTypedArray())
        val scale = menu("uiScale", "uiScale90", "uiScale100", "uiScale125", "uiScale150", "uiScale175", "uiScale200", "uiScale300", "uiScale400")
        val file = menu("fileMenu", "openSQLFile", "reopenModelChooseFile", "gitClone", "separator").apply { items.add(rx.menuItem("exit")) }
        // Index 3 puts the scale submenu after the theme, full-screen and minimize items and
        // before the language item.
        val view = menu("viewMenu", "theme", "fullScreen", "minimizeStage", "language").apply { items.add(3, scale) }
        val help = menu(
            "helpMenu", "help", "documentation", "videoTour", "quickTour", "tipsTricks", "separator", "technicalSupport",
            "outputLogs", "separator", "register", "unregister", "upgradeProToArchitect", "aboutDialog"
        )
        // The menu bar grows to fill the row, which pushes the license button to the right edge.
        val top = HBox(MenuBar(file, view, help).apply { HBox.setHgrow(this, javafx.scene.layout.Priority.ALWAYS) }, licenseButton)
        top.alignment = Pos.CENTER_RIGHT
        (root as BorderPane).apply {
            this.top = top
            center = startScreen.createStartPanel()
        }
        stage.title = rx.text("title.text")
        // Consuming the event keeps the stage open, so the exit path alone decides how the program
        // closes.
        stage.setOnCloseRequest { it.consume(); AppLifecycle.exitApplication() }
        startScreen.refreshActions()
    }

    fun runTask(task: Any?) = rx.runTask(task)

    @ActionBinding
    fun exit() = AppLifecycle.exitApplication()

    /** Brings the main window back from the task bar. */
    fun ensureVisible() {
        // A minimized stage is restored first, then raised.
        if (stage.isIconified) stage.isIconified = false
        stage.toFront()
    }
}
