package unnamed

import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/** The license button of the main window: a label with a subtitle under it. */
class ActionButton : Button() {
    private val label = Label()
    private val subtitle = Label().withStyles("font-sm", "text-muted")

    init {
        id = "licenseButton"
        graphic = VBox(label, subtitle)
        styleClass.add("action-button")
    }

    fun setLabel(text: String) {
        label.text = text
    }

    fun getLabel(): String = label.text

    fun setSubtitle(text: String) {
        subtitle.text = text
    }

    fun getSubtitle(): String = subtitle.text

    /** Shown only while it has something to say. */
    fun shouldShow(): Boolean = !label.text.isNullOrBlank()
}
