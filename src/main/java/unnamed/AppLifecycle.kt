/*
 * Handles quitting the application, showing or hiding the main window next to project windows, and
 * refreshing designer scenes, each by scanning the JavaFX window list. Exit clears the shared
 * main-scene reference kept in LicensedSceneBase, hides windows one at a time and asks each
 * Workspace whether it may close, restoring everything if one refuses. The toggle and the scene
 * lookups take the last showing Workspace they meet in window order.
 */
package unnamed

import java.util.ArrayList
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.Window

/**
 * Application lifecycle management: exit, window toggling, and designer refresh.
 */
object AppLifecycle {

    @JvmStatic
    fun stopLicenseChecks() {
        LicenseStore.getInstance().checker.stop()
    }

    @JvmStatic
    fun exitApplication() {
        // The main scene reference is cleared before any window closes, and set back if the exit
        // is aborted.
        val mainScene = LicensedSceneBase.getMainScene()
        LicensedSceneBase.setMainScene(null)
        val hiddenStages = ArrayList<Stage>()
        // The loop walks a copy because hiding a window removes it from the live window list that
        // Stage.getWindows() returns.
        for (window in ArrayList<Window>(Stage.getWindows())) {
            if (window is Stage) {
                val scene = window.scene
                if (scene is Workspace) {
                    // The first Workspace that refuses to close aborts the exit. The stages already
                    // hidden show again, and Platform.exit() is not called.
                    if (scene.canClose())
                        window.hide()
                    else {
                        // stopping exit
                        LicensedSceneBase.setMainScene(mainScene)
                        hiddenStages.forEach { it.show() }
                        return
                    }
                } else {
                    window.hide()
                }
                // Only Stages are recorded, so an aborted exit shows Stages again but leaves
                // hidden non-Stage windows hidden.
                hiddenStages.add(window)
            } else {
                window.hide()
            }
        }
        Platform.exit()
    }

    @JvmStatic
    fun toggleMainWindow(fromAutostart: Boolean) {
        // Nothing happens when no main scene is registered or its window is not a Stage.
        val mainScene = LicensedSceneBase.getMainScene() ?: return
        val stage = (mainScene.window as? Stage) ?: return
        val openScene = findProjectScene()

        // With no project window showing, the main window is only ever shown, never hidden.
        if (openScene == null) {
            if (!stage.isShowing) {
                mainScene.ensureVisible()
                stage.show()
            }
            return
        }

        val openWindow = openScene.window
        when {
            // When the main window and a project window are both visible, the project window is
            // raised and focused before the main window hides, so a window stays in front.
            stage.isShowing -> {
                if (openWindow is Stage) {
                    openWindow.toFront()
                    openWindow.requestFocus()
                }
                stage.hide()
            }

            // The main window is already hidden here; only the autostart path raises the project
            // window, and any other call does nothing.
            fromAutostart -> {
                if (openWindow is Stage) {
                    openWindow.toFront()
                }
            }
        }
    }

    /**
     * Returns the last showing Workspace in window order, or null if none is showing.
     */
    private fun findProjectScene(): Workspace? {
        var found: Workspace? = null
        for (window in Stage.getWindows()) {
            if (window is Stage) {
                val scene = window.scene
                if (scene is Workspace && scene.window.isShowing) {
                    found = scene
                }
            }
        }
        return found
    }

    fun findOpenScene(): Scene? {
        var projectScene: Workspace? = null
        var mainScene: MainScene? = null
        for (window in Stage.getWindows()) {
            if (window is Stage) {
                val scene = window.scene
                if (scene is Workspace && scene.window.isShowing) {
                    projectScene = scene
                }
                if (scene is MainScene && scene.window.isShowing) {
                    mainScene = scene
                }
            }
        }
        // A showing project scene wins over the main scene; null only when neither is showing.
        return if (projectScene != null) projectScene else mainScene
    }

    @JvmStatic
    fun refreshDesigners() {
        for (window in Window.getWindows()) {
            val scene: Scene = window.scene
            if (scene is DesignerScene)
                scene.refresh()
        }
    }
}
