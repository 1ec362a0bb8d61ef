package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/** The start panel: the main buttons in a column, and a footer under them. */
class StartPanel : VBox() {
    private val buttons = VBox().withSpacing(12.0).aligned(Pos.CENTER)
    private val footer = HBox().withSpacing().aligned(Pos.CENTER)

    init {
        id = "startPanel"
        styleClass.add("start-panel")
        withSpacing(24.0).withPadding(40.0).aligned(Pos.CENTER).withChildren(buttons, footer)
    }

    fun addButton(button: Node) {
        (button as? javafx.scene.control.Control)?.let { it.maxWidth = 320.0; it.prefWidth = 320.0 }
        buttons.children.add(button)
    }

    fun getFooter(): HBox = footer
}
