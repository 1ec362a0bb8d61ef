package unnamed

import javafx.scene.control.ListCell

/** Shows an attachment in the attachment list by its first line and its number of lines. */
class AttachmentCell(private val dialog: AttachmentListDialog) : ListCell<String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else {
            val first = item.lineSequence().first { it.isNotBlank() }.trim()
            dialog.rx.text("attachmentCell.text", first.take(MAX_LENGTH), item.lines().size)
        }
    }

    private companion object {
        const val MAX_LENGTH = 40
    }
}
