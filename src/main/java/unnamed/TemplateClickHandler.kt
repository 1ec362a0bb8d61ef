package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** A double click on the template list edits the selected template. */
class TemplateClickHandler(private val dialog: AttachmentDialog) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.clickCount == 2) dialog.edit()
    }
}
