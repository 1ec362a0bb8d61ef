/*
 * Builds the About dialog's content: a grid of caption and value rows for product, version, Java
 * runtime and license, plus a read-only text area when there is a license key. The dialog adds
 * only a close button.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.GridPane
import javafx.stage.Window

/** The product, its version, the Java runtime, the license state and the registered key. */
class AboutDialog(window: Window?) : BaseDialog(window) {

    override fun createContentPane(): Node {
        val state = LicenseStore.getInstance().state
        val paid = LicenseStore.currentLicense()?.isPaid() == true
        val grid = GridPane().columns(PREFERRED, FILL).configure()
        // The version falls back to "development" when the package manifest gives none. A paid
        // license appends the paid text to the state.
        val rows = listOf(
            "product" to ProductInfo.productName(),
            "version" to (AboutDialog::class.java.`package`?.implementationVersion ?: "development"),
            "java" to System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")",
            "license" to state.toString() + if (paid) " - " + rx.text("paid.text") else ""
        )
        // Row i places its caption right-aligned in column 0 and its value in column 1, with the
        // row key as the value's node id.
        rows.forEachIndexed { i, (key, value) ->
            grid.place(Label(rx.text("$key.text")), "0,$i,r,c").place(Label(value).apply { id = key }, "1,$i,l,c")
        }
        state.licenseKey()?.let { key ->
            val keyArea = TextArea(key).apply { id = "licenseKey"; isEditable = false; prefRowCount = 6 }
            grid.place(keyArea, "0,${rows.size},1,${rows.size},f,f")
        }
        return grid
    }

    override fun createButtons() {
        addCloseButton()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE
}
