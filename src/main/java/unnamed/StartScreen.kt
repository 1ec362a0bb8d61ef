/*
 * Supplies the start screen's and menus' action handlers, which ActionRegistry binds through
 * @ActionBinding, plus the flags that enable or select them. UI scaling is held as a percentage
 * string in uiScale. The flags compare against that string, and applyUiScale writes the preference
 * and refreshes so the selected menu item follows. Start-screen actions first hide the parent
 * window, then open their dialog on a later UI pulse. The companion holds the startup latch and
 * pending flag that StartupGate drives.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.tips.tips.DbsTips
import com.wisecoders.dbschema.tips.tips.QuickTour
import java.util.concurrent.CountDownLatch
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Stage

@Suppress("unused")
class StartScreen(
    scene: Scene,
    private val taskRunner: ActionRegistry,
    private val parentScene: Scene? = null,
    actionButton: ActionButton? = null,
    registeredMode: Boolean = false
) : LicensedSceneBase(scene, actionButton, registeredMode) {

    private val actions = ActionRegistry(StartScreen::class, this)
    /**
     * Defaults to "100%" when no preference exists; applyUiScale deletes the key for "100%", so a
     * missing key and "100%" mean the same.
     */
    private var uiScale: String =
        PreferenceStore.getInstance().get("UIScaling", "100%")

    init {
        // Each flag reads uiScale whenever the registry refreshes, so at most one scale item is
        // selected at a time.
        actions.registerFlag("flagUiScale90")  { uiScale == "90%" }
        actions.registerFlag("flagUiScale100") { uiScale == "100%" }
        actions.registerFlag("flagUiScale125") { uiScale == "125%" }
        actions.registerFlag("flagUiScale150") { uiScale == "150%" }
        actions.registerFlag("flagUiScale175") { uiScale == "175%" }
        actions.registerFlag("flagUiScale200") { uiScale == "200%" }
        actions.registerFlag("flagUiScale300") { uiScale == "300%" }
        actions.registerFlag("flagUiScale400") { uiScale == "400%" }

        // unregister is bound to this flag.
        actions.registerFlag("flagCanUnregister") { hasFullLicense() }
    }


    fun getActions(): ActionRegistry = actions

    // Actions
    // Common actions

    @ActionBinding
    fun theme() {
        ThemeDialog(scene).showDialog()
    }

    @ActionBinding
    fun register() {
        LicenseRegistrationDialog(scene).showDialog()
    }

    @ActionBinding(flag = "flagCanUnregister")
    fun unregister() {
        UnregisterDialog(scene).showDialog()
    }

    @ActionBinding
    fun technicalSupport() {
        SupportDialog(scene.window).showDialog()
    }

    @ActionBinding
    fun outputLogs() {
        LogsViewer(scene)
    }

    @ActionBinding
    fun aboutDialog() {
        AboutDialog(scene.window).showDialog()
    }

    @ActionBinding
    fun documentation() {
        BrowserLauncher.getInstance().openUrl(scene, ProductInfo.getInstance().documentationUrl())
    }

    @ActionBinding
    fun upgradeProToArchitect() {
        val url = LicenseStore.getInstance().upgradeUrl() ?: return
        BrowserLauncher.getInstance().openUrl(scene, url)
    }

    @ActionBinding
    fun quickTour() {
        TourDialog(scene, QuickTour(TourType.QuickTour, true))
    }

    @ActionBinding
    fun videoTour() {
        BrowserLauncher.getInstance().openVideoTour(scene)
    }

    @ActionBinding
    fun help() {
        BrowserLauncher.getInstance().openPage(scene, "index.html")
    }

    @ActionBinding
    fun tipsTricks() {
        TourDialog(scene, DbsTips())
    }

    @ActionBinding
    fun fullScreen() {
        val w = scene.window
        // Both window actions toggle state, so a second call undoes the first.
        if (w is Stage) w.isFullScreen = !w.isFullScreen
    }

    @ActionBinding
    fun minimizeStage() {
        val w = scene.window
        if (w is Stage) w.isIconified = !w.isIconified
    }

    /** Refreshes the registered actions and the license button. */
    fun refreshActions() {
        actions.refresh()
        // The actions are refreshed before the license button, so flags such as flagCanUnregister
        // reflect the same license state as the button.
        refreshLicenseButton()
    }

    private fun hideAndRun(task: () -> Unit) {
        // The parent window hides at once, and the task runs on the FX thread on a later pulse.
        // Without a parentScene the task is only deferred.
        parentScene?.window?.hide()
        Platform.runLater {
            task()
        }
    }

    // Start Screen Actions

    @ActionBinding
    fun connectToDatabase() = hideAndRun {
        // The chooser's result is handed to the shared task runner rather than run here.
        taskRunner.runTask(ConnectionChooser.getInstance().choose(scene, taskRunner, null))
    }

    @ActionBinding
    @ActionAlias
    fun startFromScratch() = hideAndRun {
        NewModelDialog(scene).showDialog()
    }

    @ActionBinding
    fun importFromFile() = hideAndRun {
        ModelImportDialog(scene, null, null, ModelMetaType.ModelMeta).showDialog()
    }

    @ActionBinding
    fun settings() = hideAndRun {
        SettingsDialog(scene, SettingsPage.SETTINGS, AppContext.getInstance().defaultLanguage())
            .showDialog()
    }

    @ActionBinding
    fun openSQLFile() = openChooser(true)

    private fun openChooser(tabsOnly: Boolean) = hideAndRun {
        val w = scene.window
        val dialog = ProjectChooserDialog(w, tabsOnly = tabsOnly)
        // Confirming opens a new Workspace named after the choice and loads the chosen path in the
        // chosen mode; cancelling does nothing.
        dialog.showDialog().ifPresent { choice ->
            val workspace = Workspace.getFactory().open(
                Project(choice.name, choice.name),
                scene.window
            )
            workspace?.openDesign(choice.path, choice.mode)
        }
    }

    @ActionBinding
    @ActionAlias
    fun reopenModelChooseFile() {
        val file = FileChooserHelper.getInstance().chooseFile(
            scene,
            "Open Design File",
            FileDialogMode.open,
            FileFilterType.PROJECT, FileFilterType.PROJECT_BACKUP
        )
        // A cancelled file chooser returns null, and no task is started.
        if (file != null)
            taskRunner.runTask(ProjectOpenTask(scene, file))
    }

    @ActionBinding
    fun gitClone() {
        GitCloneDialog(scene.window).showDialog()
    }

    @ActionBinding(selectedFlag = "flagUiScale90")
    fun uiScale90() = applyUiScale("90%")

    @ActionBinding(selectedFlag = "flagUiScale100")
    fun uiScale100() = applyUiScale("100%")

    @ActionBinding(selectedFlag = "flagUiScale125")
    fun uiScale125() = applyUiScale("125%")

    @ActionBinding(selectedFlag = "flagUiScale150")
    fun uiScale150() = applyUiScale("150%")

    @ActionBinding(selectedFlag = "flagUiScale175")
    fun uiScale175() = applyUiScale("175%")

    @ActionBinding(selectedFlag = "flagUiScale200")
    fun uiScale200() = applyUiScale("200%")

    @ActionBinding(selectedFlag = "flagUiScale300")
    fun uiScale300() = applyUiScale("300%")

    @ActionBinding(selectedFlag = "flagUiScale400")
    fun uiScale400() = applyUiScale("400%")

    @ActionBinding
    fun language() {
        SettingsDialog(scene, SettingsPage.SETTINGS, AppContext.getInstance().currentLanguage()).showDialog()
    }

    private fun applyUiScale(value: String) {
        // Picking the current scale writes nothing and shows no message.
        if (value != uiScale) {
            if ("100%" == value)
                PreferenceStore.getInstance().remove("UIScaling")
            else
                PreferenceStore.getInstance().set("UIScaling", value)
            uiScale = value
            actions.refresh()
            // The new value only changes the stored preference and the flags here; the user then
            // gets the "scalingInfo" message.
            actions.showMessage(scene, "scalingInfo")
        }
    }

    /**
     * Builds the panel with the connect button styled "main", two more start buttons, and the
     * settings node in the footer.
     */
    fun createStartPanel(): StartPanel {
        val panel = StartPanel()
        val btnConnect = actions.createButton("connectToDatabase")
        btnConnect.getStyleClass().add("main")
        panel.addButton(btnConnect)
        panel.addButton(actions.createButton("startFromScratch"))
        panel.addButton(actions.createButton("importFromFile"))
        panel.getFooter().getChildren().add(actions.createNode("settings"))
        return panel
    }

    companion object {
        /**
         * Starts at count 1 and is shared by all instances, so one countDown releases every
         * waiter.
         */
        private val startupLatch = CountDownLatch(1)
        /**
         * Stays true until StartupGate schedules the latch release.
         */
        private var startupPending = true

        fun getStartupLatch(): CountDownLatch = startupLatch
        fun isStartupPending(): Boolean = startupPending
        fun setStartupPending(pending: Boolean) {
            startupPending = pending
        }
    }

}
