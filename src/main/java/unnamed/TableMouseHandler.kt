package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/** A double click in a dialog's table does what OK does. */
class TableMouseHandler(private val dialog: BaseDialog) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.button == MouseButton.PRIMARY && event.clickCount == 2) {
            if (dialog.apply() == DialogResult.CLOSE && dialog.isShowing) dialog.close()
        }
    }
}
