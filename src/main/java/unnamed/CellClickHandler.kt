/*
 * Turns a primary-button click on a filled completion cell into a popup selection with acceptTab
 * false, and ignores other buttons and empty cells.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class CellClickHandler(
        private val cell: CompletionCell,
        private val popup: CompletionPopup,
) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        val item = cell.item ?: return
        if (event.button == MouseButton.PRIMARY) {
            popup.fireSelection(item, acceptTab = false)
        }
    }
}
