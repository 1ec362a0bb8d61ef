/*
 * Drives start-screen actions and dialogs on the JavaFX thread through FxTest.run, checking what
 * they store in PreferenceStore and what they show. Tests that may leave windows open hide every
 * window afterwards. Settings that tests change are removed again, so later tests start from
 * defaults.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.tips.tips.DbsTips
import java.io.File
import java.nio.file.Files
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javafx.stage.Window
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartActionsTest {
    private val prefs get() = PreferenceStore.getInstance()

    /**
     * Copies the window list first, since hiding a window removes it from the live list.
     */
    private fun closeAll() = FxTest.run { Window.getWindows().toList().forEach { it.hide() } }

    @Test
    fun uiScaleIsStoredAndCheckedAndAppliedAtStart() {
        // With no stored scale, 100% starts checked.
        prefs.remove("UIScaling")
        FxTest.run {
            val start = StartScreen(Scene(StackPane()), ActionRegistry(Any::class, Any()))
            val item125 = start.getActions().menuItem("uiScale125") as CheckMenuItem
            val item100 = start.getActions().menuItem("uiScale100") as CheckMenuItem
            assertTrue(item100.isSelected)
            start.uiScale125()
            assertEquals("125%", prefs.get("UIScaling"))
            assertTrue(item125.isSelected && !item100.isSelected)
            // The stored "125%" becomes the GTK scale property "1.25".
            Theme.applyUiScale()
            assertEquals("1.25", System.getProperty("glass.gtk.uiScale"))
            start.uiScale100()
            // Going back to 100% leaves no stored value rather than storing "100%".
            assertNull(prefs.get("UIScaling"))
            assertTrue(item100.isSelected)
            // the same scale again: no message window
            val windows = Window.getWindows().size
            start.uiScale100()
            assertEquals(windows, Window.getWindows().size)
        }
        closeAll()
    }

    /** Presses Cancel on the question that is showing (or soon will be). */
    private fun answerCancel() {
        // Looks for a dialog pane in any window. If none is up yet, it requeues itself with
        // FxTest.later and tries again.
        val pane = Window.getWindows().mapNotNull { it.scene?.root?.lookup(".dialog-pane") as? DialogPane }.firstOrNull()
        if (pane == null) FxTest.later { answerCancel() } else (pane.lookupButton(ButtonType.CANCEL) as Button).fire()
    }

    @Test
    fun exitStopsWhenAProjectWindowRefusesToClose() {
        FxTest.run {
            val workspace = Workspace.getFactory().open(Project("unsaved"), null)!!
            workspace.project().isModified = true
            // Queued before exitApplication, so the cancel is pressed while the exit question is
            // waiting.
            FxTest.later { answerCancel() }
            AppLifecycle.exitApplication()
            // A project window that stays open stops the exit.
            assertTrue(workspace.window.isShowing)
        }
        // the toolkit still runs: the program did not end
        closeAll()
    }

    @Test
    fun tourSkipsStepsWhoseNodeIsAbsent() = FxTest.run {
        val scene = Scene(StackPane(Label("a").apply { id = "a" }, Label("c").apply { id = "c" }))
        val texts = mapOf("s0.text" to "one", "s0.nodeId" to "#a", "s1.text" to "two", "s1.nodeId" to "#b",
            "s2.text" to "three", "s2.nodeId" to "#c")
        val context = object : OverlayContext {
            override fun text(key: String) = texts[key]
            override fun scene() = scene
        }
        // Starting at step 0, step 1 is skipped because #b is missing, giving 2. From step 2 no
        // later step exists, giving -1.
        assertEquals(2, BubbleOverlay(context, "s", 0).findNextStepIndex())
        assertEquals(-1, BubbleOverlay(context, "s", 2).findNextStepIndex())
        // Both overlays built above were added to the scene root.
        assertEquals(2, (scene.root as StackPane).children.count { it is BubbleOverlay })
    }

    @Test
    fun tipsStepAroundInTheDialog() = FxTest.run {
        val dialog = TourDialog(Scene(StackPane()), DbsTips())
        val tips = DbsTips()
        dialog.next()
        assertEquals(tips.text("tip1.text"), (dialog.dialogPane.content as Label).text)
        dialog.previous()
        dialog.previous()
        // Stepping back twice from tip1 lands on tip6, so going back past the start wraps to the
        // end.
        assertEquals(tips.text("tip6.text"), (dialog.dialogPane.content as Label).text)
        dialog.close()
    }

    @Test
    fun themeAppliesToOpenWindowsAndIsKept() {
        FxTest.run {
            val stage = Stage().apply { scene = Scene(StackPane(), 100.0, 100.0); show() }
            val dialog = ThemeDialog(stage.scene).apply { prepare() }
            (dialog.dialogPane.lookup("#dark") as RadioButton).isSelected = true
            dialog.apply()
            assertEquals("dark", prefs.get(Theme.KEY))
            // Applying the dialog restyles the stage that is already showing.
            assertTrue(stage.scene.stylesheets.any { it.endsWith("theme-dark.css") })
            Theme.select("light")
            assertFalse(stage.scene.stylesheets.any { it.endsWith("theme-dark.css") })
        }
        closeAll()
    }

    @Test
    fun settingsAreStored() = FxTest.run {
        // The dialog is opened with "de" as its language, which apply stores.
        val dialog = SettingsDialog(Scene(StackPane()), SettingsPage.SETTINGS, "de").apply { prepare() }
        dialog.splitModeBox.value = SplitMode.LINE
        dialog.proxyTypeBox.value = ProxySettings.Type.HTTP
        dialog.proxyFields.getValue(ProxySettings.HOST).text = "proxy.local"
        dialog.apply()
        assertEquals("de", AppContext.settings.currentLanguage())
        assertEquals(SplitMode.LINE, AppContext.settings.splitMode())
        assertEquals("proxy.local", ProxySettings.host())
        // Reinstalling after removing the proxy keys drops the HTTP proxy that the dialog applied.
        listOf(AppContext.LANGUAGE, AppContext.SPLIT_MODE, ProxySettings.TYPE, ProxySettings.HOST).forEach { prefs.remove(it) }
        ProxySettings.install()
    }

    @Test
    fun gitCloneClonesALocalRepositoryAndRefusesAnEmptyUrl() {
        val dir = Files.createTempDirectory("clone").toFile()
        val origin = File(dir, "origin.git")
        // Needs a git executable on the path. The bare repository is the local clone source.
        assertEquals(0, ProcessBuilder("git", "init", "--bare", "-q", origin.path).start().waitFor())
        val dialog = FxTest.run { GitCloneDialog(null).apply { prepare() } }
        FxTest.run {
            // An empty URL returns null and puts the emptyUrl message in the result area.
            assertNull(dialog.cloneRepository())
            assertEquals(dialog.rx.text("emptyUrl.text"), dialog.resultArea.text)
            dialog.urlField.text = origin.path
            dialog.folderField.text = File(dir, "work").path
            // Runs the clone action by name. Its result shows up later, so it is polled below.
            dialog.rx.invoke("cloneRepository")
        }
        var waited = 0
        // Polls from the test thread for at most 100 sleeps of 100 ms, about ten seconds.
        while (!FxTest.run { dialog.resultArea.text.startsWith("Cloned") } && waited++ < 100) Thread.sleep(100)
        assertTrue(FxTest.run { dialog.resultArea.text }.startsWith("Cloned"))
        // The clone lands in a folder named after the repository without ".git".
        assertTrue(File(dir, "work/origin/.git").isDirectory)
        dir.deleteRecursively()
    }

    @Test
    fun logsViewerShowsTheLogFile() {
        LogManager.getLogger("StartActionsTest").info("log line for the viewer")
        FxTest.run {
            val viewer = LogsViewer(Scene(StackPane()))
            // The line logged just above must already be in the log text the viewer loads.
            assertTrue(viewer.textArea.text.contains("log line for the viewer"))
            viewer.close()
        }
    }

    @Test
    fun supportMessageGoesToTheMailClientAsMailto() = FxTest.run {
        val dialog = SupportDialog(null).subject("License 42").apply { prepare() }
        (dialog.dialogPane.lookup("#message") as TextArea).text = "It & stopped"
        // Spaces become %20 and & becomes %26, so "License 42" is sent as License%2042.
        assertEquals("mailto:${ProductInfo.supportEmail()}?subject=License%2042&body=It%20%26%20stopped", dialog.mailtoUrl())
    }
}
