package unnamed

import javafx.scene.Node
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.WindowEvent

/**
 * Dialog showing the start screen panel; it has no buttons and closes on apply.
 */
class ContentDialog(private val model: ProjectScene) : BaseDialog(model) {
    override fun createContentPane(): Node {
        return StartScreen(model, model.bundle(), dialogPane.scene).createStartPanel()
    }

    /**
     * The dialog shows no buttons; Escape and the window's close button hide its window, as the
     * panel's actions do.
     */
    override fun createButtons() {
        val window = dialogPane.scene.window
        window.addEventFilter(KeyEvent.KEY_PRESSED) { if (it.code == KeyCode.ESCAPE) window.hide() }
        window.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST) { it.consume(); window.hide() }
    }

    /**
     * Apply closes the dialog and does nothing more.
     */
    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }
}
