/*
 * Renders one completion entry as a row, with an optional unit icon and the entry text on the left
 * and an optional detail label on the right. The part of the text that matches the filter is shown
 * in bold. Each cell reads the popup's current filter text while it renders, and it sends mouse
 * clicks back to the popup through its click handler.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

internal class CompletionCell(private val popup: CompletionPopup) : ListCell<CompletionItem>() {
    init {
        onMouseClicked = CellClickHandler(this, popup)
    }

    override fun updateItem(item: CompletionItem?, empty: Boolean) {
        super.updateItem(item, empty)
        // Text is always cleared because the whole row is drawn as the graphic, and empty or
        // reused cells get no graphic.
        text = null
        graphic = if (item == null || empty) null else buildGraphic(item)
    }

    private fun buildGraphic(item: CompletionItem): Node {
        val root = BorderPane()
        root.left = buildLeading(item)
        item.detail()?.let {
            val detailLabel = Label(it)
            detailLabel.styleClass.addAll("text-gray", "font-sm")
            BorderPane.setAlignment(detailLabel, Pos.CENTER_RIGHT)
            root.right = detailLabel
        }
        return root
    }

    private fun buildLeading(item: CompletionItem): HBox {
        val host = HBox().apply {
            alignment = Pos.CENTER_LEFT
            spacing = 4.0
            styleClass.add("font-larger")
        }
        item.unit()?.let { unit ->
            val icon = unit.icon
            host.children.add(
                    if (icon is IconSet) icon.build(IconRegistry.iconStyleClass()) else icon.build(),
            )
        }
        host.children.add(highlightMatch(item.toString()))
        return host
    }

    private fun highlightMatch(value: String): Node {
        // Matching ignores case and only the first occurrence is marked; for example, value
        // "getName" with filter "na" gives start 3 and end 5, which produces "get", a bold "Na",
        // then "me".
        val start = if (popup.filterText.isBlank()) {
            -1
        } else {
            value.lowercase().indexOf(popup.filterText.lowercase())
        }
        if (start < 0) {
            return Label(value)
        }
        val end = start + popup.filterText.length
        val host = HBox().apply { alignment = Pos.CENTER_LEFT }
        if (start > 0) host.children.add(Label(value.substring(0, start)))
        host.children.add(Label(value.substring(start, end)).apply { styleClass.add("font-bold") })
        if (end < value.length) host.children.add(Label(value.substring(end)))
        return host
    }
}
