package unnamed

import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Label

/** Asks before the license is removed; OK forgets the key and returns to the free edition. */
class UnregisterDialog(private val scene: Scene) : BaseDialog(scene.window) {

    override fun createContentPane(): Node = Label(rx.text("content.text", LicenseStore.description())).apply { isWrapText = true }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        LicenseStore.getInstance().unregister()
        LicensedSceneBase.refreshLicenseViews()
        return DialogResult.CLOSE
    }
}
