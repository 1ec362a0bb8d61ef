package unnamed

import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Label

/** Tells that a key could not be activated online; OK registers it on this computer anyway. */
class ActivationErrorDialog(scene: Scene, licenseId: String, installationId: String, email: String) : BaseDialog(scene.window) {
    private val message = rx.text("content.text", licenseId, installationId, email)

    override fun createContentPane(): Node = Label(message).apply { isWrapText = true; maxWidth = 480.0 }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE
}
