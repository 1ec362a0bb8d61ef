package unnamed

import javafx.scene.Node

/**
 * Dialog showing the start screen panel; it has no buttons and closes on apply.
 */
class ContentDialog(private val model: ProjectScene) : BaseDialog(model as DialogContext) {
    override fun createContentPane(): Node {
        return StartScreen(model as javafx.scene.Scene, model.bundle(), dialogPane.scene).createStartPanel()
    }

    /**
     * Left empty so the dialog shows no buttons.
     */
    override fun createButtons() {
    }

    /**
     * Apply closes the dialog and does nothing more.
     */
    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }
}
