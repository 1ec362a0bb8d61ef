package unnamed

import javafx.scene.control.Label

/** A label for hints; a text written as "<html>…" is shown without its tags. */
class HintLabel(text: String, wrap: Boolean) : Label() {
    init {
        isWrapText = wrap
        styleClass.add("hint-label")
        setHint(text)
    }

    fun setHint(text: String) {
        this.text = text.replace(Regex("<br/?>"), "\n").replace(Regex("<[^>]*>"), "")
    }
}
